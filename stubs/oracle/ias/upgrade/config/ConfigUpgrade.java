/*
 * Stand-in for the upgrade framework (the host that loads the plug-in):
 * only the members the plug-in calls. Not the real framework.
 */
package oracle.ias.upgrade.config;

import java.util.List;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.exception.UpgradeException;

/**
 * Base of a configuration upgrade plug-in. The component's directories come
 * from system properties: upgrade.componentConfigDir, upgrade.componentApplDir
 * and upgrade.tempDir.
 */
public abstract class ConfigUpgrade
{
    /** The items that doUpgrade runs, in order. */
    protected List<ConfigUpgradeItem> m_upgradeItems;
    private String m_pluginName;
    private String m_displayName;
    private Logger m_logger;

    /**
     * @param pluginName    the name of the plug-in
     * @param displayName   the name shown to the user
     */
    public ConfigUpgrade(String pluginName, String displayName) {
        m_pluginName = pluginName;
        m_displayName = displayName;
        m_logger = Logger.getLogger(pluginName, ResourceBundleManager.PLUGINS_BUNDLE);
    }

    /**
     * @return the plug-in's logger, whose message keys are those of its bundle
     */
    public Logger getLogger() {
        return m_logger;
    }

    /**
     * @return the name of the plug-in
     */
    public String getPluginName() {
        return m_pluginName;
    }

    /**
     * @return the 11g component's config dir, such as INSTANCE/config/OHS/ohs1
     */
    public String getComponentDestConfigDir() {
        return System.getProperty("upgrade.componentConfigDir");
    }

    /**
     * @return the 11g component's application dir
     */
    public String getComponentDestApplDir() {
        return System.getProperty("upgrade.componentApplDir");
    }

    /**
     * @return the directory for the plug-in's temporary files
     */
    public String getTempDirectory() {
        return System.getProperty("upgrade.tempDir");
    }

    /**
     * @param itemName  the item that starts
     */
    public void logStartUpgradeItem(String itemName) {
        m_logger.log(ODLLevel.NOTIFICATION, m_displayName + ": upgrading " + itemName);
    }

    /**
     * @param itemName  the item that finished
     */
    public void logFinishUpgradeItem(String itemName) {
        m_logger.log(ODLLevel.NOTIFICATION, m_displayName + ": upgraded " + itemName);
    }

    /**
     * Creates the items that doUpgrade runs.
     *
     * @throws UpgradeException
     */
    public abstract void createUpgradeItems() throws UpgradeException;

    /**
     * Upgrades the items.
     *
     * @param progress  reports the progress
     * @throws UpgradeException
     */
    public abstract void doUpgrade(UpgradeProgress progress) throws UpgradeException;

    /**
     * @return the text shown after the upgrade, or null
     * @throws UpgradeException
     */
    public abstract String[] getPostUpgradeText() throws UpgradeException;
}
