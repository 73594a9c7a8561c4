/*
 * Builds and sends HTTP requests through a fluent chain of step interfaces, all implemented by one
 * RequesterSteps object that keeps extending a WebTarget. request() looks up a named
 * ClientConfiguration, then each path, path-parameter and query step swaps the WebTarget for an
 * extended copy. A verb step sends the request and stores the Response, and the response step
 * decodes it with the mapper picked by the current response media type. The interfaces fix the
 * order of calls: paths before path parameters, query parameters before the verb, and reading only
 * after a verb.
 */
package com.cc.rest.client;

import com.cc.rest.client.enumerators.IPARAM;
import com.cc.rest.client.enumerators.IREST_ERROR;
import com.cc.rest.client.enumerators.IREST_PATH;
import com.cc.rest.error.CCRestException;
import com.cc.rest.error.RestError;
import com.cc.rest.http.HttpStatus;
import com.cc.rest.jersey.JSONMapperProvider;
import com.cc.rest.jersey.ObjectMapperProvider;
import com.cc.rest.jersey.XMLMapperProvider;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public class Requester {
	/**
	 * Static, so it is shared by every request; the first request that finds its configuration
	 * initialises the JSON and XML mapper providers, and later ones skip that step.
	 */
	private static boolean mappersInitialized = false;

	/**
	 * The chosen constant sets both the Accept or Content-Type header and the key passed to
	 * ObjectMapperProvider.getObjectMapper, so it decides which mapper reads or writes the body.
	 */
	public enum MEDIA_TYPE {
		JSON(MediaType.APPLICATION_JSON_TYPE), XML(MediaType.APPLICATION_XML_TYPE), TEXT_HTML(
				MediaType.TEXT_HTML_TYPE), TEXT_PLAIN(
				MediaType.TEXT_PLAIN_TYPE), TEXT_XML(
						MediaType.TEXT_XML_TYPE), WILDCARD(
								MediaType.WILDCARD_TYPE), MULTIPART_FORM_DATA(
										MediaType.MULTIPART_FORM_DATA_TYPE), OCTET_STREAM(
												MediaType.APPLICATION_OCTET_STREAM_TYPE);

		private final MediaType contentType;

		private MEDIA_TYPE(MediaType contentType) {
			this.contentType = contentType;
		}

		public MediaType getContentType() {
			return this.contentType;
		}

	}

	// ----- BUILDER -----
	public static DisableLogger request() {
		// Works only if a configuration was registered under "defaultConfiguration"; otherwise the
		// constructor throws.
		return request("defaultConfiguration");
	}

	public static DisableLogger request(String connfigurationName) {
		return new RequesterSteps(connfigurationName);
	}

	// ----- BUILDER STEPS -----
	public static interface DisableLogger extends PathStep {
		/**
		 * Only offered on the first step, so logging must be turned off before any path is added;
		 * timing still runs, only the printing stops.
		 */
		PathStep disableLogger();
	}

	public interface RequestStep {
		ResponseStep get(MEDIA_TYPE responseType);

		ResponseStep post(Object entity) throws Exception;

		ResponseStep post(Object entity, MEDIA_TYPE requestType, MEDIA_TYPE responseType) throws Exception;

		ResponseStep post(MEDIA_TYPE responseType) throws Exception;

		ResponseStep put(Object entity, MEDIA_TYPE requestType, MEDIA_TYPE responseType) throws Exception;

		ResponseStep delete() throws Exception;
	}

	/**
	 * Each call returns the same builder, so query parameters can be chained in any number before
	 * the verb.
	 */
	public static interface QueryParams extends RequestStep {
		<T> QueryParams queryParam(IPARAM queryParam, T... values);

		QueryParams queryParams(MultivaluedMap<String, String> queryParams);
	}

	/**
	 * path can repeat, but pathParam moves on to QueryParams, so no path segment can follow a path
	 * parameter.
	 */
	public static interface PathParamStep extends QueryParams {
		PathParamStep path(IREST_PATH path);

		QueryParams pathParam(Object pathParam);
	}

	public interface PathStep {
		PathParamStep path(IREST_PATH path);

		PathParamStep path(List<String> paths);
	}

	/**
	 * Reached only after a verb has run, so serverResponse is set whenever these methods are
	 * called through the chain.
	 */
	public static interface ResponseStep {
		<T> T getResponseAsObject(Class<T> objectType) throws Exception;

		<T> List<T> getResponseAsList(Class<T> listType) throws Exception;

		Response getResponse();

		void prettyPrint() throws Exception;

		String printEverything() throws Exception;
	}

	// ----- BUILDER STEPS IMPLEMENTATION -----
	private static class RequesterSteps
			implements PathStep, PathParamStep, QueryParams, DisableLogger, ResponseStep {
		private ClientConfiguration currentClientConfiguration;
		private WebTarget webTarget;
		/**
		 * Null until a verb step runs; each verb overwrites it.
		 */
		private Response serverResponse;
		/**
		 * Starts as JSON and is overwritten by get, every post and put, and by readErrorEntity;
		 * delete keeps whatever was there.
		 */
		private MEDIA_TYPE responseType = MEDIA_TYPE.JSON;
		private boolean disableLogger = false;
		/**
		 * Set in printRequest and read in printTotalRequestTime, so the two must be called in that
		 * order around each send.
		 */
		private long startTime;

		public RequesterSteps(String connfigurationName) {
			// Requires that currentClientConfiguration was set by the line above, since the base
			// target comes from its endpoint.
			initClientAndWebResource(connfigurationName);
			webTarget = currentClientConfiguration.getConfiguredClient()
					.target(currentClientConfiguration.getTargetEndpoint());
		}

		private void initClientAndWebResource(String connfigurationName) {
			if (!ClientConfigurator.clientConfigurations.containsKey(connfigurationName)) {
				throw new RuntimeException(
						"Configuration with name '" + connfigurationName + "' does not exists! Cannot perform request!");
			} else {
				currentClientConfiguration = ClientConfigurator.clientConfigurations.get(connfigurationName);
				if (!mappersInitialized) {
					JSONMapperProvider.init();
					XMLMapperProvider.init();
					mappersInitialized = true;
				}
			}
		}

		/**
		 * Switching responseType to JSON is not undone, so any later read on this builder also
		 * uses the JSON mapper.
		 */
		private <T> T readErrorEntity(Class<T> entityType) throws Exception {
			responseType = MEDIA_TYPE.JSON; // Always JSON for error entities
			return this.readEntity(entityType);
		}

		private <T> T readEntity(Class<T> entityType) throws Exception {
			// A 204 has no body, so null is returned without calling the mapper.
			if (serverResponse.getStatus() == 204) {
				return null;
			} else {

				// Buffering lets the body be read again after this, for example by printEverything
				// or getResponse callers.
				serverResponse.bufferEntity();
				return ObjectMapperProvider.getObjectMapper(responseType).readValue(
						serverResponse.readEntity(InputStream.class), entityType);
			}
		}

		private <T> List<T> readEntityAsList(Class<T> entityType) throws Exception {
			if (serverResponse.getStatus() == 204) {
				return null;
			} else {
				return ObjectMapperProvider.getObjectMapper(responseType).readValue(
						serverResponse.readEntity(InputStream.class), ObjectMapperProvider
								.getObjectMapper(responseType).getTypeFactory().constructCollectionType(List.class,
										entityType));
			}
		}

		private void checkForError() throws Exception {
			// A response with a Content-Type that does not match the expected one, such as
			// text/html when JSON was asked for, is printed raw and raised with code 400 whatever
			// the real status was. A response with no Content-Type skips this check.
			if (serverResponse.getMediaType() != null && !serverResponse.getMediaType().isCompatible(responseType.getContentType())) {
				String rawResponse = printEverything();
				// Server can return http 404, 503,500 etc.. not json
				// messages but pure html messages.
				throw new CCRestException(new IREST_ERROR() {

					@Override
					public String getMessage() {
						return "Server response not in desired media type. Maybe server returned http error page!";
					}

					@Override
					public String getDeveloperMessage() {
						return rawResponse;
					}

					@Override
					public String getCode() {
						return String.valueOf(HttpStatus.BAD_REQUEST.value());
					}

				});
			}
			// Any status whose text does not start with "2" fails; for example, 404 gives "404"
			// and is raised. The body is buffered so it can be printed here and then parsed again
			// as a RestError.
			if (!String.valueOf(serverResponse.getStatus()).startsWith("2") && serverResponse.getStatus() != 204) {
				serverResponse.bufferEntity();
				String errorBody = serverResponse.readEntity(String.class);
				System.out.println(errorBody);
				System.out.println("========ERROR JSON=======");
				throw new CCRestException(readErrorEntity(RestError.class));
			}
		}

		@Override
		public <T> List<T> getResponseAsList(Class<T> listType) throws Exception {
			this.checkForError();
			return readEntityAsList(listType);
		}

		@Override
		public <T> T getResponseAsObject(Class<T> entityType) throws Exception {
			// A List target is refused because the element type is erased at run time;
			// getResponseAsList passes the element class instead.
			if (List.class.isAssignableFrom(entityType)) {
				throw new CCRestException(new RestError(HttpStatus.BAD_REQUEST, "noListAllowed",
						"For getting list of objects use getResponseList method!",
						"For getting list of objects use getResponseList method!", "", null));
			}
			this.checkForError();
			// A String target gets the raw body text and skips the object mapper.
			if (String.class.isAssignableFrom(entityType)) {
				return (T) serverResponse.readEntity(String.class);
			} else {
				return this.readEntity(entityType);
			}
		}

		@Override
		public Response getResponse() {
			return this.serverResponse;
		}

		@Override
		public void prettyPrint() throws JsonGenerationException, JsonMappingException, IOException {
			// Reads the body as a generic Object through the client's readers, then writes it back
			// with the pretty printer of the mapper for the current media type.
			System.out.println(ObjectMapperProvider.getObjectMapper(responseType).writerWithDefaultPrettyPrinter()
					.writeValueAsString(serverResponse.readEntity(Object.class)));
		}

		@Override
		public String printEverything() throws JsonGenerationException, JsonMappingException, IOException {
			// Buffering first keeps the body readable after this dump, which checkForError needs
			// when it raises with the raw text.
			serverResponse.bufferEntity();
			String rawResponse = serverResponse.readEntity(String.class);
			System.out.println(rawResponse);
			return rawResponse;
		}

		@Override
		public PathStep disableLogger() {
			this.disableLogger = true;
			return this;
		}

		private void printRequest(String httpMethod) {
			if (!disableLogger) {
				System.out.println("======= " + httpMethod + " " + this.webTarget.getUri());
			}
			// The start time is recorded even when logging is off, so the timing stays correct if
			// only printing is disabled.
			startTime = System.currentTimeMillis();
		}

		private void printTotalRequestTime() {
			if (!disableLogger) {
				long endTime = System.currentTimeMillis();
				// Milliseconds are turned into seconds; for example, a 1500 ms gap prints 1.5
				// seconds.
				System.out.println("Total request time: " + ((endTime - startTime) / 1000.0) + " seconds");
			}
		}
		// ---- PATH PARAM STEPS ----

		@Override
		public PathParamStep path(IREST_PATH path) {
			// WebTarget.path returns a new target, so the result must be assigned back or the
			// segment is lost.
			webTarget = webTarget.path(path.getPath());
			return this;
		}

		@Override
		public PathParamStep path(List<String> paths) {
			// A null or empty list adds nothing; each element becomes its own segment, in list
			// order.
			if (paths != null && !paths.isEmpty()) {
				for (int i = 0; i < paths.size(); i++) {
					webTarget = webTarget.path(paths.get(i));
				}
			}
			return this;
		}

		@Override
		public QueryParams pathParam(Object pathParam) {
			// String.valueOf turns a null argument into the segment "null".
			webTarget = webTarget.path(String.valueOf(pathParam));
			return this;
		}

		// ---- END PATH PARAM STEPS ----

		// ---- QUERY STEPS ----
		@Override
		public <T> QueryParams queryParam(IPARAM queryParam, T... values) {
			List<T> valuesAsList = Arrays.asList(values);
			List<String> valuesAsString = new ArrayList<String>();
			if (values != null && values.length > 0) {
				for (T value : valuesAsList) {
					// Null values are dropped. Dates use the JSON mapper's date format so they
					// match how bodies are serialised, and other values use String.valueOf. For
					// example, 3, null, "x" gives the two values "3" and "x".
					if (value != null) {
						boolean dateParameters = Date.class.isAssignableFrom(value.getClass());
						if (dateParameters) {
							// Dates are formatted with the JSON mapper's date format
							valuesAsString.add(ObjectMapperProvider.getObjectMapper(MEDIA_TYPE.JSON)
									.getSerializationConfig().getDateFormat().format((Date) value));
						} else {
							valuesAsString.add(String.valueOf(value));
						}
					}
				}
				// All values go under one name, so the parameter repeats once per kept value.
				webTarget = webTarget.queryParam(queryParam.getStringValue(), valuesAsString.toArray());
			}
			return this;
		}

		@Override
		public QueryParams queryParams(MultivaluedMap<String, String> queryParams) {
			if (queryParams != null && !queryParams.isEmpty()) {
				// Each value of each key is added as a separate repeated parameter.
				for (Map.Entry<String, List<String>> queryParam : queryParams.entrySet()) {
					for (String paramValue : queryParam.getValue()) {
						webTarget = webTarget.queryParam(queryParam.getKey(), paramValue);
					}
				}
			}
			return this;
		}
		// ---- END QUERY STEPS ----

		// ---- REQUESTER STEPS ----

		@Override
		public ResponseStep get(MEDIA_TYPE responseType) {
			printRequest("GET");
			this.responseType = responseType;
			// Unlike the other verbs, get does not call checkForError here; errors surface only
			// when the response is read through getResponseAsObject or getResponseAsList.
			serverResponse = webTarget.request(responseType.getContentType()).get();
			printTotalRequestTime();
			return this;
		}

		@Override
		public ResponseStep post(Object entity) throws Exception {
			printRequest("POST");
			// Always support and use json when posting object to service!
			responseType = MEDIA_TYPE.JSON;
			serverResponse = webTarget.request(responseType.getContentType())
					.post(Entity.entity(entity, responseType.getContentType()));
			printTotalRequestTime();
			this.checkForError();
			return this;
		}

		@Override
		public ResponseStep post(Object entity, MEDIA_TYPE requestType, MEDIA_TYPE responseType) throws Exception {
			printRequest("POST");
			this.responseType = responseType;
			
			//Serialize the input entity to json or xml depending on request type of the server
			String entityAsString = ObjectMapperProvider.getObjectMapper(requestType).writeValueAsString(entity);
			serverResponse = webTarget.request(responseType.getContentType())
					.post(Entity.entity(entityAsString, requestType.getContentType()));
			printTotalRequestTime();
			this.checkForError();
			return this;
		}

		@Override
		public ResponseStep post(MEDIA_TYPE responseType) throws Exception {
			printRequest("POST");
			this.responseType = responseType;
			// The null entity sends a POST with no body.
			serverResponse = webTarget.request(responseType.getContentType()).post(null);
			printTotalRequestTime();
			this.checkForError();
			return this;
		}

		@Override
		public ResponseStep put(Object entity, MEDIA_TYPE requestType, MEDIA_TYPE responseType) throws Exception {
			printRequest("PUT");
			this.responseType = responseType;
			
			//Serialize the input entity to json or xml depending on request type of the server
			String entityAsString = ObjectMapperProvider.getObjectMapper(requestType).writeValueAsString(entity);
			serverResponse = webTarget.request(responseType.getContentType())
					.put(Entity.entity(entityAsString, requestType.getContentType()));
			printTotalRequestTime();
			this.checkForError();
			return this;
		}

		@Override
		public ResponseStep delete() throws Exception {
			printRequest("DELETE");
			// No Accept type is sent, and responseType keeps its earlier value, which is JSON by
			// default, so checkForError compares the reply against that.
			serverResponse = webTarget.request().delete();
			printTotalRequestTime();
			this.checkForError();
			return this;
		}
		// ---- END REQUESTER STEPS ----

	}

}
