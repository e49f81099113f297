// Stand-in for the Facebook SDK's reply parsing; the SDK is not rebuilt.
package com.example.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	/**
	 * Only an "error" key is checked, whereas the SDK also handles "false" and error_code replies.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").getString("message"));
		}
		return json;
	}
}
