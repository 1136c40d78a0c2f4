/*
 * Checks four model builders against small CSV files. Each builder is given its data, its plate
 * and some of its fields, and must refuse to build while a required field is unset. Once complete,
 * the same builder object must build and give a set number of components. A second test checks the
 * fixed value 10000 that MRNATransfection.MeanAtTimeSupplier gives when its two rates are equal.
 */
package models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import blang.core.IntVar;
import blang.core.RealConstant;
import blang.core.RealVar;
import blang.io.GlobalDataSource;
import blang.types.Plate;
import blang.types.Plated;
import demos.IVModel;
import hier.CollapsedHierarchicalRockets;
import mix.GMM;
import ode.MRNATransfection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildersTest {
  @TempDir
  Path directory;

  /**
   * Every call writes the same data.csv in the temporary directory, replacing what the previous
   * call wrote, and builds the GlobalDataSource from that path at once.
   */
  private GlobalDataSource data(String csv) throws Exception {
    Path file = directory.resolve("data.csv");
    Files.writeString(file, csv);
    return new GlobalDataSource(file.toString());
  }

  /**
   * The message must match exactly, so the named field has to be the first unset one the builder
   * reports.
   */
  private static void assertMissing(String field, Supplier<Object> build) {
    RuntimeException e = assertThrows(RuntimeException.class, build::get);
    assertEquals("Not all fields were set in the builder, e.g. missing " + field, e.getMessage());
  }

  @Test
  void buildersCheckRequiredFieldsAndGiveAllComponents() throws Exception {
    GlobalDataSource gmmData = data("entries,x\n0,1.5\n1,-2.0\n2,0.3\n");
    GMM.Builder gmm = new GMM.Builder().setData(gmmData)
        .setEntries(Plate.fromData(gmmData, "entries", Integer.class))
        .setZ(new Plated<>("z", gmmData, IntVar.class));
    // Both x and mu are unset here, so this also requires the builder to report x before mu.
    assertMissing("x", gmm::build);
    gmm.setX(new Plated<>("x", gmmData, RealVar.class)).setMu(new Plated<>("mu", gmmData, RealVar.class));
    // The data have three rows, matching the factor 3 in the expected count.
    assertEquals(1 + 2 + 2 * 3, gmm.build().components().size());

    GlobalDataSource rocketData = data("rocketTypes,numberOfLaunches,numberOfFailures\nA1,10,1\nA2,20,2\nB1,5,0\n");
    CollapsedHierarchicalRockets.Builder rockets = new CollapsedHierarchicalRockets.Builder().setData(rocketData)
        .setRocketTypes(Plate.fromData(rocketData, "rocketTypes", String.class))
        .setNumberOfLaunches(new Plated<>("numberOfLaunches", rocketData, IntVar.class));
    assertMissing("numberOfFailures", rockets::build);
    rockets.setNumberOfFailures(new Plated<>("numberOfFailures", rocketData, IntVar.class));
    // Three rocket types, the 3 in 2 + 3.
    assertEquals(2 + 3, rockets.build().components().size());
    // With filter "A" on the same builder, one fewer component is expected, matching the two types
    // A1 and A2 and leaving out B1.
    assertEquals(2 + 2, rockets.setFilter("A").build().components().size());

    GlobalDataSource mrnaData = data("times,observations\n1.0,0.5\n2.0,1.5\n");
    MRNATransfection.Builder mrna = new MRNATransfection.Builder().setData(mrnaData)
        .setTimes(Plate.fromData(mrnaData, "times", Double.class));
    assertMissing("observations", mrna::build);
    mrna.setObservations(new Plated<>("observations", mrnaData, RealVar.class));
    // Two time points, the 2 in 5 + 2.
    assertEquals(5 + 2, mrna.build().components().size());

    GlobalDataSource ivData = data("individuals,qs,es,ws\n0,1,0.5,1.0\n1,0,0.2,0.1\n");
    IVModel.Builder iv = new IVModel.Builder().setData(ivData)
        .setIndividuals(Plate.fromData(ivData, "individuals", Integer.class))
        .setWs(new Plated<>("ws", ivData, RealVar.class)).setEs(new Plated<>("es", ivData, RealVar.class));
    // Both us and qs are unset here; the expected message requires us to be reported first.
    assertMissing("us", iv::build);
    iv.setUs(new Plated<>("us", ivData, RealVar.class)).setQs(new Plated<>("qs", ivData, IntVar.class));
    // Two individuals, the factor 2 in 6 + 4 * 2.
    assertEquals(6 + 4 * 2, iv.build().components().size());
  }

  @Test
  void meanFallsBackTo10000WhenDeltaEqualsBeta() {
    RealVar one = new RealConstant(1.0);
    RealVar rate = new RealConstant(0.5);
    // The third and fourth arguments are the same 0.5 constant. With equal rates, the closed form
    // in ModelRunsTest divides by delta - beta = 0, so the supplier must give exactly 10000
    // instead.
    assertEquals(10_000.0, new MRNATransfection.MeanAtTimeSupplier(2.0, one, rate, rate, one, one).get().doubleValue());
  }
}
