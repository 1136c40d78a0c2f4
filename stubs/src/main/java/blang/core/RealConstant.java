// Stand-in for the Blang SDK (not served by any registry here): a fixed, observed real.
package blang.core;

public class RealConstant implements RealVar {
  private final double value;

  public RealConstant(double value) {
    this.value = value;
  }

  @Override
  public double doubleValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
