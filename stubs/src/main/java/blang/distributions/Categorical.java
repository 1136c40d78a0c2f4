// Stand-in for the Blang SDK (not served by any registry here): the categorical distribution on {0, ..., n - 1}.
package blang.distributions;

import blang.core.IntVar;
import blang.core.ModelComponent;
import blang.types.Simplex;
import blang.types.internals.IntScalar;

import java.util.function.Supplier;

import org.apache.commons.math3.distribution.EnumeratedIntegerDistribution;
import org.apache.commons.math3.random.RandomGenerator;

public class Categorical implements ModelComponent {
  private final IntVar realization;
  private final Supplier<Simplex> probabilities;

  public Categorical(IntVar realization, Supplier<Simplex> probabilities) {
    this.realization = realization;
    this.probabilities = probabilities;
  }

  @Override
  public Object realization() {
    return realization;
  }

  @Override
  public double logDensity() {
    Simplex p = probabilities.get();
    int x = realization.intValue();
    for (int i = 0; i < p.dim(); i++)
      if (!(p.get(i) >= 0))
        return Double.NEGATIVE_INFINITY;
    if (x < 0 || x >= p.dim())
      return Double.NEGATIVE_INFINITY;
    return Math.log(p.get(x));
  }

  @Override
  public void sample(RandomGenerator random) {
    Simplex p = probabilities.get();
    int[] values = new int[p.dim()];
    double[] weights = new double[p.dim()];
    for (int i = 0; i < p.dim(); i++) {
      values[i] = i;
      weights[i] = p.get(i);
    }
    ((IntScalar) realization).set(new EnumeratedIntegerDistribution(random, values, weights).sample());
  }
}
