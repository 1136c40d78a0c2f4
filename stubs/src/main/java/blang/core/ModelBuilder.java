// Stand-in for the Blang SDK (not served by any registry here): what each model's Builder implements.
package blang.core;

public interface ModelBuilder {
  Model build();
}
