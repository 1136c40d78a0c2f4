// Stand-in for the Blang SDK (not served by any registry here): the number of successes among trials whose success
// probability is Beta(alpha, beta).
package blang.distributions;

import blang.core.IntVar;
import blang.core.ModelComponent;
import blang.core.RealVar;
import blang.types.internals.IntScalar;

import java.util.function.Supplier;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.BinomialDistribution;
import org.apache.commons.math3.random.RandomGenerator;
import org.apache.commons.math3.special.Beta;
import org.apache.commons.math3.util.CombinatoricsUtils;

public class BetaBinomial implements ModelComponent {
  private final IntVar successes;
  private final Supplier<IntVar> trials;
  private final Supplier<RealVar> alpha;
  private final Supplier<RealVar> beta;

  public BetaBinomial(IntVar successes, Supplier<IntVar> trials, Supplier<RealVar> alpha, Supplier<RealVar> beta) {
    this.successes = successes;
    this.trials = trials;
    this.alpha = alpha;
    this.beta = beta;
  }

  @Override
  public Object realization() {
    return successes;
  }

  @Override
  public double logDensity() {
    int n = trials.get().intValue();
    int k = successes.intValue();
    double a = alpha.get().doubleValue();
    double b = beta.get().doubleValue();
    if (!(a > 0) || !(b > 0) || k < 0 || k > n)
      return Double.NEGATIVE_INFINITY;
    return CombinatoricsUtils.binomialCoefficientLog(n, k) + Beta.logBeta(k + a, n - k + b) - Beta.logBeta(a, b);
  }

  @Override
  public void sample(RandomGenerator random) {
    double p = new BetaDistribution(random, alpha.get().doubleValue(), beta.get().doubleValue()).sample();
    ((IntScalar) successes).set(new BinomialDistribution(random, trials.get().intValue(), p).sample());
  }
}
