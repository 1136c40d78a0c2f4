/*
 * Generates data from known parameter values with a seeded Random and runs each model's main on
 * them. It then averages each sampled variable and checks that the averages land within a
 * tolerance of the generating values. A last test checks that failing runs give messages naming
 * their cause. The file from write and the samples that run reads are shared paths: write always
 * returns the same data.csv, and run reads results/latest in the working directory after main
 * returns.
 */
package models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import demos.IVModel;
import hier.CollapsedHierarchicalRockets;
import mix.GMM;
import ode.MRNATransfection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each model through its main, on data made from known values; posterior means must recover them. */
class ModelRunsTest {
  @TempDir
  Path directory;

  /**
   * JUnit makes a new instance for each test method by default, so each test draws its data from a
   * fresh generator seeded with 42, whatever the test order.
   */
  private final Random random = new Random(42);

  /**
   * Each call overwrites the same data.csv and returns its path, so a later write changes the file
   * an earlier path names.
   */
  private String write(String csv) throws Exception {
    Path file = directory.resolve("data.csv");
    Files.writeString(file, csv);
    return file.toString();
  }

  /** Runs the model and gives the posterior means over the second half of the sweeps in samples.csv. */
  private static Map<String, Double> run(Consumer<String[]> main, String file, String... options) throws Exception {
    // The sampler seed and the 400 scans are fixed; a test's own options are appended after these.
    String[] arguments = {"--model.data", file, "--engine.random", "1", "--engine.nScans", "400"};
    String[] all = new String[arguments.length + options.length];
    System.arraycopy(arguments, 0, all, 0, arguments.length);
    System.arraycopy(options, 0, all, arguments.length, options.length);
    main.accept(all);
    // Read relative to the working directory, where main is expected to have left one row per
    // sample and variable.
    List<String> rows = Files.readAllLines(Paths.get("results", "latest", "samples.csv"));
    assertEquals("sample,variable,value", rows.get(0));
    Map<String, Double> sums = new HashMap<>();
    Map<String, Integer> counts = new HashMap<>();
    for (String row : rows.subList(1, rows.size())) {
      // A plain split, so variable names must contain no comma.
      String[] cells = row.split(",");
      // Keeps sweeps 200 to 399, dropping the first half of the 400 scans as burn-in.
      if (Integer.parseInt(cells[0]) >= 200) {
        sums.merge(cells[1], Double.parseDouble(cells[2]), Double::sum);
        counts.merge(cells[1], 1, Integer::sum);
      }
    }
    // counts was merged under the same names as sums, so every name has a nonzero count.
    sums.replaceAll((name, sum) -> sum / counts.get(name));
    return sums;
  }

  private static void assertNear(double expected, double actual, double tolerance) {
    assertTrue(Math.abs(expected - actual) < tolerance, "expected " + expected + " but the posterior mean is " + actual);
  }

  @Test
  void gmmFindsTwoSeparatedClusterMeans() throws Exception {
    StringBuilder csv = new StringBuilder("entries,x\n");
    for (int n = 0; n < 40; n++)
      csv.append(n).append(',').append((n % 2 == 0 ? -5 : 5) + random.nextGaussian()).append('\n');
    Map<String, Double> means = run(GMM::main, write(csv.toString()));
    // The two components can swap labels between runs, so the smaller and larger means are
    // compared rather than mu[0] and mu[1].
    double low = Math.min(means.get("mu[0]"), means.get("mu[1]"));
    double high = Math.max(means.get("mu[0]"), means.get("mu[1]"));
    assertNear(-5, low, 0.7);
    assertNear(5, high, 0.7);
  }

  @Test
  void rocketsFilterKeepsOnlyMatchingTypes() throws Exception {
    // The six Ariane rows have 60 failures in 600 launches, a rate of 0.1. Adding the Atlas rows
    // (105 of 200) would give 165 of 800, about 0.21, so m near 0.1 shows the filter took effect.
    String csv = "rocketTypes,numberOfLaunches,numberOfFailures\n"
        + "Ariane-1,100,9\nAriane-2,100,11\nAriane-3,100,10\nAriane-4,100,10\nAriane-5,100,9\nAriane-6,100,11\n"
        + "Atlas-1,100,50\nAtlas-2,100,55\n";
    Map<String, Double> means = run(CollapsedHierarchicalRockets::main, write(csv), "--model.filter", "Ariane");
    assertNear(0.1, means.get("m"), 0.05);
  }

