// Stand-in for the Unity engine's player, which is not rebuilt here. A plain view that the
// activity shows; each call that reaches it is written to Android's log under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.view.View;

public class UnityPlayer extends View {

	static String LOGTAG = "Unity";

	public static Activity currentActivity;

	// Messages to the game's scripts: object, method and text.
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(LOGTAG, gameObject + "." + method + " " + message);
	}

	public UnityPlayer(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	// The Unity build's settings: none here, so the activity's defaults apply.
	public Bundle getSettings() {
		return new Bundle();
	}

	public void pause() {
		Log.i(LOGTAG, "pause");
	}

	public void resume() {
		Log.i(LOGTAG, "resume");
	}

	public void quit() {
		Log.i(LOGTAG, "quit");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.i(LOGTAG, "configurationChanged " + newConfig);
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i(LOGTAG, "windowFocusChanged " + hasFocus);
	}

	// Unity consumes every key and motion event it is given.
	public boolean injectEvent(InputEvent event) {
		Log.i(LOGTAG, "injectEvent " + event);
		return true;
	}
}
