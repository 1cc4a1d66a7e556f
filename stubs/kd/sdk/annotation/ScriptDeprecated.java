/*
 * Stand-in for the platform's SDK annotation ScriptDeprecated: a plain runtime marker.
 * Marks a member that scripts should no longer call.
 */
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ScriptDeprecated {
}
