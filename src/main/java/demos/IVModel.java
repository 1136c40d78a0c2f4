/*
 * Defines an instrumental-variables model as a set of probability factors over six scalar
 * parameters and four per-individual plated variables. A Builder collects the data source, the
 * individuals plate and the variables, either through chained setters or through command-line
 * injection after builderFromCommandLine. build() then gives each scalar that was left empty a
 * latent real and constructs IVModel. components() turns the stored variables into Normal,
 * Exponential and Bernoulli factors: first the scalar priors, then, for each plate index, a u, a
 * q, an e whose mean uses that q and u, and a w whose mean uses that e and u. Means and variances
 * come from small Supplier classes that hold references to the variables and compute only when
 * get() is called.
 */
package demos;

import blang.core.BlangExtensions;
import blang.core.ConstantSupplier;
import blang.core.DeboxedName;
import blang.core.IntVar;
import blang.core.Model;
import blang.core.ModelBuilder;
import blang.core.ModelComponent;
import blang.core.Param;
import blang.core.RealConstant;
import blang.core.RealVar;
import blang.distributions.Bernoulli;
import blang.distributions.Exponential;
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

/** Instrumental variables model. */
public class IVModel implements Model {

	/**
	 * Inputs can be set in any order; build() is the single step that checks them and creates the
	 * model. The *_initialized flags are flipped only by the setters, so assigning a public field
	 * directly does not count as setting it.
	 */
	public static class Builder implements ModelBuilder
	{
		private boolean fromCommandLine = false;
	
		/**
		 * Required input: build() throws unless setData was called or the builder came from the
		 * command line. It reaches the model wrapped in a ConstantSupplier.
		 */
		@Arg
		public GlobalDataSource data;
		private boolean data_initialized = false;
		public Builder setData(GlobalDataSource data) {
			this.data_initialized = true;
			this.data = data;
			return this;
		}
		/**
		 * Required plate whose indices() decide how many per-individual factor groups components()
		 * creates.
		 */
		@Arg
		public Plate<Integer> individuals;
		private boolean individuals_initialized = false;
		public Builder setIndividuals(Plate<Integer> individuals) {
			this.individuals_initialized = true;
			this.individuals = individuals;
			return this;
		}
		/**
		 * The six scalar parameters are optional. A null or empty Optional makes build()
		 * substitute a latent real, while a present value is used as given.
		 */
		@Arg
		public Optional<RealVar> alpha_w;
		@Arg
		public Optional<RealVar> beta_ew;
		@Arg
		public Optional<RealVar> alpha_e;
		@Arg
		public Optional<RealVar> sigma_e;
		@Arg
		public Optional<RealVar> sigma_w;
		@Arg
		public Optional<RealVar> beta_qe;
		
		/**
		 * Optional.of rejects null with a NullPointerException, so a null argument fails here
		 * rather than falling back to a latent value.
		 */
		public Builder setAlpha_w(RealVar alpha_w)
		{
			this.alpha_w = Optional.of(alpha_w);
			return this;
		}
		public Builder setBeta_ew(RealVar beta_ew)
		{
			this.beta_ew = Optional.of(beta_ew);
			return this;
		}
		public Builder setAlpha_e(RealVar alpha_e)
		{
			this.alpha_e = Optional.of(alpha_e);
			return this;
		}
		public Builder setSigma_e(RealVar sigma_e)
		{
			this.sigma_e = Optional.of(sigma_e);
			return this;
		}
		public Builder setSigma_w(RealVar sigma_w)
		{
			this.sigma_w = Optional.of(sigma_w);
			return this;
		}
		public Builder setBeta_qe(RealVar beta_qe)
		{
			this.beta_qe = Optional.of(beta_qe);
			return this;
		}
		
		/**
		 * The four plated inputs are required unless the builder came from the command line.
		 * components() reads each of them with get(i) for every index of the individuals plate.
		 */
		@Arg
		public Plated<RealVar> ws;
		private boolean ws_initialized = false;
		public Builder setWs(Plated<RealVar> ws) {
			this.ws_initialized = true;
			this.ws = ws;
			return this;
		}
		@Arg
		public Plated<RealVar> es;
		private boolean es_initialized = false;
		public Builder setEs(Plated<RealVar> es) {
			this.es_initialized = true;
			this.es = es;
			return this;
		}
		@Arg
		public Plated<RealVar> us;
		private boolean us_initialized = false;
		public Builder setUs(Plated<RealVar> us) {
			this.us_initialized = true;
			this.us = us;
			return this;
		}
		/**
		 * Integer-valued entries: each one receives a Bernoulli factor and also enters the e mean,
		 * multiplied by beta_qe.
		 */
		@Arg
		public Plated<IntVar> qs;
		private boolean qs_initialized = false;
		public Builder setQs(Plated<IntVar> qs) {
			this.qs_initialized = true;
			this.qs = qs;
			return this;
		}
		
