// Stand-in for the Blang SDK (not served by any registry here): a latent real, changed by the sampler.
package blang.types.internals;

import blang.core.RealVar;

public class RealScalar implements RealVar {
  private double value;

  @Override
  public double doubleValue() {
    return value;
  }

  public void set(double value) {
    this.value = value;
  }
}
