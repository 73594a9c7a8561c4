/*
 * Integration tests against the example server on a free port, with the user cache cleared before
 * each test. Cache tests change a user in UserResource's map after a request: a later reply with
 * the old value shows the cache answered, the new value shows the resource ran. Other tests
 * exercise Requester's paths, queries, JSON and XML bodies and errors.
 */
package com.cc.rest.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cc.rest.cache.Cache;
import com.cc.rest.cache.annotations.Cacheable;
import com.cc.rest.client.ClientConfiguration;
import com.cc.rest.client.ClientConfigurator;
import com.cc.rest.client.Requester;
import com.cc.rest.client.Requester.MEDIA_TYPE;
import com.cc.rest.error.CCRestException;
import com.cc.rest.example.ExampleClient.UserParam;
import com.cc.rest.example.ExampleClient.UserPath;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs ExampleServer's configuration on a free port and calls it through Requester. A resource
 * method that runs sees a name changed behind it; one answered from the cache does not.
 */
public class ExampleServerTest {

	private static HttpServer	server;

	// Answers a POST without a body in XML, and a GET in JSON with a charset
	@Path("ping")
	public static class PingResource {
		/**
		 * Called by a POST with no entity; the client asks for XML and reads it.
		 */
		@POST
		@Produces(MediaType.APPLICATION_XML)
		public User ping() {
			return new User("pong");
		}

		@GET
		@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
		public User get() {
			return new User("pong");
		}
	}

	/**
	 * Never instantiated; its annotation alone gives Cache a resource whose id field is code, with
	 * maxEntries 2.
	 */
	@Cacheable(resourceName = "item", resourceIdName = "code", maxEntries = 2)
	private static class Item {
	}

