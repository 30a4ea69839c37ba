// Part of the game SDK, which a game ships beside this plug-in: the bus on which the SDK posts
// its results to the callbacks registered under each result's name.
package com.prirarel.lib;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseMethod {

	private static final Map<String, List<ApiCallBack>> receivers = new HashMap<>();

	private static final Gson gson = new Gson();

	public static synchronized void listenReceiver(String name, ApiCallBack callBack) {
		receivers.computeIfAbsent(name, key -> new ArrayList<>()).add(callBack);
	}

	// Hands the result to each callback registered under the name and runs it on the main thread.
	@SuppressWarnings("unchecked")
	public static synchronized void post(String name, Object result) {
		Handler main = new Handler(Looper.getMainLooper());
		for (ApiCallBack callBack : receivers.getOrDefault(name, new ArrayList<>())) {
			callBack.setReturnObject(result);
			main.post(callBack);
		}
	}

	public static Gson getGson() {
		return gson;
	}
}
