// Stand-in for the Blang SDK (not served by any registry here): variables indexed by plates, read from the data
// column of the same name. Where the column, the row or the value is missing, the entry is latent.
package blang.types;

import blang.core.IntConstant;
import blang.core.IntVar;
import blang.core.RealConstant;
import blang.io.GlobalDataSource;
import blang.types.internals.IntScalar;
import blang.types.internals.RealScalar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Plated<T> {
  public final String name;
  private final GlobalDataSource data;
  private final Class<T> type;
  private final Map<List<Object>, T> entries = new LinkedHashMap<>();

  /** type is IntVar.class or RealVar.class. */
  public Plated(String name, GlobalDataSource data, Class<T> type) {
    this.name = name;
    this.data = data;
    this.type = type;
  }

  /** The same keys always give the same object. */
  public T get(Index<?>... indices) {
    List<Object> keys = new ArrayList<>();
    for (Index<?> index : indices)
      keys.add(index.key);
    return entries.computeIfAbsent(keys, k -> read(indices));
  }

  /** The latent entries made so far, by name with keys, such as mu[1]. */
  public Map<String, T> latentEntries() {
    Map<String, T> result = new LinkedHashMap<>();
    entries.forEach((keys, entry) -> {
      if (entry instanceof RealScalar || entry instanceof IntScalar)
        result.put(name + keys.toString().replace(", ", "]["), entry);
    });
    return result;
  }

  private T read(Index<?>[] indices) {
    String cell = cell(indices);
    if (type == IntVar.class)
      return type.cast(cell == null ? new IntScalar() : new IntConstant(Integer.parseInt(cell)));
    return type.cast(cell == null ? new RealScalar() : new RealConstant(Double.parseDouble(cell)));
  }

  private String cell(Index<?>[] indices) {
    if (data == null || !data.hasColumn(name))
      return null;
    List<String> values = data.column(name);
    int found = -1;
    for (int row = 0; row < values.size(); row++)
      if (matches(row, indices)) {
        if (found >= 0)
          throw new RuntimeException("The data file has more than one row for " + name + " at "
              + Arrays.stream(indices).map(index -> index.key).toList());
        found = row;
      }
    return found < 0 ? null : values.get(found);
  }

  private boolean matches(int row, Index<?>[] indices) {
    for (Index<?> index : indices) {
      if (!data.hasColumn(index.plate.name))
        return false;
      String cell = data.column(index.plate.name).get(row);
      if (!index.key.equals(Plate.parse(cell, index.key.getClass())))
        return false;
    }
    return true;
  }
}
