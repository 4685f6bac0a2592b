package com.sap.security.nw.lps;

/**
 * <p>
 * LPSExceptionDataError is thrown when the data handed to LPS is invalid, for
 * example longer than allowed.
 * </p>
 */
public class LPSExceptionDataError extends LPSException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param returnCode
	 *            the LPS return code.
	 * @param message
	 *            the error message.
	 */
	public LPSExceptionDataError(int returnCode, String message) {
		super(returnCode, message);
	}
}
