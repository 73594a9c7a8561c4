/*
 * Keeps per-resource LRU caches of single JSON objects keyed by numeric id. For each request URI
 * it also keeps the ids that URI's response held, so a repeated GET can be rebuilt from cached
 * objects. addToCache creates a resource's map on first use and starts the expiration thread once.
 * The response is then parsed: an array is split into elements that are stored separately, and the
 * URI's id list and array flag are recorded. alreadyRequested and the retrieval methods read these
 * maps together, and the background thread drops entries older than the resource's expiry. All
 * state is static; the storing and lookup methods synchronize on the Cache class, the same lock
 * the thread and the request filter take.
 */
package com.cc.rest.cache;

import com.cc.rest.cache.annotations.Cacheable;
import com.cc.rest.client.Requester;
import com.cc.rest.jersey.ObjectMapperProvider;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Cache {

	/**
	 * Resource name to an access-ordered map from id to cached object, each bounded by the
	 * maxEntries of the annotation that first created it.
	 */
	private final static Map<String, LinkedHashMap<Long, CachedResource>>	cacheMap										= new HashMap<String, LinkedHashMap<Long, CachedResource>>();
	/**
	 * Filled on a resource's first store; the expiration thread reads entryExpiresAfter from here,
	 * so a later annotation with the same name changes nothing.
	 */
	private static final Map<String, Cacheable>								resourcesCacheableAnnotationMap					= new HashMap<String, Cacheable>();
	/**
	 * Resource name to request URI to ids in response order; lists are not pruned when entries
	 * expire, which is why alreadyRequested checks them against cacheMap.
	 */
	private static final Map<String, Map<String, List<Long>>>				requestUriCachedResourcesMap					= new HashMap<String, Map<String, List<Long>>>();
	/**
	 * URIs whose last stored response was a JSON array, keyed by URI alone, so a one-element array
	 * is still returned as an array.
	 */
	private static final Set<String>										arrayResponseRequestUris						= new HashSet<String>();

	/**
	 * Only read and set inside synchronized addToCache, so one thread is started per class load.
	 */
	private static boolean													threadStarted									= false;

	public static synchronized void addToCache(Cacheable resourceCacheableAnnotation, String requestUri, String responseJSON) throws IOException {
		if (!threadStarted) {
			new CheckExpirationThread().start();
			threadStarted = true;
		}

		// The first annotation seen for a name fixes that resource's size limit.
		if (!cacheMap.containsKey(resourceCacheableAnnotation.resourceName())) {
			cacheMap.put(resourceCacheableAnnotation.resourceName(), createLRUMap(resourceCacheableAnnotation.maxEntries(), Long.class, CachedResource.class));
			resourcesCacheableAnnotationMap.put(resourceCacheableAnnotation.resourceName(), resourceCacheableAnnotation);
		}
		processResponseJsonAndAddToCache(requestUri, resourceCacheableAnnotation.resourceName(), resourceCacheableAnnotation.resourceIdName(), responseJSON);
	}

	/**
	 * Needs the resource's map in cacheMap already, since each element is put into it; addToCache
	 * ensures this.
	 */
	public static synchronized void processResponseJsonAndAddToCache(String requestUri, String resourceName, String specificResourceIdName, String responseJSON) throws IOException {
		JsonNode rootNode = ObjectMapperProvider.getObjectMapper(Requester.MEDIA_TYPE.JSON).readTree(responseJSON);

		if (!requestUriCachedResourcesMap.containsKey(resourceName)) {
			requestUriCachedResourcesMap.put(resourceName, new HashMap<String, List<Long>>());
		}
		// A fresh list replaces the URI's old ids, so a changed response leaves no stale ids
		// behind.
		requestUriCachedResourcesMap.get(resourceName).put(requestUri, new ArrayList<Long>());
		if (!rootNode.isArray()) {
			// A URI that now returns a single object loses its array flag.
			arrayResponseRequestUris.remove(requestUri);
			addResourceToCahce(resourceName, specificResourceIdName, rootNode, requestUri);
		} else {
			arrayResponseRequestUris.add(requestUri);
			// An empty array leaves an empty id list, which retrieval turns into "[]".
			Iterator<JsonNode> iterator = rootNode.elements();
			while (iterator.hasNext()) {
				addResourceToCahce(resourceName, specificResourceIdName, iterator.next(), requestUri);
			}
		}
	}

	private static void addResourceToCahce(String resourceName, String specificResourceIdName, JsonNode resourceNode, String requestUri) throws JsonProcessingException {
		// The id field is resourceIdName when non-empty, else resourceName + "_id", e.g. "user"
		// reads "user_id"; asLong also converts a textual "42" to 42.
		Long resourceId = resourceNode.get(specificResourceIdName != null && !specificResourceIdName.isEmpty() ? specificResourceIdName : (resourceName + "_id")).asLong();
		// Putting an existing id replaces the object, resets its creation time and may evict the
		// least recently used entry.
		cacheMap.get(resourceName).put(resourceId, new CachedResource(ObjectMapperProvider.getObjectMapper(Requester.MEDIA_TYPE.JSON).writeValueAsString(resourceNode), System.currentTimeMillis()));
		// Ids are appended in response order, so an id repeated in one array is listed twice.
		requestUriCachedResourcesMap.get(resourceName).get(requestUri).add(resourceId);
	}

	/**
	 * The get counts as an access and moves the entry to the most recently used end.
	 */
	public static synchronized String retreiveJsonFromCache(String resourceName, Long resourceId) {
		return cacheMap.get(resourceName).get(resourceId).getResourceAsJSON();
	}

	/**
	 * A URI whose response was a single object, or a lookup by id, returns that object bare. An
	 * array response, even of one element, is joined into an array in stored order: ids [3, 7] give
	 * "[{...},{...}]" and no ids give "[]". Callers check alreadyRequested first.
	 */
	public static synchronized String retreiveJsonFromCache(String resourceName, String requestUri) {
		List<Long> previousResponseIds = requestUriCachedResourcesMap.get(resourceName).get(requestUri);
		String responseJson = "[";
		if (previousResponseIds.size() == 1 && !arrayResponseRequestUris.contains(requestUri)) {
			return cacheMap.get(resourceName).get(previousResponseIds.get(0)).getResourceAsJSON();
		} else {
			// Counting elements puts a comma between items but none after the last: ids [3, 7] add
			// one comma.
			int index = 1;
			for (Long resourceId : previousResponseIds) {
				responseJson += cacheMap.get(resourceName).get(resourceId).getResourceAsJSON();
				if (index < previousResponseIds.size()) {
					responseJson += ",";
				}
				index++;
			}
			responseJson += "]";
		}
		return responseJson;
	}

	public static synchronized boolean isPresent(String resourceName) {
		return cacheMap.containsKey(resourceName);
	}

	/**
	 * Capacity maxEntries*10/7 with load factor 0.7 fits maxEntries without rehashing, e.g. 100
	 * gives 142; access order true makes reads refresh an entry's place.
	 */
	public static <K, V> LinkedHashMap<K, V> createLRUMap(final int maxEntries, final Class<K> keyClass, final Class<V> valueClass) {
		return new LinkedHashMap<K, V>((maxEntries * 10 / 7), 0.7f, true) {

			private static final long	serialVersionUID	= -1309628871813476507L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				// With maxEntries 2: put 1, put 2, get 1, put 3 evicts 2, the least recently
				// accessed.
				return size() > maxEntries;
			}
		};
	}

	/**
	 * True when the URI was seen and every id its response held is still cached. Once one of them
	 * expired or was evicted, the URI counts as not seen.
	 */
	public static synchronized boolean alreadyRequested(String resourceName, String requestUri) {
		if (!requestUriCachedResourcesMap.containsKey(resourceName) || !cacheMap.containsKey(resourceName)) {
			return false;
		}
		List<Long> previousResponseIds = requestUriCachedResourcesMap.get(resourceName).get(requestUri);
		// An empty list passes containsAll, so an empty-array response counts as requested while
		// the resource's map exists.
		return previousResponseIds != null && cacheMap.get(resourceName).keySet().containsAll(previousResponseIds);
	}

	/**
	 * Records a by-id lookup under its URI: the list is replaced with the single id and the array
	 * flag cleared, so retrieval returns the object bare.
	 */
	public static synchronized void addRequestUriCachedResource(String requestUri, String resourceName, Long resourceId) {
		if (!requestUriCachedResourcesMap.containsKey(resourceName)) {
			requestUriCachedResourcesMap.put(resourceName, new HashMap<String, List<Long>>());
		}
		requestUriCachedResourcesMap.get(resourceName).put(requestUri, new ArrayList<Long>());
		requestUriCachedResourcesMap.get(resourceName).get(requestUri).add(resourceId);
		arrayResponseRequestUris.remove(requestUri);
	}

	// Removes entries older than entryExpiresAfter seconds, checking about once a second
	public static class CheckExpirationThread extends Thread {

		@Override
		public void run() {
			try {
				while (true) {
					Thread.sleep(999);
					// Requests use the maps through Cache's synchronized methods, so a pass holds the same lock
					synchronized (Cache.class) {
						for (Map.Entry<String, LinkedHashMap<Long, CachedResource>> cachedResourcesEntry : cacheMap.entrySet()) {
							final String resourceName = cachedResourcesEntry.getKey();
							// Present for every key because addToCache fills both maps together.
							final Cacheable resourceCacheableAnnotation = resourcesCacheableAnnotationMap.get(resourceName);
						
							// A negative value, the default -1, means this resource's entries
							// never expire.
							if (resourceCacheableAnnotation.entryExpiresAfter() >= 0) {
								final LinkedHashMap<Long, CachedResource> resourceCache = cachedResourcesEntry.getValue();
								final Iterator<Map.Entry<Long, CachedResource>> it = resourceCache.entrySet().iterator();

								while (it.hasNext()) {
									Map.Entry<Long, CachedResource> cachedResourceEntry = it.next();
									// Created at 10000 ms with a 30 second expiry gives 40000; the
									// first pass after that removes it.
									long expirationTime = cachedResourceEntry.getValue().getCreationTime() + (resourceCacheableAnnotation.entryExpiresAfter() * 1000L);
									if (expirationTime < System.currentTimeMillis()) {
										// Removing through the iterator is what allows deletion
										// while the map is being iterated.
										it.remove();
									}
								}
							}
						}
					}
				}
			} catch (InterruptedException e) {
				// Interruption ends the loop and the thread; threadStarted stays true, so
				// addToCache starts no other.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the live map; code using it outside Cache's methods must hold the Cache class lock.
	 */
	public static Map<String, LinkedHashMap<Long, CachedResource>> getCacheMap() {
		return cacheMap;
	}

	public static Map<String, Map<String, List<Long>>> getRequestUriCachedResourcesMap() {
		return requestUriCachedResourcesMap;
	}
}
