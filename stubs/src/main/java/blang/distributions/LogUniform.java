// Stand-in for the Blang SDK (not served by any registry here): x such that log_base(x) is uniform on
// [minExponent, maxExponent].
package blang.distributions;

import blang.core.ModelComponent;
import blang.core.RealVar;
import blang.types.internals.RealScalar;

import java.util.function.Supplier;

import org.apache.commons.math3.distribution.UniformRealDistribution;
import org.apache.commons.math3.random.RandomGenerator;

public class LogUniform implements ModelComponent {
  private final RealVar realization;
  private final Supplier<RealVar> minExponent;
  private final Supplier<RealVar> maxExponent;
  private final Supplier<RealVar> base;

  public LogUniform(RealVar realization, Supplier<RealVar> minExponent, Supplier<RealVar> maxExponent, Supplier<RealVar> base) {
    this.realization = realization;
    this.minExponent = minExponent;
    this.maxExponent = maxExponent;
    this.base = base;
  }

  @Override
  public Object realization() {
    return realization;
  }

  @Override
  public double logDensity() {
    double min = minExponent.get().doubleValue();
    double max = maxExponent.get().doubleValue();
    double logBase = Math.log(base.get().doubleValue());
    double x = realization.doubleValue();
    if (!(min < max) || !(logBase > 0) || !(x > 0))
      return Double.NEGATIVE_INFINITY;
    double exponent = Math.log(x) / logBase;
    if (!(min <= exponent && exponent <= max))
      return Double.NEGATIVE_INFINITY;
    return -Math.log(max - min) - Math.log(x) - Math.log(logBase);
  }

  @Override
  public void sample(RandomGenerator random) {
    double min = minExponent.get().doubleValue();
    double max = maxExponent.get().doubleValue();
    double exponent = new UniformRealDistribution(random, min, max).sample();
    ((RealScalar) realization).set(Math.pow(base.get().doubleValue(), exponent));
  }
}
