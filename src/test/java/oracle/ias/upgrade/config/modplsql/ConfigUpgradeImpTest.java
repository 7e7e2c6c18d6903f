/*
 * Tests the mod_plsql upgrade by writing 10g-style source files under the source home and 11g
 * target files under the component config dir, then running one upgrade item or the whole plug-in
 * and checking the rewritten target text. The directories come from system properties read once
 * into static fields, so every test shares them, and setUp clears the source home, instance and
 * temp trees before each test. Files written here end lines with the platform separator, while the
 * expected output uses CRLF line ends. The static helpers path, write and delete are also used by
 * ModplsqlConfigUtilitiesTest.
 */
package oracle.ias.upgrade.config.modplsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Stream;

import oracle.ias.upgrade.HomeManager;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.exception.UpgradeException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the plug-in as its host does, on config files written into the source
 * home and component config dir that the test JVM's system properties name.
 */
public class ConfigUpgradeImpTest
{
    static final String SRC = HomeManager.getSourceHomePath();
    static final String INST = HomeManager.getDestInstancePath();
    /**
     * With SRC set to /src this gives /src/Apache/modplsql/conf on Unix, the source conf dir that
     * the tests write their source files into.
     */
    static final String CONF = path(SRC, "Apache", "modplsql", "conf");
    static final String ORADAV = path(SRC, "Apache", "oradav", "conf", "oradav.conf");
    /**
     * This is the property that ConfigUpgrade.getComponentDestConfigDir returns, so target files
     * written under CFG are the ones the plug-in reads and rewrites.
     */
    static final String CFG = System.getProperty("upgrade.componentConfigDir");
    static final String TEMP = System.getProperty("upgrade.tempDir");

    private ConfigUpgradeImp m_plugin;

    /**
     * Joins with the platform separator, so expected strings, including those built from
     * placeholders such as ${ORACLE_HOME}, use the same separator as the paths the tests write.
     */
    static String path(String... parts) {
        return String.join(File.separator, parts);
    }

    /**
     * Creates any missing parent dirs first, then writes each argument as one line ended by the
     * platform line separator, replacing an existing file.
     */
    static void write(String file, String... lines) throws IOException {
        Files.createDirectories(Paths.get(file).getParent());
        Files.write(Paths.get(file), List.of(lines));
    }

    static String read(String file) throws IOException {
        return Files.readString(Paths.get(file));
    }

    static void delete(String dir) throws IOException {
        // A missing tree is a no-op, so setUp also works on a first run.
        if (!new File(dir).exists())
            return;
        try (Stream<Path> paths = Files.walk(Paths.get(dir))) {
            // Reverse order puts each path after its own children, because a longer path sorts
            // after its prefix, so every directory is already empty when it is deleted;
            // try-with-resources closes the walk stream.
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(p);
        }
    }

    /** Progress that records the documents and the count. */
    static class RecordingProgress extends UpgradeProgress
    {
        /**
         * Keeps the processingConfigDoc names in call order and sums incCurrentCount units without
         * printing, so runAll can compare the two.
         */
        List<String> m_docs = new ArrayList<String>();
        int m_count = 0;

        public void processingConfigDoc(String doc) {
            m_docs.add(doc);
        }

        public void incCurrentCount(int units) {
            m_count += units;
        }
    }

    @BeforeEach
    void setUp() throws IOException {
        // Clearing the trees keeps files left by an earlier test, such as an oradav.conf, from
        // changing which items run.
        delete(SRC);
        delete(INST);
        delete(TEMP);
        Files.createDirectories(Paths.get(TEMP));
        Files.createDirectories(Paths.get(CFG, "mod_plsql"));
        Files.createDirectories(Paths.get(CFG, "moduleconf"));
        // Each test gets a fresh plug-in; only tests that run the whole plug-in call
        // createUpgradeItems.
        m_plugin = new ConfigUpgradeImp("MODPLSQL", "mod_plsql test");
    }

    /**
     * Writes a minimal source and target for dads, cache and plsql but no oradav files, so each
     * caller decides whether the oradav item takes part.
     */
    void writeAllSources() throws IOException {
        write(path(CONF, "dads.conf"), "<Location /pls/app>", "</Location>");
        write(path(CONF, "cache.conf"), "PlsqlCacheDirectory " + path(SRC, "Apache", "modplsql", "cache"));
        write(path(CONF, "plsql.conf"), "PlsqlLogDirectory " + path(SRC, "Apache", "modplsql", "logs"));
        write(path(CFG, "mod_plsql", "cache.conf"), "PlsqlCacheDirectory /cache");
        write(path(CFG, "moduleconf", "plsql.conf"), "PlsqlLogDirectory /logs");
    }

