// Stand-in for the game SDK's sign-in, billing and Play Games services, which are not rebuilt
// here. Each call is written to Android's log under the tag "GameProxy" with what it was given;
// sign-in succeeds at once, billing answers unpaid, and the Play Games views are Intents started
// for result under this stand-in's own request codes.
package com.prirarel.lib.provision;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.prirarel.lib.BaseMethod;
import com.prirarel.lib.WecanNotification;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class GameProxy {

	static String LOGTAG = "GameProxy";

	static final int REQUEST_SIGN_IN = 9001;
	static final int REQUEST_LEADERBOARD = 9002;
	static final int REQUEST_ACHIEVEMENTS = 9003;

	public static boolean isShowDebug;

	// Billing answers unpaid; only a test sets this.
	static boolean paid = false;

	private static String gameId;

	private static void log(Object... call) {
		Log.i(LOGTAG, TextUtils.join(" ", call));
	}

	// Signs the player in at once with a new session made from the game id.
	private static void signIn(String result) {
		String session = gameId + "-" + UUID.randomUUID();
		BaseMethod.post(result, BaseMethod.getGson().toJson(Collections.singletonMap("session", session)));
	}

	private static void startForResult(Activity activity, String view, int requestCode, String extra) {
		activity.startActivityForResult(new Intent("com.prirarel.lib." + view).putExtra("id", extra), requestCode);
	}

	public static void onCreate(Activity activity, String gameId, String gameKey, String publicKey) {
		log("onCreate", gameId, gameKey, publicKey, "debug=" + isShowDebug);
		GameProxy.gameId = gameId;
	}

	public static void close() {
		log("close");
	}

	public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		log("onActivityResult", requestCode, resultCode);
		return requestCode >= REQUEST_SIGN_IN && requestCode <= REQUEST_ACHIEVEMENTS;
	}

	public static void openLandingAct(Activity activity, boolean guest) {
		log("openLandingAct", guest);
		signIn(WecanNotification.afterLoginGuest);
	}

	public static void openLoginAct(Activity activity) {
		log("openLoginAct");
		signIn(WecanNotification.afterLoginAccount);
	}

	public static void openBindingAct(Activity activity) {
		log("openBindingAct");
		signIn(WecanNotification.afterAccountBind);
	}

	public static void purchase(Activity activity, boolean allowGuest, String account, String toAccount,
			String serverId, String productId, String extra) {
		log("purchase", allowGuest, account, toAccount, serverId, productId, extra);
		if (!paid) {
			BaseMethod.post(WecanNotification.afterFailedPurchase, null);
			return;
		}
		Map<String, Object> order = new LinkedHashMap<>();
		order.put("account", account);
		order.put("allowGuest", allowGuest);
		order.put("toAccount", toAccount);
		order.put("serverId", serverId);
		order.put("productId", productId);
		order.put("extra", extra);
		BaseMethod.post(WecanNotification.afterPurchase, BaseMethod.getGson().toJson(order));
	}

	public static void showShortCut(Activity activity, String account) {
		log("showShortCut", account);
		BaseMethod.post(WecanNotification.assistive_displayed, null);
	}

	public static void closeShortCut(Activity activity) {
		log("closeShortCut");
	}

	public static void loginGooglePlayGames(Activity activity) {
		log("loginGooglePlayGames");
		startForResult(activity, "SIGN_IN", REQUEST_SIGN_IN, null);
	}

	public static void logoutGooglePlayGames(Activity activity) {
		log("logoutGooglePlayGames");
	}

	public static void submitScore(Activity activity, String leaderBoardId, long score) {
		log("submitScore", leaderBoardId, score);
	}

	public static void openLeaderboard(Activity activity, String leaderBoardId) {
		log("openLeaderboard", leaderBoardId);
		startForResult(activity, "LEADERBOARD", REQUEST_LEADERBOARD, leaderBoardId);
	}

	public static void unlockAchievement(Activity activity, String achievementId) {
		log("unlockAchievement", achievementId);
	}

	public static void incrementAchievement(Activity activity, String achievementId, int point) {
		log("incrementAchievement", achievementId, point);
	}

	public static void openAchievement(Activity activity) {
		log("openAchievement");
		startForResult(activity, "ACHIEVEMENTS", REQUEST_ACHIEVEMENTS, null);
	}

	public static void logout(Activity activity) {
		log("logout");
		BaseMethod.post(WecanNotification.afterLogout, null);
	}
}
