package com.cc.rest.example;

import java.util.Date;

/**
 * The example's resource; its id field is user_id, as the cache expects for resource "user".
 */
public class User {

	public Long		user_id;
	public String	name;
	public Date		created;

	public User() {
	}

	public User(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return user_id + " " + name;
	}
}
