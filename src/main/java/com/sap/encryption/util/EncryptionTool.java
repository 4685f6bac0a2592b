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
	 * @param orignal  the target protected data
	 * @return  the protected data, Base64 encoded
	 */
	public String encrypt(final String orignal) {
		LocalProtectedStorage utilty = LocalProtectedStorage.getInstance(context);
		// The restriction is null, so decryption needs only the same context; the protected bytes
		// are Base64 encoded to travel as text.
		LPSProtectResult result = utilty.protectData(orignal.getBytes(), null);
		byte[] base64Screte = Base64.getEncoder().encode(result.protdata);
		return new String(base64Screte);
	}
	
	/**
	 * Unprotect a protected secret 
	 * 
	 * @param secrete  the protected secret, Base64 encoded
	 * @return the result in the plain text 
	 */
	public String decryption(final String secrete) {
		// Input must be the Base64 text from encrypt; malformed Base64 makes the decoder throw
		// IllegalArgumentException.
		byte[] orgialText = Base64.getDecoder().decode(secrete.getBytes());
		LocalProtectedStorage utilty = LocalProtectedStorage.getInstance(context);
		LPSUnprotectResult plainText = utilty.unprotectData(orgialText);
		return new String(plainText.unprotdata);
	}
}
