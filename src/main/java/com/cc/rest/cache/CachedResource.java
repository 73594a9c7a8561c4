/*
 * Immutable pair of one resource's JSON text and the millisecond time it was stored, read by the
 * expiration pass.
 */
package com.cc.rest.cache;

public class CachedResource {

	private final String	resourceAsJSON;
	private final long		creationTime;

	public CachedResource(String resourceAsJSON, long creationTime) {
		this.resourceAsJSON = resourceAsJSON;
		this.creationTime = creationTime;
	}

	public String getResourceAsJSON() {
		return resourceAsJSON;
	}

	public long getCreationTime() {
		return creationTime;
	}	
}
