package com.cc.rest.cache.filters;

import com.cc.rest.cache.Cache;
import com.cc.rest.cache.annotations.Cacheable;
import com.cc.rest.cache.annotations.Ignore;
import com.cc.rest.client.Requester;
import com.cc.rest.jersey.ObjectMapperProvider;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

/**
 * Runs after the resource method and stores successful responses of Cacheable classes.
 */
@Provider
public class CacheContainerResponseFilter implements ContainerResponseFilter {

	@Context
	private ResourceInfo	resourceInfo;

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
		// Only 200 and 201 responses are cached.
		if (responseContext.getStatus() != 200 && responseContext.getStatus() != 201) {
			return;
		}

		if (responseContext.getEntity() == null) {
			return;
		}
		// No resource method, or @Ignore present on it
		if (resourceInfo == null || resourceInfo.getResourceMethod() == null || resourceInfo.getResourceMethod().isAnnotationPresent(Ignore.class)) {
			return;
		}

		// Resource class is not annotated with @Cacheable
		if (!resourceInfo.getResourceClass().isAnnotationPresent(Cacheable.class)) {
			return;
		}

		// Only GET and PUT responses are stored.
		if (!requestContext.getMethod().equals("GET") && !requestContext.getMethod().equals("PUT")) {
			return;
		}

		// The response entity is serialized to JSON before caching
		String json = ObjectMapperProvider.getObjectMapper(Requester.MEDIA_TYPE.JSON).writeValueAsString(responseContext.getEntity());

		// A PUT response replaces what is stored. A GET response is stored unless the request
		// filter answered it from the cache.
		if (requestContext.getMethod().equals("PUT") || requestContext.getProperty(Cache.class.getName()) == null) {
			Cache.addToCache(resourceInfo.getResourceClass().getAnnotation(Cacheable.class), RequestContextHelper.getRequestURI(requestContext), json);
		}
	}
}
