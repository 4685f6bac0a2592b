/*
 * Checks that EncryptionTool round-trips a value and rejects bad input. The output must decrypt
 * even with a fresh tool built on the same context, and another context or malformed Base64 must
 * be refused.
 */
package com.sap.encryption.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.security.nw.lps.LPSException;

import org.junit.jupiter.api.Test;

class EncryptionToolTest {

	@Test
	void decryptionGivesBackWhatEncryptProtected() {
		EncryptionTool tool = new EncryptionTool("test");
		String first = tool.encrypt("p4ssw0rd");
		String second = tool.encrypt("p4ssw0rd");
		// Two encryptions of the same value must differ, so encryption must not be deterministic.
		assertNotEquals(first, second);
		assertEquals("p4ssw0rd", tool.decryption(first));
		assertEquals("p4ssw0rd", new EncryptionTool("test").decryption(second));
	}

	@Test
	void anotherContextIsRefused() {
		String secret = new EncryptionTool("test").encrypt("p4ssw0rd");
		assertThrows(LPSException.class, () -> new EncryptionTool("other").decryption(secret));
	}

	@Test
	void malformedBase64IsRefused() {
		assertThrows(IllegalArgumentException.class, () -> new EncryptionTool("test").decryption("not*base64"));
	}
}
