/*
 * Stand-in for the upgrade framework (the host that loads the plug-in):
 * only the members the plug-in calls. Not the real framework.
 */
package oracle.ias.upgrade.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Copies a file, replacing the target.
 */
public class CopyFile
{
    /**
     * @param from      the file to copy; a missing one throws
     * @param to        the file written
     * @param options   not used by the stand-in; the plug-in passes null
     * @param flag      not used by the stand-in; the plug-in passes false
     * @throws IOException  when the copy fails
     */
    public void copyFile(String from, String to, Object options, boolean flag) throws IOException {
        Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
    }
}
