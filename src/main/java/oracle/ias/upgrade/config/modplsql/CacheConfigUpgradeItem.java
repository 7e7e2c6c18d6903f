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
 * 
 * Class to handle the migration of cache configuraion.
 */
public class CacheConfigUpgradeItem extends ConfigUpgradeItem
{
    // ----------------------------- CONSTANTS -----------------------------------------
    /** Original cache conf file copied from 10g home */
    private static final String CACHE_CONF_FILE = "cache.conf";
    /** Portal cache conf file */
    private static final String PORTAL_CACHE_CONF_FILE = "cache.conf";
    /** cache.conf file path in 10g oracle home */
    private static final String CACHE_CONF_PATH =
        java.io.File.separator +
        "Apache" + java.io.File.separator + "modplsql" + java.io.File.separator +
        "conf" + java.io.File.separator + "cache.conf";
    /** Old module config file path */
    private static final String CONFIG_FILE_PATH = "mod_plsql";
    /** 10g path of the modplsql conf dir */
    private static final String CONF_PATH_10G = java.io.File.separator +
                                    "Apache" +
                                    java.io.File.separator + "modplsql" +
                                    java.io.File.separator +
                                    "conf";
    /** Cache dir path for 10g */
    private static final String CACHE_PATH_10G = java.io.File.separator +
                                    "Apache" +
                                    java.io.File.separator + "modplsql" +
                                    java.io.File.separator +
                                    "cache";        
    /** Cache dir path in 11g (for substitution in conf file) */
    private static final String CACHE_PATH_11G = 
                                        "${ORACLE_INSTANCE}"
                                        + java.io.File.separator
                                        + "${COMPONENT_TYPE}"
                                        + java.io.File.separator
                                        + "${COMPONENT_NAME}";
    /** Directory container for all modules descriptors for 11g */
    private static final String CONF_PATH_11G = "moduleconf";                                        
    /** Cache directory parameter */
    private static final String PLSQL_CACHE_DIR = "PlsqlCacheDirectory";                                    
    /** Removed  cleanup interval from module descriptor */
    private static final String CACHE_CLEANUP_INTERVAL = "PlsqlCacheCleanupInterval";
    /** Removed cleanup size  from module descriptor */
    private static final String CACHE_CLEANUP_SIZE = "PlsqlCacheCleanupSize";
    
    // --------------------------- MEMBER VARIABLES ------------------------------------
    private ConfigUpgradeImp m_configUpgrade;
    private Logger m_logger;
    private String m_destCacheDirVal = null;
    private String m_srcCacheDirVal = null;

    /** Default Portal cache dir. A warning is logged for others */
    private static final String SRC_DEFAULT_CACHE_LOCATION = HomeManager.getSourceHomePath() +
									java.io.File.separator +
									"Apache" +
									java.io.File.separator +
									"modplsql" +
									java.io.File.separator +
									"cache";

    // ---------------------------- CONSTRUCTOR ----------------------------------------
    public CacheConfigUpgradeItem(ConfigUpgradeImp configUpgrade) {
        // Registers this item under the name "cache.conf" with the cache.conf path in the source
        // 10g home.
        super(CACHE_CONF_FILE, HomeManager.getSourceHomePath() + CACHE_CONF_PATH);
        m_configUpgrade = configUpgrade;	 
    		    		    	
    	m_logger = m_configUpgrade.getLogger();
        // ConfigUpgradeImp adds this count to the overall progress once doUpgrade returns.
        setProgressUnits(1);
    }

