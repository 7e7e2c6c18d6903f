/*
 * Builds the target instance's mod_plsql configuration from the source home's plsql.conf, going
 * through a temp file. When the target file exists, doUpgrade first reads its PlsqlLogDirectory,
 * then loads the source file into the temp file. If the source log directory lies under the source
 * home, doUpgrade swaps it for the target value; otherwise it keeps it. It then rewrites
 * source-home paths for logs, the shared library, the DLL and the conf directory to
 * placeholder-based paths, and rewrites any remaining source-home prefix to the destination
 * instance path. The result overwrites the target file, and each step's failure is wrapped in
 * UpgradeException.
 */
package oracle.ias.upgrade.config.modplsql;

import java.io.File;
import java.text.MessageFormat;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.upgrade.HomeManager;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.upgrade.config.ConfigUpgradeItem;
import oracle.ias.upgrade.exception.UpgradeException;
import oracle.ias.upgrade.util.CopyFile;

public class PlsqlConfigUpgradeItem extends ConfigUpgradeItem 
{

  private static final String PORTAL_PLSQL_CONF_FILE = "plsql.conf";
  private static final String PLSQL_CONF_FILE = "plsql.conf";
  private static final String PLSQL_CONF_PATH = File.separator + "Apache" + File.separator + 
                              "modplsql" + File.separator + "conf" + File.separator + "plsql.conf";
  private static final String CONF_PATH_10G = File.separator + "Apache" + File.separator + 
                              "modplsql" + File.separator + "conf";
  private static final String BIN_PATH_10G = File.separator + "Apache" + File.separator + 
                              "modplsql" + File.separator + "bin" + File.separator +
                              "modplsql.so";
  /**
   * Sits directly under the source home's bin directory, unlike the shared library under
   * Apache/modplsql/bin.
   */
  private static final String DLL_PATH_10G = File.separator + "bin" + File.separator +
                              "modplsql.dll";
  private static final String LOG_PATH_10G = File.separator + "Apache" + File.separator + 
                              "modplsql" + File.separator + "logs";
  /**
   * The ${...} tokens are written literally into the file; this class does not expand them.
   */
  private static final String LOG_PATH_11G  = "${ORACLE_INSTANCE}" + File.separator + 
                             "diagnostics" + File.separator + "logs" + File.separator + 
                             "${COMPONENT_TYPE}" + File.separator + "${COMPONENT_NAME}";
  private static final String CONF_PATH_11G = "${ORACLE_INSTANCE}" + File.separator + 
                             "config" + File.separator + "${COMPONENT_TYPE}" + File.separator + 
                             "${COMPONENT_NAME}" + File.separator + "mod_plsql";
  private static final String BIN_PATH_11G  = "${ORACLE_HOME}" + File.separator + "ohs" + 
                             File.separator + "modules" + File.separator + "mod_plsql.so";
  private static final String DLL_PATH_11G = "${ORACLE_HOME}" + File.separator + "ohs" + 
                             File.separator + "modules" + File.separator + "mod_plsql.dll";
  private static final String PLSQL_LOG_DIR = "PlsqlLogDirectory";
  /**
   * Evaluated once at class initialisation from the source home path, then compared against the
   * parsed source log directory.
   */
  private static final String SRC_DEFAULT_LOG_LOCATION = HomeManager.getSourceHomePath() +
                              File.separator + "Apache" + File.separator + "modplsql" + File.separator +
                              "logs";
  private static final String CONFIG_FILE_PATH = "moduleconf";
  private ConfigUpgradeImp m_configUpgrade;
  private Logger m_logger;
  /**
   * Stays null when the target plsql.conf does not exist.
   */
  private String m_destPlsqlDirVal = null;
  private String m_srcPlsqlDirVal = null;   
  private String m_tempFile = null;

  public PlsqlConfigUpgradeItem(ConfigUpgradeImp configUpgrade) 
  {
   super(PLSQL_CONF_FILE, HomeManager.getSourceHomePath() + PLSQL_CONF_PATH);
    m_configUpgrade = configUpgrade;
    m_logger = m_configUpgrade.getLogger();
    setProgressUnits(1);
  }

