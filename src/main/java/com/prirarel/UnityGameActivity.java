/*
 * Hosts the Unity player inside an Android activity and bridges Unity scripts to the GameProxy SDK
 * calls. A static instance, configured through getInstance with the current Unity activity and
 * game credentials, exposes bridge methods that each post a Runnable to that activity's UI thread;
 * bridge methods with arguments first store them in shared fields, which the Runnable then reads.
 * create runs GameProxy.onCreate and registers every notification listener, and those listeners
 * send results back to Unity as prefixed strings through UnitySendMessage to the "PluginManager"
 * object's "getResponse" method. The lifecycle and input overrides forward pause, resume, focus,
 * configuration and input events to the UnityPlayer built in onCreate.
 */
package com.prirarel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.prirarel.lib.ApiCallBack;
import com.prirarel.lib.BaseMethod;
import com.prirarel.lib.WecanNotification;
import com.prirarel.lib.provision.GameProxy;
import com.prirarel.lib.provision.Response;

public class UnityGameActivity extends Activity {

	static String LOGTAG = "GameActivity";

	/**
	 * Built with new rather than launched by Android, so its own lifecycle methods never run and
	 * its mUnityPlayer stays null; bridge calls reach the UI thread through the activity field
	 * instead.
	 */
	private static final UnityGameActivity instance = new UnityGameActivity();

	/**
	 * Each call overwrites every configuration field, so the last caller's credentials win. If
	 * UnityPlayer.currentActivity is still null here, activity is null and every bridge method
	 * then throws a NullPointerException at runOnUiThread.
	 */
	public static UnityGameActivity getInstance(String gameId, String gameKey, String publicKey, boolean isShowDebug) {
		instance.activity = UnityPlayer.currentActivity;
		instance.gameId = gameId;
		instance.gameKey = gameKey;
		instance.publicKey = publicKey;
		instance.isShowDebug = isShowDebug;
		Log.i(LOGTAG, "getInstance called!!!");

		return instance;
	}

	private Activity activity;
	private String gameId;
	private String gameKey;
	private String publicKey;
	private boolean isShowDebug;

	public void create() {
		// runOnUiThread runs CREATE at once when already on the UI thread, otherwise it queues it,
		// so GameProxy calls always happen on the UI thread.
		activity.runOnUiThread(CREATE);
	}

	private Runnable CREATE = new Runnable() {

		public void run() {
			_create();
		}
	};

