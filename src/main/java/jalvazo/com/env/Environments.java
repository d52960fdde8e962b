/*
 * Gives static access to the operating system, read from os.name on each call, to one in-memory
 * Properties object and one MacOS helper shared by the whole program, and to the per-user folder
 * under the home directory.
 */
package jalvazo.com.env;

import java.io.File;
import java.util.Properties;

/**
 * The program's environment: its operating system, its one shared set of properties and its
 * per-user folder.
 */
public final class Environments {

	private static final Properties PROP = new Properties();

	private static final MacOS MAC_OS = new MacOS();

	private Environments() {
	}

	private static String getOSName() {
		String name = System.getProperty("os.name");
		// A missing os.name becomes empty text, so both checks give false rather than failing.
		return name == null ? "" : name.toLowerCase();
	}

	/**
	 * Tells whether the program runs on Windows.
	 */
	public static boolean isWindows() {
		return getOSName().startsWith("windows");
	}

	/**
	 * Tells whether the program runs on macOS.
	 */
	public static boolean isMac() {
		return getOSName().startsWith("mac");
	}

	/**
	 * Returns the program's shared properties, kept in memory.
	 */
	public static Properties getProp() {
		return PROP;
	}

	public static MacOS getMacOS() {
		return MAC_OS;
	}

	/**
	 * Returns the absolute path of the per-user folder, creating the folder when it is missing.
	 */
	public static String getSystemPathRegular() {
		String home = System.getProperty("user.home");
		// user.home is read on every call, so changing the property later, as the tests do, moves
		// the folder.
		if (home == null || home.isBlank()) {
			return null;
		}

		File directory = new File(home, ".jalvazo");
		// A failed mkdirs is only logged, and the path is still returned, so the folder it names
		// may not exist.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			System.out.println("[Environments] cannot create " + directory.getAbsolutePath());
		}

		return directory.getAbsolutePath();
	}

}
