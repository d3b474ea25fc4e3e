// Stand-in for the Facebook SDK's com.facebook.FacebookException; compile and test use only.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
