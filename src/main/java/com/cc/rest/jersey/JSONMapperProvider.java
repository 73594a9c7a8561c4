package com.cc.rest.jersey;

import com.cc.rest.client.Requester;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Hands Jersey the JSON mapper of ObjectMapperProvider.
 */
@Provider
public class JSONMapperProvider implements ContextResolver<ObjectMapper> {

	// Properties a class does not know are skipped when responses are read
	public static void init() {
		ObjectMapperProvider.getObjectMapper(Requester.MEDIA_TYPE.JSON).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	@Override
	public ObjectMapper getContext(Class<?> type) {
		return ObjectMapperProvider.getObjectMapper(Requester.MEDIA_TYPE.JSON);
	}
}
