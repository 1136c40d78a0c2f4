/*
 * Defines a Blang model of a one-dimensional mixture of normals. A Builder gathers data, K, pi,
 * entries, z, x, components and mu, fills in defaults for K, pi and components, and passes them to
 * the constructor, which stores data, K, entries and components as suppliers. components() then
 * lists the factors: a symmetric Dirichlet on pi, a Normal prior on each component mean, and for
 * each entry a Categorical on its indicator z plus a Normal on x whose mean is picked by z. The
 * static helpers take the full argument list but each reads only what it returns, and the nested
 * Supplier classes defer those reads until a distribution asks for a parameter value.
 */
package mix;

import blang.core.ConstantSupplier;
import blang.core.DeboxedName;
import blang.core.IntConstant;
import blang.core.IntVar;
import blang.core.Model;
import blang.core.ModelBuilder;
import blang.core.ModelComponent;
import blang.core.Param;
import blang.core.RealConstant;
import blang.core.RealVar;
import blang.distributions.Categorical;
import blang.distributions.Normal;
import blang.distributions.SymmetricDirichlet;
import blang.inits.Arg;
import blang.inits.DesignatedConstructor;
import blang.io.GlobalDataSource;
import blang.types.DenseSimplex;
import blang.types.ExtensionUtils;
import blang.types.Index;
import blang.types.Plate;
import blang.types.Plated;
import blang.types.Simplex;
import blang.types.StaticUtils;

import ca.ubc.stat.blang.StaticJavaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

@SuppressWarnings("unused")
public class GMM implements Model {

	@Param	
	private final Supplier<GlobalDataSource> data;
	@Param	
	private final Supplier<IntVar> K;
	private final Simplex pi;
	@Param	
	private final Supplier<Plate<Integer>> entries;
	private final Plated<IntVar> z;
	private final Plated<RealVar> x;
	@Param	
	private final Supplier<Plate<Integer>> componentsSupplier;
	private final Plated<RealVar> mu;
	
	public static class Builder implements ModelBuilder {
		/**
		 * Set to true only by builderFromCommandLine; when true, build() skips every check that a
		 * required field was set through its setter.
		 */
		private boolean fromCommandLine = false;
		
		@Arg 	
		public GlobalDataSource data;
		/**
		 * Each required field has an _initialized flag that only its setter sets, while the
		 * Optional fields have no flag and stay null until set.
		 */
		private boolean data_initialized = false;
		public Builder setData(GlobalDataSource data) {
			this.data_initialized = true;
			this.data = data;
			return this;
		}

		/**
		 * Optional: when null or empty, build() falls back to defaultK.
		 */
		@Arg 	
		public Optional<IntVar> K;
		public Builder setK(IntVar K) {
			this.K = Optional.of(K);
			return this;
		}
		
		@Arg 	
		public Optional<Simplex> pi;
		public Builder setPi(Simplex pi) {
			this.pi = Optional.of(pi);
			return this;
		}

		@Arg 	
		public Plate<Integer> entries;
		private boolean entries_initialized = false;
		public Builder setEntries(Plate<Integer> entries) {
			this.entries_initialized = true;
			this.entries = entries;
			return this;
		}

		@Arg 	
		public Plated<IntVar> z;
		private boolean z_initialized = false;
		public Builder setZ(Plated<IntVar> z) {
			this.z_initialized = true;
			this.z = z;
			return this;
		}

		@Arg 	
		public Plated<RealVar> x;
		private boolean x_initialized = false;
		public Builder setX(Plated<RealVar> x) {
			this.x_initialized = true;
			this.x = x;
			return this;
		}

		@Arg 	
		public Optional<Plate<Integer>> components;
		public Builder setComponents(Plate<Integer> components) {
			this.components = Optional.of(components);
			return this;
		}
		
		@Arg 	
		public Plated<RealVar> mu;
		private boolean mu_initialized = false;
		public Builder setMu(Plated<RealVar> mu) {
			this.mu_initialized = true;
			this.mu = mu;
			return this;
		}

