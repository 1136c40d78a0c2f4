// Stand-in for the Blang SDK (not served by any registry here): the model's data, a CSV file with a header row.
// An empty or NA cell is missing.
package blang.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GlobalDataSource {
  private final String file;
  private final Map<String, List<String>> columns = new LinkedHashMap<>();

  public GlobalDataSource(String file) {
    this.file = file;
    List<String> lines = readLines(file);
    String[] header = cells(lines.get(0));
    for (String name : header)
      columns.put(name, new ArrayList<>());
    for (String line : lines.subList(1, lines.size()))
      if (!line.isBlank())
        addRow(header, cells(line));
  }

  public boolean hasColumn(String name) {
    return columns.containsKey(name);
  }

  /** The cells of a column, null where missing. */
  public List<String> column(String name) {
    if (!hasColumn(name))
      throw new RuntimeException("The data file " + file + " has no column '" + name + "'");
    return columns.get(name);
  }

  private static List<String> readLines(String file) {
    try {
      List<String> lines = Files.readAllLines(Paths.get(file));
      if (lines.isEmpty())
        throw new RuntimeException("The data file " + file + " is empty");
      return lines;
    } catch (IOException e) {
      throw new RuntimeException("Cannot read the data file " + file + ": " + e, e);
    }
  }

  private void addRow(String[] header, String[] row) {
    for (int i = 0; i < header.length; i++) {
      String cell = i < row.length ? row[i] : "";
      columns.get(header[i]).add(cell.isEmpty() || cell.equals("NA") ? null : cell);
    }
  }

  private static String[] cells(String line) {
    String[] cells = line.split(",", -1);
    for (int i = 0; i < cells.length; i++)
      cells[i] = cells[i].trim();
    return cells;
  }
}
