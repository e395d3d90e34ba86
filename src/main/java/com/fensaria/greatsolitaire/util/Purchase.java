/*
 * Holds one store purchase. The constructor parses the JSON once to pull out the sku and token,
 * and keeps the raw text and signature as given.
 */
package com.fensaria.greatsolitaire.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its data (JSON with the product id and the purchase token)
 * and the store's signature of that data.
 */
public class Purchase {
	private final String originalJson;
	private final String sku;
	private final String token;
	private final String signature;

	public Purchase(String originalJson, String signature) throws JSONException {
		// org.json's getString throws when a key is missing, so a Purchase always has both sku and
		// token.
		JSONObject json = new JSONObject(originalJson);
		// Kept exactly as received, because a signature covers these exact characters; even one
		// added space no longer matches.
		this.originalJson = originalJson;
		this.sku = json.getString("productId");
		this.token = json.getString("purchaseToken");
		this.signature = signature;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getSignature() {
		return signature;
	}
}
