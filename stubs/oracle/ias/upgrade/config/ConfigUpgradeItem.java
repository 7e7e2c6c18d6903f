/*
 * Stand-in for the upgrade framework (the host that loads the plug-in):
 * only the members the plug-in calls. Not the real framework.
 */
package oracle.ias.upgrade.config;

/**
 * One configuration document that a plug-in upgrades.
 */
public class ConfigUpgradeItem
{
    private String m_name;
    private int m_progressUnits = 0;

    /**
     * @param name          the item's name, shown in the progress
     * @param sourcePath    the path of the source document; the stand-in does not use it
     */
    public ConfigUpgradeItem(String name, String sourcePath) {
        m_name = name;
    }

    /**
     * @return the item's name
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return the progress units the item counts for
     */
    public int getProgressUnits() {
        return m_progressUnits;
    }

    /**
     * @param units the progress units the item counts for
     */
    public void setProgressUnits(int units) {
        m_progressUnits = units;
    }
}
