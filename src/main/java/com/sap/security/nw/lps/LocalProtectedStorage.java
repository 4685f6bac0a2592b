package com.sap.security.nw.lps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * <p>
 * LocalProtectedStorage is used for protecting and unprotecting sensitive
 * data through the native sapcrypto library.
 * </p>
 * 
 * <p>
 * <b>Sample Invocations:</b><br>
 * </p>
 * ProtectProcess:
 * 
 * <pre>
 * LocalProtectedStorage s = LocalProtectedStorage.getInstance(&quot;TEST&quot;);
 * LPSProtectResult pResult = s.protectData(&quot;secret1&quot;.getBytes(), &quot;&quot;);
 * byte[] Pdata = pResult.protdata;
 * </pre>
 * 
 * UnprotectProcess:
 * 
 * <pre>
 * LPSUnprotectResult uResult = s.unprotectData(Pdata);
 * byte[] Udata = uResult.unprotdata;
 * </pre>
 * 
 */
// CHECKSTYLE:OFF
public class LocalProtectedStorage {

	// CHECKSTYLE:ON

	/**
	 * Class Location.
	 */
	private static final String LOCATION = LocalProtectedStorage.class.getName();

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(LOCATION);

	// LPS Internal definitions
	// Operation codes passed to the native call
	/**
	 * The <code>SAPLPS_OPCODE_VERSION</code> represents JNI Version.
	 */
	private static final int SAPLPS_OPCODE_VERSION = 1;
	/**
	 * The <code>SAPLPS_OPCODE_GET_INFO</code> represents return information
	 * about an LPS library instance.
	 */
	private static final int SAPLPS_OPCODE_GET_INFO = 2;
	/**
	 * The <code>SAPLPS_OPCODE_IS_FALLBACK</code> represents operation
	 * requests to know about the fallback level being used at the moment or an
	 * specific fallback level.
	 */
	private static final int SAPLPS_OPCODE_IS_FALLBACK = 8;
	/**
	 * The <code>SAPLPS_OPCODE_PROTECT</code> represents that protect
	 * operation is done.
	 */
	private static final int SAPLPS_OPCODE_PROTECT = 16;
	/**
	 * The <code>SAPLPS_OPCODE_UN_PROTECT</code> represents that unprotect
	 * operation is done.
	 */
	private static final int SAPLPS_OPCODE_UN_PROTECT = 32;
	/**
	 * The <code>jni library</code> represents jni library name.
	 */
	private static final String jniLibrary = "sapcrypto";
	/**
	 * The <code>minimum jni version</code> represents minimum jni version.
	 */
	private static final int jniMinVersion = 1;

	/**
	 * The <code>lpsversion</code> represents LPS library version.
	 */
	private static int lpsversion = -1;

	/** LPSSUBDIR. */
	private static String LPSSUBDIR;

	/** LPSLIBRARY. */
	private static String LPSLIBRARY;

