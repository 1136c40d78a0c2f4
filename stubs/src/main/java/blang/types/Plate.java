// Stand-in for the Blang SDK (not served by any registry here): a named set of keys that Plated variables are indexed by.
package blang.types;

import blang.io.GlobalDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Plate<K> {
  public final String name;
  private final List<Index<K>> indices = new ArrayList<>();

  private Plate(String name, Collection<K> keys) {
    this.name = name;
    for (K key : keys)
      indices.add(new Index<>(this, key));
  }

  /** Keys 0 to size - 1. */
  public static Plate<Integer> ofIntegers(String name, int size) {
    List<Integer> keys = new ArrayList<>();
    for (int i = 0; i < size; i++)
      keys.add(i);
    return new Plate<>(name, keys);
  }

  /** The distinct values of the column of this name, in order of first appearance. */
  public static <K> Plate<K> fromData(GlobalDataSource data, String name, Class<K> type) {
    Set<K> keys = new LinkedHashSet<>();
    for (String cell : data.column(name))
      if (cell != null)
        keys.add(parse(cell, type));
    return new Plate<>(name, keys);
  }

  public Collection<Index<K>> indices() {
    return indices;
  }

  static <K> K parse(String cell, Class<K> type) {
    if (cell == null)
      return null;
    if (type == Integer.class)
      return type.cast(Integer.valueOf(cell));
    if (type == Double.class)
      return type.cast(Double.valueOf(cell));
    return type.cast(cell);
  }
}
