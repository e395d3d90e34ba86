/*
 * Turns Base64 text into bytes and reports bad input as a checked exception.
 */
package com.fensaria.greatsolitaire.util;

/**
 * Decodes the store's Base64 keys and signatures with the JDK's decoder.
 */
public class Base64 {
	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			// The basic decoder rejects line breaks and any character outside the Base64 alphabet.
			return java.util.Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
