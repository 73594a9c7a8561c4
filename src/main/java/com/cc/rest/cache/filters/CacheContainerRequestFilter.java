/*
 * Answers GET requests to @Cacheable resource classes from Cache before the resource method runs.
 * It first tries the exact request URI if all its ids are still cached, then falls back to the
 * "id" path parameter, recording that hit under the URI. A hit aborts the request with a 200 JSON
 * response and marks the request so the response filter skips storing it.
 */
package com.cc.rest.cache.filters;

import com.cc.rest.cache.Cache;
import com.cc.rest.cache.annotations.Cacheable;
import com.cc.rest.cache.annotations.Ignore;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class CacheContainerRequestFilter implements ContainerRequestFilter {

	@Context
	private ResourceInfo	resourceInfo;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		// No resource method, or @Ignore present on it
		if (resourceInfo == null || resourceInfo.getResourceMethod() == null || resourceInfo.getResourceMethod().isAnnotationPresent(Ignore.class)) {
			return;
		}

		// Only GET requests are answered from the cache
		if (!resourceInfo.getResourceClass().isAnnotationPresent(Cacheable.class) || !requestContext.getMethod().equals("GET")) {
			return;
		}

		// The same class annotation name is what the response filter stores under.
		String resourceName = resourceInfo.getResourceClass().getAnnotation(Cacheable.class).resourceName();

		// The check and the lookup hold Cache's lock together, so that no entry expires between them
		synchronized (Cache.class) {
			// Until something is stored for this resource there is no map, so the request goes on
			// to the resource.
			if (Cache.isPresent(resourceName)) {
				String cachedResourceAsJson = null;
				if (Cache.alreadyRequested(resourceName, RequestContextHelper.getRequestURI(requestContext))) {
					cachedResourceAsJson = Cache.retreiveJsonFromCache(resourceName, RequestContextHelper.getRequestURI(requestContext));
				} else if (!requestContext.getUriInfo().getPathParameters().isEmpty()) {
					// Any exception here, such as a missing id parameter, a non-numeric value or
					// an uncached id, leaves the answer null; the URI is recorded only after
					// retrieval succeeds.
					try {
						Long resourceId = Long.valueOf(requestContext.getUriInfo().getPathParameters().get("id").get(0));
						cachedResourceAsJson = Cache.retreiveJsonFromCache(resourceName, resourceId);
						Cache.addRequestUriCachedResource(RequestContextHelper.getRequestURI(requestContext), resourceName, resourceId);
					} catch (Exception e){}
				}
				if (cachedResourceAsJson != null) {
					System.out.println("FROM CACHE");
					requestContext.abortWith(Response.ok(cachedResourceAsJson, MediaType.APPLICATION_JSON_TYPE).build());
					// The response filter does not store this answer again
					requestContext.setProperty(Cache.class.getName(), Boolean.TRUE);
				}
			}
		}
	}
}
