/*
 * Checks a purchase's signed data against its signature using an RSA public key supplied as Base64
 * text. verifyPurchase rejects null data or an empty signature, builds the key with
 * generatePublicKey, then passes both strings to verify, which runs SHA1withRSA over the data's
 * bytes. A bad key string surfaces as an IllegalArgumentException from generatePublicKey. verify
 * turns every checked failure into a logged false.
 */
package com.fensaria.greatsolitaire.util;

import android.text.TextUtils;

import com.fensaria.greatsolitaire.GameLog;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods. For a secure implementation, all of this code
 * should be implemented on a server that communicates with the application on
 * the device. For the sake of simplicity and clarity of this example, this code
 * is included here and is executed on the device. If you must verify the
 * purchases on the phone, you should obfuscate this code to make it harder for
 * an attacker to replace the code with stubs that treat all purchases as
 * verified.
 */
public class Security {

	private static final String TAG = "IABUtil/Security";

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * Generates a PublicKey instance from a string containing the Base64-encoded
	 * public key.
	 * 
	 * @param encodedPublicKey
	 *            Base64-encoded public key
	 * @throws IllegalArgumentException
	 *             if encodedPublicKey is invalid
	 */
	public static PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			// Base64 here is this package's own decoder, whose Base64DecoderException is caught
			// below. The decoded bytes must form an X.509 public key encoding, or
			// InvalidKeySpecException follows.
			byte[] decodedKey = Base64.decode(encodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// "RSA" is guaranteed to be available.
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
            GameLog.logWarning("pay","Invalid key specification.");
			throw new IllegalArgumentException(e);
		} catch (Base64DecoderException e) {
            GameLog.logWarning("pay","Base64 decoding failed.");
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Verifies that the signature from the server matches the computed signature
	 * on the data. Returns true if the data is correctly signed.
	 * 
	 * @param publicKey
	 *            public key associated with the developer account
	 * @param signedData
	 *            signed data from server
	 * @param signature
	 *            server signature
	 * @return true if the data and signature match
	 */
	public static boolean verify(PublicKey publicKey, String signedData, String signature) {
		Signature sig;
		try {
			sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(publicKey);
			// getBytes() without a charset uses the platform default encoding, so the data must
			// encode to exactly the bytes that were signed.
			sig.update(signedData.getBytes());
			// A malformed signature string throws Base64DecoderException and lands in the catch
			// below, which also gives false.
			if (!sig.verify(Base64.decode(signature))) {
                GameLog.logWarning("pay","Signature verification failed.");
				return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
            GameLog.logWarning("pay","NoSuchAlgorithmException.");
		} catch (InvalidKeyException e) {
            GameLog.logWarning("pay","Invalid key specification.");
		} catch (SignatureException e) {
            GameLog.logWarning("pay","Signature exception.");
		} catch (Base64DecoderException e) {
            GameLog.logWarning("pay","Base64 decoding failed.");
		}
		// Reached only after one of the catches above, so every exception path reports an
		// unverified purchase.
		return false;
	}

	/**
	 * Verifies that the signature from the server matches the computed signature
	 * on the data. Returns true if the data is correctly signed.
	 * 
	 * @param base64PublicKey
	 *            public key associated with the developer account
	 * @param signedData
	 *            signed data from server
	 * @param signature
	 *            server signature
	 * @return true if the data and signature match
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		String key = base64PublicKey;
		if (signedData == null) {
			GameLog.logWarning(TAG, "data is null");
			return false;
		}
		boolean verified = false;
		if (TextUtils.isEmpty(signature)) {
			GameLog.logWarning(TAG, "signature is empty");
			return false;
		}
		// An undecodable key throws IllegalArgumentException from here to the caller instead of
		// returning false.
		PublicKey publicKey = Security.generatePublicKey(key);
		verified = Security.verify(publicKey, signedData, signature);
		if (!verified) {
            GameLog.logError("pay","signature does not match data.");
			return false;
		}
		
		// Logs the full data and signature, and only on a successful check.
		GameLog.logDebug("pay","signedData:" + signedData + " signature:" + signature);
		return true;
	}
}
