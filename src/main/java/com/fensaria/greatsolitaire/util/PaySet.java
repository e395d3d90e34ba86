/*
 * Constants shared by the purchase verification. They hold the result codes VerifyAsyncTask
 * returns, the pay mode that picks its connection branch, and the codes sent in each request.
 */
package com.fensaria.greatsolitaire.util;

public interface PaySet {
	
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAIL = 1;
	public static final int RESULT_CONNECT_FAIL = 2;
	
	public static final int PAY_MODE_OFFICIAL = 0;
	public static final int PAY_MODE_TEST = 1;
	
	/**
	 * Set to official mode, so VerifyAsyncTask takes its HTTPS branch and sends "0" as the sandbox
	 * field.
	 */
	public static final int NOW_PAY_MODE = PAY_MODE_OFFICIAL;
	
	public static final int PLATFORM_CODE = 6;
	public static final int STORE_CODE = 1;
	
	public static final String IAP_TEST_URL = "http://10.2.64.3:60080/VerifyReceipt/__VerifyReceipt.php";
	/**
	 * The system property pay.url replaces the default when set, and both connection branches read
	 * this value.
	 */
	public static final String IAP_OFFICIAL_URL = System.getProperty("pay.url", "https://pay.gamestudio.example/VerifyReceipt/__VerifyReceipt.php");

	public static final String GAME_CODE = "com.fensaria.greatsolitaire";
}
