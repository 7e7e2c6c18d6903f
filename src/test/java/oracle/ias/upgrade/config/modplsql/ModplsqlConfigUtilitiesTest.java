/*
 * Tests the two file lookups of ModplsqlConfigUtilities against files written under the
 * application dir named by upgrade.componentApplDir, the property that
 * ConfigUpgrade.getComponentDestApplDir reads. Each test deletes that tree first and reuses the
 * helpers of ConfigUpgradeImpTest.
 */
package oracle.ias.upgrade.config.modplsql;

import static oracle.ias.upgrade.config.modplsql.ConfigUpgradeImpTest.delete;
import static oracle.ias.upgrade.config.modplsql.ConfigUpgradeImpTest.path;
import static oracle.ias.upgrade.config.modplsql.ConfigUpgradeImpTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The config file lookups, in the component's application dir that the test
 * JVM's system properties name.
 */
public class ModplsqlConfigUtilitiesTest
{
    static final String APPL = System.getProperty("upgrade.componentApplDir");

    @Test
    void getDestConfFilePrefersConfigurationToPortalConfiguration() throws Exception {
        delete(APPL);
        ConfigUpgradeImp plugin = new ConfigUpgradeImp("MODPLSQL", "mod_plsql test");
        String portal = path(APPL, "portal", "configuration", "a.xml");
        String plain = path(APPL, "configuration", "a.xml");
        write(portal, "portal");
        // When only portal/configuration/a.xml exists, it is returned; once configuration/a.xml is
        // written too, that one wins, and a name present in neither gives null.
        assertEquals(portal, ModplsqlConfigUtilities.getDestConfFile("a.xml", plugin.getLogger(), plugin));
        write(plain, "plain");
        assertEquals(plain, ModplsqlConfigUtilities.getDestConfFile("a.xml", plugin.getLogger(), plugin));
        assertNull(ModplsqlConfigUtilities.getDestConfFile("b.xml", plugin.getLogger(), plugin));
    }

    @Test
    void findFileSearchesSubdirectoriesByName() throws Exception {
        delete(APPL);
        write(path(APPL, "x", "y", "target.conf"), "found");
        // File equality compares path names, so the result must be the very path that was written,
        // two levels below the start dir.
        assertEquals(new File(path(APPL, "x", "y", "target.conf")),
                     ModplsqlConfigUtilities.findFile(new File(APPL), "target.conf"));
        assertNull(ModplsqlConfigUtilities.findFile(new File(APPL), "none.conf"));
    }
}