  @Test
  void mrnaRecoversOnsetAndNoise() throws Exception {
    double km0 = 8, delta = 1.2, beta = 0.3, t0 = 1, sigma = 0.3;
    StringBuilder csv = new StringBuilder("times,observations\n");
    // Steps of 0.25 are exact in binary, giving 45 points from 1 to 12 inclusive.
    for (double t = 1; t <= 12; t += 0.25) {
      // With delta - beta = 0.9 and t0 = 1, the mean is 0 at t = 1 and about 8.89 * 0.593 * 0.741
      // ≈ 3.91 at t = 2.
      double mean = km0 / (delta - beta) * (1 - Math.exp(-(delta - beta) * (t - t0))) * Math.exp(-beta * (t - t0));
      csv.append(t).append(',').append(mean + sigma * random.nextGaussian()).append('\n');
    }
    // delta is fixed: with both rates latent, one chain of single-variable moves can stay where km0 and delta are both large
    Map<String, Double> means = run(MRNATransfection::main, write(csv.toString()), "--model.delta", "1.2");
    assertNear(t0, means.get("t0"), 0.3);
    assertNear(sigma, means.get("sigma"), 0.15);
  }

  @Test
  void ivModelRecoversEffectDespiteConfounder() throws Exception {
    StringBuilder csv = new StringBuilder("individuals,qs,es,ws\n");
    for (int i = 0; i < 200; i++) {
      // q is 1 with probability 0.25 and shifts e by 2 without entering w, while u enters both e
      // and w.
      int q = random.nextDouble() < 0.25 ? 1 : 0;
      double u = random.nextGaussian();
      double e = 0.5 + 2 * q + u + 0.5 * random.nextGaussian();
      double w = 1 + 1.5 * e + u + 0.5 * random.nextGaussian();
      csv.append(i).append(',').append(q).append(',').append(e).append(',').append(w).append('\n');
    }
    Map<String, Double> means = run(IVModel::main, write(csv.toString()));
    // Here Var(e) = 4 * 0.1875 + 1 + 0.25 = 2 and Cov(e, u) = 1. A plain regression of w on e
    // would therefore give about 1.5 + 1 / 2 = 2.0, outside this tolerance.
    assertNear(1.5, means.get("beta_ew"), 0.3);
  }

  @Test
  void runErrorsNameTheirProblem() throws Exception {
    // Five failures out of three launches cannot occur, so the model's density is zero.
    String rockets = write("rocketTypes,numberOfLaunches,numberOfFailures\nAriane-1,3,5\n");
    String message = assertThrows(RuntimeException.class, () -> run(CollapsedHierarchicalRockets::main, rockets)).getMessage();
    assertTrue(message.contains("zero probability") && message.contains("BetaBinomial"), message);
    // The rockets file has no entries column, so GMM must fail naming that column in quotes and
    // the file path.
    message = assertThrows(RuntimeException.class, () -> run(GMM::main, rockets)).getMessage();
    assertTrue(message.contains("'entries'") && message.contains(rockets), message);
    // Same file, still without entries, yet the message must name the --model.sigma option.
    message = assertThrows(RuntimeException.class, () -> run(GMM::main, rockets, "--model.sigma", "1")).getMessage();
    assertTrue(message.contains("--model.sigma"), message);
    // write returns the same path that rockets holds and replaces its content, so every run on
    // rockets must come before this line; Ariane-4 appears on two rows.
    String twice = write("rocketTypes,numberOfLaunches,numberOfFailures\nAriane-4,50,1\nAriane-4,66,2\n");
    message = assertThrows(RuntimeException.class, () -> run(CollapsedHierarchicalRockets::main, twice)).getMessage();
    assertTrue(message.contains("more than one row for numberOfLaunches at [Ariane-4]"), message);
  }
}
