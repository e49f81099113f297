package com.example.facebookunity;

import static com.example.facebookunity.UnityExample.answer;
import static com.example.facebookunity.UnityExample.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareOnFacebookTest {

	/**
	 * LOG_IN and SEND are both the positive button; the names only show which dialog a test
	 * expects.
	 */
	private static final int LOG_IN = AlertDialog.BUTTON_POSITIVE, SEND = AlertDialog.BUTTON_POSITIVE,
			CANCEL = AlertDialog.BUTTON_NEGATIVE;

	// Each test starts as a new game: a new activity and no instance yet.
	@Before
	public void newGame() throws Exception {
		// The static field is cleared through reflection; without this, instance would hand back
		// the previous test's plug-in, since it returns the same object whatever the app id.
		Field instance = ShareOnFacebook.class.getDeclaredField("m_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static SharedPreferences credentials() {
		return UnityPlayer.currentActivity.getSharedPreferences("facebook-credentials", Context.MODE_PRIVATE);
	}

	private static String posted() {
		// get(0) is the first post logged in the test and throws if nothing was posted.
		return ShadowLog.getLogsForTag("Facebook").get(0).msg;
	}

	@Test
	public void startRestoresTheSavedSession() {
		// The expiry is stored as absolute milliseconds, 60 seconds ahead, so the restored session
		// is still valid and no login dialog is needed before "llamo".
		credentials().edit().putString("access_token", "saved")
			.putLong("expires_in", System.currentTimeMillis() + 60000).commit();
		ShareOnFacebook plugin = ShareOnFacebook.instance("app");
		assertSame(plugin, ShareOnFacebook.instance("other"));
		plugin.inviteFriends();
		assertEquals("llamo", plugin.inviteFriendsIfLogued());
	}

	@Test
	public void logInSavesTheSession() throws Exception {
		ShareOnFacebook plugin = ShareOnFacebook.instance("app");
		plugin.login();
		answer("Ana", LOG_IN);
		assertEquals("llamo", plugin.inviteFriendsIfLogued());
		assertNotNull(credentials().getString("access_token", null));
		assertTrue(credentials().getLong("expires_in", 0) > System.currentTimeMillis());
	}

	@Test
	public void inviteFriendsCountsTheRequest() throws Exception {
		ShareOnFacebook plugin = ShareOnFacebook.instance("app");
		plugin.inviteFriends();
		// No answer can be given before the login is answered; afterwards "llamo" comes, and the
		// request dialog shows.
		assertEquals("notLogued", plugin.inviteFriendsIfLogued());
		answer("Ana", LOG_IN);
		assertEquals("llamo", plugin.inviteFriendsIfLogued());
		// "11, 22" splits into to[0] = "11" and to[1] = "22", which gives "cantidad2".
		answer("11, 22", SEND);
		assertEquals("cantidad2", plugin.verResponse());
	}

	@Test
	public void shareRecordPostsToTheFeed() throws Exception {
		ShareOnFacebook plugin = ShareOnFacebook.instance("app");
		plugin.shareRecord("Record 120", "https://play.example/app");
		assertEquals("notLogued", plugin.shareRecordIfLogued());
		answer("Ana", LOG_IN);
		assertEquals("llamo", plugin.shareRecordIfLogued());
		// verResponse answers "" until the post is done, so it is polled.
		assertEquals("tipo1", poll(plugin, "verResponse", ""));
		assertEquals("Ana posted to me/feed: Record 120, link https://play.example/app", posted());
	}

	@Test
	public void sharePostsThePictureWithTheName() throws Exception {
		// Files decode as on a device: one that is missing gives no picture.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ShareOnFacebook plugin = ShareOnFacebook.instance("app");
		Thread unity = UnityExample.share(plugin, "example/picture.png", "Record de ");
		answer("Ana Maria", LOG_IN);
		unity.join();
		assertEquals("tipo1", poll(plugin, "verResponse", ""));
		// The name comes back without its space, and it is the name appended to the "Record de "
		// message.
		assertEquals("AnaMaria", plugin.obtenerNombre());
		assertEquals("Ana Maria posted to me/photos: Record de AnaMaria, picture 4x3", posted());

		// A second share opens a login again; the missing file decodes to no picture, and the
		// answer is "tipo2".
		unity = UnityExample.share(plugin, "example/missing.png", "Record de ");
		answer("Ana Maria", LOG_IN);
		unity.join();
		assertEquals("tipo2", poll(plugin, "verResponse", ""));
	}

	@Test
	public void cancelEndsAPendingLogin() throws Exception {
		ShareOnFacebook plugin = ShareOnFacebook.instance("app");
		Thread unity = UnityExample.share(plugin, "example/picture.png", "Record");
		// The test waits for the login dialog to show, so cancelFB meets a pending login.
		UnityExample.showing();
		plugin.cancelFB();
		// The 5-second bound keeps a share thread that is never released from hanging the test;
		// isAlive then shows that cancelFB ended it.
		unity.join(5000);
		assertFalse(unity.isAlive());
		assertEquals("tipo2", plugin.verResponse());
		assertEquals("error", plugin.shareRecordIfLogued());
		assertEquals("error", plugin.inviteFriendsIfLogued());
	}

	@Test
	public void failedSignInsEndInError() throws Exception {
		ShareOnFacebook plugin = ShareOnFacebook.instance("app");
		plugin.shareRecord("Record", "url");
		answer("", LOG_IN);
		assertEquals("error", plugin.shareRecordIfLogued());
		assertEquals("tipo2", plugin.verResponse());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Authentication with Facebook failed!"));

		plugin.shareRecord("Record", "url");
		answer("Ana", CANCEL);
		assertEquals("error", plugin.shareRecordIfLogued());
		assertEquals("Authentication with Facebook cancelled!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unsentInvitationsAnswerTipo2() throws Exception {
		ShareOnFacebook plugin = ShareOnFacebook.instance("app");
		plugin.inviteFriends();
		answer("Ana", LOG_IN);
		plugin.inviteFriendsIfLogued();
		answer("", SEND);
		assertEquals("tipo2", plugin.verResponse());

		plugin.inviteFriends();
		plugin.inviteFriendsIfLogued();
		// Whichever dialog shows now is cancelled, and the answer is "tipo2" too.
		answer("11", CANCEL);
		assertEquals("tipo2", plugin.verResponse());
	}

	@Test
	public void postWithoutSessionAnswersTipo2() {
		ShareOnFacebook plugin = ShareOnFacebook.instance("app");
		plugin.postRecordsToWall("Record", "url");
		assertEquals("tipo2", plugin.verResponse());
		assertTrue(ShadowLog.getLogsForTag("Facebook").isEmpty());
	}
}
