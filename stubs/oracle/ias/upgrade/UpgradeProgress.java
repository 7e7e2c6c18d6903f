/*
 * Stand-in for the upgrade framework (the host that loads the plug-in):
 * only the members the plug-in calls. Not the real framework.
 */
package oracle.ias.upgrade;

/**
 * Shows the progress of an upgrade on the console.
 */
public class UpgradeProgress
{
    private int m_currentCount = 0;

    /**
     * @param doc   the configuration document now in hand
     */
    public void processingConfigDoc(String doc) {
        System.out.println("Processing " + doc);
    }

    /**
     * @param units the progress units just finished
     */
    public void incCurrentCount(int units) {
        m_currentCount += units;
        System.out.println("Progress: " + m_currentCount);
    }
}
