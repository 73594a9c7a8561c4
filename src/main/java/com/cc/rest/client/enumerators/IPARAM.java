package com.cc.rest.client.enumerators;

public interface IPARAM {
	String getStringValue(); // The query parameter's name
}
