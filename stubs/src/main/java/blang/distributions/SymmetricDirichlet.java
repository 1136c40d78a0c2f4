// Stand-in for the Blang SDK (not served by any registry here): the Dirichlet distribution with one concentration
// for all dim coordinates.
package blang.distributions;

import blang.core.ModelComponent;
import blang.core.RealVar;
import blang.types.DenseSimplex;
import blang.types.Simplex;

import java.util.function.Supplier;

import org.apache.commons.math3.distribution.GammaDistribution;
import org.apache.commons.math3.random.RandomGenerator;
import org.apache.commons.math3.special.Gamma;

public class SymmetricDirichlet implements ModelComponent {
  private final Simplex realization;
  private final Supplier<Integer> dim;
  private final Supplier<RealVar> concentration;

  public SymmetricDirichlet(Simplex realization, Supplier<Integer> dim, Supplier<RealVar> concentration) {
    this.realization = realization;
    this.dim = dim;
    this.concentration = concentration;
  }

  @Override
  public Object realization() {
    return realization;
  }

  @Override
  public double logDensity() {
    int k = dim.get();
    double alpha = concentration.get().doubleValue();
    if (!(alpha > 0) || realization.dim() != k)
      return Double.NEGATIVE_INFINITY;
    double sum = 0;
    double result = Gamma.logGamma(k * alpha) - k * Gamma.logGamma(alpha);
    for (int i = 0; i < k; i++) {
      double x = realization.get(i);
      if (!(x >= 0))
        return Double.NEGATIVE_INFINITY;
      sum += x;
      if (alpha != 1)
        result += (alpha - 1) * Math.log(x);
    }
    return Math.abs(sum - 1) < 1e-6 ? result : Double.NEGATIVE_INFINITY;
  }

  @Override
  public void sample(RandomGenerator random) {
    int k = dim.get();
    GammaDistribution gamma = new GammaDistribution(random, concentration.get().doubleValue(), 1.0);
    double[] draws = new double[k];
    double sum = 0;
    for (int i = 0; i < k; i++)
      sum += draws[i] = gamma.sample();
    for (int i = 0; i < k; i++)
      ((DenseSimplex) realization).set(i, draws[i] / sum);
  }
}