	// Load the native library containing the LPS implementation
	static {
		// The resource subdirectory and file name come from os.name; an unrecognized system uses
		// subdirectory "." with a .so name.
		String osname = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
		File temp = null;
		LOGGER.info(LOCATION + ": Before loading   : " + jniLibrary);
		LOGGER.info(LOCATION + ": Operation system : " + System.getProperty("os.name"));
		LOGGER.info(LOCATION + ": OS architecture  : " + System.getProperty("os.arch"));
		LOGGER.info(LOCATION + ": OS version       : " + System.getProperty("os.version"));
		LOGGER.info(LOCATION + ": Java version     : " + System.getProperty("java.version"));
		if (osname.indexOf("windows") >= 0) {
			LPSSUBDIR = "windows";
			LPSLIBRARY = "sapcrypto.dll";
		} else if (osname.indexOf("linux") >= 0) {
			LPSSUBDIR = "linux";
			LPSLIBRARY = "libsapcrypto.so";
		} else if (osname.indexOf("sun") >= 0) {
			LPSSUBDIR = "sun";
			LPSLIBRARY = "libsapcrypto.so";
		} else if (osname.indexOf("aix") >= 0) {
			LPSSUBDIR = "aix";
			LPSLIBRARY = "libsapcrypto.so";
		} else if (osname.indexOf("hp") >= 0) {
			LPSSUBDIR = "hp";
			// On HP only IA64 uses a .so file; other architectures get the .sl suffix.
			if (!System.getProperty("os.arch").startsWith("IA64")) {
				LPSLIBRARY = "libsapcrypto.sl";
			} else {
				LPSLIBRARY = "libsapcrypto.so";
			}
		} else if (osname.indexOf("mac") >= 0) {
			LPSSUBDIR = "mac";
			LPSLIBRARY = "libsapcrypto.jnilib";
		} else {
			LPSSUBDIR = ".";
			LPSLIBRARY = "libsapcrypto.so";
		}
		try {
			// Lookup order is the context class loader with and without a leading slash, then this
			// class's loader, then the system loader, all for /jni/<subdir>/<os.arch>/<library>,
			// for example jni/linux/amd64/libsapcrypto.so.
			InputStream inImplicit = Thread.currentThread().getContextClassLoader().getResourceAsStream(
					"/jni/" + LPSSUBDIR + "/" + System.getProperty("os.arch") + "/" + LPSLIBRARY);
			if (inImplicit == null) {
				// ClassLoader resource names take no leading slash, so this retries the same path
				// without it.
				inImplicit = Thread.currentThread().getContextClassLoader().getResourceAsStream(
						"jni/" + LPSSUBDIR + "/" + System.getProperty("os.arch") + "/" + LPSLIBRARY);
			}
			if (inImplicit == null) {
				inImplicit = LocalProtectedStorage.class.getResourceAsStream(
						"/jni/" + LPSSUBDIR + "/" + System.getProperty("os.arch") + "/" + LPSLIBRARY);
			}
			if (inImplicit == null) {
				inImplicit = ClassLoader.getSystemResourceAsStream("jni/" + LPSSUBDIR + "/" + System.getProperty("os.arch") + "/" + LPSLIBRARY);
			}
			if (inImplicit != null && inImplicit.available() > 0) {
				// Copy the bundled library to a temporary file and load it from there
				temp = File.createTempFile("jni", LPSLIBRARY, new File(System.getProperty("java.io.tmpdir")));
				temp.deleteOnExit();
				try (InputStream in = inImplicit; FileOutputStream fo = new FileOutputStream(temp)) {
					byte[] buffer = new byte[65536];
					int bytesRead;
					while ((bytesRead = in.read(buffer)) > 0) {
						fo.write(buffer, 0, bytesRead);
					}
				}
				System.load(temp.getCanonicalPath());
				LOGGER.info(LOCATION + ": After loading JNI: " + temp.getCanonicalPath());
			} else {
				LOGGER.info(LOCATION + ": java.library.path: " + System.getProperty("java.library.path"));
				// Without a bundled copy, loadLibrary maps sapcrypto to the platform file name and
				// searches java.library.path; LPSLIBRARY is reset only for the log lines.
				System.loadLibrary(jniLibrary);
				LPSLIBRARY = jniLibrary;
				LOGGER.info(LOCATION + ": After loading JNI: " + LPSLIBRARY);
			}
			LOGGER.info(LOCATION + ": " + LPSLIBRARY + " loaded ok");
		} catch (Throwable t) {
			// Load failures are only logged, so the class still initializes; lpsversion then stays
			// -1 and every constructor call retries the native call and reports the failure as
			// LPSException code 12.
			if (temp != null) {
				temp.delete();
			}
			LOGGER.severe(LOCATION + ": Error loading JNI: " + t.getMessage());
			LOGGER.severe(LOCATION + ": Could not load dynamic library " + jniLibrary);
		}
	}

	/* this class instance context (from getInstance). */
	private String context;

