/*
 * Exposes the contents of Cache as JSON under the "cache" path and offers a GET endpoint that
 * drops all entries for one resource name.
 */
package com.cc.rest.jersey;

import com.cc.rest.cache.Cache;
import com.cc.rest.cache.CachedResource;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

//for initial path and produce type
@Path("cache")
@Produces({ MediaType.APPLICATION_JSON })
public class CacheController {

	@GET
	@Path("list")
	public Map<String, LinkedHashMap<Long, CachedResource>> listCache() {
		// Returns the cache's map itself, which the JSON provider serialises as it stands.
		return Cache.getCacheMap();
	}

	@GET
	@Path("{resourceName}/list")
	public LinkedHashMap<Long, CachedResource> listResourceCache(@PathParam("resourceName") String resourceName) {
		// Gives null when there is no cache map or when the resource name is unknown.
		return Cache.getCacheMap() != null ? Cache.getCacheMap().get(resourceName) : null;
	}

	@GET
	@Path("{resourceName}/delete")
	public String deleteResourceCache(@PathParam("resourceName") String resourceName) {
		// Under Cache's lock, as the expiration thread may be going through the map
		synchronized (Cache.class) {
			if (Cache.getCacheMap() != null) {
				Cache.getCacheMap().remove(resourceName);
				// Both maps are cleared for the same name so they stay in step; an unknown name
				// changes nothing, yet the same message is returned.
				Cache.getRequestUriCachedResourcesMap().remove(resourceName);
			}
		}
		return "Resource cache deleted!";
	}

}
