/*
 * Walks the client API against a running ExampleServer: registers the default configuration, then
 * lists, reads, filters, posts in JSON and XML, renames, deletes and triggers an error. Later
 * calls reuse the id from the JSON post, so they need that post to succeed.
 */
package com.cc.rest.example;

import com.cc.rest.client.ClientConfiguration;
import com.cc.rest.client.ClientConfigurator;
import com.cc.rest.client.Requester;
import com.cc.rest.client.Requester.MEDIA_TYPE;
import com.cc.rest.client.enumerators.IPARAM;
import com.cc.rest.client.enumerators.IREST_PATH;
import com.cc.rest.error.CCRestException;

import java.util.Date;

/**
 * Calls ExampleServer through Requester: java ExampleClient [baseUri], or -DbaseUri,
 * http://localhost:8080/ when unset.
 */
public class ExampleClient {

	public enum UserPath implements IREST_PATH {
		USERS("users");

		private final String	path;

		private UserPath(String path) {
			this.path = path;
		}

		@Override
		public String getPath() {
			return path;
		}
	}

	public enum UserParam implements IPARAM {
		NAME("name"), SINCE("since");

		private final String	stringValue;

		private UserParam(String stringValue) {
			this.stringValue = stringValue;
		}

		@Override
		public String getStringValue() {
			return stringValue;
		}
	}

	public static void main(String[] args) throws Exception {
		// Registered first, since the no-argument Requester.request() looks up
		// "defaultConfiguration".
		ClientConfigurator.clientConfigurations.put("defaultConfiguration", new ClientConfiguration(args.length > 0 ? args[0] : System.getProperty("baseUri", "http://localhost:8080/")));
		System.out.println("List: " + Requester.request().path(UserPath.USERS).get(MEDIA_TYPE.JSON).getResponseAsObject(String.class));
		// Id 1 is Ann, the first user UserResource seeds.
		System.out.println("User 1: " + Requester.request().path(UserPath.USERS).pathParam(1).get(MEDIA_TYPE.JSON).getResponseAsObject(User.class));
		// new Date(0) is the epoch, so every Ann matches whatever her creation time.
		System.out.println("Ann since 1970: " + Requester.request().path(UserPath.USERS).queryParam(UserParam.NAME, "Ann").queryParam(UserParam.SINCE, new Date(0)).get(MEDIA_TYPE.JSON).getResponseAsList(User.class));
		User dan = Requester.request().path(UserPath.USERS).post(new User("Dan")).getResponseAsObject(User.class);
		System.out.println("Posted in JSON: " + dan);
		System.out.println("Posted in XML: " + Requester.request().path(UserPath.USERS).post(new User("Eve"), MEDIA_TYPE.XML, MEDIA_TYPE.XML).getResponseAsObject(User.class));
		System.out.println("Put: " + Requester.request().path(UserPath.USERS).pathParam(dan.user_id).put(new User("Daniel"), MEDIA_TYPE.JSON, MEDIA_TYPE.JSON).getResponseAsObject(User.class));
		// Delete returns no entity; UserResource.delete is void, so this prints 204.
		System.out.println("Deleted: " + Requester.request().path(UserPath.USERS).pathParam(dan.user_id).delete().getResponse().getStatus());
		try {
			// A nameless user makes UserResource answer 400 with code nameMissing, surfacing here
			// as a CCRestException.
			Requester.request().path(UserPath.USERS).post(new User());
		} catch (CCRestException e) {
			System.out.println("Error: " + e.getError().getCode() + ": " + e.getMessage());
		}
	}
}
