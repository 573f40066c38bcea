package com.mellabex.library.customer;

/**
 * Constant keys for the login and register screens.
 */
public class LoginRegister{
	
	/**
	 * Constant key for login tab.
	 */
	public static final String LOGIN_TAB = "login_tab";
	/**
	 * Constant key for register tab.
	 */
	public static final String REGISTER_TAB = "register_tab";
	/**
	 * Constant key for showing sign in page.
	 */
	public static final String SIGN_IN = "sign_in";
}
