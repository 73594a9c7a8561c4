package com.cc.rest.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Named client configurations; Requester.request() uses "defaultConfiguration".
 */
public class ClientConfigurator {

	public static final Map<String, ClientConfiguration>	clientConfigurations	= new HashMap<String, ClientConfiguration>();
}