		/**
		 * Checks data and individuals first. It then resolves the scalars in a fixed order,
		 * passing each latent factory the scalars resolved before it, and only then checks the
		 * four plated inputs. Example: with everything required set and only setAlpha_w called,
		 * alpha_w is the given variable and the other five scalars come from
		 * StaticUtils.latentReal().
		 */
		@Override
		public IVModel build()
		{
			if (!fromCommandLine && !data_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing data");
			if (!fromCommandLine && !individuals_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing individuals");
			
			
			// The null test matters because a command-line builder never runs the setter, so the
			// Optional field can be null; null and empty lead to the same latent fallback.
			RealVar __alpha_w;
			if (alpha_w != null && alpha_w.isPresent())
				__alpha_w = alpha_w.get();
			else
				__alpha_w = latentAlphaW(data, individuals);
			
			
			RealVar __beta_ew;
			if (beta_ew != null && beta_ew.isPresent())
				__beta_ew = beta_ew.get();
			else
				__beta_ew = latentBetaEw(data, individuals, __alpha_w);
			
			
			RealVar __alpha_e;
			if (alpha_e != null && alpha_e.isPresent())
				__alpha_e = alpha_e.get();
			else
				__alpha_e = latentAlphaE(data, individuals, __alpha_w, __beta_ew);
			
			
			RealVar __sigma_e;
			if (sigma_e != null && sigma_e.isPresent())
				__sigma_e = sigma_e.get();
			else
				__sigma_e = latentSigmaE(data, individuals, __alpha_w, __beta_ew, __alpha_e);
			
			
			RealVar __sigma_w;
			if (sigma_w != null && sigma_w.isPresent())
				__sigma_w = sigma_w.get();
			else
				__sigma_w = latentSigmaW(data, individuals, __alpha_w, __beta_ew, __alpha_e, __sigma_e);
			
			
			RealVar __beta_qe;
			if (beta_qe != null && beta_qe.isPresent())
				__beta_qe = beta_qe.get();
			else
				__beta_qe = latentBetaQe(data, individuals, __alpha_w, __beta_ew, __alpha_e, __sigma_e, __sigma_w);
			
			
			// These checks run after the latent scalars are created, but a failure still throws
			// before any model is returned.
			if (!fromCommandLine && !ws_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing ws");
			if (!fromCommandLine && !es_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing es");
			if (!fromCommandLine && !us_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing us");
			if (!fromCommandLine && !qs_initialized) throw new RuntimeException("Not all fields were set in the builder, e.g. missing qs");
			// Arguments follow the IVModel constructor's parameter order. data and individuals are
			// wrapped in ConstantSupplier because the model stores them as Suppliers.
			return new IVModel(__alpha_w,
					__beta_ew,
					__alpha_e,
					__sigma_e,
					__sigma_w,
					__beta_qe,
					ws,
					es,
					us,
					qs,
					new ConstantSupplier<GlobalDataSource>(data),
					new ConstantSupplier<Plate<Integer>>(individuals)
			);
		}
	
	} // END BUILDER

	@DesignatedConstructor
	public static Builder builderFromCommandLine() {
		Builder result = new Builder();
		result.fromCommandLine = true;
		return result;
	}

	
	/**
	 * Held as a Supplier and unwrapped on every getter call. With the ConstantSupplier made by
	 * build(), each call yields the same object.
	 */
	@Param
	private final Supplier<GlobalDataSource> data;
	public GlobalDataSource getData() {
		return data.get();
	}

	/**
	 * Wrapped the same way as data. components() calls get() on it repeatedly while assembling
	 * factors.
	 */
	@Param
	private final Supplier<Plate<Integer>> individuals;
	public Plate<Integer> getIndividuals() {
		return individuals.get();
	}

	/**
	 * Scalars are kept by reference, and the factor suppliers built in components() hold these
	 * same references.
	 */
	private final RealVar alpha_w;
	public RealVar getAlpha_w()
	{
		return alpha_w;
	}
	private final RealVar beta_ew;
	public RealVar getBeta_ew()
	{
		return beta_ew;
	}
	private final RealVar alpha_e;
	public RealVar getAlpha_e()
	{
		return alpha_e;
	}
	private final RealVar sigma_e;
	public RealVar getSigma_e()
	{
		return sigma_e;
	}
	private final RealVar sigma_w;
	public RealVar getSigma_w()
	{
		return sigma_w;
	}
	private final RealVar beta_qe;
	public RealVar getBeta_qe()
	{
		return beta_qe;
	}
	
	/**
	 * Collections keyed by individual index; components() pulls single entries from them with
	 * get(i).
	 */
	private final Plated<RealVar> ws;
	public Plated<RealVar> getWs() {
		return ws;
	}
	private final Plated<RealVar> es;
	public Plated<RealVar> getEs() {
		return es;
	}
	private final Plated<RealVar> us;
	public Plated<RealVar> getUs() {
		return us;
	}
	private final Plated<IntVar> qs;
	public Plated<IntVar> getQs() {
		return qs;
	}
	
	
	//==========================================================================================
	//						Methods for alpha_w
	//==========================================================================================
	
	//---------------------- Latent variable 'alpha_w' of type Normal -----------------------
	// Value
	private static RealVar alphaWValue(GlobalDataSource data, Plate<Integer> individuals, RealVar alpha_w, 
			RealVar beta_ew, RealVar alpha_e, RealVar sigma_e, RealVar sigma_w, RealVar beta_qe,
			Plated<RealVar> ws,
			Plated<RealVar> es,
			Plated<RealVar> us,
			Plated<IntVar> qs)
	{
		// Takes the full variable list like every value accessor here and returns the alpha_w
		// argument unchanged. components() uses it as the realization of the first Normal factor.
		return alpha_w;
	}
	
	// Mean
	private static RealVar alphaWMean()
	{
		// The prior mean of alpha_w is 0.0, built as a new RealConstant on each call.
		return new RealConstant(0.0);
	}
	/**
	 * Supplies the prior mean on demand. toString returns the text shown for this parameter, so it
	 * should match the value alphaWMean returns.
	 */
	public static class AlphaWMeanSupplier implements Supplier<RealVar>
	{
		@Override
		public RealVar get() 
		{
			return alphaWMean();
		}
		@Override
		public String toString()
		{
			return "0";
		}
	}
	
	// Variance
	private static RealVar alphaWVariance()
	{
		// Prior variance 10.0. The es and ws variances are built by squaring a sigma, which shows
		// that this slot takes a variance, not a standard deviation.
		return new RealConstant(10.0);
	}
	public static class AlphaWVarianceSupplier implements Supplier<RealVar>
	{
		@Override
		public RealVar get() 
		{
			return alphaWVariance();
		}
		@Override
		public String toString()
		{
			return "10.0";
		}
	}
	
	
	//==========================================================================================
	//						Methods for beta_ew
	//==========================================================================================
	//---------------------- Latent model_variable 'beta_ew' of type Normal -----------------------
	// General value
	private static RealVar betaEwValue(GlobalDataSource data, Plate<Integer> individuals, RealVar alpha_w, 
			RealVar beta_ew, RealVar alpha_e, RealVar sigma_e, RealVar sigma_w, RealVar beta_qe,
			Plated<RealVar> ws,
			Plated<RealVar> es,
			Plated<RealVar> us,
			Plated<IntVar> qs)
	{
		// Returns the beta_ew argument, which becomes the realization of the second Normal prior.
		return beta_ew;
	}
	
	// General mean
	private static RealVar betaEwMean()
	{
		// Together with betaEwVariance, this gives beta_ew the same zero-mean, variance-10.0 prior
		// as alpha_w.
		return new RealConstant(0.0);
	}
	public static class BetaEwMeanSupplier implements Supplier<RealVar>
	{
		@Override
		public RealVar get() 
		{
			return betaEwMean();
		}
		@Override
		public String toString()
		{
			return "0";
		}
	}
	
	// General variance
	private static RealVar betaEwVariance()
	{
		return new RealConstant(10.0);
	}
	/**
	 * toString reports "10.0", matching the value betaEwVariance returns.
	 */
	public static class BetaEwVarianceSupplier implements Supplier<RealVar>
	{
		@Override
		public RealVar get() 
		{
			return betaEwVariance();
		}
		@Override
		public String toString()
		{
			return "10.0";
		}
	}
	
	
	//==========================================================================================
	//						Methods for alpha_e
	//==========================================================================================
	
	//---------------------- Latent variable 'alpha_e' of type Normal -----------------------
	// Value
	private static RealVar alphaEValue(GlobalDataSource data, Plate<Integer> individuals, RealVar alpha_w,
			RealVar beta_ew, RealVar alpha_e, RealVar sigma_e, RealVar sigma_w, RealVar beta_qe,
			Plated<RealVar> ws,
			Plated<RealVar> es,
			Plated<RealVar> us,
			Plated<IntVar> qs)
	{
		// Returns alpha_e, the intercept that esMean adds into the mean of every e.
		return alpha_e;
	}
	
	// Mean
	private static RealVar alphaEMean()
	{
		// Zero prior mean; together with alphaEVariance it gives the same prior as the other
		// Normal scalars.
		return new RealConstant(0.0);
	}
	public static class AlphaEMeanSupplier implements Supplier<RealVar>
	{
		@Override
		public RealVar get() 
		{
			return alphaEMean();
		}
		@Override
		public String toString()
		{
			return "0";
		}
	}
	
	// Variance
	private static RealVar alphaEVariance()
	{
		return new RealConstant(10.0);
	}
	public static class AlphaEVarianceSupplier implements Supplier<RealVar>
	{
		@Override
		public RealVar get() 
		{
			return alphaEVariance();
		}
		@Override
		public String toString()
		{
			return "10.0";
		}
	}
	
	//==========================================================================================
	//						Methods for beta_qe
	//==========================================================================================
	//---------------------- Latent model_variable 'beta_qe' of type Normal -----------------------
	// General value
	private static RealVar betaQeValue(GlobalDataSource data, Plate<Integer> individuals, 
			RealVar alpha_w, RealVar beta_ew, RealVar alpha_e, RealVar sigma_e, RealVar sigma_w,
			RealVar beta_qe,
			Plated<RealVar> ws,
			Plated<RealVar> es,
			Plated<RealVar> us,
			Plated<IntVar> qs)
	{
		// Returns beta_qe, the coefficient that scales q in each e mean.
		return beta_qe;
	}
	
	// General mean
	private static RealVar betaQeMean()
	{
		// Zero mean; betaQeVariance below supplies variance 10.0.
		return new RealConstant(0.0);
	}
	public static class BetaQeMeanSupplier implements Supplier<RealVar>
	{
		@Override
		public RealVar get() 
		{
			return betaQeMean();
		}
		@Override
		public String toString()
		{
			return "0";
		}
	}
	
	// General variance
	private static RealVar betaQeVariance()
	{
		return new RealConstant(10.0);
	}
	public static class BetaQeVarianceSupplier implements Supplier<RealVar>
	{
		@Override
		public RealVar get() 
		{
			return betaQeVariance();
		}
		@Override
		public String toString()
		{
			return "10.0";
		}
	}
		
	
	//==========================================================================================
	//						Methods for sigma_e
	//==========================================================================================
	//---------------------- Latent variable 'sigma_e' of type Exponential-----------------------
	// Value
	private static RealVar sigmaEValue(GlobalDataSource data, Plate<Integer> individuals, RealVar alpha_w, 
			RealVar beta_ew, RealVar alpha_e, RealVar sigma_e, RealVar sigma_w, RealVar beta_qe,
			Plated<RealVar> ws,
			Plated<RealVar> es,
			Plated<RealVar> us,
			Plated<IntVar> qs)
	{
	// Returns sigma_e, which receives an Exponential prior and is squared in esVariance to give
	// the variance of every e.
	return sigma_e;
	}
	
	// Rate
	private static RealVar sigmaERate()
	{
		// Rate 1.0 for the Exponential prior on sigma_e, which makes the prior mean 1/1 = 1.
		return new RealConstant(1.0);
	}
	public static class SigmaERateSupplier implements Supplier<RealVar>
	{
		@Override
		public RealVar get() 
		{
			return sigmaERate();
		}
		@Override
		public String toString()
		{
			return "1";
		}
	}
	
	
	//==========================================================================================
	//						Methods for sigma_w
	//==========================================================================================
	//---------------------- Latent variable 'sigma_w' of type Exponential-----------------------
	// Value
	private static RealVar sigmaWValue(GlobalDataSource data, Plate<Integer> individuals, RealVar alpha_w, 
			RealVar beta_ew, RealVar alpha_e, RealVar sigma_e, RealVar sigma_w, RealVar beta_qe,
			Plated<RealVar> ws,
			Plated<RealVar> es,
			Plated<RealVar> us,
			Plated<IntVar> qs)
	{
		// Returns sigma_w, which receives an Exponential prior and is squared in wsVariance to
		// give the variance of every w.
		return sigma_w;
	}
	
	// Rate
	private static RealVar sigmaWRate()
	{
		// Same rate 1.0 as sigma_e, so both scale parameters share one prior.
		return new RealConstant(1.0);
	}
	public static class SigmaWRateSupplier implements Supplier<RealVar>
	{
		@Override
		public RealVar get() 
		{
			return sigmaWRate();
		}
		@Override
		public String toString()
		{
			return "1";
		}
	}
	
	
	//==========================================================================================
	//							Methods for ws, es, us, qs
	//==========================================================================================
	
	private static Iterable<Index<Integer>> individualIndices(GlobalDataSource data, 
			Plate<Integer> individuals, RealVar alpha_w, 
			RealVar beta_ew, RealVar alpha_e, RealVar sigma_e, RealVar sigma_w, RealVar beta_qe,
			Plated<RealVar> ws,
			Plated<RealVar> es,
			Plated<RealVar> us,
			Plated<IntVar> qs)
	{
		// Yields the plate's indices. The loop in components() creates four factors per index, so
		// an empty plate leaves only the six scalar factors.
		return individuals.indices();
	}
	
	//---------------------- Latent model_variable 'us' of type Normal -----------------------
	// General value
	private static RealVar usValue(Index<Integer> i, GlobalDataSource  data, 
			Plate<Integer> individuals,
			RealVar alpha_w, RealVar beta_ew, RealVar alpha_e, RealVar sigma_e, RealVar sigma_w,
			RealVar beta_qe,
			Plated<RealVar> ws,
			Plated<RealVar> es,
			Plated<RealVar> us,
			Plated<IntVar> qs)
	{
		// Returns u_i. uInEs and uInWs fetch the same entry, and that shared entry ties e_i and
		// w_i together.
		return us.get(i);
	}
	private static RealVar usMean()
	{
		// Each u has a standard Normal prior: mean 0.0 here and variance 1.0 below.
		return new RealConstant(0.0);
	}
	public static class UsMeanSupplier implements Supplier<RealVar>
	{
		@Override
		public RealVar get() 
		{
			return usMean();
		}
		@Override
		public String toString()
		{
			return "0";
		}
	}
	
	// General variance
	private static RealVar usVariance()
	{
		// Unit variance, unlike the 10.0 used for the scalar priors.
		return new RealConstant(1.0);
	}
	public static class UsVarianceSupplier implements Supplier<RealVar>
	{
		@Override
		public RealVar get() 
		{
			return usVariance();
		}
		@Override
		public String toString()
		{
			return "1";
		}
	}
	
	//---------------------- Prior for latent model_variable 'q' of type Bernoulli -----------------------
	// General Bernoulli variable
	private static IntVar bernoulliQ(Index<Integer> i, GlobalDataSource  data, Plate<Integer> individuals,
			RealVar alpha_w, RealVar beta_ew, RealVar alpha_e, RealVar sigma_e, RealVar sigma_w,
			RealVar beta_qe,
			Plated<RealVar> ws,
			Plated<RealVar> es,
			Plated<RealVar> us,
			Plated<IntVar> qs)
	{
		// Returns q_i as the realization of its Bernoulli factor. qInEquation fetches the same
		// entry for the e mean.
		return qs.get(i);
	}
	private static RealVar qProbability()
	{
		// Every q shares success probability 0.25, so under the prior a q equals 1 with
		// probability 0.25.
		return new RealConstant(0.25);
	}
	public static class QProbabilitySupplier implements Supplier<RealVar>
	{
		@Override
		public RealVar get() 
		{
			return qProbability();
		}
		@Override
		public String toString()
		{
			return "0.25";
		}
	}
	private static IntVar qInEquation(Index<Integer> i, GlobalDataSource  data, Plate<Integer> individuals,
			RealVar alpha_w, RealVar beta_ew, RealVar alpha_e, RealVar sigma_e, RealVar sigma_w,
			RealVar beta_qe,
			Plated<RealVar> ws,
			Plated<RealVar> es,
			Plated<RealVar> us,
			Plated<IntVar> qs)
	{
		// Same lookup as bernoulliQ; its result is the q handed to both es suppliers.
		return qs.get(i);
	}
	
	
	//---------------------- Latent variable 'es' of type Normal -----------------------
	// Random effect
	private static RealVar uInEs(Index<Integer> i, GlobalDataSource  data, Plate<Integer> individuals,
			RealVar alpha_w, RealVar beta_ew, RealVar alpha_e, RealVar sigma_e, RealVar sigma_w, 
			RealVar beta_qe,
			Plated<RealVar> ws,
			Plated<RealVar> es,
			Plated<RealVar> us,
			Plated<IntVar> qs)
	{
		// Returns the same us entry that usValue returns for index i, used here as the additive
		// term in the e mean.
		return us.get(i);
	}
	
	// Value
	private static RealVar esValue(Index<Integer> i, GlobalDataSource  data, Plate<Integer> individuals,
			RealVar alpha_w, RealVar beta_ew, RealVar alpha_e, RealVar sigma_e, RealVar sigma_w, 
			RealVar beta_qe,
			Plated<RealVar> ws,
			Plated<RealVar> es,
			Plated<RealVar> us,
			Plated<IntVar> qs)
	{
		// Returns e_i as the realization of its Normal factor. eInWs reads the same entry as an
		// input to the w mean.
		return es.get(i);
	}
	
	// Mean
	private static RealVar esMean(RealVar alpha_e, RealVar beta_qe, 
			RealVar sigma_e, IntVar q, RealVar u)
	{
		// operator_plus adds the RealVar alpha_e to the double beta_qe*q and returns a double,
		// then u is added. Example: alpha_e=1.0, beta_qe=2.0, q=1, u=0.5 gives 3.0 and then 3.5.
		// With q=0 the q term drops out and the mean is 1.5.
		double sum = BlangExtensions.operator_plus(alpha_e, beta_qe.doubleValue() * q.intValue());
		return new RealConstant(sum + u.doubleValue());
	}
	/**
	 * Holds references rather than numbers, so each get() recomputes the mean from whatever the
	 * variables hold at that moment. toString prints the formula.
	 */
	public static class EsMeanSupplier implements Supplier<RealVar>
	{
		private final RealVar alpha_e; 
		private final RealVar beta_qe; 
		private final RealVar sigma_e; 
		private final IntVar q; 
		private final RealVar u;
		
		@Override
		public RealVar get() 
		{
			return esMean(alpha_e, beta_qe, sigma_e, q, u);
		}
		@Override
		public String toString()
		{
			return "alpha_e + beta_qe * q + u";
		}
		
		/**
		 * Takes its arguments in the same order as esMean and EsVarianceSupplier, so components()
		 * passes the same five values to both suppliers.
		 */
		public EsMeanSupplier(RealVar alpha_e, RealVar beta_qe, 
				RealVar sigma_e, IntVar q, RealVar u)
		{
			this.alpha_e = alpha_e;
			this.beta_qe = beta_qe;
			this.sigma_e = sigma_e; 
			this.q = q; 
			this.u = u;
		}
	}
	
	// Variance
	private static RealVar esVariance(RealVar alpha_e, RealVar beta_qe, 
			RealVar sigma_e, IntVar q, RealVar u)
	{
		// Squares sigma_e: sigma_e=0.5 gives variance 0.25, and -0.5 would give the same 0.25.
		return new RealConstant(Math.pow(sigma_e.doubleValue(),2));
	}
	
	/**
	 * Works like EsMeanSupplier but defers to esVariance, so the variance follows sigma_e whenever
	 * get() is called.
	 */
	public static class EsVarianceSupplier implements Supplier<RealVar>
	{
		private final RealVar alpha_e; 
		private final RealVar beta_qe; 
		private final RealVar sigma_e; 
		private final IntVar q; 
		private final RealVar u;
		
		@Override
		public RealVar get() 
		{
			return esVariance(alpha_e, beta_qe, sigma_e, q, u);
		}
		@Override
		public String toString()
		{
			return "pow(sigma_e, 2)";
		}	
		public EsVarianceSupplier(RealVar alpha_e, RealVar beta_qe, 
				RealVar sigma_e, IntVar q, RealVar u)
		{
			this.alpha_e = alpha_e;
			this.beta_qe = beta_qe;
			this.sigma_e = sigma_e; 
			this.q = q; 
			this.u = u;
		}
	}
	
	
	
	//---------------------- Latent variable 'ws' of type Normal -----------------------
	// Effect of e on w
	private static RealVar eInWs(Index<Integer> i, GlobalDataSource  data, 
			Plate<Integer> individuals,
			RealVar alpha_w, RealVar beta_ew, RealVar alpha_e, RealVar sigma_e,
			RealVar sigma_w, RealVar beta_qe,
			Plated<RealVar> ws,
			Plated<RealVar> es,
			Plated<RealVar> us,
			Plated<IntVar> qs)
	{
		// Fetches e_i so that the mean of w_i depends on the e of the same individual.
		return es.get(i);
	}
	
	// Effect of u on w
	private static RealVar uInWs(Index<Integer> i, GlobalDataSource  data, 
			Plate<Integer> individuals,
			RealVar alpha_w, RealVar beta_ew, RealVar alpha_e, RealVar sigma_e, RealVar sigma_w,
			RealVar beta_qe,
			Plated<RealVar> ws,
			Plated<RealVar> es,
			Plated<RealVar> us,
			Plated<IntVar> qs)
	{
		// Returns the same us entry as uInEs for index i. It is added into the w mean just as it
		// is in the e mean.
		return us.get(i);
	}
	
	// Value
	private static RealVar wsValue(Index<Integer> i,
			GlobalDataSource  data, Plate<Integer> individuals, 
			RealVar alpha_w, RealVar beta_ew, RealVar alpha_e, RealVar sigma_e, RealVar sigma_w,
			RealVar beta_qe,
			Plated<RealVar> ws,
			Plated<RealVar> es,
			Plated<RealVar> us,
			Plated<IntVar> qs)
	{
		// Returns w_i as the realization of the last factor in each per-individual group.
		return ws.get(i);
	}
	
	// Mean
	private static RealVar wsMean(RealVar alpha_w, RealVar beta_ew, RealVar sigma_w, 
			RealVar e, RealVar u)
	{
		// Same pattern as esMean, with e in place of q. Example: alpha_w=0.5, beta_ew=1.5, e=2.0,
		// u=-1.0 gives 0.5+3.0=3.5 and then 2.5.
		double sum = BlangExtensions.operator_plus(alpha_w, beta_ew.doubleValue() * e.doubleValue());
		return new RealConstant(sum + u.doubleValue());
	}
	/**
	 * Defers wsMean until get(), so the w mean tracks the current alpha_w, beta_ew, e and u.
	 * toString prints the formula.
	 */
	public static class WsMeanSupplier implements Supplier<RealVar>
	{
		private final RealVar alpha_w; 
		private final RealVar beta_ew; 
		private final RealVar sigma_w; 
		private final RealVar e; 
		private final RealVar u;
		
		@Override
		public RealVar get() 
		{
			return wsMean(alpha_w, beta_ew, sigma_w, e, u);
		}
		@Override
		public String toString()
		{
			return "alpha_w + beta_ew * e + u";
		}
		
		public WsMeanSupplier(RealVar alpha_w, RealVar beta_ew, RealVar sigma_w, 
			RealVar e, RealVar u)
		{
			this.alpha_w = alpha_w;
			this.beta_ew = beta_ew;
			this.sigma_w = sigma_w; 
			this.e = e;
			this.u = u;
		}
	}
	
	// Variance
	private static RealVar wsVariance(RealVar alpha_w, RealVar beta_ew, RealVar sigma_w, 
			RealVar e, RealVar u)
	{
		// Squares sigma_w; for example, sigma_w=2.0 gives variance 4.0.
		return new RealConstant(Math.pow(sigma_w.doubleValue(),2));
	}
	/**
	 * Like EsVarianceSupplier, it keeps references and calls wsVariance on each get().
	 */
	public static class WsVarianceSupplier implements Supplier<RealVar>
	{
		private final RealVar alpha_w; 
		private final RealVar beta_ew; 
		private final RealVar sigma_w; 
		private final RealVar e; 
		private final RealVar u;
		
		@Override
		public RealVar get() 
		{
			return wsVariance(alpha_w, beta_ew, sigma_w, e, u);
		}
		@Override
		public String toString()
		{
			return "pow(sigma_w, 2)";
		}	
		
		public WsVarianceSupplier(RealVar alpha_w, RealVar beta_ew, RealVar sigma_w, 
			RealVar e, RealVar u)
		{
			this.alpha_w = alpha_w;
			this.beta_ew = beta_ew;
			this.sigma_w = sigma_w; 
			this.e = e;
			this.u = u;
		}
	}

	
	
	//==========================================================================================
	//						Methods for latent variable initialization
	//==========================================================================================
	
	private static RealVar latentAlphaW(GlobalDataSource data, Plate<Integer> individuals)
	{
		// Returns StaticUtils.latentReal() for a scalar the builder left empty. build() calls the
		// later factories with every scalar resolved before them.
		return StaticUtils.latentReal();
	}
	
	private static RealVar latentBetaEw(GlobalDataSource data, Plate<Integer> individuals,
			RealVar alpha_w)
	{
		return StaticUtils.latentReal();
	}
	
	private static RealVar latentAlphaE(GlobalDataSource data, Plate<Integer> individuals,
			RealVar alpha_w, RealVar beta_ew)
	{
		return StaticUtils.latentReal();
	}
	
	private static RealVar latentSigmaE(GlobalDataSource data, Plate<Integer> individuals,
			RealVar alpha_w,RealVar beta_ew, RealVar alpha_e)
	{
		return StaticUtils.latentReal();
	}
	
	private static RealVar latentSigmaW(GlobalDataSource data, Plate<Integer> individuals,
			RealVar alpha_w, RealVar beta_ew, RealVar alpha_e, RealVar sigma_e)
	{
		return StaticUtils.latentReal();
	}
	
	/**
	 * The last factory in build()'s order, so it receives all five scalars resolved before
	 * beta_qe.
	 */
	private static RealVar latentBetaQe(GlobalDataSource data, Plate<Integer> individuals,
			RealVar alpha_w, RealVar beta_ew, RealVar alpha_e, RealVar sigma_e, 
			RealVar sigma_w)
	{
		return StaticUtils.latentReal();
	}
	
	//==========================================================================================
	//						Model
	//==========================================================================================
	public IVModel(
			@DeboxedName("alpha_w") RealVar alpha_w,
			@DeboxedName("beta_ew") RealVar beta_ew,
			@DeboxedName("alpha_e") RealVar alpha_e,
			@DeboxedName("sigma_e") RealVar sigma_e,
			@DeboxedName("sigma_w") RealVar sigma_w,
			@DeboxedName("beta_qe") RealVar beta_qe,
			@DeboxedName("ws") Plated<RealVar> ws,
			@DeboxedName("es") Plated<RealVar> es,
			@DeboxedName("us") Plated<RealVar> us,
			@DeboxedName("qs") Plated<IntVar> qs,
			@Param @DeboxedName("data")
			Supplier<GlobalDataSource> data,
			@Param @DeboxedName("individuals")
			Supplier<Plate<Integer>> individuals)
	{
		// Stores every argument by reference. The @Param and @DeboxedName annotations label the
		// arguments for the framework.
		this.data = data;
		this.individuals = individuals;
	
		this.alpha_w = alpha_w; 
		this.beta_ew = beta_ew; 
		this.alpha_e = alpha_e; 
		this.sigma_e = sigma_e; 
		this.sigma_w = sigma_w; 
		this.beta_qe = beta_qe;
		this.ws = ws;
		this.es = es;
		this.us = us;
		this.qs = qs;
		
	}
	
	/**
	 * Builds a new list on each call: six scalar priors in a fixed order, then four factors per
	 * plate index. With a plate of three indices the list holds 6 + 3×4 = 18 components.
	 */
	@Override
	public Collection<ModelComponent> components() 
	{
		ArrayList<ModelComponent> components = new ArrayList<ModelComponent>();
		// alpha_w
		components.add(new Normal(
				alphaWValue(data.get(), individuals.get(), alpha_w, beta_ew, alpha_e, sigma_e, 
						sigma_w, beta_qe, ws, es, us, qs),
				new AlphaWMeanSupplier(),
				new AlphaWVarianceSupplier())
				);
		// beta_ew
		components.add(new Normal(
				betaEwValue(data.get(), individuals.get(), alpha_w, beta_ew, alpha_e, sigma_e,
						sigma_w, beta_qe, ws, es, us, qs),
				new BetaEwMeanSupplier(),
				new BetaEwVarianceSupplier()));
		
		// alpha_e
		components.add(new Normal(
				alphaEValue(data.get(), individuals.get(), alpha_w, beta_ew, alpha_e, sigma_e, 
						sigma_w, beta_qe, ws, es, us, qs),				
				new AlphaEMeanSupplier(),
				new AlphaEVarianceSupplier()
				));			
		// beta_qe
		components.add(new Normal(
				betaQeValue(data.get(), individuals.get(), alpha_w, beta_ew, alpha_e, sigma_e,
						sigma_w, beta_qe, ws, es, us, qs),
				new BetaQeMeanSupplier(),
				new BetaQeVarianceSupplier()));
		
		// sigma_e
		components.add(new Exponential(
				sigmaEValue(data.get(), individuals.get(), alpha_w, beta_ew, alpha_e, sigma_e, 
						sigma_w, beta_qe, ws, es, us, qs),
				new SigmaERateSupplier()));
		
		// sigma_w
		components.add(new Exponential(
				sigmaWValue(data.get(), individuals.get(), alpha_w, beta_ew, alpha_e, sigma_e, 
						sigma_w, beta_qe, ws, es, us, qs),
				new SigmaWRateSupplier()));
		
		// Each pass adds u, q, e and w for one index; the e and w factors read q_i and u_i from
		// that same index.
		for (Index<Integer> i : individualIndices(data.get(), individuals.get(), alpha_w,  beta_ew, 
				alpha_e,  sigma_e,  sigma_w, beta_qe, ws, es, us, qs)){
			// us
			components.add(new Normal(
					usValue(i, data.get(), individuals.get(), alpha_w, beta_ew, alpha_e, sigma_e, 
							sigma_w, beta_qe, ws, es, us, qs),
					new UsMeanSupplier(),
					new UsVarianceSupplier()));	
			
			// q
			components.add(new Bernoulli(
					bernoulliQ(i, data.get(), individuals.get(), alpha_w,  
							beta_ew,  alpha_e, sigma_e, sigma_w, beta_qe, ws, es, us, qs),
					new QProbabilitySupplier()));
			
			// es
			IntVar q = qInEquation(i, data.get(), individuals.get(), alpha_w,  beta_ew, 
					alpha_e, sigma_e,  sigma_w, beta_qe, ws, es, us, qs);
			RealVar u = uInEs(i, data.get(), individuals.get(), alpha_w,  beta_ew, 
					alpha_e, sigma_e,  sigma_w, beta_qe, ws, es, us, qs);
			// q and u were fetched once and handed to both es suppliers, so the mean and variance
			// of e_i refer to the same q_i and u_i.
			components.add(new Normal(
					esValue(i, data.get(), individuals.get(), alpha_w,  beta_ew, 
							alpha_e, sigma_e,  sigma_w, beta_qe, ws, es, us, qs),
					new EsMeanSupplier(
							alpha_e, beta_qe, sigma_e, q, u),
					new EsVarianceSupplier(
							alpha_e, beta_qe, sigma_e, q, u)));
			
			// ws
			RealVar e = eInWs(i, data.get(), individuals.get(), alpha_w, beta_ew, 
					alpha_e, sigma_e, sigma_w, beta_qe, ws, es, us, qs);
			// uW is the same us entry as u above, read again through uInWs. This shared u_i links
			// e_i and w_i in addition to the beta_ew term.
			RealVar uW = uInWs(i, data.get(), individuals.get(), alpha_w, beta_ew, 
					alpha_e, sigma_e, sigma_w, beta_qe, ws, es, us, qs);
			// The w_i factor comes last and depends on e_i through WsMeanSupplier, which reads e
			// only when get() is called.
			components.add(new Normal(
					wsValue(i, data.get(), individuals.get(), alpha_w, beta_ew, 
							alpha_e, sigma_e, sigma_w, beta_qe, ws, es, us, qs),
					new WsMeanSupplier(
							alpha_w, beta_ew, sigma_w, e, uW),
					new WsVarianceSupplier(
							alpha_w, beta_ew, sigma_w, e, uW)));
		}
		// The caller receives this freshly built list; the model keeps no reference to it.
		return components;
	}
	
	
	/** starting point command to run the model **/
	public static void main(String[] arguments)
	{
		// Passes the Builder class and the raw arguments to StaticJavaUtils.callRunner.
		StaticJavaUtils.callRunner(Builder.class, arguments);
	}
}
