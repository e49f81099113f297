// Stand-in for Facebook's Android SDK and Facebook's servers (sign-in, request dialog, Graph API),
// which can't be reached here and are not rebuilt: plain Android dialogs take the player's answers
// and the Graph requests are answered in this process.
package com.example.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	// What the servers keep: the account behind each token, and each account's id.
	private static final Map<String, String> SESSIONS = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<String, String>();
	private static final long SESSION_SECONDS = 60L * 24 * 60 * 60;
	private static final Random RANDOM = new Random();

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long accessExpires) {
		this.accessExpires = accessExpires;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * permissions and activityCode are ignored, and a name typed in an AlertDialog stands for the
	 * account, whereas the SDK's authorize uses them for single sign-on or a web login.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		final EditText name = new EditText(activity);
		ask(activity, "Log in to app " + appId, "Your name on Facebook", name, "Log in", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String account = name.getText().toString().trim();
				if (account.isEmpty()) {
					listener.onFacebookError(new FacebookError("A name is needed to log in"));
					return;
				}
				accessToken = UUID.randomUUID().toString();
				accessExpires = System.currentTimeMillis() + SESSION_SECONDS * 1000;
				SESSIONS.put(accessToken, account);
				ACCOUNTS.putIfAbsent(account, newId());
				Bundle values = new Bundle();
				values.putString("access_token", accessToken);
				values.putString("expires_in", String.valueOf(SESSION_SECONDS));
				listener.onComplete(values);
			}
		}, listener);
	}

	/**
	 * action only titles a text dialog whose comma-separated ids become to[i], whereas the SDK
	 * shows a web dialog for the action.
	 */
	public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
		final EditText friends = new EditText(context);
		ask(context, action, parameters.getString("message"), friends, "Send", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String ids = friends.getText().toString().trim();
				if (ids.isEmpty()) {
					listener.onError(new DialogError("No friend was chosen"));
					return;
				}
				Bundle values = new Bundle();
				values.putString("request", newId());
				String[] to = ids.split(",");
				for (int i = 0; i < to.length; i++) {
					values.putString("to[" + i + "]", to[i].trim());
				}
				listener.onComplete(values);
			}
		}, listener);
	}

	// One text field, the given button, and "Cancel", which answers onCancel.
	private static void ask(Context context, String title, String message, EditText field, String button,
			DialogInterface.OnClickListener onButton, final DialogListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(field).setCancelable(false)
			.setPositiveButton(button, onButton)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onCancel();
				}
			}).show();
	}

	public String request(String path) throws MalformedURLException, IOException {
		return request(path, new Bundle(), "GET");
	}

	/**
	 * Only GET me and POST me/feed or me/photos are answered, in process, with posts written to
	 * the log, whereas the SDK sends the request to the Graph API over HTTP.
	 */
	public String request(String path, Bundle parameters, String httpMethod) throws MalformedURLException, IOException {
		String account = isSessionValid() ? SESSIONS.get(accessToken) : null;
		if (account == null) {
			return error("OAuthException", "An active access token must be used for " + path);
		}
		String call = httpMethod + " " + path;
		if (call.equals("GET me")) {
			return new JSONObject(Map.of("id", ACCOUNTS.get(account), "name", account)).toString();
		}
		if (call.equals("POST me/feed") || call.equals("POST me/photos")) {
			byte[] source = parameters.getByteArray("source");
			Bitmap picture = source == null ? null : BitmapFactory.decodeByteArray(source, 0, source.length);
			Log.i("Facebook", account + " posted to " + path + ": " + parameters.getString("message")
				+ (parameters.containsKey("link") ? ", link " + parameters.getString("link") : "")
				+ (picture != null ? ", picture " + picture.getWidth() + "x" + picture.getHeight() : ""));
			return new JSONObject(Map.of("id", newId())).toString();
		}
		return error("GraphMethodException", "Unsupported request: " + call);
	}

	private static String error(String type, String message) {
		return new JSONObject(Map.of("error", Map.of("type", type, "message", message))).toString();
	}

	private static String newId() {
		return String.valueOf(RANDOM.nextLong() & Long.MAX_VALUE);
	}
}