    @Test
    void dadUpgradeDropsSsoSectionsWithoutOrasso() throws Exception {
        // The portal and orasso sections both use SingleSignOn, the portal one with extra spaces
        // before the value; the test expects only the portal section to be dropped, and the orasso
        // and Basic sections to be kept.
        write(path(CONF, "dads.conf"),
              "<Location /pls/portal>", "  PlsqlDatabaseUsername portal",
              "  PlsqlAuthenticationMode   SingleSignOn", "</Location>",
              "<Location /pls/orasso>", "  PlsqlDatabaseUsername orasso",
              "  PlsqlAuthenticationMode SingleSignOn", "</Location>",
              "<Location /pls/app>", "  PlsqlAuthenticationMode Basic", "</Location>");
        // The target is written first so that the item has an existing file to update.
        write(path(CFG, "mod_plsql", "dads.conf"), "# 11g");
        new DADConfigUpgradeItem(m_plugin).doUpgrade();

        String dads = read(path(CFG, "mod_plsql", "dads.conf"));
        assertFalse(dads.contains("/pls/portal"));
        assertTrue(dads.contains("<Location /pls/orasso>"));
        assertTrue(dads.contains("<Location /pls/app>"));
    }

    @Test
    void oradavUpgradeMergesSourceBlocksIntoTarget() throws Exception {
        write(ORADAV, "<Location /dav_portal/portal>", "  DavParam ORASERVICE orcl10", "</Location>");
        write(path(CFG, "moduleconf", "mod_oradav.conf"), "# header",
              "<Location /dav_portal/portal>", "  DAVParam ORACONNECTSN  host:1521:orcl11", "</Location>",
              "<Location /dav_target>", "</Location>");
        new OraDAVConfigUpgradeItem(m_plugin).doUpgrade();

        String dav = read(path(CFG, "moduleconf", "mod_oradav.conf"));
        // Expected output: the target's header, a blank line, a /dav_public block with DAV off,
        // then the portal block carrying the target's connect string, re-indented to four spaces
        // with four spaces before the value. The source's ORASERVICE line and the target's other
        // block are expected to be gone.
        assertTrue(dav.startsWith("# header\r\n\r\n<Location /dav_public>\r\n    DAV off\r\n</Location>\r\n"
                                  + "<Location /dav_portal/portal>\r\n"
                                  + "    DAVParam ORACONNECTSN    host:1521:orcl11\r\n</Location>"), dav);
        assertFalse(dav.contains("ORASERVICE"));
        assertFalse(dav.contains("/dav_target"));

        // a target without the portal connect string leaves the source's ORASERVICE line
        write(path(CFG, "moduleconf", "mod_oradav.conf"), "# header");
        new OraDAVConfigUpgradeItem(m_plugin).doUpgrade();
        dav = read(path(CFG, "moduleconf", "mod_oradav.conf"));
        // With no connect string in the target, the source line is expected verbatim with a CRLF
        // end, and no "null" text may appear in its place.
        assertTrue(dav.contains("  DavParam ORASERVICE orcl10\r\n"), dav);
        assertFalse(dav.contains("null"), dav);
    }

    @Test
    void cacheUpgradeTakesTargetDirAndDropsCleanupParams() throws Exception {
        write(path(CONF, "cache.conf"),
              "PlsqlCacheDirectory " + path(SRC, "Apache", "modplsql", "cache"),
              "PlsqlCacheCleanupInterval 86400", "PlsqlCacheCleanupSize 100",
              "PlsqlCacheOther " + path(SRC, "other"));
        write(path(CFG, "mod_plsql", "cache.conf"), "PlsqlCacheDirectory ${ORACLE_INSTANCE}/cache");
        new CacheConfigUpgradeItem(m_plugin).doUpgrade();

        String cache = read(path(CFG, "mod_plsql", "cache.conf"));
        assertTrue(cache.contains("PlsqlCacheDirectory ${ORACLE_INSTANCE}/cache\r\n"));
        assertFalse(cache.contains("Cleanup"));
        // SRC/other is expected to become INST/other, so only the source-home prefix is swapped
        // and the remainder of the path is kept.
        assertTrue(cache.contains("PlsqlCacheOther " + path(INST, "other") + "\r\n"));

        // a source directory with parentheses is matched as written
        write(path(CONF, "cache.conf"), "PlsqlCacheDirectory " + path(SRC, "cache (old)"));
        write(path(CFG, "mod_plsql", "cache.conf"), "PlsqlCacheDirectory ${ORACLE_INSTANCE}/cache");
        new CacheConfigUpgradeItem(m_plugin).doUpgrade();
        cache = read(path(CFG, "mod_plsql", "cache.conf"));
        // Passing means the source directory line was recognised and replaced by the target's
        // value.
        assertTrue(cache.contains("PlsqlCacheDirectory ${ORACLE_INSTANCE}/cache\r\n"), cache);
    }

