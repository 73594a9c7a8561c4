package com.cc.rest.http;

import com.fasterxml.jackson.annotation.JsonValue;

public enum HttpStatus {
	BAD_REQUEST(400);

	private final int	value;

	private HttpStatus(int value) {
		this.value = value;
	}

	// Written and read as the number
	@JsonValue
	public int value() {
		return value;
	}
}
