// Stand-in for the Blang SDK (not served by any registry here): one-variable slice sampling with Neal's (2003)
// doubling procedure, so that a start far from the posterior reaches it in a few steps, and shrinkage.
package ca.ubc.stat.blang;

import java.util.function.DoubleUnaryOperator;

import org.apache.commons.math3.random.RandomGenerator;

class SliceSampler {
  private static final double WIDTH = 1.0;
  private static final int MAX_DOUBLINGS = 40;

  /** A draw that leaves the density exp(logDensity) invariant; logDensity(x0) must be finite. */
  static double sample(DoubleUnaryOperator logDensity, double x0, RandomGenerator random) {
    double level = logDensity.applyAsDouble(x0) + Math.log(random.nextDouble());
    double left = x0 - WIDTH * random.nextDouble();
    double right = left + WIDTH;
    for (int k = 0; k < MAX_DOUBLINGS && (level < logDensity.applyAsDouble(left) || level < logDensity.applyAsDouble(right)); k++) {
      if (random.nextBoolean())
        left -= right - left;
      else
        right += right - left;
    }
    double low = left;
    double high = right;
    while (true) {
      double x1 = low + random.nextDouble() * (high - low);
      if (level < logDensity.applyAsDouble(x1) && accepts(logDensity, x0, x1, level, left, right))
        return x1;
      if (x1 < x0)
        low = x1;
      else
        high = x1;
    }
  }

  /** Neal's test that x0 could have been reached from x1 by the same doubling. */
  private static boolean accepts(DoubleUnaryOperator logDensity, double x0, double x1, double level, double left, double right) {
    boolean differ = false;
    while (right - left > 1.1 * WIDTH) {
      double middle = (left + right) / 2;
      if ((x0 < middle) != (x1 < middle))
        differ = true;
      if (x1 < middle)
        right = middle;
      else
        left = middle;
      if (differ && level >= logDensity.applyAsDouble(left) && level >= logDensity.applyAsDouble(right))
        return false;
    }
    return true;
  }
}
