// Stand-in for the Blang SDK (not served by any registry here): a latent integer, changed by the sampler.
package blang.types.internals;

import blang.core.IntVar;

public class IntScalar implements IntVar {
  private int value;

  @Override
  public int intValue() {
    return value;
  }

  public void set(int value) {
    this.value = value;
  }
}
