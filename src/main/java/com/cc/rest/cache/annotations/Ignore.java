/*
 * Runtime method marker that makes the cache filters neither answer nor store that method's
 * responses.
 */
package com.cc.rest.cache.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Ignore {	
}
