/*
 * Error body a resource sends as its response entity; through the IREST_ERROR getters it can also
 * back a CCRestException. Field visibility ANY lets Jackson read and write the private fields
 * directly, and status goes out as its number through HttpStatus's JsonValue.
 */
package com.cc.rest.error;

import com.cc.rest.client.enumerators.IREST_ERROR;
import com.cc.rest.http.HttpStatus;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An error body: status as a number, code, message, developerMessage and moreInfoUrl.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RestError implements IREST_ERROR {

	private HttpStatus	status;
	private String		code;
	private String		message;
	private String		developerMessage;
	private String		moreInfoUrl;
	/**
	 * The cause is kept out of the serialized body.
	 */
	@JsonIgnore
	private Throwable	throwable;

	/**
	 * Jackson needs this no-argument constructor to read an error body.
	 */
	public RestError() {
	}

	public RestError(HttpStatus status, String code, String message, String developerMessage, String moreInfoUrl, Throwable throwable) {
		this.status = status;
		this.code = code;
		this.message = message;
		this.developerMessage = developerMessage;
		this.moreInfoUrl = moreInfoUrl;
		this.throwable = throwable;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getDeveloperMessage() {
		return developerMessage;
	}

	@Override
	public String getCode() {
		return code;
	}
}