		/**
		 * Resolves fields in dependency order: K first, because defaultPi needs its size, then pi,
		 * then components, whose default also reads K. Example: with only data, entries, z, x and
		 * mu set, K becomes 2, pi a latent simplex of size 2 and components a plate named
		 * components of size 2.
		 */
		public GMM build() {
			// The checks run in field order, so the exception names the first missing required
			// field in that order.
			if (! fromCommandLine && ! this.data_initialized)
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing data");
			
			final IntVar modelK;
			if (this.K != null && this.K.isPresent())
				modelK = this.K.get();
			else
				modelK = defaultK(data);
			
			final Simplex modelPi;
			if (this.pi != null && this.pi.isPresent())
				modelPi = this.pi.get();
			else
				modelPi = defaultPi(data, modelK);
			
			if (! fromCommandLine && ! this.entries_initialized)
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing entries");

			if (! fromCommandLine && ! this.z_initialized)
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing z");

			if (! fromCommandLine && ! this.x_initialized)
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing x");
			
			final Plate<Integer> modelComponents;
			if (this.components != null && this.components.isPresent())
				modelComponents = this.components.get();
			else
				modelComponents = defaultComponents(data, modelK, modelPi, entries, z, x);

			if (! fromCommandLine && ! this.mu_initialized)
				throw new RuntimeException("Not all fields were set in the builder, e.g. missing mu");
			
			// pi, z, x and mu pass through unchanged, and the other four are wrapped in
			// ConstantSupplier to match the constructor's supplier parameters.
			return new GMM(
					modelPi, z, x, mu, 
					new ConstantSupplier<>(data), new ConstantSupplier<>(modelK), new ConstantSupplier<>(entries), new ConstantSupplier<>(modelComponents)				);
		}
	}
	/**
	 * Builder used by the command-line runner that main starts; the flag lets build() proceed
	 * without any setter having been called.
	 */
	@DesignatedConstructor
	static public Builder builderFromCommandLine() {
		Builder result = new Builder();
		result.fromCommandLine = true;
		return result;
	}

	public GlobalDataSource getData() {
		return this.data.get();
	}

	public IntVar getK() {
		return this.K.get();
	}

	public Simplex getPi() {
		return this.pi;
	}

	public Plate<Integer> getEntries() {
		return this.entries.get();
	}

	public Plated<IntVar> getZ() {
		return this.z;
	}

	public Plated<RealVar> getX() {
		return this.x;
	}

	public Plate<Integer> getComponents() {
		return this.componentsSupplier.get();
	}

	public Plated<RealVar> getMu() {
		return this.mu;
	}

	public static void main(String [] arguments) {
		StaticJavaUtils.callRunner(Builder.class, arguments);
	}

	/**
	 * Returns pi unchanged and ignores every other argument; its result is the realization of the
	 * Dirichlet factor.
	 */
	static private
			Simplex dirichletPi	(GlobalDataSource data, IntVar K, Simplex pi, Plate<Integer> entries, Plated<IntVar> z, Plated<RealVar> x, Plate<Integer> components, Plated<RealVar> mu) {
		return pi;
	}

	static private
			Integer kInt	(IntVar K) {
		return K.intValue();
	}


						/**
						 * Unboxes K to an int each time get() is called, so the Dirichlet reads
						 * the dimension current at that call rather than at construction.
						 */
						public static class KIntSupplier implements Supplier<Integer> {
		private final Supplier<IntVar> K;
		@Override
		public Integer get() {
			return kInt(K.get());
		}
		@Override
		public String toString() {
			return "K";
		}
		public KIntSupplier(Supplier<IntVar> K) {
			this.K = K;
		}
		
	}

	/**
	 * Constant 1.0 used as the Dirichlet's third argument; K is accepted but not read.
	 */
	static private
			RealVar unitValue	(IntVar K) {
		return new RealConstant(1.0);
	}


						public static class UnitValueSupplier implements Supplier<RealVar> {
		private final Supplier<IntVar> K;
		@Override
		public RealVar get() {
			return unitValue(K.get());
		}
		@Override
		public String toString() {
			return "1.0";
		}
		public UnitValueSupplier(Supplier<IntVar> K) {
			this.K = K;
		}
		
	}

	/**
	 * Iterates the components plate, giving one mean prior per component index.
	 */
	static private
			Iterable<Index<Integer>> componentIndices	(GlobalDataSource data, IntVar K, Simplex pi, Plate<Integer> entries, Plated<IntVar> z, Plated<RealVar> x, Plate<Integer> components, Plated<RealVar> mu) {
									
		return components.indices();
		
	}

