/*
 * Defines a Blang probabilistic model with five real parameters, km0, delta, beta, t0 and sigma,
 * each given a LogUniform prior, and one Normal likelihood per observed time. The Builder fills
 * any parameter not given by the caller with a fresh latent real, checks that data, times and
 * observations were set unless built from the command line, and passes everything to the
 * constructor. components() then lists the five priors followed by, for each time index in the
 * times plate, a Normal on the observation at that index. The Normal's mean and variance come from
 * suppliers that read the parameters' current values each time they are called.
 */
package ode;

import blang.core.ConstantSupplier;
import blang.core.DeboxedName;
import blang.core.Model;
import blang.core.ModelBuilder;
import blang.core.ModelComponent;
import blang.core.Param;
import blang.core.RealConstant;
import blang.core.RealVar;
import blang.distributions.LogUniform;
import blang.distributions.Normal;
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

@SuppressWarnings("unused")
public class MRNATransfection implements Model
{
  @Param private final Supplier<GlobalDataSource> dataSupplier;
  public GlobalDataSource getData() { return dataSupplier.get(); }
  
  /**
   * Either the caller's variable or a fresh latent real from the Builder; components() gives it a
   * LogUniform prior with exponents -5 to 5, base 10.
   */
  private final RealVar km0;
  public RealVar getKm0() { return km0; }
  
  /**
   * Chosen like km0; its prior uses exponents -5 to 5, base 10. When it equals beta, the mean
   * formula divides by zero.
   */
  private final RealVar delta;
  public RealVar getDelta() { return delta; }
  
  /**
   * Chosen like km0; its prior uses exponents -5 to 5, base 10, and it sets the exponential decay
   * factor in meanAt.
   */
  private final RealVar beta;
  public RealVar getBeta() { return beta; }
  
  /**
   * Chosen like km0; its prior uses exponents -2 to 1, base 10, and it shifts every time in meanAt
   * by t - t0.
   */
  private final RealVar t0;
  public RealVar getT0() { return t0; }
  
  /**
   * Chosen like km0; its prior uses exponents -2 to 2, base 10, and its square is the variance of
   * every observation.
   */
  private final RealVar sigma;
  public RealVar getSigma() { return sigma; }
  
  /**
   * The plate whose indices drive the per-time loop in components(); each index key is the time
   * value used in the mean.
   */
  @Param private final Supplier<Plate<Double>> timesSupplier;
  public Plate<Double> getTimes() { return timesSupplier.get(); }
  
  /**
   * One real per time index, each scored by a Normal in components().
   */
  private final Plated<RealVar> observations;
  public Plated<RealVar> getObservations() { return observations; }

  public static class Builder implements ModelBuilder {
    /**
     * Set only by setData; build() reads it to reject a programmatic build that never supplied
     * data.
     */
    private boolean data_initialized = false;
    @Arg @SuppressWarnings("all") public GlobalDataSource data;
    public Builder setData(GlobalDataSource data) { data_initialized = true; this.data = data; return this; }
    
    /**
     * A null or empty Optional both mean "not given", and build() then makes a latent real.
     */
    @Arg public Optional<RealVar> km0;
    public Builder setKm0(RealVar km0) { this.km0 = Optional.of(km0); return this; }
    
    @Arg public Optional<RealVar> delta;
    public Builder setDelta(RealVar delta) { this.delta = Optional.of(delta); return this; }
    
    @Arg public Optional<RealVar> beta;
    public Builder setBeta(RealVar beta) { this.beta = Optional.of(beta); return this; }
    
    @Arg public Optional<RealVar> t0;
    public Builder setT0(RealVar t0) { this.t0 = Optional.of(t0); return this; }
    
    @Arg public Optional<RealVar> sigma;
    public Builder setSigma(RealVar sigma) { this.sigma = Optional.of(sigma); return this; }
    
    private boolean times_initialized = false;
    @Arg @SuppressWarnings("all") public Plate<Double> times;
    public Builder setTimes(Plate<Double> times) { times_initialized = true; this.times = times; return this; }
    
    private boolean observations_initialized = false;
    @Arg @SuppressWarnings("all") public Plated<RealVar> observations;
    public Builder setObservations(Plated<RealVar> observations) { observations_initialized = true; this.observations = observations; return this; }
    
