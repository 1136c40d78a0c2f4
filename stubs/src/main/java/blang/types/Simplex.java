// Stand-in for the Blang SDK (not served by any registry here): non-negative coordinates that sum to one.
package blang.types;

public interface Simplex {
  int dim();

  double get(int i);
}