	static private
			RealVar muAt	(Index<Integer> k, GlobalDataSource data, IntVar K, Simplex pi, Plate<Integer> entries, Plated<IntVar> z, Plated<RealVar> x, Plate<Integer> components, Plated<RealVar> mu) {
		return mu.get(k);
	}

	/**
	 * Returns a new RealConstant on each call; the paired supplier's toString gives the label "0"
	 * for this parameter.
	 */
	static private
			RealVar zeroValue	() {
		return new RealConstant(0.0);
	}


						public static class ZeroValueSupplier implements Supplier<RealVar> {
		@Override
		public RealVar get() {
			return zeroValue();
		}
		@Override
		public String toString() {
			return "0";
		}
		
	}

	/**
	 * Returns a new RealConstant on each call; together with zeroValue it fills the two parameters
	 * of every mean prior.
	 */
	static private
			RealVar tenValue	() {
		return new RealConstant(10.0);
	}


						public static class TenValueSupplier implements Supplier<RealVar> {
		@Override
		public RealVar get() {
			return tenValue();
		}
		@Override
		public String toString() {
			return "10";
		}
		
	}

	static private
			Iterable<Index<Integer>> entryIndices	(GlobalDataSource data, IntVar K, Simplex pi, Plate<Integer> entries, Plated<IntVar> z, Plated<RealVar> x, Plate<Integer> components, Plated<RealVar> mu) {
									
		return entries.indices();
		
	}

	static private
			IntVar zAt	(Index<Integer> n, GlobalDataSource data, IntVar K, Simplex pi, Plate<Integer> entries, Plated<IntVar> z, Plated<RealVar> x, Plate<Integer> components, Plated<RealVar> mu) {
		return z.get(n);
	}

	/**
	 * Identity on pi; the supplier below keeps the simplex itself, so every Categorical built in
	 * components() refers to the same pi object.
	 */
	static private
			Simplex piValue	(Simplex pi) {
		return pi;
	}


						public static class PiValueSupplier implements Supplier<Simplex> {
		private final Simplex pi;
		@Override
		public Simplex get() {
			return piValue(pi);
		}
		@Override
		public String toString() {
			return "pi";
		}
		public PiValueSupplier(Simplex pi) {
			this.pi = pi;
		}
		
	}

	static private
			IntVar indicatorAt	(Index<Integer> n, GlobalDataSource data, IntVar K, Simplex pi, Plate<Integer> entries, Plated<IntVar> z, Plated<RealVar> x, Plate<Integer> components, Plated<RealVar> mu) {
		return z.get(n);
	}

	/**
	 * Lists the means ordered by the components plate; the entry index n is not read, so every
	 * entry gets a list with the same contents.
	 */
	static private
			List<RealVar> muList	(Index<Integer> n, GlobalDataSource data, IntVar K, Simplex pi, Plate<Integer> entries, Plated<IntVar> z, Plated<RealVar> x, Plate<Integer> components, Plated<RealVar> mu) {
		return ExtensionUtils.asList(mu, components);
	}

	static private
			RealVar xAt	(Index<Integer> n, GlobalDataSource data, IntVar K, Simplex pi, Plate<Integer> entries, Plated<IntVar> z, Plated<RealVar> x, Plate<Integer> components, Plated<RealVar> mu) {
		return x.get(n);
	}

	/**
	 * Reads the indicator's current value on each call, so the selected mean follows z as it
	 * changes. The value must lie in 0..muList.size()-1, or List.get throws
	 * IndexOutOfBoundsException; with default components the list has K entries, as many as the
	 * default simplex has coordinates.
	 */
	static private
			RealVar selectedMu	(IntVar indic, List<RealVar> muList) {
		return muList.get(indic.intValue());
	}


						public static class SelectedMuSupplier implements Supplier<RealVar> {
		private final IntVar indic;
		private final List<RealVar> muList;
		@Override
		public RealVar get() {
			return selectedMu(indic, muList);
		}
		@Override
		public String toString() {
			return "muList.get(indic)";
		}
		public SelectedMuSupplier(IntVar indic, List<RealVar> muList) {
			this.indic = indic;
			this.muList = muList;
		}
		
	}

	/**
	 * Always 1.0; the indicator and list are stored only so this supplier takes the same arguments
	 * as SelectedMuSupplier.
	 */
	static private
			RealVar unitVariance	(IntVar indic, List<RealVar> muList) {
		return new RealConstant(1.0);
	}


