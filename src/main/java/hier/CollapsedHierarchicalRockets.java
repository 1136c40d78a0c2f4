/*
 * Defines a hierarchical Bayesian model of rocket launch failures. Each selected rocket type's
 * failure count follows a beta-binomial whose shape comes from two shared random reals, m and s. A
 * Builder gathers the data, the plate of rocket types, the launch counts and the failure counts,
 * fills in defaults for the filter, m and s, and wraps the fixed inputs in constant suppliers
 * before calling the constructor. components() turns that state into a list of factors: a uniform
 * prior on m, an exponential prior on s, and one beta-binomial per rocket type whose key starts
 * with the filter. The small Supplier classes compute each distribution's parameters only when
 * asked, from m and s at that moment.
 */
package hier;

import blang.core.ConstantSupplier;
import blang.core.DeboxedName;
import blang.core.IntVar;
import blang.core.Model;
import blang.core.ModelBuilder;
import blang.core.ModelComponent;
import blang.core.Param;
import blang.core.RealConstant;
import blang.core.RealVar;
import blang.distributions.BetaBinomial;
import blang.distributions.ContinuousUniform;
import blang.distributions.Exponential;
import blang.inits.Arg;
import blang.inits.DesignatedConstructor;
import blang.io.GlobalDataSource;
import blang.types.Index;
import blang.types.Plate;
import blang.types.Plated;
import blang.types.StaticUtils;

import ca.ubc.stat.blang.StaticJavaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

/**
 * Fixed inputs are kept behind suppliers, while the random quantities numberOfFailures, m and s
 * are held directly; the constructor checks nothing, so the Builder is where required inputs are
 * enforced.
 */
@SuppressWarnings("all")
public class CollapsedHierarchicalRockets implements Model {
  @Param
  private final Supplier<GlobalDataSource> dataSupplier;
  
  @Param
  private final Supplier<String> filterSupplier;
  
  @Param
  private final Supplier<Plate<String>> rocketTypesSupplier;
  
  @Param
  private final Supplier<Plated<IntVar>> numberOfLaunchesSupplier;
  
  /**
   * Failure counts per rocket type, passed straight in rather than through a supplier, unlike the
   * launch counts.
   */
  private final Plated<IntVar> numberOfFailures;
  
  /**
   * Shared mean parameter: alpha/(alpha+beta) = m*s/(m*s+(1-m)*s) = m, so every filtered type's
   * expected failure fraction is m.
   */
  private final RealVar m;
  
  /**
   * Shared concentration: for a fixed m, a larger s scales alpha and beta up together; e.g. m=0.2
   * gives alpha 2 and beta 8 at s=10, but 20 and 80 at s=100, tying the types' failure rates more
   * closely.
   */
  private final RealVar s;
  
  /**
   * Returns a builder flagged so that build() skips its checks for required inputs that were never
   * set through setters.
   */
  @DesignatedConstructor
  public static Builder builderFromCommandLine() {
    Builder result = new Builder();
    result.fromCommandLine = true;
    return result;
  }
  
  public GlobalDataSource getData() {
    return this.dataSupplier.get();
  }
  
  public String getFilter() {
    return this.filterSupplier.get();
  }
  
  public Plate<String> getRocketTypes() {
    return this.rocketTypesSupplier.get();
  }
  
  public Plated<IntVar> getNumberOfLaunches() {
    return this.numberOfLaunchesSupplier.get();
  }
  
  public Plated<IntVar> getNumberOfFailures() {
    return this.numberOfFailures;
  }
  
  public RealVar getM() {
    return this.m;
  }
  
  public RealVar getS() {
    return this.s;
  }
  
  /**
   * Hands the arguments and the Builder class to the Blang runner.
   */
  public static void main(final String[] arguments) {
    StaticJavaUtils.callRunner(CollapsedHierarchicalRockets.Builder.class, arguments);
  }
  
  /**
   * Identity helper: components() uses it to pick out the variable that the uniform prior is
   * placed on.
   */
  private static RealVar mVariable(final GlobalDataSource data, final String filter, final Plate<String> rocketTypes, final Plated<IntVar> numberOfLaunches, final Plated<IntVar> numberOfFailures, final RealVar m, final RealVar s) {
    return m;
  }
  
  private static RealVar zero() {
    return new RealConstant(0.0);
  }
  
  private static RealVar one() {
    return new RealConstant(1.0);
  }
  
  private static RealVar sVariable(final GlobalDataSource data, final String filter, final Plate<String> rocketTypes, final Plated<IntVar> numberOfLaunches, final Plated<IntVar> numberOfFailures, final RealVar m, final RealVar s) {
    return s;
  }
  
