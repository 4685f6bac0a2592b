/*
 * Reads a mode flag and a value from the command line, then prints either the value protected
 * under a fixed context as Base64 text, or the plain text recovered from such text.
 */
package com.sap.sme.tc;

import com.sap.encryption.util.EncryptionTool;

public class Encryptor {

	/**
	 * Nineteen characters, within the 20-character context limit that protectData and
	 * unprotectData check.
	 */
	private static final String LPS_CTX = "tenantconfiguration";

	/**
	 * Main method to parse the input argument.
	 *
	 * @param args
	 *            command argument input.
	 */
	public static void main(String[] args) {

		// Help appears only for fewer than two arguments, so "-h" alone shows it; an unrecognized
		// flag with a value prints nothing.
		if (args.length < 2) {
			Encryptor.printHelp();
		} else {
			if (args[0].equalsIgnoreCase("--encryption") || args[0].equalsIgnoreCase("-e")) {
				String secret = new EncryptionTool(LPS_CTX).encrypt(args[1]);
				System.out.println(secret);
			}
			if (args[0].equalsIgnoreCase("--decryption") || args[0].equalsIgnoreCase("-d")) {
				String plainText = new EncryptionTool(LPS_CTX).decryption(args[1]);
				System.out.println(plainText);
			}
		}
	}

	/**
	 * Print out the help information to the console.
	 */
	private static void printHelp() {
		System.out.println(" the usage of the encryption tool");
		System.out.println(" -h | --help : to show the help");
		System.out.println(" -e | --encryption  value: encrypt the value to secret");
		System.out.println(" -d | --decryption  secret : decryption the value to plain String");
	}
}