    // ----------------------------- PUBLIC METHODS ------------------------------------
    /**
     * Really do the upgrade of individual cache configuration file.
     */
    public void doUpgrade() throws UpgradeException {
        // The same temp path holds first the target copy and then the source copy, so the target
        // value must be read before the source copy overwrites it.
        String tempFile = m_configUpgrade.getTempDirectory() + java.io.File.separator +
                            PORTAL_CACHE_CONF_FILE;
                
        String destConfFile = m_configUpgrade.getComponentDestConfigDir() + java.io.File.separator +
                            CONFIG_FILE_PATH + java.io.File.separator + 
                            CACHE_CONF_FILE;

        // Check if cache.conf exists in Target
        File destFile = new File(destConfFile);
        // m_destCacheDirVal is set only in this branch and stays null when the target cache.conf
        // is missing.
        if (destFile.exists()) {
            
            // Copy original dest Config file to a temp location
            m_logger.log(ODLLevel.TRACE, "Copy portal_cache.conf file to a temporary location: " + tempFile);

            // The target file is copied to the temp path only so its PlsqlCacheDirectory value can
            // be read before the temp file is overwritten below.
            try {
              new CopyFile().copyFile(destConfFile, tempFile, null, false);
            } catch (Exception ex) {
              throw new UpgradeException(
                        MessageFormat.format(ResourceBundleManager.getPluginsString("COPY_FILE_EXCEPTION"),
                                             CACHE_CONF_FILE), ex);
            }
            
            // Read cache directory value from the dest conf file       
            m_destCacheDirVal = ModplsqlConfigUtilities.getParamValue(m_logger, tempFile, PLSQL_CACHE_DIR);            
       } else {
            // A missing target cache.conf only logs a warning; the source file is still migrated
            // and written to the target path at the end.
            String msgString =
                ResourceBundleManager.getPluginsString("MAS_FILE_NOT_EXIST", new Object[] { CACHE_CONF_FILE });
            m_logger.log(ODLLevel.WARNING, msgString);
        }
        
        // Copy cache.conf file to a local temporary directory
        m_logger.log(ODLLevel.TRACE, "Copy cache.conf from source oracle home to the local temp file: " + tempFile);

        try {
            // Overwrites the temp copy of the target file; from here on the temp file is the
            // source cache.conf, and only m_destCacheDirVal keeps the target's setting.
            new CopyFile().copyFile(HomeManager.getSourceHomePath() + CACHE_CONF_PATH, tempFile, null, false);
        } catch (Exception ex) {
            throw new UpgradeException(
                    MessageFormat.format(ResourceBundleManager.getPluginsString("COPY_FILE_EXCEPTION"),
                                         CACHE_CONF_FILE), ex);
        }

        m_logger.log(ODLLevel.TRACE, "Replace source log dir location with default target instance log dir location "
                  + "in the file: " + tempFile);
        try {
            // The cache directory is only swapped when the target file existed, because only then
            // was the target value read.
            if (destFile.exists()) {
                m_srcCacheDirVal = ModplsqlConfigUtilities.getParamValue(m_logger, tempFile, PLSQL_CACHE_DIR);                                    
                // A cache directory under the source home is replaced by the target's value, while
                // one outside the source home is kept unchanged.
                if (m_srcCacheDirVal.startsWith(HomeManager.getSourceHomePath())) {
                    // Print warning to log if cache dir is not default location
                    if (!m_srcCacheDirVal.equals(SRC_DEFAULT_CACHE_LOCATION)) {
                        // Only the default source cache directory is moved without a warning; any
                        // other location under the source home is still replaced, but a warning is
                        // logged.
                        m_logger.log(ODLLevel.WARNING, 
                                MessageFormat.format(ResourceBundleManager.getPluginsString("PORTAL_REPLACE_LOGDIR_WARNING"),
                                SRC_DEFAULT_CACHE_LOCATION, CACHE_CONF_FILE));
                    } 
                    // replaceString rewrites every matching text on every line, not just the
                    // PlsqlCacheDirectory line.
                    ModplsqlConfigUtilities.replaceString(m_logger, tempFile, m_srcCacheDirVal, m_destCacheDirVal);
                } else {
                    m_logger.log(ODLLevel.TRACE, "Preserving the value of PlsqlCacheDir param as " + m_srcCacheDirVal);

                }
            }
            // replace all references to source Oracle Home with destination
            // instance home
            m_logger.log(ODLLevel.TRACE,
                         "Replace all the references to source Oracle Home" + 
                         " with dest instance home in " + tempFile);       
            // Must run before the plain home replacement below, or the home prefix would already
            // be rewritten and this longer path would no longer match; e.g. "<src
            // home>/Apache/modplsql/cache" becomes
            // "${ORACLE_INSTANCE}/${COMPONENT_TYPE}/${COMPONENT_NAME}" literally.
            ModplsqlConfigUtilities.replaceString(m_logger, tempFile, 
                HomeManager.getSourceHomePath() + CACHE_PATH_10G, CACHE_PATH_11G);                         
            // Catches every remaining reference to the source home, including the
            // PlsqlCacheDirectory value when it was preserved above.
            ModplsqlConfigUtilities.replaceString(m_logger, tempFile, HomeManager.getSourceHomePath(),
                                                  HomeManager.getDestInstancePath());           			    
        } catch (Exception ex) {
            // Any failure from either the lookup or the replacements is reported as
            // REPLACE_OH_EXCEPTION.
            throw new UpgradeException(MessageFormat.format(ResourceBundleManager.getPluginsString("REPLACE_OH_EXCEPTION"),
                                                            CACHE_CONF_FILE), ex);

        }
        
        // remove obsolete config file properties from the source cache conf.
        removeObsolProps(tempFile, m_logger);
        
        // Copy tempConfigDir to component's dir
        m_logger.log(ODLLevel.TRACE, "Copy the temporary file to the original portal_cache.conf.");
        try {
                        
            m_logger.log(ODLLevel.TRACE, "Copy portal cache config from <" +
                           tempFile + "> to <" + CACHE_CONF_FILE + "> in the target instance");

            // Runs whether or not the target cache.conf existed at the start, and overwrites it
            // with the edited source copy.
            new CopyFile().copyFile(tempFile, destConfFile, null, false);
        } catch (Exception ex) {
            throw new UpgradeException(MessageFormat.format(
            		ResourceBundleManager.getPluginsString("COPY_FILE_EXCEPTION"),
                    CACHE_CONF_FILE), ex);
        }
    }
    
