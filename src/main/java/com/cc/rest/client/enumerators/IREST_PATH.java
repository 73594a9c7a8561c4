/*
 * One path segment, as UserPath supplies to Requester's path calls.
 */
package com.cc.rest.client.enumerators;

public interface IREST_PATH {
	String getPath();
}
