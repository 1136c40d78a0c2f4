// Stand-in for the Blang SDK (not served by any registry here): the exponential distribution, given its rate.
package blang.distributions;

import blang.core.ModelComponent;
import blang.core.RealVar;
import blang.types.internals.RealScalar;

import java.util.function.Supplier;

import org.apache.commons.math3.distribution.ExponentialDistribution;
import org.apache.commons.math3.random.RandomGenerator;

public class Exponential implements ModelComponent {
  private final RealVar realization;
  private final Supplier<RealVar> rate;

  public Exponential(RealVar realization, Supplier<RealVar> rate) {
    this.realization = realization;
    this.rate = rate;
  }

  @Override
  public Object realization() {
    return realization;
  }

  @Override
  public double logDensity() {
    double r = rate.get().doubleValue();
    double x = realization.doubleValue();
    if (!(r > 0) || x < 0)
      return Double.NEGATIVE_INFINITY;
    return Math.log(r) - r * x;
  }

  @Override
  public void sample(RandomGenerator random) {
    double mean = 1.0 / rate.get().doubleValue();
    ((RealScalar) realization).set(new ExponentialDistribution(random, mean).sample());
  }
}