	private void _create() {

		// One catch covers the whole body, so an exception from onCreate or any registration skips
		// every listener registered after it, and Unity then receives none of those results.
		try {
			// Assigned ahead of onCreate so the flag is already set while onCreate runs.
			GameProxy.isShowDebug = isShowDebug;
			// Uses UnityPlayer.currentActivity rather than the activity field; the two differ if
			// the current activity changed after getInstance.
			GameProxy.onCreate(UnityPlayer.currentActivity, gameId, gameKey, publicKey);
			// register event with listener here
			BaseMethod.listenReceiver(WecanNotification.afterLoginAccount, new ApiCallBack<String>() {

				// Each account-result handler from here through afterMobileValidation has the same
				// body: close the SDK screen, parse the returned JSON into a Response, and send
				// "session:" plus its session, so a session "abc" reaches Unity as "session:abc".
				// These callbacks run later, outside the try in _create. A null JSON string makes
				// Gson return null, and getSession then throws.
				public void run() {
					GameProxy.close();
					String jsonStr = this.getReturnObject();
					Response response = BaseMethod.getGson().fromJson(jsonStr, Response.class);
					UnityPlayer.UnitySendMessage("PluginManager", "getResponse", "session:" + response.getSession());
				}

			});

			BaseMethod.listenReceiver(WecanNotification.afterLoginFacebook, new ApiCallBack<String>() {

				public void run() {
					GameProxy.close();
					String jsonStr = this.getReturnObject();
					Response response = BaseMethod.getGson().fromJson(jsonStr, Response.class);
					UnityPlayer.UnitySendMessage("PluginManager", "getResponse", "session:" + response.getSession());
				}

			});

			BaseMethod.listenReceiver(WecanNotification.afterLoginGoogle, new ApiCallBack<String>() {

				public void run() {
					GameProxy.close();
					String jsonStr = this.getReturnObject();
					Response response = BaseMethod.getGson().fromJson(jsonStr, Response.class);
					UnityPlayer.UnitySendMessage("PluginManager", "getResponse", "session:" + response.getSession());
				}

			});

			BaseMethod.listenReceiver(WecanNotification.afterLoginGuest, new ApiCallBack<String>() {

				public void run() {
					GameProxy.close();
					String jsonStr = this.getReturnObject();
					Response response = BaseMethod.getGson().fromJson(jsonStr, Response.class);
					UnityPlayer.UnitySendMessage("PluginManager", "getResponse", "session:" + response.getSession());
				}

			});

			BaseMethod.listenReceiver(WecanNotification.afterRegister, new ApiCallBack<String>() {

				public void run() {
					GameProxy.close();
					String jsonStr = this.getReturnObject();
					Response response = BaseMethod.getGson().fromJson(jsonStr, Response.class);
					UnityPlayer.UnitySendMessage("PluginManager", "getResponse", "session:" + response.getSession());
				}

			});

			BaseMethod.listenReceiver(WecanNotification.afterAccountRetrieve, new ApiCallBack<String>() {

				public void run() {
					GameProxy.close();
					String jsonStr = this.getReturnObject();
					Response response = BaseMethod.getGson().fromJson(jsonStr, Response.class);
					UnityPlayer.UnitySendMessage("PluginManager", "getResponse", "session:" + response.getSession());
				}

			});

			BaseMethod.listenReceiver(WecanNotification.afterAccountBind, new ApiCallBack<String>() {

				public void run() {
					GameProxy.close();
					String jsonStr = this.getReturnObject();
					Response response = BaseMethod.getGson().fromJson(jsonStr, Response.class);
					UnityPlayer.UnitySendMessage("PluginManager", "getResponse", "session:" + response.getSession());
				}

			});

			BaseMethod.listenReceiver(WecanNotification.afterMobileValidation, new ApiCallBack<String>() {

				public void run() {
					GameProxy.close();
					String jsonStr = this.getReturnObject();
					Response response = BaseMethod.getGson().fromJson(jsonStr, Response.class);
					UnityPlayer.UnitySendMessage("PluginManager", "getResponse", "session:" + response.getSession());
				}

			});

			// Unlike the login handlers, the JSON is not parsed; Unity receives "purchase
			// success:" followed by the raw string.
			BaseMethod.listenReceiver(WecanNotification.afterPurchase, new ApiCallBack<String>() {

				@Override
				public void run() {
					GameProxy.close();
					String jsonStr = this.getReturnObject();
					UnityPlayer.UnitySendMessage("PluginManager", "getResponse", "purchase success:" + jsonStr);
				}
			});
			
			// The failed and cancel handlers use the raw ApiCallBack type, do not call
			// GameProxy.close, and send fixed strings with no payload.
			BaseMethod.listenReceiver(WecanNotification.afterFailedPurchase, new ApiCallBack() {
				@Override
				public void run() {
					UnityPlayer.UnitySendMessage("PluginManager", "getResponse", "purchase failed");
				}
			});
			
			BaseMethod.listenReceiver(WecanNotification.afterCancelPurchase, new ApiCallBack() {

				@Override
				public void run() {
					UnityPlayer.UnitySendMessage("PluginManager", "getResponse", "purchase cancel");
				}
			});

			// Logout and SDK-close notifications also leave the SDK screen open and carry no
			// payload.
			BaseMethod.listenReceiver(WecanNotification.afterLogout, new ApiCallBack() {

				public void run() {
					UnityPlayer.UnitySendMessage("PluginManager", "getResponse", "logout");
				}

			});
			
			BaseMethod.listenReceiver(WecanNotification.afterCloseSDK, new ApiCallBack() {

				public void run() {
					UnityPlayer.UnitySendMessage("PluginManager", "getResponse", "close SDK");
				}

			});
			
			BaseMethod.listenReceiver(WecanNotification.assistive_displayed, new ApiCallBack() {

				@Override
				public void run() {
					// The proxy is closed before Unity is told, so the game receives the message
					// after the SDK view has been dismissed.
					GameProxy.close();
					UnityPlayer.UnitySendMessage("PluginManager", "getResponse", "assistive_displayed");
				}
			});

		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	public void landing() {
		activity.runOnUiThread(LANDING);
	}

	private Runnable LANDING = new Runnable() {

		public void run() {
			_landing();
		}
	};

	private void _landing() {
		try {
			Log.d(LOGTAG, "Landing...");
			// Like the other bridge Runnables, this targets UnityPlayer.currentActivity at run
			// time, not the activity stored by getInstance.
			GameProxy.openLandingAct(UnityPlayer.currentActivity, true);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	public void login() {
		activity.runOnUiThread(LOGIN);
	}

	private Runnable LOGIN = new Runnable() {

		public void run() {
			_login();
		}
	};

	private void _login() {
		try {
			Log.d(LOGTAG, "Login...");
			// Exceptions are only printed, so Unity receives no message when opening the login
			// screen fails.
			GameProxy.openLoginAct(UnityPlayer.currentActivity);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Arguments are parked in fields on the UI thread just before PURCHASE runs, so each call sends
	 * its own values.
	 */
	public void purchase(String account, boolean allowGuest, String toAccount, String serverId, String productId,
			String extra) {
		activity.runOnUiThread(() -> {
			this.account = account;
			this.allowGuest = allowGuest;
			this.toAccount = toAccount;
			this.serverId = serverId;
			this.productId = productId;
			this.extra = extra;
			PURCHASE.run();
		});
	}

	private Runnable PURCHASE = new Runnable() {

		public void run() {
			_purchase();
		}
	};

	private void _purchase() {
		try {
			Log.d(LOGTAG, "Purchase...");
			// GameProxy.purchase takes allowGuest before account, the reverse of this bridge
			// method's parameter order.
			GameProxy.purchase(UnityPlayer.currentActivity, allowGuest, account, toAccount, serverId, productId,
					extra);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	public void binding() {
		activity.runOnUiThread(BINDING);
	}

	private Runnable BINDING = new Runnable() {

		public void run() {
			_binding();
		}
	};

	private void _binding() {
		try {
			Log.d(LOGTAG, "Binding...");
			GameProxy.openBindingAct(UnityPlayer.currentActivity);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	public void showshortcut(String account) {
		// Setting account and running SHOWSHORTCUT in one UI-thread task keeps a later purchase or
		// showshortcut call from changing account between the two steps.
		activity.runOnUiThread(() -> {
			this.account = account;
			SHOWSHORTCUT.run();
		});
	}

	/**
	 * These fields are shared by several bridge methods, such as account by showshortcut and
	 * purchase. Each call sets them on the UI thread just before its Runnable reads them.
	 */
	private String account;
	private boolean allowGuest;
	private String toAccount;
	private String serverId;
	private String productId;
	private String extra;

	private Runnable SHOWSHORTCUT = new Runnable() {

		public void run() {
			_showshortcut();
		}
	};

	private void _showshortcut() {
		try {
			Log.d(LOGTAG, "Show Shortcut...");
			GameProxy.showShortCut(UnityPlayer.currentActivity, account);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	public void closeshortcut() {
		activity.runOnUiThread(CLOSESHORTCUT);
	}

	private Runnable CLOSESHORTCUT = new Runnable() {

		public void run() {
			_closeshortcut();
		}
	};

	private void _closeshortcut() {
		try {
			Log.d(LOGTAG, "Close Shortcut...");
			GameProxy.closeShortCut(UnityPlayer.currentActivity);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	public void logingooglegames() {
		activity.runOnUiThread(LOGINGOOGLEGAMES);
	}

	private Runnable LOGINGOOGLEGAMES = new Runnable() {

		public void run() {
			_logingooglegames();
		}
	};

	private void _logingooglegames() {
		try {
			Log.d(LOGTAG, "Login google games...");
			GameProxy.loginGooglePlayGames(UnityPlayer.currentActivity);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	public void logoutgooglegames() {
		activity.runOnUiThread(LOGOUTGOOGLEGAMES);
	}

	private Runnable LOGOUTGOOGLEGAMES = new Runnable() {

		public void run() {
			_logoutgooglegames();
		}
	};

	private void _logoutgooglegames() {
		try {
			Log.d(LOGTAG, "Logout google games...");
			GameProxy.logoutGooglePlayGames(UnityPlayer.currentActivity);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * leaderBoardId is shared with openleaderboard, and achievementId and point are shared with
	 * the achievement methods. Each call sets them on the UI thread just before its Runnable runs.
	 */
	public void submitscore(String leaderBoardId, long score) {
		activity.runOnUiThread(() -> {
			this.leaderBoardId = leaderBoardId;
			this.score = score;
			SUBMITSCORE.run();
		});
	}

	private String leaderBoardId;
	/**
	 * Kept as long so large scores from Unity reach submitScore without narrowing.
	 */
	private long score;

	private Runnable SUBMITSCORE = new Runnable() {

		public void run() {
			_submitscore();
		}
	};

	private void _submitscore() {
		try {
			Log.d(LOGTAG, "Submit score...");
			GameProxy.submitScore(UnityPlayer.currentActivity, leaderBoardId, score);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	public void unlockachievement(String achievementId) {
		activity.runOnUiThread(() -> {
			// achievementId is shared with incrementachievement; writing and reading it in the
			// same task keeps the two callers from mixing ids.
			this.achievementId = achievementId;
			UNLOCKACHIEVEMENT.run();
		});
	}

	private String achievementId;

	private Runnable UNLOCKACHIEVEMENT = new Runnable() {

		public void run() {
			_unlockachievement();
		}
	};

	private void _unlockachievement() {
		try {
			Log.d(LOGTAG, "Unlock achievement...");
			GameProxy.unlockAchievement(UnityPlayer.currentActivity, achievementId);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	public void incrementachievement(String achievementId, int point) {
		activity.runOnUiThread(() -> {
			this.achievementId = achievementId;
			this.point = point;
			INCREMENTACHIEVEMENT.run();
		});
	}

	/**
	 * Only incrementachievement uses point; unlockachievement leaves it unchanged.
	 */
	private int point;

	private Runnable INCREMENTACHIEVEMENT = new Runnable() {

		public void run() {
			_incrementachievement();
		}
	};

	private void _incrementachievement() {
		try {
			Log.d(LOGTAG, "Increment achievement...");
			GameProxy.incrementAchievement(UnityPlayer.currentActivity, achievementId, point);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	public void openleaderboard(String leaderBoardId) {
		activity.runOnUiThread(() -> {
			// openleaderboard and submitscore write the same leaderBoardId field, each inside its
			// own UI-thread task.
			this.leaderBoardId = leaderBoardId;
			OPENLEADERBOARD.run();
		});
	}

	private Runnable OPENLEADERBOARD = new Runnable() {

		public void run() {
			_openleaderboard();
		}
	};

	private void _openleaderboard() {
		try {
			Log.d(LOGTAG, "Open leaderboard...");
			GameProxy.openLeaderboard(UnityPlayer.currentActivity, leaderBoardId);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	public void openachievement() {
		activity.runOnUiThread(OPENACHIEVEMENT);
	}

	private Runnable OPENACHIEVEMENT = new Runnable() {

		public void run() {
			_openachievement();
		}
	};

	private void _openachievement() {
		try {
			Log.d(LOGTAG, "Open achievement...");
			GameProxy.openAchievement(UnityPlayer.currentActivity);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	public void logout() {
		activity.runOnUiThread(LOGOUT);
	}

	private Runnable LOGOUT = new Runnable() {

		public void run() {
			_logout();
		}
	};

	private void _logout() {
		try {
			Log.d(LOGTAG, "Logout...");
			GameProxy.logout(UnityPlayer.currentActivity);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Null until onCreate runs, so every lifecycle and input override below depends on onCreate
	 * having completed.
	 */
	protected UnityPlayer mUnityPlayer = null;

	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, which is why this comes ahead
		// of setContentView and the other window setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Published before the player is built so that getInstance and every GameProxy call made
		// later target this activity.
		UnityPlayer.currentActivity = this;
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		// Sets the window's pixel format to RGBX_8888 before the UnityPlayer view is created and
		// attached.
		getWindow().setFormat(PixelFormat.RGBX_8888);

		mUnityPlayer = new UnityPlayer(this);

		// The setting defaults to true, so the status bar is hidden unless the Unity settings
		// explicitly set hide_status_bar to false.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(mUnityPlayer);
		// Focus goes to the player view so key events reach it first.
		mUnityPlayer.requestFocus();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.w("Ican", "=======================requestCode:" + requestCode + "; resultCode:" + resultCode);
		// GameProxy gets the first chance at every result; only when it returns false does the
		// default Activity handling run. Both log lines fire for an unhandled result, and only the
		// first fires for a handled one.
		if (GameProxy.onActivityResult(UnityPlayer.currentActivity, requestCode, resultCode, data) == false) {
			Log.w("Ican", "=======================requestCode:" + requestCode + "; resultCode:" + resultCode);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void onDestroy() {
		// The player is shut down before the base class finishes destroying the activity.
		mUnityPlayer.quit();
		super.onDestroy();
	}

	// Pause Unity
	protected void onPause() {
		super.onPause();
		// The base class is paused first and the player afterwards, the reverse of the order used
		// in onResume.
		mUnityPlayer.pause();
	}

	// Resume Unity
	protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();
	}

	// Notify Unity of the configuration change.
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	// Notify Unity of the focus change.
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	// Force event injection of multiple key events by overriding dispatchKeyEvent().
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_MULTIPLE events bypass normal dispatch; down and up events follow the normal
		// path and reach the onKeyDown and onKeyUp overrides below, which inject them too.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		else
			return super.dispatchKeyEvent(event);
	}

	// Pass any events not handled by (unfocused) views straight to UnityPlayer
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The player's return value decides whether the key counts as handled, so unhandled keys
		// such as Back fall through to no other handling here.
		return mUnityPlayer.injectEvent(event);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	/**
	 * Touches that no view consumed arrive here and go to the player unchanged.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	/**
	 * Generic motion events, such as joystick and mouse input, take the same injection path as
	 * touches.
	 */
	public boolean onGenericMotionEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

}
