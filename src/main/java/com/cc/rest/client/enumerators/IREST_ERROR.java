/*
 * Error details that CCRestException carries: message, developer message, code.
 */
package com.cc.rest.client.enumerators;

public interface IREST_ERROR {
	String getMessage();

	String getDeveloperMessage();

	String getCode();
}