  private static RealVar pointOne() {
    return new RealConstant(0.1);
  }
  
  // Keeps only the rocket types whose key starts with the filter prefix.
  private static Iterable<Index<String>> filteredRocketTypes(final GlobalDataSource data, final String filter, final Plate<String> rocketTypes, final Plated<IntVar> numberOfLaunches, final Plated<IntVar> numberOfFailures, final RealVar m, final RealVar s) {
    // Each index's key is tested against the filter prefix captured from the enclosing call.
    final Functions.Function1<Index<String>, Boolean> startsWithFilter = (Index<String> it) -> {
      return it.key.startsWith(filter);
    };
    return IterableExtensions.<Index<String>>filter(rocketTypes.indices(), startsWithFilter);
  }
  
  /**
   * Looks up the launch count stored under this rocket type's index.
   */
  private static IntVar launchesFor(final Index<String> rocketType, final GlobalDataSource data, final String filter, final Plate<String> rocketTypes, final Plated<IntVar> numberOfLaunches, final Plated<IntVar> numberOfFailures, final RealVar m, final RealVar s) {
    return numberOfLaunches.get(rocketType);
  }
  
  private static IntVar failuresFor(final Index<String> rocketType, final GlobalDataSource data, final String filter, final Plate<String> rocketTypes, final Plated<IntVar> numberOfLaunches, final Plated<IntVar> numberOfFailures, final RealVar m, final RealVar s) {
    return numberOfFailures.get(rocketType);
  }
  
  /**
   * The beta-binomial's trial count is the type's launch count, so failures are counted out of
   * launches.
   */
  private static IntVar trials(final RealVar m, final RealVar s, final IntVar numberOfLaunch) {
    return numberOfLaunch;
  }
  
  /**
   * Reads the current values of m and s each time and returns a fresh constant; e.g. m=0.25, s=8
   * gives alpha 2.
   */
  private static RealVar alpha(final RealVar m, final RealVar s, final IntVar numberOfLaunch) {
    return new RealConstant(m.doubleValue() * s.doubleValue());
  }
  
  /**
   * Complements alpha so that alpha+beta equals s; with m=0.25, s=8 this gives 6.
   */
  private static RealVar beta(final RealVar m, final RealVar s, final IntVar numberOfLaunch) {
    return new RealConstant((1.0 - m.doubleValue()) * s.doubleValue());
  }
  
  public CollapsedHierarchicalRockets(@DeboxedName("numberOfFailures") final Plated<IntVar> numberOfFailures, @DeboxedName("m") final RealVar m, @DeboxedName("s") final RealVar s, @Param @DeboxedName("data") final Supplier<GlobalDataSource> dataSupplier, @Param @DeboxedName("filter") final Supplier<String> filterSupplier, @Param @DeboxedName("rocketTypes") final Supplier<Plate<String>> rocketTypesSupplier, @Param @DeboxedName("numberOfLaunches") final Supplier<Plated<IntVar>> numberOfLaunchesSupplier) {
    this.dataSupplier = dataSupplier;
    this.filterSupplier = filterSupplier;
    this.rocketTypesSupplier = rocketTypesSupplier;
    this.numberOfLaunchesSupplier = numberOfLaunchesSupplier;
    this.numberOfFailures = numberOfFailures;
    this.m = m;
    this.s = s;
  }
  
  /**
   * Builds a new factor list on each call, reading every supplier again for each helper call.
   */
  public Collection<ModelComponent> components() {
    final ArrayList<ModelComponent> components = new ArrayList<ModelComponent>();
    final RealVar mVariableInstance = CollapsedHierarchicalRockets.mVariable(this.dataSupplier.get(), this.filterSupplier.get(), this.rocketTypesSupplier.get(), this.numberOfLaunchesSupplier.get(), this.numberOfFailures, this.m, this.s);
    // The uniform prior on m uses bounds 0 and 1, so 1-m in beta stays non-negative.
    components.add(new ContinuousUniform(mVariableInstance, new ZeroSupplier(), new OneSupplier()));
    final RealVar sVariableInstance = CollapsedHierarchicalRockets.sVariable(this.dataSupplier.get(), this.filterSupplier.get(), this.rocketTypesSupplier.get(), this.numberOfLaunchesSupplier.get(), this.numberOfFailures, this.m, this.s);
    // The exponential prior on s uses parameter 0.1 and gives s positive support, so alpha and
    // beta stay non-negative.
    components.add(new Exponential(sVariableInstance, new PointOneSupplier()));
    final Iterable<Index<String>> filteredRocketTypesInstance = CollapsedHierarchicalRockets.filteredRocketTypes(this.dataSupplier.get(), this.filterSupplier.get(), this.rocketTypesSupplier.get(), this.numberOfLaunchesSupplier.get(), this.numberOfFailures, this.m, this.s);
    // Only types that pass the filter get a likelihood term; the failure counts of other types are
    // not linked to m and s by this model.
    for (final Index<String> rocketType : filteredRocketTypesInstance) {
      {
        final IntVar launchesForInstance = CollapsedHierarchicalRockets.launchesFor(rocketType, this.dataSupplier.get(), this.filterSupplier.get(), this.rocketTypesSupplier.get(), this.numberOfLaunchesSupplier.get(), this.numberOfFailures, this.m, this.s);
        final IntVar failuresForInstance = CollapsedHierarchicalRockets.failuresFor(rocketType, this.dataSupplier.get(), this.filterSupplier.get(), this.rocketTypesSupplier.get(), this.numberOfLaunchesSupplier.get(), this.numberOfFailures, this.m, this.s);
        // Parameters are handed over as suppliers holding m and s rather than as numbers, so alpha
        // and beta are computed whenever the supplier is asked, not when the component is built.
        components.add(new BetaBinomial(failuresForInstance, new TrialsSupplier(this.m, this.s, launchesForInstance), new AlphaSupplier(this.m, this.s, launchesForInstance), new BetaSupplier(this.m, this.s, launchesForInstance)));
      }
    }
    return components;
  }
  
