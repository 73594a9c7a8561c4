package com.cc.rest.client;

import com.cc.rest.jersey.JSONMapperProvider;
import com.cc.rest.jersey.XMLMapperProvider;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

/**
 * A client for one target endpoint, reading and writing entities with the shared mappers.
 */
public class ClientConfiguration {

	private final String	targetEndpoint;
	private final Client	configuredClient;

	public ClientConfiguration(String targetEndpoint) {
		this.targetEndpoint = targetEndpoint;
		this.configuredClient = ClientBuilder.newClient().register(JSONMapperProvider.class).register(XMLMapperProvider.class);
	}

	public Client getConfiguredClient() {
		return configuredClient;
	}

	public String getTargetEndpoint() {
		return targetEndpoint;
	}
}
