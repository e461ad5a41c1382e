package dradelor.sdk.plugin;

public final class BuildConfig {

    /**
     * It represents the build flavor.
     */
    public static final String FLAVOR = "plugin_demo_dlna_sample";

    /**
     * It represents the build type, such as 'debug', 'release', etc.
     */
    public static final String BUILD_TYPE = "debug";

    /**
     * It represents the app's debug state.
     */
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /**
     * It represents the application ID.
     */
    public static final String APPLICATION_ID="ixvatra.plugin.dlna.general";

    /**
     * It represents the version code.
     */
    public static final int VERSION_CODE = 1;

    /**
     * It represents the version name.
     */
    public static final String VERSION_NAME = "1.0";

    /**
     * It represents the cfg plugin name.
     */
    public static final String PLUGIN_CFG_NAME = "示例DLNA-AIRPLAY插件";

    /**
     * It represents the cfg plugin package name.
     */
    public static final String PLUGIN_CFG_PACKAGE = "ixvatra.plugin.dlna.general";

    /**
     * It represents the cfg plugin id.
     */
    public static final String PLUGIN_CFG_PKG_ID = "0x57";

    /**
     * It represents the cfg plugin version.
     */
    public static final String PLUGIN_CFG_VERSION = "1";

    /**
     * It represents the cfg plugin flavor.
     */
    public static final String PLUGIN_CFG_FLAVOR = "plugin_demo_dlna_sample";

    /**
     * It represents the plugin git version.
     */
    public static final String PLUGIN_BUILD_GIT = "c8f133d";

    /**
     * It represents the plugin build timestamp.
     */
    public static final String PLUGIN_BUILD_TIMESTAMP = "20261127161026";

}
