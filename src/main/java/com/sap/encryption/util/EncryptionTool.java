package com.sap.encryption.util;

import com.sap.security.nw.lps.LPSProtectResult;
import com.sap.security.nw.lps.LPSUnprotectResult;
import com.sap.security.nw.lps.LocalProtectedStorage;

import java.util.Base64;

public class EncryptionTool {

	private final String context;

	public EncryptionTool(final String context) {
		this.context = context;
	}

	/**
	 * To protect some secure data.
	 * 
	 * @param original  the target protected data
	 * @return  the protected data, Base64 encoded
	 */
	public String encrypt(final String original) {
		LocalProtectedStorage storage = LocalProtectedStorage.getInstance(context);
		// The restriction is null, so decryption needs only the same context; the protected bytes
		// are Base64 encoded to travel as text.
		LPSProtectResult result = storage.protectData(original.getBytes(), null);
		byte[] base64Secret = Base64.getEncoder().encode(result.protdata);
		return new String(base64Secret);
	}
	
	/**
	 * Unprotect a protected secret 
	 * 
	 * @param secret  the protected secret, Base64 encoded
	 * @return the result in the plain text 
	 */
	public String decryption(final String secret) {
		// Input must be the Base64 text from encrypt; malformed Base64 makes the decoder throw
		// IllegalArgumentException.
		byte[] protectedData = Base64.getDecoder().decode(secret.getBytes());
		LocalProtectedStorage storage = LocalProtectedStorage.getInstance(context);
		LPSUnprotectResult plainText = storage.unprotectData(protectedData);
		return new String(plainText.unprotdata);
	}
}
