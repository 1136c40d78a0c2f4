// Stand-in for the Blang SDK (not served by any registry here): the runner that each model's main calls. It reads
// the command line, builds the model from its designated builder and the CSV data, and samples its posterior.
package ca.ubc.stat.blang;

import blang.core.IntConstant;
import blang.core.IntVar;
import blang.core.ModelBuilder;
import blang.core.RealConstant;
import blang.core.RealVar;
import blang.inits.Arg;
import blang.inits.DesignatedConstructor;
import blang.io.GlobalDataSource;
import blang.types.Plate;
import blang.types.Plated;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Builds the model from the command line and CSV data, then samples it with one slice sampling
 * chain. Only --model fields, --engine.nScans and --engine.random are read, and every option must
 * take a value. The Blang runner reads many more options through its own injection framework and
 * offers several engines.
 */
public class StaticJavaUtils {
  private static final String MODEL = "--model.";

  /**
   * Options: --model.field value sets the builder's @Arg field (data, or an optional IntVar, RealVar or String);
   * --engine.nScans N (default 1000); --engine.random SEED (default 1).
   */
  public static void callRunner(Class<? extends ModelBuilder> builderClass, String[] arguments) {
    try {
      Map<String, String> options = options(arguments);
      int nScans = Integer.parseInt(options.getOrDefault("--engine.nScans", "1000"));
      long seed = Long.parseLong(options.getOrDefault("--engine.random", "1"));
      options.remove("--engine.nScans");
      options.remove("--engine.random");
      ModelBuilder builder = designatedBuilder(builderClass);
      for (Map.Entry<String, String> option : options.entrySet())
        setArg(builder, option.getKey(), option.getValue());
      fillFromData(builder);
      new Sampler(builder.build(), seed).run(nScans, Paths.get("results", "latest"));
    } catch (ReflectiveOperationException | IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static Map<String, String> options(String[] arguments) {
    Map<String, String> options = new LinkedHashMap<>();
    for (int i = 0; i < arguments.length; i += 2) {
      if (!arguments[i].startsWith("--") || i + 1 == arguments.length)
        throw new RuntimeException("Expected an option and its value, as in --model.data file.csv, at: " + arguments[i]);
      options.put(arguments[i], arguments[i + 1]);
    }
    return options;
  }

  private static ModelBuilder designatedBuilder(Class<? extends ModelBuilder> builderClass) throws ReflectiveOperationException {
    for (Method method : builderClass.getEnclosingClass().getDeclaredMethods())
      if (method.isAnnotationPresent(DesignatedConstructor.class))
        return (ModelBuilder) method.invoke(null);
    throw new RuntimeException("No @DesignatedConstructor method in " + builderClass.getEnclosingClass().getName());
  }

  private static void setArg(ModelBuilder builder, String option, String value) throws IllegalAccessException {
    Object arg = null;
    Field field = option.startsWith(MODEL) ? argField(builder, option.substring(MODEL.length())) : null;
    if (field != null && field.getType() == GlobalDataSource.class)
      arg = new GlobalDataSource(value);
    else if (field != null && field.getType() == Optional.class)
      arg = optionalArg(typeArgument(field), value);
    if (arg == null)
      throw new RuntimeException("Unknown option, or one that the command line cannot set: " + option);
    field.set(builder, arg);
  }

  private static Field argField(ModelBuilder builder, String name) {
    for (Field field : builder.getClass().getFields())
      if (field.getName().equals(name) && field.isAnnotationPresent(Arg.class))
        return field;
    return null;
  }

  private static Optional<?> optionalArg(Class<?> type, String value) {
    if (type == IntVar.class)
      return Optional.of(new IntConstant(Integer.parseInt(value)));
    if (type == RealVar.class)
      return Optional.of(new RealConstant(Double.parseDouble(value)));
    if (type == String.class)
      return Optional.of(value);
    return null;
  }

  /** Plate and Plated fields are made from the data, named after the field. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void fillFromData(ModelBuilder builder) throws IllegalAccessException {
    GlobalDataSource data = null;
    for (Field field : builder.getClass().getFields())
      if (field.getType() == GlobalDataSource.class)
        data = (GlobalDataSource) field.get(builder);
    for (Field field : builder.getClass().getFields()) {
      boolean plate = field.getType() == Plate.class;
      if (!plate && field.getType() != Plated.class)
        continue;
      if (data == null)
        throw new RuntimeException("No data file: give --model.data file.csv");
      Class type = typeArgument(field);
      field.set(builder, plate ? Plate.fromData(data, field.getName(), type) : new Plated(field.getName(), data, type));
    }
  }

  private static Class<?> typeArgument(Field field) {
    Type type = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
    return type instanceof Class ? (Class<?>) type : Object.class;
  }
}
