// Stand-in for the Blang SDK (not served by any registry here): a builder field set from the command line.
package blang.inits;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Arg {
}
