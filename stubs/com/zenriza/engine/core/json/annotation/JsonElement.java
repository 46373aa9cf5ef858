/*
 * Kept at runtime so field annotations can be read by reflection; name gives the JSON member, and
 * both flags default to false, leaving the field both written and read.
 */
package com.zenriza.engine.core.json.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the host engine's JSON mapping annotation, which is not part of this project:
 * names the JSON member of a field, and whether it is only written or only read.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonElement {

	String name();

	boolean serialiazeOnly() default false;

	boolean deserialiazeOnly() default false;

}