    /**
     * True only for builders from builderFromCommandLine. In that case build() skips all three
     * "not all fields were set" checks.
     */
    private boolean fromCommandLine = false;
    @Override
    public MRNATransfection build() {
      // Checked before any latent variable is made, so a missing data source fails fast.
      if (!fromCommandLine && !data_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing data");
      RealVar km0;
      // The parameters are resolved in a fixed order, km0, delta, beta, t0, sigma, because each
      // latent factory receives the ones resolved before it.
      if (this.km0 == null || !this.km0.isPresent()) { km0 = latentKm0(data); } else { km0 = this.km0.get(); }
      RealVar delta;
      if (this.delta == null || !this.delta.isPresent()) { delta = latentDelta(data, km0); } else { delta = this.delta.get(); }
      RealVar beta;
      if (this.beta == null || !this.beta.isPresent()) { beta = latentBeta(data, km0, delta); } else { beta = this.beta.get(); }
      RealVar t0;
      if (this.t0 == null || !this.t0.isPresent()) { t0 = latentT0(data, km0, delta, beta); } else { t0 = this.t0.get(); }
      RealVar sigma;
      if (this.sigma == null || !this.sigma.isPresent()) { sigma = latentSigma(data, km0, delta, beta, t0); } else { sigma = this.sigma.get(); }
      // The times and observations checks come only after all five parameters are resolved, so a
      // missing input here fails after the latent reals are made.
      if (!fromCommandLine && !times_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing times");
      if (!fromCommandLine && !observations_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing observations");
      // The constructor takes parameters first and the two @Param inputs last, wrapped so later
      // get() calls return the builder's objects.
      return new MRNATransfection(km0, delta, beta, t0, sigma, observations, new ConstantSupplier<>(data), new ConstantSupplier<>(times));
    }
  }
  @DesignatedConstructor
  public static Builder builderFromCommandLine() {
    Builder result = new Builder();
    result.fromCommandLine = true;
    return result;
  }
  
  /**
   * Hands the Builder class and raw arguments to the Blang runner, which builds and runs the
   * model.
   */
  public static void main(String[] arguments) {
    StaticJavaUtils.callRunner(Builder.class, arguments);
  }
  
  /**
   * Returns its own t0 argument unchanged. Like the other *Value helpers, it takes the full
   * variable list so components() can call every helper the same way.
   */
  private static RealVar t0Value(GlobalDataSource data, RealVar km0, RealVar delta, RealVar beta, RealVar t0, RealVar sigma, Plate<Double> times, Plated<RealVar> observations) {
    return t0;
  }
  
  /**
   * Lower exponent for t0's prior. With base 10 and upper exponent 1, t0 is confined to 10^-2
   * through 10^1, that is 0.01 to 10.
   */
  private static RealVar t0MinExponent() {
    return new RealConstant(-2.0);
  }
  
  /**
   * Supplies the t0 lower exponent, making a new RealConstant on each get().
   */
  public static class T0MinExponentSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return t0MinExponent();
    }
    
    /**
     * Must match the value returned by get(), as the text form of the constant.
     */
    @Override
    public String toString() {
      return "-2.0"; 
    }
  }
  
  private static RealVar t0MaxExponent() {
    return new RealConstant(1.0);
  }
  
  public static class T0MaxExponentSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return t0MaxExponent();
    }
    
