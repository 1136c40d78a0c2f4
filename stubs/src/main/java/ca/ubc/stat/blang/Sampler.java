// Stand-in for the Blang SDK (not served by any registry here): the posterior sampler behind callRunner. The latent
// variables are the latent realizations of the model's components; each sweep updates each of them once.
package ca.ubc.stat.blang;

import blang.core.Model;
import blang.core.ModelComponent;
import blang.types.DenseSimplex;
import blang.types.Plated;
import blang.types.internals.IntScalar;
import blang.types.internals.RealScalar;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleSupplier;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Supplier;

import org.apache.commons.math3.random.MersenneTwister;
import org.apache.commons.math3.random.RandomGenerator;

class Sampler {
  private static final int START_ATTEMPTS = 100;

  private final RandomGenerator random;
  private final List<ModelComponent> components;
  private final List<Object> latents = new ArrayList<>();
  private final List<ModelComponent> starters = new ArrayList<>();
  private final Map<Object, List<ModelComponent>> dependents = new IdentityHashMap<>();
  private final Map<Object, String> names = new IdentityHashMap<>();
  private final List<String> labels = new ArrayList<>();
  private final List<DoubleSupplier> values = new ArrayList<>();

  /** Finds the latent variables and what depends on them, and starts each from its first component. */
  Sampler(Model model, long seed) throws IllegalAccessException {
    random = new MersenneTwister(seed);
    components = new ArrayList<>(model.components());
    for (ModelComponent component : components) {
      Object realization = component.realization();
      if (isLatent(realization) && !latents.contains(realization)) {
        latents.add(realization);
        starters.add(component);
      }
      collect(component, component, Collections.newSetFromMap(new IdentityHashMap<>()));
    }
    nameFields(model);
    start();
    for (Object latent : latents)
      addOutputs(latent);
  }

  /** Writes results/latest/samples.csv and prints each variable's mean over the second half of the sweeps. */
  void run(int nScans, Path directory) throws IOException {
    Files.createDirectories(directory);
    double[] sums = new double[labels.size()];
    try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(directory.resolve("samples.csv")))) {
      out.println("sample,variable,value");
      for (int scan = 0; scan < nScans; scan++) {
        for (Object latent : latents)
          update(latent, dependents.get(latent));
        for (int i = 0; i < labels.size(); i++) {
          double value = values.get(i).getAsDouble();
          out.println(scan + "," + labels.get(i) + "," + value);
          if (scan >= nScans / 2)
            sums[i] += value;
        }
      }
      if (out.checkError())
        throw new IOException("Cannot write " + directory.resolve("samples.csv"));
    }
    for (int i = 0; i < labels.size(); i++)
      System.out.println(labels.get(i) + " " + sums[i] / (nScans - nScans / 2));
  }

  private static boolean isLatent(Object object) {
    return object instanceof RealScalar || object instanceof IntScalar || object instanceof DenseSimplex;
  }

  /** Follows the component's fields, suppliers and lists to the latent variables that it reads. */
  private void collect(Object object, ModelComponent component, Set<Object> seen) throws IllegalAccessException {
    if (object == null || !seen.add(object))
      return;
    if (isLatent(object)) {
      dependents.computeIfAbsent(object, key -> new ArrayList<>()).add(component);
    } else if (object instanceof Iterable) {
      for (Object element : (Iterable<?>) object)
        collect(element, component, seen);
    } else if (!object.getClass().getName().startsWith("java.")) {
      for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass())
        for (Field field : type.getDeclaredFields())
          if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
            field.setAccessible(true);
            collect(field.get(object), component, seen);
          }
    }
  }

  /** A latent variable is named after the model's field, with [key] for an entry of a Plated. */
  private void nameFields(Model model) throws IllegalAccessException {
    for (Field field : model.getClass().getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers()))
        continue;
      field.setAccessible(true);
      Object value = field.get(model);
      if (value instanceof Supplier)
        value = ((Supplier<?>) value).get();
      if (value instanceof Plated)
        ((Plated<?>) value).latentEntries().forEach((name, entry) -> names.put(entry, name));
      else if (isLatent(value))
        names.put(value, field.getName());
    }
  }

  /**
   * Draws each latent variable from the first component that has it as realization, in component order; draws again,
   * a bounded number of times, while some component has zero probability (such as a finite mean that overflows).
   */
  private void start() {
    for (int attempt = 1; ; attempt++) {
      for (ModelComponent starter : starters)
        starter.sample(random);
      ModelComponent impossible = firstImpossible();
      if (impossible == null)
        return;
      if (attempt == START_ATTEMPTS) {
        Object realization = impossible.realization();
        throw new RuntimeException("The model has zero probability at its start, in component " + components.indexOf(impossible)
            + ": " + impossible.getClass().getSimpleName() + " of " + names.getOrDefault(realization, String.valueOf(realization)));
      }
    }
  }

  private ModelComponent firstImpossible() {
    for (ModelComponent component : components)
      if (!(component.logDensity() > Double.NEGATIVE_INFINITY))
        return component;
    return null;
  }

  private void addOutputs(Object latent) {
    String name = names.get(latent);
    if (latent instanceof DenseSimplex) {
      DenseSimplex simplex = (DenseSimplex) latent;
      for (int i = 0; i < simplex.dim(); i++) {
        int coordinate = i;
        labels.add(name + "[" + i + "]");
        values.add(() -> simplex.get(coordinate));
      }
    } else if (latent instanceof RealScalar) {
      labels.add(name);
      values.add(((RealScalar) latent)::doubleValue);
    } else {
      labels.add(name);
      values.add(((IntScalar) latent)::intValue);
    }
  }

  /** Slice sampling for a real or an integer (through the floor of a real), moves of mass for a simplex. */
  private void update(Object latent, List<ModelComponent> targets) {
    if (latent instanceof RealScalar) {
      RealScalar real = (RealScalar) latent;
      move(x -> { real.set(x); return logDensity(targets); }, real.doubleValue());
    } else if (latent instanceof IntScalar) {
      IntScalar integer = (IntScalar) latent;
      move(x -> { integer.set((int) Math.floor(x)); return logDensity(targets); }, integer.intValue() + random.nextDouble());
    } else {
      DenseSimplex simplex = (DenseSimplex) latent;
      for (int i = 0; i + 1 < simplex.dim(); i++)
        movePair(simplex, i, i + 1, targets);
    }
  }

  private void movePair(DenseSimplex simplex, int i, int j, List<ModelComponent> targets) {
    double total = simplex.get(i) + simplex.get(j);
    move(x -> { simplex.set(i, x); simplex.set(j, total - x); return logDensity(targets); }, simplex.get(i));
  }

  /** Sets the variable, through the same function that scores it, to a slice sampling draw. */
  private void move(DoubleUnaryOperator setAndScore, double x0) {
    setAndScore.applyAsDouble(SliceSampler.sample(setAndScore, x0, random));
  }

  /** Sums in component order and stops at the first negative infinity, so no supplier sees an impossible value. */
  private static double logDensity(List<ModelComponent> targets) {
    double sum = 0;
    for (ModelComponent component : targets) {
      double logDensity = component.logDensity();
      if (logDensity == Double.NEGATIVE_INFINITY)
        return logDensity;
      sum += logDensity;
    }
    return sum;
  }
}
