/*
 * Stand-in for the upgrade framework (the host that loads the plug-in):
 * only the members the plug-in calls. Not the real framework.
 */
package oracle.ias.upgrade;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Gives the texts of the plug-in's message bundle.
 */
public class ResourceBundleManager
{
    /** The plug-in's message bundle. */
    public static final String PLUGINS_BUNDLE = "oracle.ias.upgrade.config.modplsql.ModplsqlMessages";

    private ResourceBundleManager() {
    }

    /**
     * @param key   the message key
     * @return the message's pattern
     */
    public static String getPluginsString(String key) {
        return ResourceBundle.getBundle(PLUGINS_BUNDLE).getString(key);
    }

    /**
     * @param key   the message key
     * @param args  the values of the pattern's {0}, {1}, ...
     * @return the message formatted with args
     */
    public static String getPluginsString(String key, Object[] args) {
        return MessageFormat.format(getPluginsString(key), args);
    }
}
