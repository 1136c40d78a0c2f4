// Stand-in for the Blang SDK (not served by any registry here): a supplier that always gives the same object.
package blang.core;

import java.util.function.Supplier;

public class ConstantSupplier<T> implements Supplier<T> {
  private final T value;

  public ConstantSupplier(T value) {
    this.value = value;
  }

  @Override
  public T get() {
    return value;
  }
}
