/*
 * Extends License with the Sentinel side: the EMS server address, the vendor code passed to every
 * runtime call, a key manager made with the licence, and a lookup of the key behind a session.
 * Each lookup opens its own Hasp object and session, so nothing about the runtime is cached
 * between calls.
 */
package jalvazo.com.license.sentinel;

import Aladdin.Hasp;

import jalvazo.com.license.License;

import java.util.List;

/**
 * The program's licence as the Sentinel LDK runtime holds it.
 */
public class SentinelLicense extends License {

	/**
	 * The Sentinel EMS server, set by the system property sentinel.ems.url.
	 */
	public static final String EMS_URL = System.getProperty("sentinel.ems.url", "http://localhost:8088");

	/**
	 * Passed as it stands to login and getInfo. It is package-private so that SentinelKeyManager
	 * sends the same one.
	 */
	static final String VENDOR_CODE = "WcuIhilWqgVSkYpK/KCuPGq+zQt7l6LBBbUbX1+yji6iH5158JE+n2dN/CEkhXER+F2YpiiAcsJX9vKu/uB5Uzjc2JkJ326iPuGTKJznodYqOWScov/FApDuhRYBkOpNIZmhZDpOjyMYnGIS5NhqBpE/2MDIWBvUzr3ZSc7PEWySaMBbVvv/8WDmfkxua0zt1W5M5Yp0fLjG6NAlaKx/6/W2e4TBl/xHtud2kCTubHnLEjuzH1qcqTq2l1jw/0hqserd5BEDItGli6bEaSQfVkTifDZuiXKtNWFII6CrDpMEopoJGYnlG8JHVthRCNi9rZVxgLYo4+dG4x7J0SgxIJbGwzhGIllts7ioUZsevzVzUZFqCXYEQo/boJB/hNjOmbKCB7Ar2TaYGuH6863OpLf7RO+mcEcMcm/uktGXjjx88IjyYVzSkzMUCBf7sWfwv9cw+q4lrM+Ff6a1QIEtQ+PVjKrKJA+5NLi3F7ELNw42MDJLjg6ZlhKkKkQ2ddSmphNZY3LvcGlo15WrcJknQtWg7mrc7imxbBNXcOws19Q+wCyjFegM8C7VXYXv82APMniaxVkUoF5/NlwjeJAm+o7SUIM31yPA79Y9ElATxNBQWqQvCuaO+C+kirlFGGK1/CyZGWQU3mnQ47O4xx8wNCPi6/ZQBk0z5eikY3Kv+TDyvhNdBOqt9NWlBAQLPVnkzS/1yOqGtZmQBfxtYb3W8hv9RqebYI6ipfQ2clHXGnGtbgkBktxLN7GHUGa2Gi42oh2TGC9iOyEq+Mj/yGmzIgCSvnSEmaZQMuXEuUt1pWENfKdfin20O70TU5X1K2OAsGZ5Trrghc9m4OeTjTlJBiEeH0SnW9arKCfEwBnx4UqqF2E8SNUK6YcYM8oXPvk20YBQLLuMYMW5vmH0UQhFRvqe68woSFARn+GUffh8v4IEnejd05+4pWyDEc+V5cyML9BhIsl2XK+WGPcQ7wsZpQ==";

	private static final String KEYINFO_FORMAT = "<haspformat format=\"keyinfo\"/>";

	private final SentinelKeyManager keyManager = new SentinelKeyManager();

	public SentinelKeyManager getKeyManager() {
		return this.keyManager;
	}

	/**
	 * Logs in to the runtime, reads the id of the session's key and logs out. It returns null when
	 * the login fails.
	 */
	public SentinelKey getRunningKey() {
		String info = null;

		try {
			Hasp hasp = new Hasp(0L);
			hasp.login(VENDOR_CODE);
			// On a failed login, no session info is read and logout is not called.
			if (hasp.getLastError() != 0x00) {
				return null;
			}

			info = hasp.getSessionInfo(KEYINFO_FORMAT);
			// Logout comes after the info is read, because the session info needs the open
			// session.
			hasp.logout();

		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}

		List<String> keyIds = SentinelKeyManager.findKeyIds(info);
		// Only the first id is used. Session info with no hasp id element gives null, the same as
		// a failed login.
		return keyIds.isEmpty() ? null : new SentinelKey(keyIds.get(0));
	}

}