    @Test
    void plsqlUpgradeMapsPathsAndTakesTargetLogDir() throws Exception {
        write(path(CONF, "plsql.conf"),
              "LoadModule plsql_module " + path(SRC, "Apache", "modplsql", "bin", "modplsql.so"),
              "PlsqlLogDirectory " + path(SRC, "Apache", "modplsql", "logs"),
              "include " + path(CONF, "dads.conf"));
        write(path(CFG, "moduleconf", "plsql.conf"), "PlsqlLogDirectory /target/logs");
        new PlsqlConfigUpgradeItem(m_plugin).doUpgrade();

        String plsql = read(path(CFG, "moduleconf", "plsql.conf"));
        // The LoadModule path is expected to point to mod_plsql.so under
        // ${ORACLE_HOME}/ohs/modules, whatever the source module's path and name were.
        assertTrue(plsql.contains("LoadModule plsql_module "
                                  + path("${ORACLE_HOME}", "ohs", "modules", "mod_plsql.so") + "\r\n"));
        assertTrue(plsql.contains("PlsqlLogDirectory /target/logs\r\n"));
        // The include of the source dads.conf is expected to be moved to the component's mod_plsql
        // dir under ${ORACLE_INSTANCE}/config.
        assertTrue(plsql.contains("include " + path("${ORACLE_INSTANCE}", "config", "${COMPONENT_TYPE}",
                                                    "${COMPONENT_NAME}", "mod_plsql", "dads.conf") + "\r\n"));
    }

    List<String> runAll() throws Exception {
        RecordingProgress progress = new RecordingProgress();
        // createUpgradeItems must run before doUpgrade; each runAll rebuilds the item list from
        // the files present at that moment.
        m_plugin.createUpgradeItems();
        m_plugin.doUpgrade(progress);
        // The total units must equal the number of documents, which holds when each processed item
        // counts for one unit.
        assertEquals(progress.m_docs.size(), progress.m_count);
        return progress.m_docs;
    }

    @Test
    void runCountsEachItemAndSkipsOradavWithoutBothFiles() throws Exception {
        String target = path(CFG, "moduleconf", "mod_oradav.conf");
        writeAllSources();
        write(ORADAV, "<Location /dav_a>", "</Location>");
        write(target, "# header");
        // With both oradav files present, all four items run in this order.
        assertEquals(List.of("dads.conf", "oradav.conf", "cache.conf", "plsql.conf"), runAll());

        Files.delete(Paths.get(target));
        // Deleting either the target or the source oradav.conf drops that item from the run, while
        // the other three still run.
        assertEquals(List.of("dads.conf", "cache.conf", "plsql.conf"), runAll());
        write(target, "# header");
        Files.delete(Paths.get(ORADAV));
        assertEquals(List.of("dads.conf", "cache.conf", "plsql.conf"), runAll());
    }

    @Test
    void missingSourceFileEndsInCopyFileException() throws Exception {
        writeAllSources();
        Files.delete(Paths.get(CONF, "cache.conf"));
        m_plugin.createUpgradeItems();
        // With the source cache.conf missing, doUpgrade is expected to end in COPY_FILE_EXCEPTION,
        // its pattern formatted with the file name cache.conf.
        UpgradeException ue = assertThrows(UpgradeException.class,
                                           () -> m_plugin.doUpgrade(new RecordingProgress()));
        assertEquals(MessageFormat.format(ResourceBundleManager.getPluginsString("COPY_FILE_EXCEPTION"),
                                          "cache.conf"), ue.getMessage());
    }

    @Test
    void otherFailureEndsInUnexpectedException() throws Exception {
        writeAllSources();
        m_plugin.createUpgradeItems();
        // This progress throws a runtime exception on the first document; the plug-in is expected
        // to turn it into an UpgradeException carrying the unformatted UNEXPECTED_EXCEPTION text.
        UpgradeProgress failing = new UpgradeProgress() {
            public void processingConfigDoc(String doc) {
                throw new IllegalStateException("progress failed");
            }
        };
        UpgradeException ue = assertThrows(UpgradeException.class, () -> m_plugin.doUpgrade(failing));
        assertEquals(ResourceBundleManager.getPluginsString("UNEXPECTED_EXCEPTION"), ue.getMessage());
    }

    @Test
    void missingTargetFileIsWarnedAndSourceStillWritten() throws Exception {
        // No target plsql.conf is written, so the item meets a missing target.
        write(path(CONF, "plsql.conf"), "PlsqlLogDirectory " + path(SRC, "Apache", "modplsql", "logs"));
        List<String> warnings = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                // getMessage returns the message as logged, not localised by the handler, so the
                // contains check only matches if the formatted text itself was logged.
                warnings.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        m_plugin.getLogger().addHandler(handler);
        try {
            new PlsqlConfigUpgradeItem(m_plugin).doUpgrade();
        } finally {
            // Logger.getLogger returns the same logger for the same name, so the handler is
            // removed in finally to keep it from collecting records from later tests.
            m_plugin.getLogger().removeHandler(handler);
        }
        assertTrue(warnings.contains(ResourceBundleManager.getPluginsString("MAS_FILE_NOT_EXIST",
                                                                             new Object[] { "plsql.conf" })));
        // With no target file, the log dir is expected to fall back to
        // ${ORACLE_INSTANCE}/diagnostics/logs/${COMPONENT_TYPE}/${COMPONENT_NAME}.
        assertTrue(read(path(CFG, "moduleconf", "plsql.conf")).contains(
            "PlsqlLogDirectory " + path("${ORACLE_INSTANCE}", "diagnostics", "logs", "${COMPONENT_TYPE}",
                                        "${COMPONENT_NAME}")));
    }
}
