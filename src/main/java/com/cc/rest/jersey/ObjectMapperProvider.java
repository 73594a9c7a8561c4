package com.cc.rest.jersey;

import com.cc.rest.client.Requester;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

/**
 * One JSON and one XML mapper for the process, shared by the cache, the providers and the client.
 */
public class ObjectMapperProvider {

	private static final ObjectMapper	jsonMapper	= new ObjectMapper();
	private static final XmlMapper		xmlMapper	= new XmlMapper();

	public static ObjectMapper getObjectMapper(Requester.MEDIA_TYPE mediaType) {
		return mediaType == Requester.MEDIA_TYPE.XML || mediaType == Requester.MEDIA_TYPE.TEXT_XML ? xmlMapper : jsonMapper;
	}
}
