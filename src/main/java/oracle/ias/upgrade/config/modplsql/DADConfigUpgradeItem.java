package oracle.ias.upgrade.config.modplsql;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.upgrade.HomeManager;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.upgrade.config.ConfigUpgradeItem;
import oracle.ias.upgrade.exception.UpgradeException;
import oracle.ias.upgrade.util.CopyFile;

/**
 * This class implements the plugin pattern to upgrade
 * the DAD configuration for mod_plsql modules.
 *
 */
public class DADConfigUpgradeItem extends ConfigUpgradeItem {
    // ----------------------------- CONSTANTS ----------------------------------------------------
    /** Original dad conf file copied from 10g home */
    private static final String PORTAL_DAD_CONF_FILE = "dads.conf";
    /** Portal DAD conf file copied to target instance location */
    private static final String DAD_CONF_FILE = "dads.conf";
    /** DAD config file path in 10g oracle home */
    private static final String DAD_CONF_PATH =
        java.io.File.separator +
        "Apache" + java.io.File.separator + "modplsql" + java.io.File.separator +
        "conf" + java.io.File.separator + "dads.conf";
    /** Old module config file path */
    private static final String CONFIG_FILE_PATH = "mod_plsql";
    /** PlsqlAuthenticationMode SingleSignOn Auth Mode */
    private static final String AUTH_MOD_SSO = "PlsqlAuthenticationMode SingleSignOn";
    /** PlsqlDatabaseUsername orasso */
    private static final String ORASSO_USER = "PlsqlDatabaseUsername orasso";
    /** Start location tag */
    private static final String LOCATION_START = "<Location";
    /** End location tag */
    private static final String LOCATION_END = "</Location";

    
    // --------------------------- MEMBER VARIABLES ------------------------------------    
    private ConfigUpgradeImp m_configUpgrade;
    private Logger m_logger;
    private String m_tempFile = null;
    private String m_destConfFile = null;


    // ---------------------------- CONSTRUCTOR ----------------------------------------
    public DADConfigUpgradeItem(ConfigUpgradeImp configUpgrade) {
        super(DAD_CONF_FILE, HomeManager.getSourceHomePath() + DAD_CONF_PATH);
        m_configUpgrade = configUpgrade;	 
    		    		    			
    	m_logger = m_configUpgrade.getLogger();
        setProgressUnits(1);
    }
    
    // ----------------------------- PUBLIC METHODS ------------------------------------
    public void doUpgrade() throws UpgradeException, Exception 
    {
        // Path of the local temp copy of dads.conf
        m_tempFile = m_configUpgrade.getTempDirectory() + java.io.File.separator + DAD_CONF_FILE;
                                                     
        // Check if dads.conf exists in Target
        String destConfFile =
            m_configUpgrade.getComponentDestConfigDir() + java.io.File.separator + CONFIG_FILE_PATH +
            java.io.File.separator + DAD_CONF_FILE;
        // Kept for migrateDads, which copies the filtered file to this path.
        m_destConfFile = destConfFile;
        File destFile = new File(destConfFile);
        // A missing target dads.conf only logs a warning; the upgrade continues and later writes
        // to this path anyway.
        if (!destFile.exists()) {
            String msgString =
                ResourceBundleManager.getPluginsString("MAS_FILE_NOT_EXIST", new Object[] { DAD_CONF_FILE });
            m_logger.log(ODLLevel.WARNING, msgString);
        }
        
        // Copy dads.conf to the tmp file for manipulation
        String srcConfFile = HomeManager.getSourceHomePath() + DAD_CONF_PATH;
        try {
            // Unlike the cache item, only the source dads.conf is read; the target file's content
            // is never merged in.
            new CopyFile().copyFile(srcConfFile, m_tempFile, null, false);
        } catch (Exception ex) {
            throw new UpgradeException(MessageFormat.format(
            		ResourceBundleManager.getPluginsString("COPY_FILE_EXCEPTION"),
                    DAD_CONF_FILE, m_tempFile), ex);
        }
        
        // Remove 10g portal dads from the tmp file
        m_logger.log(ODLLevel.TRACE, "Delete Portal dads from the temp file " + m_tempFile);
        // Must run before migrateDads so the filtered content, not the raw 10g file, reaches the
        // target.
        purgePortalDads();
        
        // Copy tmp file back to target location
        m_logger.log(ODLLevel.TRACE, "Copy Portal dads to the target instance");
        migrateDads();
    }
    
