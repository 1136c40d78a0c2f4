// Stand-in for the Blang SDK (not served by any registry here): operators on Blang variables.
package blang.core;

public class BlangExtensions {
  public static double operator_plus(RealVar left, double right) {
    return left.doubleValue() + right;
  }
}