	/**
	 * Private constructor - used to enforce use of factory method.
	 */
	private LocalProtectedStorage(String context)
			throws LPSException {
		if (context == null) {
			throw new LPSException(1, "No context provided");
		}
		this.context = context;
		Object[] ret = null;
		// The interface version is checked once per JVM and cached in the static field; -1 means
		// the native library has not answered yet.
		if (lpsversion == -1) {
			try {
				ret = sapJniLps(LocalProtectedStorage.SAPLPS_OPCODE_VERSION, null);
			} catch (Throwable ie) {
				throw new LPSException(12, "JNI library error: " + ie.getMessage());
			}
			validateJni(ret);
			// Element 2 carries the interface version; anything below jniMinVersion refuses the
			// instance; only an accepted version is cached.
			int version = ((Integer) ret[2]).intValue();
			if (version < jniMinVersion) {
				throw new LPSException(12,
						"JNI interface version " + version + ", but this Java class requires at least version " + jniMinVersion);
			}
			lpsversion = version;
		}
	}

	/**
	 * <p>
	 * Get an instance of the LocalProtectedStorage.
	 * </p>
	 *
	 * @param context
	 *            a string specified context information, the specified context
	 *            cannot be null and must be at most 20 characters.
	 *
	 * @return An object representing an instance of the
	 *         LocalProtectedStorage utility class.
	 */
	public static LocalProtectedStorage getInstance(String context) {
		// Every call builds a new instance, and only the version check is shared; a null context
		// throws LPSException code 1.
		return new LocalProtectedStorage(context);
	}

	/**
	 * <p>
	 * Check if a fallback is present for the indicated level.
	 * </p>
	 *
	 * @param lpsProtectionLevel
	 *            int that indicates level to check for
	 * @return true, if a fallback is used for the specified protection level
	 * @throws LPSException
	 *             An object representing the exception thrown for LPS
	 *             Internal errors.
	 */
	public static boolean isFallback(int lpsProtectionLevel)
			throws LPSException {
		int[] iarray = new int[] { lpsProtectionLevel };
		Object[] in = new Object[] { iarray };
		Object[] out = sapJniLps(SAPLPS_OPCODE_IS_FALLBACK, in);
		validateJni(out);
		// A fallback is reported as the string X in element 2, compared case-insensitively; any
		// other value means false.
		return ((String) out[2]).equalsIgnoreCase("X");
	}

	/**
	 * Check if a fallback is used for current level.
	 *
	 * @return true, if a fallback is used for the current protection level
	 *
	 * @throws LPSException
	 *             An object representing the exception thrown for LPS
	 *             Internal errors.
	 */
	public static boolean isFallback()
			throws LPSException {
		return isFallback(getProtectionLevel());

	}

	/**
	 * <p>
	 * To get the LPS current protected level
	 * </p>
	 *
	 * @return LPS current protected level
	 *
	 * @throws LPSException
	 *             An object representing the exception thrown for LPS
	 *             Internal errors.
	 */
	public static int getProtectionLevel()
			throws LPSException {
		Object[] out = sapJniLps(SAPLPS_OPCODE_GET_INFO, null);
		validateJni(out);
		// GET_INFO returns the level in element 2 and the info text in element 3, so four elements
		// are required.
		if (out.length < 4) {
			throw new LPSException(1, "JNI returned wrong number of objects");
		}
		return ((Integer) out[2]).intValue();
	}

	/**
	 * <p>
	 * To get the LPS library information
	 * </p>
	 *
	 * @return the LPS library information
	 *
	 * @throws LPSException
	 *             An object representing the exception thrown for LPS
	 *             Internal errors.
	 */
	public static String getInfo()
			throws LPSException {
		Object[] out = sapJniLps(SAPLPS_OPCODE_GET_INFO, null);
		validateJni(out);
		if (out.length < 4) {
			throw new LPSException(1, "JNI returned wrong number of objects");
		}
		return (String) out[3];
	}