    /**
     * This method removes the portal DADs (Location sections using
     * SingleSignOn authentication without the orasso user) from the
     * temp copy of the 10g dads.conf.
     */    
    private void purgePortalDads() throws Exception {
        
         m_logger.log(ODLLevel.TRACE, "Remove all  portal dads from the temp file: " + m_tempFile);
        // Used for reading in the file
                 
        PrintWriter printWriter = null;
        try (BufferedReader myFile = new BufferedReader(new FileReader(m_tempFile))) {
            String line = null;
            String resultStr = "";

            String tempStr = "";
            // The three flags describe the Location section being read and are reset at its
            // closing tag.
            boolean isLocation = false; // we are currently reading one Location section content
            boolean isOrassoUser = false;
            boolean isAuthModeSSO = false;

            // Lines outside any section build up in tempStr and go out with the next section that
            // ends, so comments above a dropped section are dropped with it.
            while ((line = myFile.readLine()) != null) {
                tempStr += line;
                tempStr += "\r\n";

                // Whitespace is collapsed before matching, so "  <Location /pls/x>" counts as a
                // section start.
                if (line.trim().replaceAll("\\s+", " ").startsWith(LOCATION_START)) {
                    isLocation = true;
                }

                if (isLocation) {
                    if (!isAuthModeSSO) {
                        // Once set, each flag stays true until the section ends; collapsing
                        // whitespace lets "PlsqlAuthenticationMode    SingleSignOn" match the
                        // single-space constant.
                        isAuthModeSSO = line.trim().replaceAll("\\s+", " ").startsWith(AUTH_MOD_SSO);
                    }
                    if (!isOrassoUser) {
                        isOrassoUser = line.trim().replaceAll("\\s+", " ").startsWith(ORASSO_USER);
                    }
                }

                // check if a particular location is finished. 
                if (line.trim().startsWith(LOCATION_END) && isLocation) {
                    isLocation = false; // reset
                    // Dropped only when SSO mode is set without the orasso user: SSO with orasso
                    // is kept, and a non-SSO section is always kept.
                    if (!(isAuthModeSSO && !isOrassoUser)) { // include all the modules that have PlsqlAuthenticationMode != SSO or
                                                             // PlsqlDatabaseUsername  = orasso
                        resultStr += tempStr; // append the one Location module descriptor to the overall result
                        // Each kept section is followed by one extra blank line.
                        resultStr += "\r\n";
                    }

                    tempStr = ""; // clean the buffer
                    isOrassoUser = false;
                    isAuthModeSSO = false;
                }
            }
            // Write out(overwrite) to the dad file here
            printWriter = new PrintWriter(new FileWriter(m_tempFile));
            printWriter.write(resultStr);
        } catch (Exception ex) {
            // Rethrown without wrapping, so ConfigUpgradeImp reports it as the generic
            // UNEXPECTED_EXCEPTION.
            throw ex;
        } finally {
            if (printWriter != null)
                printWriter.close();
        }
    }
    
    /**
     * This method copies the dads from the tmp file
     * dads.conf file in mod_plsql directory.
     */
    private void migrateDads() throws UpgradeException
    {        
      try
      {		
         m_logger.log(ODLLevel.TRACE, "Copy portal dads from <" +
	                m_tempFile + "> to <" + DAD_CONF_FILE + "> in the target instance");

	  // Overwrites the target dads.conf with the filtered temp copy.
	  new CopyFile().copyFile(m_tempFile, m_destConfFile, null, false);
      }
      catch (Exception ex)
      {
        throw new UpgradeException(MessageFormat.format(
        		ResourceBundleManager.getPluginsString("COPY_FILE_EXCEPTION"),
			        DAD_CONF_FILE), ex);
      }
    }

}
