/*
 * Stand-in for the host's logging library: a plain java.util.logging level set,
 * holding only the levels the plug-in logs at. Not the real library.
 */
package oracle.core.ojdl.logging;

import java.util.logging.Level;

/**
 * Log levels of the host, from the least to the most severe. TRACE lies
 * below INFO, so the default console handler leaves it out.
 */
public class ODLLevel extends Level
{
    /** Detail for following a run. */
    public static final ODLLevel TRACE = new ODLLevel("TRACE", 500);
    /** Normal progress. */
    public static final ODLLevel NOTIFICATION = new ODLLevel("NOTIFICATION", 800);
    /** A problem the upgrade goes on after. */
    public static final ODLLevel WARNING = new ODLLevel("WARNING", 900);
    /** A failure. */
    public static final ODLLevel ERROR = new ODLLevel("ERROR", 1000);

    private ODLLevel(String name, int value) {
        super(name, value);
    }
}