	/**
	 * <p>
	 * Protects the given raw data for the specified context. The protected
	 * data returned as LPSProtectResult object of the given information, which
	 * can lastly be unprotected by function unprotectData.
	 * </p>
	 *
	 * @param rawdata
	 *            byte array with data to protect with byte length of at most
	 *            65536.
	 * @param restriction
	 *            string to to fix an instance to protect during related memory
	 *            protection calls, the string specified as restriction may
	 *            be null and must be at most 1024 characters.
	 *
	 * @return LPSProtectResult object after successfully protected the data
	 *            byte array.
	 * @throws LPSException
	 *             An object representing the exception thrown for LPS
	 *             Internal errors.
	 */
	public LPSProtectResult protectData(byte[] rawdata, String restriction)
			throws LPSException {
		// Limits checked before the native call: context at most 20 characters, data at most 65536
		// bytes, restriction null or at most 1024 characters; oversized data raises
		// LPSExceptionDataError rather than plain LPSException.
		if (this.context.length() > 20) {
			throw new LPSException(1, "Context too long");
		}
		if (rawdata != null && rawdata.length > 65536) {
			throw new LPSExceptionDataError(1, "Invalid raw data length. " + "Allowed: " + "65536" + "\t"
					+ "Current data has: " + rawdata.length);
		}
		if (restriction != null && restriction.length() > 1024) {
			throw new LPSException(1, "Invalid restriction length. " + "Allowed: " + "1024" + "\t"
					+ "Current data has: " + restriction.length());
		}
		// Null data is rejected here, since the length check above skips null.
		if (rawdata == null) {
			throw new LPSException(1, "No raw data provided, parameter is NULL");
		}
		// Passed by position to the native call as context, restriction, data.
		Object[] in = new Object[] { context, restriction, rawdata };
		Object[] out = sapJniLps(SAPLPS_OPCODE_PROTECT, in);
		validateJni(out);
		// Element 3 holds the protected bytes and element 2 an integer the result carries
		// alongside them.
		return new LPSProtectResult((byte[]) out[3], ((Integer) out[2]).intValue());
	}

	/**
	 * Unprotects the given protected data for the specified context. The
	 * unprotected data returned as LPSUnprotectResult object of the given
	 * information.
	 *
	 * @param protdata
	 *            byte array with protected data to unprotect.
	 *
	 * @return LPSUnprotectResult object after successfully unprotected the
	 *          data.
	 */
	public LPSUnprotectResult unprotectData(byte[] protdata) {
		if (this.context.length() > 20) {
			throw new LPSException(1, "Context too long");
		}
		if (protdata == null) {
			throw new LPSException(1, "No data provided, parameter is NULL");
		}
		// Unprotect passes no restriction, only the context and the data.
		Object[] in = new Object[] { context, protdata };
		Object[] out = sapJniLps(SAPLPS_OPCODE_UN_PROTECT, in);
		validateJni(out);

		return new LPSUnprotectResult((byte[]) out[3], ((Integer) out[2]).intValue());
	}

	/**
	 * Every native reply must hold a return code at element 0 and a message at element 1; a
	 * nonzero code is rethrown as LPSException with that code and message.
	 */
	private static void validateJni(Object[] returnObject)
			throws LPSException {
		if (returnObject == null) {
			throw new LPSException(1, "Fatal error occurred when calling jni");
		}
		if (!(returnObject instanceof Object[]) || returnObject.length < 2) {
			throw new LPSException(1, "Invalid return object retrieved from jni");
		}
		// Element 0 holds the return code, element 1 the error message
		int rc = ((Integer) returnObject[0]).intValue();
		if (rc != 0) {
			throw new LPSException(rc, (String) returnObject[1]);
		}
	}

	/**
	 * <p>
	 * The sapJniLps is the native entry point into the loaded library.
	 * </p>
	 * @param opcode
	 *            the opcode can be used to identify different operation.
	 * @param args
	 *            the input arguments of the protection and unprotection.
	 *
	 * @return Object[].
	 */
	private static synchronized native Object[] sapJniLps(int opcode, Object[] args);
}
