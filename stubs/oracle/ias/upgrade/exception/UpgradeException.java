/*
 * Stand-in for the upgrade framework (the host that loads the plug-in):
 * only the members the plug-in calls. Not the real framework.
 */
package oracle.ias.upgrade.exception;

/**
 * A failure of an upgrade step, with the text that is shown to the user.
 */
public class UpgradeException extends Exception
{
    /**
     * @param message   the text shown to the user
     */
    public UpgradeException(String message) {
        super(message);
    }

    /**
     * @param message   the text shown to the user
     * @param cause     the failure behind it
     */
    public UpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
