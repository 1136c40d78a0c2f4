// Stand-in for the Blang SDK (not served by any registry here): the normal distribution, given its mean and variance.
package blang.distributions;

import blang.core.ModelComponent;
import blang.core.RealVar;
import blang.types.internals.RealScalar;

import java.util.function.Supplier;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.random.RandomGenerator;

public class Normal implements ModelComponent {
  private final RealVar realization;
  private final Supplier<RealVar> mean;
  private final Supplier<RealVar> variance;

  public Normal(RealVar realization, Supplier<RealVar> mean, Supplier<RealVar> variance) {
    this.realization = realization;
    this.mean = mean;
    this.variance = variance;
  }

  @Override
  public Object realization() {
    return realization;
  }

  @Override
  public double logDensity() {
    double m = mean.get().doubleValue();
    double v = variance.get().doubleValue();
    double x = realization.doubleValue();
    if (!(v > 0) || Double.isNaN(m))
      return Double.NEGATIVE_INFINITY;
    return -0.5 * (Math.log(2 * Math.PI * v) + (x - m) * (x - m) / v);
  }

  @Override
  public void sample(RandomGenerator random) {
    double sd = Math.sqrt(variance.get().doubleValue());
    ((RealScalar) realization).set(new NormalDistribution(random, mean.get().doubleValue(), sd).sample());
  }
}