						public static class UnitVarianceSupplier implements Supplier<RealVar> {
		private final IntVar indic;
		private final List<RealVar> muList;
		@Override
		public RealVar get() {
			return unitVariance(indic, muList);
		}
		@Override
		public String toString() {
			return "1.0";
		}
		public UnitVarianceSupplier(IntVar indic, List<RealVar> muList) {
			this.indic = indic;
			this.muList = muList;
		}
		
	}

	// Default number of mixture components when K is not given
	static private IntVar defaultK(GlobalDataSource data) {
		return new IntConstant(2);
	}

	/**
	 * The simplex size follows K, e.g. K of 2 gives a latent simplex of dimension 2; data is not
	 * read.
	 */
	static private Simplex defaultPi(GlobalDataSource data, IntVar K) {
		return StaticUtils.latentSimplex(K.intValue());
	}

	/**
	 * Plate size equals K, so the mean list from muList has one entry per coordinate of a default
	 * pi; only K is read.
	 */
	static private Plate<Integer> defaultComponents(GlobalDataSource data, IntVar K, Simplex pi, Plate<Integer> entries, Plated<IntVar> z, Plated<RealVar> x) {
		return Plate.ofIntegers("components", K.intValue());
	}



	/**
	 * Stores every argument as given, with no checks, and calls none of the suppliers.
	 */
	public GMM(
				@DeboxedName("pi") Simplex pi, 
				@DeboxedName("z") Plated<IntVar> z, 
				@DeboxedName("x") Plated<RealVar> x, 
				@DeboxedName("mu") Plated<RealVar> mu, 

			   		 @Param @DeboxedName("data") Supplier<GlobalDataSource> data, 
			   		 @Param @DeboxedName("K") Supplier<IntVar> K, 
			   		 @Param @DeboxedName("entries") Supplier<Plate<Integer>> entries, 
			   		 @Param @DeboxedName("components") Supplier<Plate<Integer>> componentsSupplier) {
		this.data = data;
		this.K = K;
		this.pi = pi;
		this.entries = entries;
		this.z = z;
		this.x = x;
		this.componentsSupplier = componentsSupplier;
		this.mu = mu;
	}

	/**
	 * Builds a new factor list on each call and resolves each supplier again. Order: one
	 * Dirichlet, then one Normal per component, then for each entry a Categorical followed by a
	 * Normal. Example: 2 components and 3 entries give 1 + 2 + 3×2 = 9 factors.
	 */
	public Collection<ModelComponent> components() {
		ArrayList<ModelComponent> components = new ArrayList<>();
				 components.add(new SymmetricDirichlet(
						dirichletPi	(data.get(), K.get(), pi, entries.get(), z, x, componentsSupplier.get(), mu),
						new KIntSupplier(this.K),
						new UnitValueSupplier(this.K)
));
                for (Index<Integer> k : componentIndices	(data.get(), K.get(), pi, entries.get(), z, x, componentsSupplier.get(), mu)) {
						components.add(new Normal(
							muAt	(k, data.get(), K.get(), pi, entries.get(), z, x, componentsSupplier.get(), mu),
							new ZeroValueSupplier(),
							new TenValueSupplier()
));
					}
				// Each entry adds two factors, both tied to the same indicator z at index n.
				for (Index<Integer> n : entryIndices	(data.get(), K.get(), pi, entries.get(), z, x, componentsSupplier.get(), mu)) {
						components.add(new Categorical(
							zAt	(n, data.get(), K.get(), pi, entries.get(), z, x, componentsSupplier.get(), mu),
							new PiValueSupplier(this.pi)
));
					 // The indicator and the list of means are shared by both suppliers of the same Normal
					 IntVar indic = indicatorAt	(n, data.get(), K.get(), pi, entries.get(), z, x, componentsSupplier.get(), mu);
					 List<RealVar> muList = muList	(n, data.get(), K.get(), pi, entries.get(), z, x, componentsSupplier.get(), mu);
					 components.add(new Normal(
							xAt	(n, data.get(), K.get(), pi, entries.get(), z, x, componentsSupplier.get(), mu),
							new SelectedMuSupplier(indic, muList),
							new UnitVarianceSupplier(indic, muList)
));
					}
								return components;
	}

}
