// Stand-in for the Blang SDK (not served by any registry here): an integer-valued variable.
package blang.core;

public interface IntVar {
  int intValue();
}
