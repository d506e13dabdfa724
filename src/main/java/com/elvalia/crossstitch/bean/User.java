/*
 * Keeps only the Firebase uid, read once at construction, so the object can be serialized without
 * holding the FirebaseUser.
 */
package com.elvalia.crossstitch.bean;

import com.google.firebase.auth.FirebaseUser;

import java.io.Serializable;

/**
 * The signed-in user, as passed around in intents.
 */
public class User implements Serializable {
	private final String uid;

	public User(FirebaseUser user) {
		uid = user.getUid();
	}

	public String getUid() {
		return uid;
	}
}