  /**
   * Holds m, s and the launch count for one rocket type; toString gives the expression text for
   * this parameter.
   */
  public static class BetaSupplier implements Supplier<RealVar> {
    private final RealVar m;
    
    private final RealVar s;
    
    private final IntVar numberOfLaunch;
    
    public RealVar get() {
      return CollapsedHierarchicalRockets.beta(this.m, this.s, this.numberOfLaunch);
    }
    
    public String toString() {
      return "(1.0 - m)*s";
    }
    
    public BetaSupplier(final RealVar m, final RealVar s, final IntVar numberOfLaunch) {
      this.m = m;
      this.s = s;
      this.numberOfLaunch = numberOfLaunch;
    }
  }
  
  public static class AlphaSupplier implements Supplier<RealVar> {
    private final RealVar m;
    
    private final RealVar s;
    
    private final IntVar numberOfLaunch;
    
    public RealVar get() {
      return CollapsedHierarchicalRockets.alpha(this.m, this.s, this.numberOfLaunch);
    }
    
    public String toString() {
      return "m*s";
    }
    
    public AlphaSupplier(final RealVar m, final RealVar s, final IntVar numberOfLaunch) {
      this.m = m;
      this.s = s;
      this.numberOfLaunch = numberOfLaunch;
    }
  }
  
  /**
   * Supplies the launch count of one rocket type as the trial count.
   */
  public static class TrialsSupplier implements Supplier<IntVar> {
    private final RealVar m;
    
    private final RealVar s;
    
    private final IntVar numberOfLaunch;
    
    public IntVar get() {
      return CollapsedHierarchicalRockets.trials(this.m, this.s, this.numberOfLaunch);
    }
    
    public String toString() {
      return "numberOfLaunch";
    }
    
    public TrialsSupplier(final RealVar m, final RealVar s, final IntVar numberOfLaunch) {
      this.m = m;
      this.s = s;
      this.numberOfLaunch = numberOfLaunch;
    }
  }
  
  /**
   * The suppliers here and below feed the priors' fixed parameters; each get() creates a new
   * RealConstant.
   */
  public static class PointOneSupplier implements Supplier<RealVar> {
    public RealVar get() {
      return CollapsedHierarchicalRockets.pointOne();
    }
    
    public String toString() {
      return "0.1";
    }
  }
  
  public static class OneSupplier implements Supplier<RealVar> {
    public RealVar get() {
      return CollapsedHierarchicalRockets.one();
    }
    
    public String toString() {
      return "1";
    }
  }
  
  public static class ZeroSupplier implements Supplier<RealVar> {
    public RealVar get() {
      return CollapsedHierarchicalRockets.zero();
    }
    
    public String toString() {
      return "0";
    }
  }
  
  public static class Builder implements ModelBuilder {
    private boolean fromCommandLine = false;
    
    @Arg
    public GlobalDataSource data;
    
    private boolean data_initialized = false;
    
    public CollapsedHierarchicalRockets.Builder setData(final GlobalDataSource data) {
      data_initialized = true;
      this.data = data;
      return this;
    }
    
    @Arg
    public Optional<String> filter;
    
    /**
     * Optional.of throws on a null argument, so a null filter cannot be stored this way.
     */
    public CollapsedHierarchicalRockets.Builder setFilter(final String filter) {
      this.filter = Optional.<String>of(filter);
      return this;
    }
    
