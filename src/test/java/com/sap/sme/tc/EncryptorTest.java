/*
 * Runs Encryptor's main as a command-line program and checks what it prints: encrypted output is
 * Base64 that decrypts back, and -h prints the usage text.
 */
package com.sap.sme.tc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class EncryptorTest {

	/** Runs the program and returns what it printed. */
	private static String run(String... args) {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured by swapping System.out; the finally restores it even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			Encryptor.main(args);
		} finally {
			System.setOut(console);
		}
		return printed.toString().trim();
	}

	@Test
	void encryptionThenDecryptionGivesTheValueBack() {
		String secret = run("-e", "some secret");
		assertTrue(secret.matches("[A-Za-z0-9+/]+=*"), secret);
		assertEquals("some secret", run("--decryption", secret));
	}

	@Test
	void fewerThanTwoArgumentsPrintTheHelp() {
		assertTrue(run("-h").startsWith("the usage of the encryption tool"));
	}
}
