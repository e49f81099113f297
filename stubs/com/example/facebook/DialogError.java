// Stand-in for the Facebook SDK's error from its dialogs; the SDK is not rebuilt.
package com.example.facebook;

public class DialogError extends Exception {
	public DialogError(String message) {
		super(message);
	}
}