  public void doUpgrade() throws UpgradeException 
  {                                       
    m_tempFile = m_configUpgrade.getTempDirectory() +
                 File.separator +
                 PLSQL_CONF_FILE;
    String destConfFile = m_configUpgrade.getComponentDestConfigDir() + File.separator +
                          CONFIG_FILE_PATH + File.separator + PLSQL_CONF_FILE;
                          
    // Existence is checked again before parsing the source value, since the log-directory swap
    // needs a target value.
    File destFile = new File(destConfFile);
    
    if(destFile.exists())
    {
      // copy portal's plsql.conf from target instance to temp directory
      m_logger.log(ODLLevel.TRACE, "Copy the portal_plsql.conf file to a temporary location: " + m_tempFile);
      try {
        new CopyFile().copyFile(destConfFile, m_tempFile, null, false);
      } catch (Exception ex) {
        throw new UpgradeException(MessageFormat.format
                                   (ResourceBundleManager.getPluginsString("COPY_FILE_EXCEPTION"),
                                    PLSQL_CONF_FILE),
                                   ex);
      }
  
      // Read before the next copy, because the temp file is then overwritten with the source
      // content.
      m_destPlsqlDirVal =  ModplsqlConfigUtilities.getParamValue(m_logger, m_tempFile, PLSQL_LOG_DIR);
    }
    else
    {
      String msgString = ResourceBundleManager.getPluginsString("MAS_FILE_NOT_EXIST", 
                                   new Object[] {PLSQL_CONF_FILE});
      // A missing target file only logs a warning; the source file is still converted and copied
      // into place.
      m_logger.log(ODLLevel.WARNING, msgString);
    }
    
    // The copy below overwrites the target content in m_tempFile. The target log directory has
    // already been captured by then.
    // copy 10g plsql.conf from oracle home to temp file
    m_logger.log(ODLLevel.TRACE, "Copy " + PLSQL_CONF_FILE + " from source oracle home to " + m_tempFile);
    try {
      new CopyFile().copyFile(HomeManager.getSourceHomePath() + PLSQL_CONF_PATH, m_tempFile, null, false);
    } catch (Exception ex) {
        throw new UpgradeException(MessageFormat.format
                                   (ResourceBundleManager.getPluginsString("COPY_FILE_EXCEPTION"),
                                    PLSQL_CONF_FILE),
                                   ex);
    }
    
    try
    {      
      if(destFile.exists())
      {
        // parse 10g plsql.conf to get 10g PlsqlLogDirectory
        m_srcPlsqlDirVal =  ModplsqlConfigUtilities.getParamValue(m_logger, m_tempFile, PLSQL_LOG_DIR); 
        
        // With source home /u01/src, the value /u01/src/Apache/modplsql/logs equals the default
        // and is swapped silently. /u01/src/mylogs logs a warning and is still swapped, while
        // /var/plsqllogs is preserved.
        if(m_srcPlsqlDirVal.startsWith(HomeManager.getSourceHomePath()))
        {         
          // log directory lies under the source Oracle Home; it is replaced with the target's value
          if( !(m_srcPlsqlDirVal.equals(SRC_DEFAULT_LOG_LOCATION)) )
          {
            // user has modified PlsqlLogDirectory - we can't do much, we will replace as per user's choice
            // only log a warning message
            m_logger.log(ODLLevel.WARNING, 
                         MessageFormat.format
                            (ResourceBundleManager.getPluginsString("PORTAL_REPLACE_LOGDIR_WARNING"),
                             SRC_DEFAULT_LOG_LOCATION,
                             PLSQL_CONF_FILE));
          }
          // Passes the source value and the captured target value to
          // ModplsqlConfigUtilities.replaceString for the temp file.
          ModplsqlConfigUtilities.replaceString(m_logger, m_tempFile, m_srcPlsqlDirVal, m_destPlsqlDirVal);
        }
        else
        {
          // We will preserve the value of m_srcPlsql dir as what we read from 10g plsql.conf
          m_logger.log(ODLLevel.TRACE, "Preserving the value of " + PLSQL_LOG_DIR + " param as " + m_srcPlsqlDirVal);         
        }
      }
    }
    catch (Exception ex) {
      throw new UpgradeException(MessageFormat.format
                                 (ResourceBundleManager.getPluginsString("REPLACE_OH_EXCEPTION"),
                                  PLSQL_CONF_FILE),
                                 ex);
    }

    // Now, replace references to source OracleHome with dest instance path in temp file read from source oracle home   
    m_logger.log(ODLLevel.TRACE, "Replace the references to source Oracle Home with dest instance in " + m_tempFile);
    try
    {
      // The specific 10g paths are handled before the bare source home. Otherwise the last call
      // would rewrite their shared prefix first, and these patterns would no longer match.
      ModplsqlConfigUtilities.replaceString(m_logger, m_tempFile, HomeManager.getSourceHomePath() + LOG_PATH_10G, LOG_PATH_11G);
      ModplsqlConfigUtilities.replaceString(m_logger, m_tempFile, HomeManager.getSourceHomePath() + BIN_PATH_10G, BIN_PATH_11G);
      ModplsqlConfigUtilities.replaceString(m_logger, m_tempFile, HomeManager.getSourceHomePath() + DLL_PATH_10G, DLL_PATH_11G);
      ModplsqlConfigUtilities.replaceString(m_logger, m_tempFile, HomeManager.getSourceHomePath() + CONF_PATH_10G, CONF_PATH_11G);
      // Any source-home reference left after the specific rewrites is pointed at the destination
      // instance path.
      ModplsqlConfigUtilities.replaceString(m_logger, m_tempFile, HomeManager.getSourceHomePath(), HomeManager.getDestInstancePath());
    }
    catch (Exception ex) 
    {
      throw new UpgradeException(MessageFormat.format
                                (ResourceBundleManager.getPluginsString("REPLACE_OH_EXCEPTION"),
                                  PLSQL_CONF_FILE),
                                 ex);
    }
    
    // Now, copy temp file to target location
    try 
    {
      m_logger.log(ODLLevel.TRACE, "Copy portal plsql config from <" +
                 m_tempFile + "> to <" +
                 PLSQL_CONF_FILE +
                 "> in the target instance");
      // Overwrites, or creates, the target plsql.conf under the component's moduleconf directory.
      new CopyFile().copyFile(m_tempFile, destConfFile, null, false);
    } catch (Exception ex) {
      throw new UpgradeException(MessageFormat.format
                                 (ResourceBundleManager.getPluginsString("COPY_FILE_EXCEPTION"),
                                  PLSQL_CONF_FILE),
                                 ex);
    }
  }

}
