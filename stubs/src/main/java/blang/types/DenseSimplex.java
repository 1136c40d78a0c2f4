// Stand-in for the Blang SDK (not served by any registry here): a latent simplex held in an array.
package blang.types;

import java.util.Arrays;

public class DenseSimplex implements Simplex {
  private final double[] values;

  /** Starts at the uniform point. */
  public DenseSimplex(int dim) {
    values = new double[dim];
    Arrays.fill(values, 1.0 / dim);
  }

  @Override
  public int dim() {
    return values.length;
  }

  @Override
  public double get(int i) {
    return values[i];
  }

  public void set(int i, double value) {
    values[i] = value;
  }
}
