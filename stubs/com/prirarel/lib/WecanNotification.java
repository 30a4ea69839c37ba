// Part of the game SDK, which a game ships beside this plug-in: the names of its results.
package com.prirarel.lib;

public class WecanNotification {

	public static final String afterLoginAccount = "afterLoginAccount";
	public static final String afterLoginFacebook = "afterLoginFacebook";
	public static final String afterLoginGoogle = "afterLoginGoogle";
	public static final String afterLoginGuest = "afterLoginGuest";
	public static final String afterRegister = "afterRegister";
	public static final String afterAccountRetrieve = "afterAccountRetrieve";
	public static final String afterAccountBind = "afterAccountBind";
	public static final String afterMobileValidation = "afterMobileValidation";
	public static final String afterPurchase = "afterPurchase";
	public static final String afterFailedPurchase = "afterFailedPurchase";
	public static final String afterCancelPurchase = "afterCancelPurchase";
	public static final String afterLogout = "afterLogout";
	public static final String afterCloseSDK = "afterCloseSDK";
	public static final String assistive_displayed = "assistive_displayed";
}