    @Arg
    public Plate<String> rocketTypes;
    
    private boolean rocketTypes_initialized = false;
    
    public CollapsedHierarchicalRockets.Builder setRocketTypes(final Plate<String> rocketTypes) {
      rocketTypes_initialized = true;
      this.rocketTypes = rocketTypes;
      return this;
    }
    
    @Arg
    public Plated<IntVar> numberOfLaunches;
    
    private boolean numberOfLaunches_initialized = false;
    
    public CollapsedHierarchicalRockets.Builder setNumberOfLaunches(final Plated<IntVar> numberOfLaunches) {
      numberOfLaunches_initialized = true;
      this.numberOfLaunches = numberOfLaunches;
      return this;
    }
    
    @Arg
    public Plated<IntVar> numberOfFailures;
    
    private boolean numberOfFailures_initialized = false;
    
    public CollapsedHierarchicalRockets.Builder setNumberOfFailures(final Plated<IntVar> numberOfFailures) {
      numberOfFailures_initialized = true;
      this.numberOfFailures = numberOfFailures;
      return this;
    }
    
    @Arg
    public Optional<RealVar> m;
    
    public CollapsedHierarchicalRockets.Builder setM(final RealVar m) {
      this.m = Optional.<RealVar>of(m);
      return this;
    }
    
    @Arg
    public Optional<RealVar> s;
    
    public CollapsedHierarchicalRockets.Builder setS(final RealVar s) {
      this.s = Optional.<RealVar>of(s);
      return this;
    }
    
    public CollapsedHierarchicalRockets build() {
      // The required-field checks apply only to builders not made by builderFromCommandLine; a
      // field assigned directly instead of through its setter still counts as missing here.
      if (!fromCommandLine && (!data_initialized)) {
        throw new RuntimeException("Not all fields were set in the builder, e.g. missing data");
      }
      String filter;
      // The null test covers an Optional field that was never assigned, which Java leaves null.
      if (this.filter!=null && this.filter.isPresent()) {
        filter = this.filter.get();
      } else {
        // With no filter given, the value comes from defaultFilter.
        filter = CollapsedHierarchicalRockets.defaultFilter(data);
      }
      if (!fromCommandLine && (!rocketTypes_initialized)) {
        throw new RuntimeException("Not all fields were set in the builder, e.g. missing rocketTypes");
      }
      if (!fromCommandLine && (!numberOfLaunches_initialized)) {
        throw new RuntimeException("Not all fields were set in the builder, e.g. missing numberOfLaunches");
      }
      if (!fromCommandLine && (!numberOfFailures_initialized)) {
        throw new RuntimeException("Not all fields were set in the builder, e.g. missing numberOfFailures");
      }
      RealVar m;
      if (this.m!=null && this.m.isPresent()) {
        m = this.m.get();
      } else {
        // An unset m becomes a latent real, so it is inferred rather than fixed.
        m = CollapsedHierarchicalRockets.defaultM(data, filter, rocketTypes, numberOfLaunches, numberOfFailures);
      }
      RealVar s;
      if (this.s!=null && this.s.isPresent()) {
        s = this.s.get();
      } else {
        // s is resolved after m because defaultS takes the resolved m as an argument.
        s = CollapsedHierarchicalRockets.defaultS(data, filter, rocketTypes, numberOfLaunches, numberOfFailures, m);
      }
      // Fixed inputs are wrapped in ConstantSupplier, while numberOfFailures, m and s are passed
      // as they are, in the constructor's parameter order.
      return new CollapsedHierarchicalRockets(numberOfFailures, m, s, new ConstantSupplier<GlobalDataSource>(data), new ConstantSupplier<String>(filter), new ConstantSupplier<Plate<String>>(rocketTypes), new ConstantSupplier<Plated<IntVar>>(numberOfLaunches));
    }
  }
  
  private static String defaultFilter(final GlobalDataSource data) {
    return "";
  }
  
  /**
   * Default for m when the builder holds none: a latent real from StaticUtils.latentReal.
   */
  private static RealVar defaultM(final GlobalDataSource data, final String filter, final Plate<String> rocketTypes, final Plated<IntVar> numberOfLaunches, final Plated<IntVar> numberOfFailures) {
    return StaticUtils.latentReal();
  }
  
  /**
   * Default for s when the builder holds none, built the same way as the default for m.
   */
  private static RealVar defaultS(final GlobalDataSource data, final String filter, final Plate<String> rocketTypes, final Plated<IntVar> numberOfLaunches, final Plated<IntVar> numberOfFailures, final RealVar m) {
    return StaticUtils.latentReal();
  }
}
