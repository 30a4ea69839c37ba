// Part of the game SDK, which a game ships beside this plug-in: the sign-in result that Gson
// parses from the SDK's JSON.
package com.prirarel.lib.provision;

public class Response {

	private String session;

	public String getSession() {
		return session;
	}
}
