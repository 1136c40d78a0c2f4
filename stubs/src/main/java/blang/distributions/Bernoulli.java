// Stand-in for the Blang SDK (not served by any registry here): the Bernoulli distribution on {0, 1}.
package blang.distributions;

import blang.core.IntVar;
import blang.core.ModelComponent;
import blang.core.RealVar;
import blang.types.internals.IntScalar;

import java.util.function.Supplier;

import org.apache.commons.math3.distribution.BinomialDistribution;
import org.apache.commons.math3.random.RandomGenerator;

public class Bernoulli implements ModelComponent {
  private final IntVar realization;
  private final Supplier<RealVar> probability;

  public Bernoulli(IntVar realization, Supplier<RealVar> probability) {
    this.realization = realization;
    this.probability = probability;
  }

  @Override
  public Object realization() {
    return realization;
  }

  @Override
  public double logDensity() {
    double p = probability.get().doubleValue();
    int x = realization.intValue();
    if (!(0 <= p && p <= 1) || (x != 0 && x != 1))
      return Double.NEGATIVE_INFINITY;
    return Math.log(x == 1 ? p : 1 - p);
  }

  @Override
  public void sample(RandomGenerator random) {
    double p = probability.get().doubleValue();
    ((IntScalar) realization).set(new BinomialDistribution(random, 1, p).sample());
  }
}
