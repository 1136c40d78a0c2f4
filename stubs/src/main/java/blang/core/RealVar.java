// Stand-in for the Blang SDK (not served by any registry here): a real-valued variable.
package blang.core;

public interface RealVar {
  double doubleValue();
}
