// Stand-in for the Blang SDK (not served by any registry here): helpers on plates.
package blang.types;

import java.util.ArrayList;
import java.util.List;

public class ExtensionUtils {
  /** plated.get(i) for each index of the plate, in order. */
  public static <T> List<T> asList(Plated<T> plated, Plate<?> plate) {
    List<T> result = new ArrayList<>();
    for (Index<?> index : plate.indices())
      result.add(plated.get(index));
    return result;
  }
}
