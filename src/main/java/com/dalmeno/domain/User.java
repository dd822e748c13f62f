/*
 * Tracks the signed-in user in one static slot. signIn stores the token's user, or a blank one,
 * with the token attached; signOut clears the slot, and the static readers report from it.
 */
package com.dalmeno.domain;

/**
 * The signed-in user: the session the app holds, and the user's profile.
 */
public class User {

	private static volatile User current;

	private String firstName;
	private String lastName;
	private String email;
	private String avatar;
	private Token token;

	public static boolean isSignedIn() {
		return current != null;
	}

	public static String getCurrentAccessToken() {
		// Reads the volatile slot once, so a signOut between the null check and the token read
		// cannot cause a null dereference.
		User user = current;
		return user != null ? user.token.getAccessToken() : null;
	}

	public static void signIn(Token token) {
		// A token without a user still signs in, as a user whose profile fields are all null.
		User user = token.getUser() != null ? token.getUser() : new User();
		user.token = token;
		current = user;
	}

	public static void signOut() {
		current = null;
	}

	public static User current() {
		return current;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the address of the user's picture, or null
	 */
	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public Token getToken() {
		return token;
	}
}
