/*
 * Stand-in for the upgrade framework (the host that loads the plug-in):
 * only the members the plug-in calls. Not the real framework.
 */
package oracle.ias.upgrade;

/**
 * The homes of an upgrade, read from system properties:
 * upgrade.sourceHome and upgrade.destInstance.
 */
public class HomeManager
{
    private HomeManager() {
    }

    /**
     * @return the path of the 10g home being upgraded
     */
    public static String getSourceHomePath() {
        return System.getProperty("upgrade.sourceHome");
    }

    /**
     * @return the path of the 11g instance upgraded to
     */
    public static String getDestInstancePath() {
        return System.getProperty("upgrade.destInstance");
    }
}
