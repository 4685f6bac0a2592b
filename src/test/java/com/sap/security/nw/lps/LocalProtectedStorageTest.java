/*
 * Exercises LocalProtectedStorage through its public calls. It covers a protect/unprotect round
 * trip, refusal of altered input, the length limits on context, data and restriction, and the
 * static level and fallback checks.
 */
package com.sap.security.nw.lps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LocalProtectedStorageTest {

	private final LocalProtectedStorage storage = LocalProtectedStorage.getInstance("test");

	@Test
	void protectedDataWithRestrictionUnprotects() {
		LPSProtectResult result = storage.protectData("secret1".getBytes(), "node-1");
		// A separate instance for the same context must unprotect, so unprotecting cannot rely on
		// the protecting instance.
		LPSUnprotectResult plain = LocalProtectedStorage.getInstance("test").unprotectData(result.protdata);
		assertArrayEquals("secret1".getBytes(), plain.unprotdata);
		assertEquals(LocalProtectedStorage.getProtectionLevel(), result.protectionLevel);
		assertEquals(result.protectionLevel, plain.protectionLevel);
	}

	@Test
	void alteredDataIsRefused() {
		byte[] protdata = storage.protectData("secret1".getBytes(), "node-1").protdata;
		// the restriction, the cipher text and the tag
		for (int i : new int[] { 3, protdata.length - 20, protdata.length - 1 }) {
			byte[] altered = protdata.clone();
			// Flipping one bit at each position must make unprotect fail.
			altered[i] ^= 1;
			assertThrows(LPSException.class, () -> storage.unprotectData(altered));
		}
		assertThrows(LPSException.class, () -> storage.unprotectData(new byte[] { 1, 0 }));
	}

	@Test
	void limitsAreChecked() {
		// A null context is bad input, giving return code 1.
		assertEquals(1, assertThrows(LPSException.class, () -> LocalProtectedStorage.getInstance(null)).getReturnCode());
		// Creating an instance with this 21-character context succeeds; the failure comes only on
		// protect and unprotect.
		LocalProtectedStorage longContext = LocalProtectedStorage.getInstance("a context of 21 chars");
		assertThrows(LPSException.class, () -> longContext.protectData(new byte[1], null));
		assertThrows(LPSException.class, () -> longContext.unprotectData(new byte[1]));
		// Data of 65536 bytes and a 1024-character restriction are accepted; one more data byte
		// gives LPSExceptionDataError.
		assertThrows(LPSExceptionDataError.class, () -> storage.protectData(new byte[65537], null));
		storage.protectData(new byte[65536], "r".repeat(1024));
		LPSException e = assertThrows(LPSException.class, () -> storage.protectData(new byte[1], "r".repeat(1025)));
		// An over-long restriction raises the base class, not the data-error subclass.
		assertSame(LPSException.class, e.getClass());
		assertThrows(LPSException.class, () -> storage.protectData(null, null));
		assertThrows(LPSException.class, () -> storage.unprotectData(null));
	}

	@Test
	void infoAndFallback() {
		int level = LocalProtectedStorage.getProtectionLevel();
		assertFalse(LocalProtectedStorage.getInfo().isEmpty());
		assertFalse(LocalProtectedStorage.isFallback());
		assertFalse(LocalProtectedStorage.isFallback(level));
		// A level above the current one counts as fallback.
		assertTrue(LocalProtectedStorage.isFallback(level + 1));
	}
}
