package com.sap.security.nw.lps;

/**
 * <p>
 * LPSUnprotectResult holds the result of {@link LocalProtectedStorage#unprotectData(byte[])}.
 * </p>
 */
public class LPSUnprotectResult {

	/**
	 * The <code>unprotdata</code> represents the unprotected data.
	 */
	public final byte[] unprotdata;

	/**
	 * The <code>protectionLevel</code> represents the level the data was
	 * protected at.
	 */
	public final int protectionLevel;

	/**
	 * @param unprotdata
	 *            the unprotected data.
	 * @param protectionLevel
	 *            the level the data was protected at.
	 */
	public LPSUnprotectResult(byte[] unprotdata, int protectionLevel) {
		this.unprotdata = unprotdata;
		this.protectionLevel = protectionLevel;
	}
}
