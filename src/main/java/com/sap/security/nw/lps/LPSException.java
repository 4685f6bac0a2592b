package com.sap.security.nw.lps;

/**
 * <p>
 * LPSException is thrown for LPS errors: bad input (code 1), a native library
 * error (code 12), or the nonzero code that the native call returned.
 * </p>
 */
public class LPSException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The <code>returnCode</code> represents the LPS return code.
	 */
	private final int returnCode;

	/**
	 * @param returnCode
	 *            the LPS return code.
	 * @param message
	 *            the error message.
	 */
	public LPSException(int returnCode, String message) {
		super(message);
		this.returnCode = returnCode;
	}

	/**
	 * @return the LPS return code.
	 */
	public int getReturnCode() {
		return returnCode;
	}
}
