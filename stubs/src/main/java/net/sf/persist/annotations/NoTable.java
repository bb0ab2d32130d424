/*
 * Stand-in for the Persist ORM's @NoTable annotation (net.sf.persist is not served by Maven Central).
 */
package net.sf.persist.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class that maps no table (a query result only). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NoTable {
}