	@BeforeClass
	public static void startServer() {
		// Port 0 lets the system pick a free port.
		server = ExampleServer.start(ExampleServer.createConfiguration().register(PingResource.class), 0);
		String baseUri = "http://localhost:" + server.getAddress().getPort() + "/";
		// Requester.request() uses defaultConfiguration; "example" serves
		// requesterBuildsPathsAndQueryParameters, on the same server.
		ClientConfigurator.clientConfigurations.put("defaultConfiguration", new ClientConfiguration(baseUri));
		ClientConfigurator.clientConfigurations.put("example", new ClientConfiguration(baseUri));
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * Drops every user entry through the cache controller so an earlier test's entries cannot
	 * answer this one; the item cache is left alone.
	 */
	@Before
	public void clearCache() throws Exception {
		get("cache", "user", "delete");
	}

	/**
	 * Each argument is one path segment, so get("cache", "list") requests cache/list; the body is
	 * read as text.
	 */
	private static String get(String... paths) throws Exception {
		return Requester.request().path(Arrays.asList(paths)).get(MEDIA_TYPE.JSON).getResponseAsObject(String.class);
	}

	private static User user(long id) throws Exception {
		return Requester.request().path(UserPath.USERS).pathParam(id).get(MEDIA_TYPE.JSON).getResponseAsObject(User.class);
	}

	private static List<User> named(String name) throws Exception {
		return Requester.request().path(UserPath.USERS).queryParam(UserParam.NAME, name).get(MEDIA_TYPE.JSON).getResponseAsList(User.class);
	}

	@Test
	public void listIsStoredAndAnsweredFromCache() throws Exception {
		UserResource.add(new User("Lee"));
		UserResource.add(new User("Lee"));
		assertEquals(2, named("Lee").size());
		UserResource.add(new User("Lee"));
		// The third Lee is in the map, but the same URI is answered from the stored two-element
		// list.
		assertEquals(2, named("Lee").size());
	}

	@Test
	public void elementOfStoredListIsAnsweredFromCacheById() throws Exception {
		User kim = UserResource.add(new User("Kim"));
		named("Kim");
		// add returned the instance in the map, so this changes what the resource would serve.
		kim.name = "Changed";
		// Kim was never read by id, yet the old name comes back: the list's stored element answers
		// the id.
		assertEquals("Kim", user(kim.user_id).name);
	}

	@Test
	public void oneElementListIsAnsweredAsAnArray() throws Exception {
		UserResource.add(new User("Una"));
		String fromResource = Requester.request().path(UserPath.USERS).queryParam(UserParam.NAME, "Una").get(MEDIA_TYPE.JSON).getResponseAsObject(String.class);
		assertTrue(fromResource.startsWith("["));
		// The cached reply must match the resource's text exactly, array brackets included.
		assertEquals(fromResource, Requester.request().path(UserPath.USERS).queryParam(UserParam.NAME, "Una").get(MEDIA_TYPE.JSON).getResponseAsObject(String.class));
	}

	@Test
	public void ignoredMethodsAreNeitherAnsweredFromCacheNorStored() throws Exception {
		User zoe = UserResource.add(new User("Zoe"));
		user(zoe.user_id);
		// delete is Ignore, so it reaches the resource although the user is cached.
		Requester.request().path(UserPath.USERS).pathParam(zoe.user_id).delete();
		assertFalse(UserResource.users.containsKey(zoe.user_id));
		User max = Requester.request().path(UserPath.USERS).post(new User("Max")).getResponseAsObject(User.class);
		// post is Ignore too, so the new id must not be a key in the user cache listing.
		assertFalse(get("cache", "user", "list").contains("\"" + max.user_id + "\":"));
	}

	@Test
	public void putReachesTheResourceAndItsResponseIsStored() throws Exception {
		User joe = UserResource.add(new User("Joe"));
		user(joe.user_id);
		assertEquals("Joseph", Requester.request().path(UserPath.USERS).pathParam(joe.user_id).put(new User("Joseph"), MEDIA_TYPE.JSON, MEDIA_TYPE.JSON).getResponseAsObject(User.class).name);
		joe.name = "Changed";
		// The resource would now say Changed; Joseph shows the PUT reply replaced the earlier
		// cached Joe under this URI.
		assertEquals("Joseph", user(joe.user_id).name);
	}

	@Test
	public void expiredEntriesLeaveTheCache() throws Exception {
		User amy = UserResource.add(new User("Amy"));
		named("Amy");
		user(amy.user_id);
		user(1);
		amy.name = "Changed";
		// With entryExpiresAfter 3 this is now plus 3 × 1000 + 1500 = 4500 ms, a margin past the
		// entry lifetime.
		long expiry = System.currentTimeMillis() + UserResource.class.getAnnotation(Cacheable.class).entryExpiresAfter() * 1000L + 1500;
		// Reads that move both entries in the LRU order go on while the expiration thread passes
		try {
			while (System.currentTimeMillis() < expiry) {
				Cache.retreiveJsonFromCache("user", amy.user_id);
				Cache.retreiveJsonFromCache("user", 1L);
			}
		} catch (NullPointerException expired) {
		}
		// If a NullPointerException ended the loop early, this waits out the rest.
		Thread.sleep(Math.max(0, expiry - System.currentTimeMillis()));
		// A fresh run of the resource finds no Amy, showing the stored list expired; her id entry
		// has too.
		assertTrue(named("Amy").isEmpty());
		assertEquals("Changed", user(amy.user_id).name);
	}

	@Test
	public void leastRecentlyUsedEntryIsDroppedPastMaxEntries() throws Exception {
		List<User> added = new ArrayList<User>();
		// UserResource's maxEntries is 5, so i runs 0 to 5: six users are read once each and the
		// first becomes least recently used.
		for (int i = 0; i <= UserResource.class.getAnnotation(Cacheable.class).maxEntries(); i++) {
			added.add(UserResource.add(new User("Lru")));
			user(added.get(i).user_id);
		}
		added.get(0).name = "Changed";
		added.get(1).name = "Changed";
		// Index 1 first: reading index 0 first would store it again and push out index 1, the next
		// oldest.
		assertEquals("Lru", user(added.get(1).user_id).name);
		assertEquals("Changed", user(added.get(0).user_id).name);
	}

	@Test
	public void cacheControllerListsAndDeletesEntries() throws Exception {
		User tom = UserResource.add(new User("Tom"));
		user(tom.user_id);
		String entry = "\"" + tom.user_id + "\":";
		// The full listing is a JSON object keyed by resource name, with entries keyed by id.
		assertTrue(get("cache", "list").startsWith("{\"user\":{") && get("cache", "list").contains(entry));
		assertTrue(get("cache", "user", "list").contains(entry));
		assertEquals("Resource cache deleted!", get("cache", "user", "delete"));
		assertFalse(get("cache", "list").contains(entry));
		tom.name = "Changed";
		// Once the entry is deleted the resource runs again and sees Changed.
		assertEquals("Changed", user(tom.user_id).name);
	}

	@Test
	public void cacheReadsTheIdFromResourceIdNameAndKeepsTheShape() throws Exception {
		Cacheable item = Item.class.getAnnotation(Cacheable.class);
		// Entries go in directly, keyed by request URI: an object carrying its id under code, and
		// an array.
		Cache.addToCache(item, "items/7", "{\"code\":7}");
		Cache.addToCache(item, "items", "[]");
		assertEquals("{\"code\":7}", Cache.retreiveJsonFromCache("item", "items/7"));
		assertEquals("[]", Cache.retreiveJsonFromCache("item", "items"));
	}

	@Test
	public void requesterBuildsPathsAndQueryParameters() throws Exception {
		User ivy = UserResource.add(new User("Ivy"));
		MultivaluedHashMap<String, String> queryParams = new MultivaluedHashMap<String, String>();
		queryParams.add("name", "Ivy");
		// A list path, a query map and one more parameter combine on the "example" configuration;
		// since is the epoch.
		List<User> found = Requester.request("example").path(Arrays.asList("users")).queryParams(queryParams).queryParam(UserParam.SINCE, new Date(0)).get(MEDIA_TYPE.JSON).getResponseAsList(User.class);
		assertEquals(ivy.user_id, found.get(0).user_id);
		assertEquals(1, found.size());
	}

	@Test
	public void requesterSendsAndReadsJsonAndXml() throws Exception {
		User jay = Requester.request().path(UserPath.USERS).post(new User("Jay")).getResponseAsObject(User.class);
		User xav = Requester.request().path(UserPath.USERS).post(new User("Xav"), MEDIA_TYPE.XML, MEDIA_TYPE.XML).getResponseAsObject(User.class);
		assertEquals("Xav", Requester.request().path(UserPath.USERS).pathParam(xav.user_id).get(MEDIA_TYPE.XML).getResponseAsObject(User.class).name);
		assertEquals(xav.user_id, Requester.request().path(UserPath.USERS).queryParam(UserParam.NAME, "Xav").get(MEDIA_TYPE.XML).getResponseAsList(User.class).get(0).user_id);
		assertEquals("Jaylen", Requester.request().path(UserPath.USERS).pathParam(jay.user_id).put(new User("Jaylen"), MEDIA_TYPE.XML, MEDIA_TYPE.XML).getResponseAsObject(User.class).name);
		// delete is void in UserResource, so the reply is 204 No Content.
		assertEquals(204, Requester.request().path(UserPath.USERS).pathParam(jay.user_id).delete().getResponse().getStatus());
		assertFalse(UserResource.users.containsKey(jay.user_id));
	}

	@Test
	public void requesterReadsTheMediaTypeItAsks() throws Exception {
		assertEquals("pong", Requester.request().path(Arrays.asList("ping")).post(MEDIA_TYPE.XML).getResponseAsObject(User.class).name);
		// The reply's content type carries a charset, yet it is read as JSON.
		assertEquals("pong", Requester.request().path(Arrays.asList("ping")).get(MEDIA_TYPE.JSON).getResponseAsObject(User.class).name);
	}

	@Test
	public void requesterTurnsErrorsIntoExceptions() throws Exception {
		// UserResource.post's 400 body supplies the exception's code and message.
		CCRestException error = assertThrows(CCRestException.class, () -> Requester.request().path(UserPath.USERS).post(new User()));
		assertEquals("nameMissing", error.getError().getCode());
		assertEquals("A user needs a name", error.getMessage());
		// UserResource writes that error as JSON whatever is asked, so the XML request fails on
		// the media type instead.
		error = assertThrows(CCRestException.class, () -> Requester.request().path(UserPath.USERS).post(new User(), MEDIA_TYPE.XML, MEDIA_TYPE.XML));
		assertTrue(error.getMessage().startsWith("Server response not in desired media type"));
		error = assertThrows(CCRestException.class, () -> Requester.request().path(UserPath.USERS).pathParam(1).get(MEDIA_TYPE.JSON).getResponseAsObject(List.class));
		assertEquals("noListAllowed", error.getError().getCode());
		// An unregistered configuration name throws a RuntimeException.
		assertThrows(RuntimeException.class, () -> Requester.request("unknown"));
	}
}
