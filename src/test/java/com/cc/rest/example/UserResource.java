/*
 * Sample resource over an in-memory map of users, cached as "user" with maxEntries 5 and
 * entryExpiresAfter 3; POST and DELETE carry Ignore, which the tests expect the cache to skip.
 * Tests change users through the static map and add to tell cached replies from fresh ones.
 */
package com.cc.rest.example;

import com.cc.rest.cache.annotations.Cacheable;
import com.cc.rest.cache.annotations.Ignore;
import com.cc.rest.client.Requester;
import com.cc.rest.error.RestError;
import com.cc.rest.http.HttpStatus;
import com.cc.rest.jersey.ObjectMapperProvider;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Sample cached resource over an in-memory map of users.
 */
@Path("users")
@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
@Cacheable(resourceName = "user", maxEntries = 5, entryExpiresAfter = 3)
public class UserResource {

	// Package-private for the tests; the concurrent sorted map serves server and test threads
	// together and lists users in id order.
	static final Map<Long, User>	users	= new ConcurrentSkipListMap<Long, User>();
	private static final AtomicLong	lastId	= new AtomicLong();

	static {
		// Runs before any outside add, so Ann, Bob and Cid always get ids 1, 2 and 3.
		add(new User("Ann"));
		add(new User("Bob"));
		add(new User("Cid"));
	}

	// Overwrites any id the user had and stores and returns that same instance.
	static User add(User user) {
		user.user_id = lastId.incrementAndGet();
		user.created = new Date();
		users.put(user.user_id, user);
		return user;
	}

	// since is a date in the format that Requester.queryParam writes
	@GET
	public List<User> list(@QueryParam("name") String name, @QueryParam("since") String since) throws ParseException {
		// No since means the epoch, so all users pass; unparseable text throws ParseException.
		Date sinceDate = since == null ? new Date(0) : ObjectMapperProvider.getObjectMapper(Requester.MEDIA_TYPE.JSON).getDateFormat().parse(since);
		List<User> found = new ArrayList<User>();
		for (User user : users.values()) {
			// A user created exactly at sinceDate is kept.
			if ((name == null || name.equals(user.name)) && !user.created.before(sinceDate)) {
				found.add(user);
			}
		}
		return found;
	}

	@GET
	@Path("{id}")
	public User get(@PathParam("id") Long id) {
		if (!users.containsKey(id)) {
			throw new NotFoundException();
		}
		return users.get(id);
	}

	@PUT
	@Path("{id}")
	public User put(@PathParam("id") Long id, User user) {
		get(id).name = user.name;
		// get already threw 404 for an unknown id; only the name is copied.
		return users.get(id);
	}

	@POST
	@Ignore
	public Response post(User user) {
		if (user == null || user.name == null || user.name.isEmpty()) {
			RestError error = new RestError(HttpStatus.BAD_REQUEST, "nameMissing", "A user needs a name", "POST users without a name", "", null);
			// The error is typed JSON whatever the client accepts.
			return Response.status(HttpStatus.BAD_REQUEST.value()).type(MediaType.APPLICATION_JSON_TYPE).entity(error).build();
		}
		return Response.status(Response.Status.CREATED).entity(add(user)).build();
	}

	@DELETE
	@Path("{id}")
	@Ignore
	public void delete(@PathParam("id") Long id) {
		// An unknown id is a no-op; the void method answers 204.
		users.remove(id);
	}
}
