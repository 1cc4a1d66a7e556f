/*
 * Stand-in for the platform's SDK annotation SdkPublic: a plain runtime marker.
 * Marks a type or member as part of the public SDK.
 */
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPublic {
}
