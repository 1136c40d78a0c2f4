// Stand-in for the Blang SDK (not served by any registry here): the name of a model's constructor parameter.
package blang.core;

public @interface DeboxedName {
  String value();
}
