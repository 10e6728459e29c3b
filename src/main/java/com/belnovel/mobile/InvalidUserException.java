/*
 * Checked exception for a missing or invalid user; it holds that User, or null when it is built
 * from a message.
 */
package com.belnovel.mobile;

public class InvalidUserException extends Exception {
    public final User user;

    public InvalidUserException(User userCredentials) {
        super();
        user = userCredentials;
    }

    public  User getUserCredentials() {
        return user;
    }

    public InvalidUserException(String detailMessage) {
        super(detailMessage);
        user = null;
    }
}