   /**
    * This method does removal of the obsolete 10g properties from the
    * temporary copy of cache.conf file.
    * 
    * The removed properties are:
    * <ul>
    * <li>PlsqlCacheCleanupInterval</li>  
    * <li>PlsqlCacheCleanupSize</li>
    * </ul>
    * @throws UpgradeException
    */
   public static void removeObsolProps(String tempFile, Logger logger)
             throws UpgradeException
   {
      // Rewrites the file in place: the whole file is read into memory first, then overwritten.
      logger.log(ODLLevel.TRACE, "Delete obsolete config params from temp file: " + tempFile);   
                                                             

      PrintWriter printWriter = null;
      try (BufferedReader myFile = new BufferedReader(new FileReader(tempFile)))
      {
         String line = null;
         String resultStr = "";
         String tempStr = "";

         // Each line is buffered with a CRLF ending, so the output always has Windows line endings
         // whatever the platform.
         while ((line = myFile.readLine()) != null)
         {
             tempStr += line; // copy the original line
             tempStr += "\r\n";
             
            // check if the line sets one of the obsolete parameters
            if (line.trim().replaceAll("\\s+", " ")
                        .startsWith(CacheConfigUpgradeItem.CACHE_CLEANUP_INTERVAL)
                ||       
                line.trim().replaceAll("\\s+", " ") 
                    .startsWith(CacheConfigUpgradeItem.CACHE_CLEANUP_SIZE))
            {
                // A line is dropped when, after trimming and collapsing whitespace, it starts with
                // a parameter name; a line beginning with "#" is never dropped, but any longer
                // name with the same prefix is.
                tempStr = ""; // Skip this line
               
            }
             else
            {
                resultStr += tempStr;
                tempStr = ""; // clean the buffer
            }

         }

         // Write out(overwrite) to the temp file here
         printWriter = new PrintWriter(new FileWriter(tempFile));
         // Writing starts only after the whole file has been read, so the read never sees partly
         // written content.
         printWriter.write(resultStr);
      }
      catch (Exception ex)
      {
         // Any read or write failure is wrapped as REMOVE_OBSL_CONFIG for cache.conf.
         throw new UpgradeException(MessageFormat.format(ResourceBundleManager.getPluginsString("REMOVE_OBSL_CONFIG"),
         		CacheConfigUpgradeItem.CACHE_CONF_FILE), ex);
      }
      finally
      {
         if (printWriter != null)
            printWriter.close();
      }
   }
}
