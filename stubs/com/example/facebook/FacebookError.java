// Stand-in for the Facebook SDK's error from its servers; the SDK is not rebuilt.
package com.example.facebook;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
