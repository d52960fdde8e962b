/*
 * Holds one lazily created licence for the whole program, always a SentinelLicense here, and lets
 * callers reach its Sentinel side without a cast.
 */
package jalvazo.com.license;

import jalvazo.com.license.sentinel.SentinelLicense;

/**
 * The program's licence.
 */
public abstract class License {

	private static License instance = null;

	/**
	 * Returns the program's one licence, created on the first call.
	 */
	public static License getInstance() {
		if (instance == null) {
			instance = new SentinelLicense();
		}

		return instance;
	}

	/**
	 * Returns this licence as a Sentinel one, or null when it is another kind.
	 */
	public SentinelLicense asSentinel() {
		// Gives null rather than throwing when the licence is another kind.
		return this instanceof SentinelLicense ? (SentinelLicense) this : null;
	}

}
