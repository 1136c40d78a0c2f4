// Stand-in for the Blang SDK (not served by any registry here): the uniform distribution on [min, max].
package blang.distributions;

import blang.core.ModelComponent;
import blang.core.RealVar;
import blang.types.internals.RealScalar;

import java.util.function.Supplier;

import org.apache.commons.math3.distribution.UniformRealDistribution;
import org.apache.commons.math3.random.RandomGenerator;

public class ContinuousUniform implements ModelComponent {
  private final RealVar realization;
  private final Supplier<RealVar> min;
  private final Supplier<RealVar> max;

  public ContinuousUniform(RealVar realization, Supplier<RealVar> min, Supplier<RealVar> max) {
    this.realization = realization;
    this.min = min;
    this.max = max;
  }

  @Override
  public Object realization() {
    return realization;
  }

  @Override
  public double logDensity() {
    double a = min.get().doubleValue();
    double b = max.get().doubleValue();
    double x = realization.doubleValue();
    if (!(a < b) || !(a <= x && x <= b))
      return Double.NEGATIVE_INFINITY;
    return -Math.log(b - a);
  }

  @Override
  public void sample(RandomGenerator random) {
    double a = min.get().doubleValue();
    double b = max.get().doubleValue();
    ((RealScalar) realization).set(new UniformRealDistribution(random, a, b).sample());
  }
}
