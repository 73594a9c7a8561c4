package com.cc.rest.jersey;

import com.cc.rest.client.Requester;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Hands Jersey the XML mapper of ObjectMapperProvider.
 */
@Provider
public class XMLMapperProvider implements ContextResolver<XmlMapper> {

	// Properties a class does not know are skipped when responses are read
	public static void init() {
		ObjectMapperProvider.getObjectMapper(Requester.MEDIA_TYPE.XML).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	@Override
	public XmlMapper getContext(Class<?> type) {
		return (XmlMapper) ObjectMapperProvider.getObjectMapper(Requester.MEDIA_TYPE.XML);
	}
}
