/*
 * Static map from SKU to signed purchase data. The data is stored before verification, then read
 * and removed by VerifyAsyncTask while it builds its request.
 */
package com.fensaria.greatsolitaire.util;

import java.util.HashMap;

public class PayChecker {
	public static HashMap pay_signed_data = new HashMap(); 
	
	public static void addSignData(String sku, String signedData){
		pay_signed_data.put(sku, signedData);
	}
	
	public static String getSignData(String sku){
		return (String) pay_signed_data.get(sku);
	}
	
	public static void removeSignData(String sku){
		pay_signed_data.remove(sku);
	}
}
