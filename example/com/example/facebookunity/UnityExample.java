// Plays Unity's part, and the player's at the stand-in's dialogs, under Robolectric (see README):
// mvn -q test -Dtest=UnityExample -Dapp=... -Duser=... -Dfriends=... -Dmessage=... -Durl=... -Dimage=...
package com.example.facebookunity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void play() throws Exception {
		String user = System.getProperty("user", "");
		String message = System.getProperty("message", "");
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ShareOnFacebook plugin = ShareOnFacebook.instance(System.getProperty("app", ""));

		plugin.inviteFriends();
		answer(user, AlertDialog.BUTTON_POSITIVE);
		// Only "llamo" leads to the request dialog for the friends' ids, so any other answer skips
		// that dialog.
		if (say("inviteFriendsIfLogued", poll(plugin, "inviteFriendsIfLogued", "notLogued")).equals("llamo")) {
			answer(System.getProperty("friends", ""), AlertDialog.BUTTON_POSITIVE);
		}
		say("verResponse", poll(plugin, "verResponse", ""));

		plugin.shareRecord(message, System.getProperty("url", ""));
		answer(user, AlertDialog.BUTTON_POSITIVE);
		say("shareRecordIfLogued", poll(plugin, "shareRecordIfLogued", "notLogued"));
		say("verResponse", poll(plugin, "verResponse", ""));

		// share runs on its own thread while this thread answers the login, and the answer must
		// come before join, because join waits for share to return.
		Thread unity = share(plugin, System.getProperty("image", ""), message);
		answer(user, AlertDialog.BUTTON_POSITIVE);
		unity.join();
		say("verResponse", poll(plugin, "verResponse", ""));
		say("obtenerNombre", plugin.obtenerNombre());

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Facebook")) {
			System.out.println(item.msg);
		}
	}

	static String say(String method, String answer) {
		System.out.println(method + ": " + answer);
		return answer;
	}

	// Calls share from a thread of its own, as Unity's thread does.
	static Thread share(final ShareOnFacebook plugin, final String path, final String message) {
		Thread unity = new Thread(new Runnable() {
			@Override
			public void run() {
				plugin.share(path, message);
			}
		});
		unity.start();
		return unity;
	}

	// As the game does each frame: calls the method by name until its answer is no longer pending.
	static String poll(ShareOnFacebook plugin, String method, String pending) throws Exception {
		// 500 frames of 10 ms bound the wait at about 5 seconds; after that the pending value
		// itself is returned.
		for (int frame = 0; frame < 500; frame++) {
			// Idling runs what was posted to the main looper, so work handed over from other
			// threads can settle before the answer is read.
			shadowOf(Looper.getMainLooper()).idle();
			// The named method must be public, take no arguments and return a String; a null
			// answer would throw at equals.
			String answer = (String) ShareOnFacebook.class.getMethod(method).invoke(plugin);
			if (!answer.equals(pending)) {
				return answer;
			}
			Thread.sleep(10);
		}
		return pending;
	}

	// Waits for the stand-in's dialog to show.
	static AlertDialog showing() throws InterruptedException {
		for (int frame = 0; frame < 500; frame++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The latest dialog can be one that is already dismissed, so isShowing is checked too.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog showed");
	}

	// The player types the text into the dialog that shows and presses the button.
	static void answer(String text, int button) throws InterruptedException {
		AlertDialog dialog = showing();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
