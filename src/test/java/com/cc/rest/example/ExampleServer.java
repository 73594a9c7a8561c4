/*
 * Assembles the Jersey application from the cache request and response filters, the cache
 * controller, the JSON and XML mapper resolvers, Jackson's XML provider and UserResource, and
 * serves it from Jersey's JDK HTTP server on localhost. ExampleServerTest reuses both methods,
 * adding its own resource and port 0.
 */
package com.cc.rest.example;

import com.cc.rest.cache.filters.CacheContainerRequestFilter;
import com.cc.rest.cache.filters.CacheContainerResponseFilter;
import com.cc.rest.jersey.CacheController;
import com.cc.rest.jersey.JSONMapperProvider;
import com.cc.rest.jersey.XMLMapperProvider;
import com.fasterxml.jackson.jaxrs.xml.JacksonXMLProvider;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Hosts the cache in Jersey's JDK HTTP server: java ExampleServer [port], or -Dport, 8080 when unset.
 */
public class ExampleServer {

	public static ResourceConfig createConfiguration() {
		return new ResourceConfig(CacheContainerRequestFilter.class, CacheContainerResponseFilter.class, CacheController.class, JSONMapperProvider.class, XMLMapperProvider.class, JacksonXMLProvider.class, UserResource.class);
	}

	// Port 0 takes a free port
	public static HttpServer start(ResourceConfig configuration, int port) {
		// Jersey's factory starts the server before returning it.
		return JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:" + port + "/"), configuration);
	}

	public static void main(String[] args) {
		// A non-numeric port makes parseInt throw NumberFormatException.
		HttpServer server = start(createConfiguration(), Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8080")));
		// The bound port is read back, since port 0 lets the system pick one.
		System.out.println("ExampleServer running at http://localhost:" + server.getAddress().getPort() + "/ until stopped");
	}
}
