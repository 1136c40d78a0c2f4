// Stand-in for the Blang SDK (not served by any registry here): one key of a plate.
package blang.types;

public class Index<K> {
  public final Plate<K> plate;
  public final K key;

  Index(Plate<K> plate, K key) {
    this.plate = plate;
    this.key = key;
  }
}
