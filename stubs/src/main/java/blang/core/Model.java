// Stand-in for the Blang SDK (not served by any registry here): a model is the list of its components.
package blang.core;

import java.util.Collection;

public interface Model {
  Collection<ModelComponent> components();
}
