package com.cyveria;

/**
 * The app user's details sent when the session is registered or updated.
 */
public class UserDetails {
	public String emailId, userName, userIdInStore, referrerCode, pushDeviceToken, phone, city,
			state, country;
	public boolean isExistingUser;

	public UserDetails() {
	}

	public void setUserEmail(String email) {
		emailId = email;
	}
}
