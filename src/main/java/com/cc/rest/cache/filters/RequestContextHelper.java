package com.cc.rest.cache.filters;

import javax.ws.rs.container.ContainerRequestContext;

public class RequestContextHelper {

	/**
	 * The request URI with its query string, so that users?page=1 and users?page=2 are separate
	 * cache records.
	 */
	public static String getRequestURI(ContainerRequestContext requestContext) {
		return requestContext.getUriInfo().getRequestUri().toString();
	}
}
