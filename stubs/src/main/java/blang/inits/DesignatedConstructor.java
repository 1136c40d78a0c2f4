// Stand-in for the Blang SDK (not served by any registry here): the static method that gives the command line's builder.
package blang.inits;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DesignatedConstructor {
}
