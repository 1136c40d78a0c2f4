// Stand-in for the Blang SDK (not served by any registry here): a fixed, observed integer.
package blang.core;

public class IntConstant implements IntVar {
  private final int value;

  public IntConstant(int value) {
    this.value = value;
  }

  @Override
  public int intValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
