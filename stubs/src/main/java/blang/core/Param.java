// Stand-in for the Blang SDK (not served by any registry here): marks a model's conditioning parameters.
package blang.core;

public @interface Param {
}
