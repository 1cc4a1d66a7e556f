/*
 * Stand-in for the platform's SDK annotation SdkInternal: a plain runtime marker.
 * Marks a member the SDK exposes for the platform's own use only.
 */
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkInternal {
}
