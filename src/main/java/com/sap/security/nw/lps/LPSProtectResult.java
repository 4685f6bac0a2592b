package com.sap.security.nw.lps;

/**
 * <p>
 * LPSProtectResult holds the result of {@link LocalProtectedStorage#protectData(byte[], String)}.
 * </p>
 */
public class LPSProtectResult {

	/**
	 * The <code>protdata</code> represents the protected data.
	 */
	public final byte[] protdata;

	/**
	 * The <code>protectionLevel</code> represents the protection level used.
	 */
	public final int protectionLevel;

	/**
	 * @param protdata
	 *            the protected data.
	 * @param protectionLevel
	 *            the protection level used.
	 */
	public LPSProtectResult(byte[] protdata, int protectionLevel) {
		this.protdata = protdata;
		this.protectionLevel = protectionLevel;
	}
}
