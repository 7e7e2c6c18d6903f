package oracle.ias.upgrade.config.modplsql;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.upgrade.HomeManager;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.config.ConfigUpgrade;
import oracle.ias.upgrade.config.ConfigUpgradeItem;
import oracle.ias.upgrade.exception.UpgradeException;

/**
 *
 * Plugin class for upgrading the following configuration elements of Oracle Portal/HTTP_Server:
 * 1.DAD/Module configuration
 * 2.OraDAV module configuration
 * 3.Cache configuration
 * 4.PL/SQL configuration
 */
public class ConfigUpgradeImp extends ConfigUpgrade 
{
    // --------------------------- MEMBER VARIABLES ------------------------------------
    private Logger m_logger;
    private List<String> m_docList = null;    
    
    /**
     * Contructor - parameterized by plugin name and displayname retrieved
     * from Resource bundle.
     *
     * @param pluginName    The name of the plugin
     * @param displayName   The displayName of the plugin
     */
    public ConfigUpgradeImp(String pluginName, String displayName) {
        super(pluginName, displayName);
        m_logger = getLogger();
    }
    
    /**
     * Computed once when the class loads, from the source home path at that moment.
     */
    private static final String ORADAV_FULL_PATH =
        HomeManager.getSourceHomePath() + java.io.File.separator +
        "Apache" + java.io.File.separator + "oradav" + java.io.File.separator +
        "conf" + java.io.File.separator + "oradav.conf";
    /**
     * Create all configuration items. The OraDAV item is only added
     * when its config file exists in both source and target.
     */    
    public void createUpgradeItems() throws UpgradeException {
    	// The list order is the execution order: DAD, then OraDAV, then cache, then PL/SQL.
    	m_upgradeItems = new ArrayList<ConfigUpgradeItem>();
    	String ORADAV_DEST_FULL_PATH =
            getComponentDestConfigDir() + java.io.File.separator + "moduleconf"
            + java.io.File.separator + "mod_oradav.conf"; 
    	
    	//Add DAD Config Item
        m_upgradeItems.add(new DADConfigUpgradeItem(this));   
        // OraDAV is upgraded only when both the source oradav.conf and the target mod_oradav.conf
        // exist; otherwise it is only traced.
        if (new File(ORADAV_FULL_PATH).exists() && new File(ORADAV_DEST_FULL_PATH).exists())
        	//Add Oradav Config Item
        	m_upgradeItems.add(new OraDAVConfigUpgradeItem(this));
        else 
        	m_logger.log(ODLLevel.TRACE, "OraDav file doesn't exist in source or target: " 
        			+ ORADAV_FULL_PATH + "Target" + ORADAV_DEST_FULL_PATH);        	
        //Add Cache Config Item 
        m_upgradeItems.add(new CacheConfigUpgradeItem(this));
        //Add PlSql Config Item
        m_upgradeItems.add(new PlsqlConfigUpgradeItem(this));
    }   
    
    /**
     * Upgrade the list of configuration items. 
     *
     * @param progress      The UpgradeProgress object to update progress and logging
     *
     * @throws UpgradeException
     */ 
    public void doUpgrade(UpgradeProgress progress) throws UpgradeException {
        int stepCounter = 0;
        try {        	 
            // Items run one after another; the first exception stops the rest.
            for (ConfigUpgradeItem item : m_upgradeItems) {
            		logStartUpgradeItem(item.getName());
            		progress.processingConfigDoc(item.getName());    
            		// Dispatch is by concrete type; an item of any other type runs no upgrade but
            		// still advances progress.
            		if (item instanceof DADConfigUpgradeItem)
                        ((DADConfigUpgradeItem) item).doUpgrade();
            		else if (item instanceof OraDAVConfigUpgradeItem)
                        ((OraDAVConfigUpgradeItem) item).doUpgrade();
                    else if (item instanceof CacheConfigUpgradeItem)
                        ((CacheConfigUpgradeItem) item).doUpgrade();
                    else if (item instanceof PlsqlConfigUpgradeItem)
                        ((PlsqlConfigUpgradeItem) item).doUpgrade();                    
            		// Progress moves forward only after the item's upgrade returns normally.
            		progress.incCurrentCount(item.getProgressUnits());  
            		++stepCounter; 
            		// stepCounter is 1-based, so the first finished item logs step 1.
            		m_logger.log(ODLLevel.NOTIFICATION, "LOG_UPGRADE_PROGRESS", new Object[] { Integer.valueOf(stepCounter), getPluginName(), item.getName() });      			      	   	
                    logFinishUpgradeItem(item.getName());
            }
        } catch (UpgradeException ue) {
            // UpgradeException passes through unchanged so its specific message reaches the
            // caller.
            throw ue;
        } catch (Throwable ex) {
            // Any other throwable is only logged here; the new UpgradeException carries a generic
            // message and no cause.
            m_logger.log(ODLLevel.ERROR, "MODPLSQL_EXCEPTION", ex);
            String msg = ResourceBundleManager.getPluginsString("UNEXPECTED_EXCEPTION");
            throw new UpgradeException(msg);
        }
     }  
    
    public String[] getPostUpgradeText() throws UpgradeException {
        // This plugin has no post-upgrade text.
        return null;
    }

    public List<String> getDocList() {
        return m_docList;
    }

}
