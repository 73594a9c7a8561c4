/*
 * Runtime, inherited class marker naming the cache, the JSON id field (empty means resourceName +
 * "_id"), the LRU size and an expiry in seconds.
 */
package com.cc.rest.cache.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Cacheable {
	String resourceName();

	String resourceIdName() default "";

	int maxEntries();

	int entryExpiresAfter() default -1; // Seconds
}
