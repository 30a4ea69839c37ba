// Part of the game SDK, which a game ships beside this plug-in: a Runnable that carries the
// result handed to it.
package com.prirarel.lib;

public abstract class ApiCallBack<T> implements Runnable {

	private T returnObject;

	public T getReturnObject() {
		return returnObject;
	}

	public void setReturnObject(T returnObject) {
		this.returnObject = returnObject;
	}
}
