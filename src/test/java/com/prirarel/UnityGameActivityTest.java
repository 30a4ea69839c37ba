/*
 * Drives UnityGameActivity under Robolectric and checks what it passes on by reading Android's
 * log. The stub player writes under "Unity", the SDK proxy under "GameProxy", and the activity
 * writes results under "Ican". SDK results travel through BaseMethod.post as Runnables on the main
 * looper, so every log read first idles that looper. clearLogs marks the start of the step under
 * test, so counts and exact lists cover only that step.
 */
package com.prirarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.prirarel.lib.BaseMethod;
import com.prirarel.lib.WecanNotification;
import com.prirarel.lib.provision.GameProxy;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityGameActivityTest {

	/**
	 * Drives the activity's lifecycle; lifecycleReachesThePlayer steps it further than setup().
	 */
	private ActivityController<UnityGameActivity> controller;
	private UnityGameActivity activity;
	/**
	 * The object the game's script holds. The bridge... tests call it, while the activity... tests
	 * work on the activity itself.
	 */
	private UnityGameActivity bridge;

	@Before
	public void setUp() {
		// setup() runs create, start, postCreate, resume and visible, so every test begins with a
		// resumed, shown activity.
		controller = Robolectric.buildActivity(UnityGameActivity.class).setup();
		activity = controller.get();
		// What the game's Unity script does first.
		bridge = UnityGameActivity.getInstance("game1", "key1", "pub1", true);
		// Must follow getInstance. createInitialisesTheSdkWithTheGamesValues expects it to reach
		// GameProxy.onCreate with the three strings and the debug flag.
		bridge.create();
	}

	// Lines that a tag's log holds from this test on, after the main thread has run what is posted.
	private static List<String> log(String tag) {
		// Without this idle, callbacks that BaseMethod.post queued would not have logged yet.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			lines.add(item.msg);
		return lines;
	}

	private static boolean toUnity(String message) {
		// UnitySendMessage logs object + "." + method + " " + message, so this matches a message
		// sent to PluginManager.getResponse.
		return log("Unity").contains("PluginManager.getResponse " + message);
	}

	// Each distinct session that reached Unity; create() in every test adds listeners to the SDK's bus.
	private static Set<String> sessions() {
		// Each sign-in in the GameProxy stub makes a fresh random session, and the same line may
		// arrive once per registered listener. The set collapses these repeats, so landing, login
		// and binding give 3 however many listeners there are.
		Set<String> sessions = new HashSet<>();
		for (String line : log("Unity"))
			if (line.startsWith("PluginManager.getResponse session:game1-"))
				sessions.add(line);
		return sessions;
	}

	private static void clearLogs() {
		// Idling first lets queued callbacks log before the clear, so they cannot appear later and
		// spoil the next step's counts.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowLog.clear();
	}

	@Test
	public void launchesFullScreenWithThePlayerFocused() {
		// Resolving the package's launch intent checks that the manifest makes this activity the
		// launcher.
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.prirarel");
		assertEquals(UnityGameActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertSame(activity, UnityPlayer.currentActivity);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertSame(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(activity.mUnityPlayer.hasFocus());
	}

	@Test
	public void lifecycleReachesThePlayer() {
		// Flipping the current orientation guarantees a real change, whatever the default is.
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
				? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		clearLogs();
		controller.pause().resume().configurationChange(turned);
		controller.windowFocusChanged(false);
		// Robolectric recreates an activity for a change it does not declare as handled. The same
		// instance therefore shows the activity handles the change itself.
		assertSame(activity, controller.get());
		// The lines from this second pause are not checked; only the final quit is.
		controller.pause().stop().destroy();
		List<String> unity = log("Unity");
		assertEquals("pause", unity.get(0));
		assertEquals("resume", unity.get(1));
		assertTrue(unity.get(2).startsWith("configurationChanged"));
		assertEquals("windowFocusChanged false", unity.get(3));
		assertEquals("quit", unity.get(unity.size() - 1));
	}

	@Test
	public void keysAndMotionReachInjectEvent() {
		clearLogs();
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		// This constructor builds an ACTION_MULTIPLE event that carries the characters "ab".
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0)));
		assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		MotionEvent scroll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, 1, 0);
		// A mouse source makes the scroll a generic motion event rather than a touch.
		scroll.setSource(InputDevice.SOURCE_MOUSE);
		assertTrue(activity.dispatchGenericMotionEvent(scroll));
		List<String> unity = log("Unity");
		// Exactly five lines means each event reaches injectEvent once and nothing else logs under
		// "Unity".
		assertEquals(5, unity.size());
		assertTrue(unity.get(0).contains("ACTION_DOWN") && unity.get(1).contains("ACTION_UP"));
		assertTrue(unity.get(2).contains("ACTION_MULTIPLE"));
		assertTrue(unity.get(3).contains("MotionEvent") && unity.get(4).contains("ACTION_SCROLL"));
	}

	@Test
	public void theSdkClaimsItsOwnResultsAndPassesOnTheRest() {
		bridge.logingooglegames();
		// Replaying the started intent hands the result back under its own request code, 9001 in
		// the stub. That lies within GameProxy's claimed range 9001 to 9003.
		IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		clearLogs();
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		assertEquals(1, log("Ican").size());
		// Code 1 is outside that range, so GameProxy.onActivityResult returns false. The test
		// expects two more "Ican" lines for it against one for a claimed result.
		activity.onActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(3, log("Ican").size());
	}

	@Test
	public void createInitialisesTheSdkWithTheGamesValues() {
		// "debug=true" comes from getInstance's last argument, so it must be in place before
		// create() reaches onCreate.
		assertTrue(log("GameProxy").contains("onCreate game1 key1 pub1 debug=true"));
	}

	@Test
	public void everySignInGivesUnityTheSession() {
		bridge.landing();
		bridge.login();
		bridge.binding();
		// landing's true argument is the guest flag logged by openLandingAct.
		assertTrue(log("GameProxy").containsAll(List.of("openLandingAct true", "openLoginAct", "openBindingAct", "close")));
		assertEquals(3, sessions().size());
		String[] screens = { WecanNotification.afterLoginFacebook, WecanNotification.afterLoginGoogle,
				WecanNotification.afterRegister, WecanNotification.afterAccountRetrieve,
				WecanNotification.afterMobileValidation };
		// The stub never posts these five results, so the test posts each with a session of its
		// own. It expects the session parsed from the JSON to reach Unity as "session:" followed
		// by it.
		for (String screen : screens) {
			clearLogs();
			BaseMethod.post(screen, "{\"session\":\"game1-" + screen + "\"}");
			assertTrue(screen, toUnity("session:game1-" + screen));
		}
	}

	@Test
	public void purchaseFailsUnpaidSucceedsPaidAndCanBeCancelled() throws Exception {
		bridge.purchase("alice", false, "bob", "s1", "gem100", "note");
		// The bridge takes the account first but the log shows the guest flag first, as
		// GameProxy.purchase takes it. This checks the arguments are reordered.
		assertTrue(log("GameProxy").contains("purchase false alice bob s1 gem100 note"));
		assertTrue(toUnity("purchase failed"));
		// Billing is unpaid here, so the failed purchase must not close the SDK.
		assertFalse(log("GameProxy").contains("close"));

		// Two calls from Unity's thread before the UI thread runs either: each sends its own order.
		clearLogs();
		Thread unity = new Thread(() -> {
			bridge.purchase("alice", false, "bob", "s1", "gem100", "note");
			bridge.purchase("carol", true, "dave", "s2", "gem500", "gift");
		});
		unity.start();
		unity.join();
		// log() idles the main looper, which runs both queued calls. Each must keep its own
		// arguments, in call order.
		assertEquals(List.of("purchase false alice bob s1 gem100 note", "purchase true carol dave s2 gem500 gift"),
				log("GameProxy"));

		// paid is a private static of the stub, so reflection flips it. The finally restores it so
		// later tests see unpaid billing again.
		Field paid = GameProxy.class.getDeclaredField("paid");
		paid.setAccessible(true);
		paid.set(null, true);
		try {
			// This purchase must reach GameProxy.purchase before the finally resets paid, or the
			// success asserted below would be a failure.
			bridge.purchase("alice", true, "bob", "s1", "gem100", "note");
		} finally {
			paid.set(null, false);
		}
		// The order JSON keeps LinkedHashMap insertion order, which Gson preserves: account,
		// allowGuest, toAccount, serverId, productId, extra.
		assertTrue(toUnity("purchase success:{\"account\":\"alice\",\"allowGuest\":true,\"toAccount\":\"bob\","
				+ "\"serverId\":\"s1\",\"productId\":\"gem100\",\"extra\":\"note\"}"));
		assertTrue(log("GameProxy").contains("close"));

		// The stub never posts a cancel, so the test posts it with a null result.
		BaseMethod.post(WecanNotification.afterCancelPurchase, null);
		assertTrue(toUnity("purchase cancel"));
	}

	@Test
	public void shortcutShowsForTheAccountAndCloses() {
		bridge.showshortcut("alice");
		assertTrue(toUnity("assistive_displayed"));
		bridge.closeshortcut();
		assertTrue(log("GameProxy").containsAll(List.of("showShortCut alice", "close", "closeShortCut")));
	}

	@Test
	public void playGamesSignsInAndOut() {
		bridge.logingooglegames();
		assertEquals("com.prirarel.lib.SIGN_IN", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		bridge.logoutgooglegames();
		assertTrue(log("GameProxy").containsAll(List.of("loginGooglePlayGames", "logoutGooglePlayGames")));
	}

	@Test
	public void leaderboardGetsTheScoreAndOpens() {
		bridge.submitscore("board1", 500);
		bridge.openleaderboard("board2");
		assertTrue(log("GameProxy").containsAll(List.of("submitScore board1 500", "openLeaderboard board2")));
		// submitscore starts nothing, so the next activity started for result is the leaderboard,
		// with its id in the "id" extra.
		assertEquals("board2", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("id"));
	}

	@Test
	public void achievementsUnlockIncrementAndOpenWithoutIncrementing() {
		bridge.unlockachievement("ach1");
		bridge.incrementachievement("ach2", 3);
		// Clearing after unlock and increment leaves only what opening does. The exact list then
		// shows opening calls neither again.
		clearLogs();
		bridge.openachievement();
		assertEquals(List.of("openAchievement"), log("GameProxy"));
		assertEquals("com.prirarel.lib.ACHIEVEMENTS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void logoutAndClosingTheSdkReachUnity() {
		bridge.logout();
		assertTrue(toUnity("logout"));
		BaseMethod.post(WecanNotification.afterCloseSDK, null);
		assertTrue(toUnity("close SDK"));
	}
}
