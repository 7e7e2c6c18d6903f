package oracle.ias.upgrade.config.modplsql.example;

import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.config.modplsql.ConfigUpgradeImp;
import oracle.ias.upgrade.exception.UpgradeException;

/**
 * Does the host's part: runs the plug-in on the homes and directories named
 * by the stand-ins' system properties (see README.md).
 */
public class RunUpgrade
{
    /**
     * @param args  not used
     */
    public static void main(String[] args) {
        try {
            ConfigUpgradeImp plugin = new ConfigUpgradeImp("MODPLSQL", "mod_plsql configuration");
            plugin.createUpgradeItems();
            plugin.doUpgrade(new UpgradeProgress());
        } catch (UpgradeException ue) {
            System.err.println(ue.getMessage());
            System.exit(1);
        }
    }
}