    @Override
    public String toString() {
      return "1.0"; 
    }
  }
  
  private static RealVar t0Base() {
    return new RealConstant(10.0);
  }
  
  public static class T0BaseSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return t0Base();
    }
    
    @Override
    public String toString() {
      return "10.0"; 
    }
  }
  
  private static RealVar km0Value(GlobalDataSource data, RealVar km0, RealVar delta, RealVar beta, RealVar t0, RealVar sigma, Plate<Double> times, Plated<RealVar> observations) {
    return km0;
  }
  
  /**
   * Lower exponent for km0's prior. With the upper exponent 5 and base 10, km0 spans 1e-5 to 1e5.
   */
  private static RealVar km0MinExponent() {
    return new RealConstant(-5.0);
  }
  
  public static class Km0MinExponentSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return km0MinExponent();
    }
    
    @Override
    public String toString() {
      return "-5.0"; 
    }
  }
  
  private static RealVar km0MaxExponent() {
    return new RealConstant(5.0);
  }
  
  public static class Km0MaxExponentSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return km0MaxExponent();
    }
    
    @Override
    public String toString() {
      return "5.0"; 
    }
  }
  
  private static RealVar km0Base() {
    return new RealConstant(10.0);
  }
  
  public static class Km0BaseSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return km0Base();
    }
    
    @Override
    public String toString() {
      return "10.0"; 
    }
  }
  
  private static RealVar betaValue(GlobalDataSource data, RealVar km0, RealVar delta, RealVar beta, RealVar t0, RealVar sigma, Plate<Double> times, Plated<RealVar> observations) {
    return beta;
  }
  
  /**
   * Lower exponent for beta's prior; with the upper exponent 5 and base 10, beta spans 1e-5 to
   * 1e5.
   */
  private static RealVar betaMinExponent() {
    return new RealConstant(-5.0);
  }
  
  public static class BetaMinExponentSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return betaMinExponent();
    }
    
    @Override
    public String toString() {
      return "-5.0"; 
    }
  }
  
  private static RealVar betaMaxExponent() {
    return new RealConstant(5.0);
  }
  
  public static class BetaMaxExponentSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return betaMaxExponent();
    }
    
    @Override
    public String toString() {
      return "5.0"; 
    }
  }
  
  private static RealVar betaBase() {
    return new RealConstant(10.0);
  }
  
  public static class BetaBaseSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return betaBase();
    }
    
    @Override
    public String toString() {
      return "10.0"; 
    }
  }
  
  private static RealVar deltaValue(GlobalDataSource data, RealVar km0, RealVar delta, RealVar beta, RealVar t0, RealVar sigma, Plate<Double> times, Plated<RealVar> observations) {
    return delta;
  }
  
  /**
   * Lower exponent for delta's prior; delta shares beta's range of 1e-5 to 1e5, so delta - beta
   * can be negative, zero or positive.
   */
  private static RealVar deltaMinExponent() {
    return new RealConstant(-5.0);
  }
  
  public static class DeltaMinExponentSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return deltaMinExponent();
    }
    
    @Override
    public String toString() {
      return "-5.0"; 
    }
  }
  
  private static RealVar deltaMaxExponent() {
    return new RealConstant(5.0);
  }
  
  public static class DeltaMaxExponentSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return deltaMaxExponent();
    }
    
    @Override
    public String toString() {
      return "5.0"; 
    }
  }
  
  private static RealVar deltaBase() {
    return new RealConstant(10.0);
  }
  
  public static class DeltaBaseSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return deltaBase();
    }
    
    @Override
    public String toString() {
      return "10.0"; 
    }
  }
  
  private static RealVar sigmaValue(GlobalDataSource data, RealVar km0, RealVar delta, RealVar beta, RealVar t0, RealVar sigma, Plate<Double> times, Plated<RealVar> observations) {
    return sigma;
  }
  
  /**
   * Lower exponent for sigma's prior. With upper 2 and base 10, sigma spans 0.01 to 100, so the
   * variance spans 1e-4 to 1e4.
   */
  private static RealVar sigmaMinExponent() {
    return new RealConstant(-2.0);
  }
  
  public static class SigmaMinExponentSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return sigmaMinExponent();
    }
    
    @Override
    public String toString() {
      return "-2.0"; 
    }
  }
  
  private static RealVar sigmaMaxExponent() {
    return new RealConstant(2.0);
  }
  
  public static class SigmaMaxExponentSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return sigmaMaxExponent();
    }
    
    @Override
    public String toString() {
      return "2.0"; 
    }
  }
  
  private static RealVar sigmaBase() {
    return new RealConstant(10.0);
  }
  
  public static class SigmaBaseSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return sigmaBase();
    }
    
    @Override
    public String toString() {
      return "10.0"; 
    }
  }
  
  /**
   * Yields every index of the times plate. Each one produces exactly one Normal component.
   */
  private static Iterable<Index<Double>> timeIndices(GlobalDataSource data, RealVar km0, RealVar delta, RealVar beta, RealVar t0, RealVar sigma, Plate<Double> times, Plated<RealVar> observations) {
    return times.indices();
  }
  
  /**
   * The index key itself is the time value, with no lookup in the data source.
   */
  private static Double timeOf(Index<Double> time, GlobalDataSource data, RealVar km0, RealVar delta, RealVar beta, RealVar t0, RealVar sigma, Plate<Double> times, Plated<RealVar> observations) {
    return time.key;
  }
  
  /**
   * Looks up the observed variable stored under this time index.
   */
  private static RealVar observationAt(Index<Double> time, GlobalDataSource data, RealVar km0, RealVar delta, RealVar beta, RealVar t0, RealVar sigma, Plate<Double> times, Plated<RealVar> observations) {
    return observations.get(time);
  }
  
  /**
   * Evaluates km0 / (delta - beta) * (1 - exp(-(delta - beta)(t - t0))) * exp(-beta (t - t0)) from
   * the variables' current values. Example: km0=2, delta=1.5, beta=0.5, t0=0, t=1 gives 2 * (1 -
   * e^-1) * e^-0.5 = 2 * 0.632 * 0.607 ≈ 0.767.
   */
  private static RealVar meanAt(Double t, RealVar km0, RealVar delta, RealVar beta, RealVar t0, RealVar sigma) {
    double expTerm = Math.exp(-(delta.doubleValue() - beta.doubleValue()) * (t - t0.doubleValue()));
    double minusTerm = 1.0 - expTerm;
    // The division comes before multiplying by minusTerm, so delta == beta with km0 > 0 gives
    // Infinity * 0, which is NaN.
    double multiplyTerm = km0.doubleValue() / (delta.doubleValue() - beta.doubleValue()) * minusTerm;
    double expTerm1 = Math.exp(-beta.doubleValue() * (t - t0.doubleValue()));
    // Any non-finite mean, such as the NaN from delta == beta or an overflow from a large
    // exponent, is replaced by the constant 10000 before it reaches the Normal.
    double mean = multiplyTerm * expTerm1;
    // Non-finite means fall back to a large constant
    if (Double.isNaN(mean) || mean == Double.NEGATIVE_INFINITY || mean == Double.POSITIVE_INFINITY) return new RealConstant(10_000.0);
    return new RealConstant(mean);
  }
  
  /**
   * Holds one time value plus the parameter variables and computes the mean only inside get(). The
   * Normal therefore sees the parameters' latest values instead of a snapshot taken when
   * components() ran.
   */
  public static class MeanAtTimeSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return meanAt(t, km0, delta, beta, t0, sigma);
    }
    
    /**
     * The time is fixed per component, while the RealVar fields are references whose values are
     * read at each get().
     */
    private final Double t;
    private final RealVar km0;
    private final RealVar delta;
    private final RealVar beta;
    private final RealVar t0;
    private final RealVar sigma;
    
    /**
     * Returns the model-language text of the mean expression, including the 10000 fallback that
     * meanAt applies.
     */
    @Override
    public String toString() {
      return "{ val mean = km0 / (delta - beta) * (1.0 - exp(-(delta - beta) * (t - t0))) * exp(-beta*(t - t0)) if (mean.isNaN || mean == Double.NEGATIVE_INFINITY || mean == Double.POSITIVE_INFINITY) return 10_000 return mean }"; 
    }
    
    public MeanAtTimeSupplier(Double t, RealVar km0, RealVar delta, RealVar beta, RealVar t0, RealVar sigma) {
      this.t = t;
      this.km0 = km0;
      this.delta = delta;
      this.beta = beta;
      this.t0 = t0;
      this.sigma = sigma;
    }
  }
  
  /**
   * Uses only sigma, so every time point has the same variance. For example, sigma=0.5 gives 0.25.
   */
  private static RealVar varianceAt(Double t, RealVar km0, RealVar delta, RealVar beta, RealVar t0, RealVar sigma) {
    return new RealConstant(sigma.doubleValue() * sigma.doubleValue());
  }
  
  /**
   * Like MeanAtTimeSupplier, it defers the sigma read to get(), so changes to sigma reach every
   * Normal.
   */
  public static class VarianceAtTimeSupplier implements Supplier<RealVar> {
    @Override
    public RealVar get() {
      return varianceAt(t, km0, delta, beta, t0, sigma);
    }
    
    private final Double t;
    private final RealVar km0;
    private final RealVar delta;
    private final RealVar beta;
    private final RealVar t0;
    private final RealVar sigma;
    
    @Override
    public String toString() {
      return "sigma * sigma"; 
    }
    
    public VarianceAtTimeSupplier(Double t, RealVar km0, RealVar delta, RealVar beta, RealVar t0, RealVar sigma) {
      this.t = t;
      this.km0 = km0;
      this.delta = delta;
      this.beta = beta;
      this.t0 = t0;
      this.sigma = sigma;
    }
  }
  
  /**
   * The data argument goes unused, as do the earlier parameters in the following factories. Each
   * call returns a new latent real.
   */
  private static RealVar latentKm0(GlobalDataSource data) {
    return StaticUtils.latentReal();
  }
  
  private static RealVar latentDelta(GlobalDataSource data, RealVar km0) {
    return StaticUtils.latentReal();
  }
  
  private static RealVar latentBeta(GlobalDataSource data, RealVar km0, RealVar delta) {
    return StaticUtils.latentReal();
  }
  
  private static RealVar latentT0(GlobalDataSource data, RealVar km0, RealVar delta, RealVar beta) {
    return StaticUtils.latentReal();
  }
  
  private static RealVar latentSigma(GlobalDataSource data, RealVar km0, RealVar delta, RealVar beta, RealVar t0) {
    return StaticUtils.latentReal();
  }

  /**
   * Stores the given objects without copying or checking them. Builder.build() is one caller; a
   * caller that skips the Builder must supply all eight values itself.
   */
  public MRNATransfection(@DeboxedName("km0") RealVar km0,
                     @DeboxedName("delta") RealVar delta,
                     @DeboxedName("beta") RealVar beta,
                     @DeboxedName("t0") RealVar t0,
                     @DeboxedName("sigma") RealVar sigma,
                     @DeboxedName("observations") Plated<RealVar> observations,
                     @Param @DeboxedName("data") Supplier<GlobalDataSource> dataSupplier, 
                     @Param @DeboxedName("times") Supplier<Plate<Double>> timesSupplier
  ) {
    this.dataSupplier = dataSupplier;
    this.km0 = km0;
    this.delta = delta;
    this.beta = beta;
    this.t0 = t0;
    this.sigma = sigma;
    this.timesSupplier = timesSupplier;
    this.observations = observations;
  }

  /**
   * Builds a fresh list on every call: first the five LogUniform priors in the order t0, km0,
   * beta, delta, sigma, then one Normal per time index.
   */
  @Override
  public Collection<ModelComponent> components() {
    ArrayList<ModelComponent> components = new ArrayList<>();
    // The three suppliers give the lower exponent, upper exponent and base of the LogUniform on
    // t0.
    components.add(new LogUniform(t0Value(dataSupplier.get(), km0, delta, beta, t0, sigma, timesSupplier.get(), observations), new T0MinExponentSupplier(), new T0MaxExponentSupplier(), new T0BaseSupplier()));
    components.add(new LogUniform(km0Value(dataSupplier.get(), km0, delta, beta, t0, sigma, timesSupplier.get(), observations), new Km0MinExponentSupplier(), new Km0MaxExponentSupplier(), new Km0BaseSupplier()));
    components.add(new LogUniform(betaValue(dataSupplier.get(), km0, delta, beta, t0, sigma, timesSupplier.get(), observations), new BetaMinExponentSupplier(), new BetaMaxExponentSupplier(), new BetaBaseSupplier()));
    components.add(new LogUniform(deltaValue(dataSupplier.get(), km0, delta, beta, t0, sigma, timesSupplier.get(), observations), new DeltaMinExponentSupplier(), new DeltaMaxExponentSupplier(), new DeltaBaseSupplier()));
    components.add(new LogUniform(sigmaValue(dataSupplier.get(), km0, delta, beta, t0, sigma, timesSupplier.get(), observations), new SigmaMinExponentSupplier(), new SigmaMaxExponentSupplier(), new SigmaBaseSupplier()));
    // timesSupplier.get() and dataSupplier.get() are called again in each helper call, returning
    // the same objects each time under the Builder's ConstantSupplier.
    for (Index<Double> time : timeIndices(dataSupplier.get(), km0, delta, beta, t0, sigma, timesSupplier.get(), observations)) {
      Double t = timeOf(time, dataSupplier.get(), km0, delta, beta, t0, sigma, timesSupplier.get(), observations);
      // The time t is captured once per index. The mean and variance suppliers share the same
      // parameter variables, so their values change together.
      components.add(new Normal(observationAt(time, dataSupplier.get(), km0, delta, beta, t0, sigma, timesSupplier.get(), observations), new MeanAtTimeSupplier(t, km0, delta, beta, t0, sigma), new VarianceAtTimeSupplier(t, km0, delta, beta, t0, sigma)));
    }
    return components;
  }
}
