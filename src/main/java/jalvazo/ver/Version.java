/*
 * Declares the release's version constants: strings for the release, upgrade, documents, Linux
 * server and macOS builds, and doubles for properties, tool and licensing.
 */
package jalvazo.ver;

public interface Version {

    public static final String VERSION = "3.1.2";

    /**
     * Aliases VERSION, so changing VERSION changes this value too; as compile-time constants, both
     * are inlined into callers, which must be recompiled.
     */
    public static final String VERSION_TO_UPGRADE = VERSION;

    public static final String VERSION_OF_DOCUMENTS = "3.1";

    public static final String VERSION_ON_LINUX_SERVER = "3.1";

    public static final String VERSION_FOR_MACOS = "3.1.2";

    public static final double VERSION_OF_PROPERTIES = 3.1;

    public static final double VERSION_OF_NANOLABO_TOOL = 3.1;

    public static final double VERSION_FOR_LICENSING = 3.0;

}
