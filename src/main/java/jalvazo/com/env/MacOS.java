/*
 * Maps a name to a folder under the user's Library/Application Support/jalvazo, and neither
 * creates nor checks it on disk.
 */
package jalvazo.com.env;

import java.io.File;

/**
 * The folders of the program on macOS.
 */
public final class MacOS {

	MacOS() {
	}

	/**
	 * Returns the program's folder of the given name in the user's Application Support.
	 */
	public File getApplicationSupportDirectory(String name) {
		return new File(System.getProperty("user.home"), "Library/Application Support/jalvazo/" + name);
	}

}
