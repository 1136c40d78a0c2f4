// Stand-in for the Blang SDK (not served by any registry here): a distribution over one realization,
// reading its parameter suppliers afresh at every call.
package blang.core;

import org.apache.commons.math3.random.RandomGenerator;

public interface ModelComponent {
  /** The variable that this component gives a distribution to. */
  Object realization();

  /** Log density of the realization; negative infinity outside the support or for invalid parameters. */
  double logDensity();

  /** Sets the latent realization to a draw under the current parameter values. */
  void sample(RandomGenerator random);
}
