// Stand-in for the Blang SDK (not served by any registry here): fresh latent variables.
package blang.types;

import blang.types.internals.RealScalar;

public class StaticUtils {
  public static RealScalar latentReal() {
    return new RealScalar();
  }

  public static DenseSimplex latentSimplex(int dim) {
    return new DenseSimplex(dim);
  }
}
