/*
 * Merges the DAV location blocks from the source home's oradav.conf into the target instance's
 * mod_oradav.conf. doUpgrade reuses one temp file three times. First it holds the target file,
 * from which getParamValue reads the portal location's ORACONNECTSN value. Next it holds the
 * source file, from which get10gDads collects the Location blocks with their ORASERVICE lines
 * swapped for that value. Last it holds the target file again, which include10gDads cuts at its
 * first Location and extends with a fixed /dav_public block plus the collected blocks before the
 * result is copied back. The static m_10gdads carries the collected text into the static
 * include10gDads, so get10gDads must run first.
 */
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

public class OraDAVConfigUpgradeItem extends ConfigUpgradeItem 
{
  
  private static final String MOD_ORADAV_CONF_FILE = "mod_oradav.conf";
  private static final String ORADAV_CONF_FILE = "oradav.conf";
  /**
   * Relative path, prefixed with the source home path both for the base class and in doUpgrade.
   */
  private static final String ORADAV_CONF_PATH = File.separator + "Apache" + File.separator +
        "oradav" + File.separator + "conf" + File.separator + "oradav.conf";
  /**
   * Same text as DAVPARAM_11GCONNECTSTRING, so the name searched for in the target file is also
   * the name written into replaced lines.
   */
  private static final String DAVPARAM_CONNECTSTRING = "DAVParam ORACONNECTSN";
  private static final String DAVPARAM_11GCONNECTSTRING = "DAVParam ORACONNECTSN";
  private static final String DAVPARAM_ORASERVICE = "DavParam ORASERVICE";
  /**
   * Compared case-sensitively against a line whose whitespace has been trimmed and collapsed to
   * single spaces.
   */
  private static final String LOCATION_DAV_START = "<Location /dav_portal/portal>";
  /**
   * A prefix match, so any line starting with this text, such as one opening <LocationMatch, also
   * counts as a block start.
   */
  private static final String LOCATION_START = "<Location";
  private static final String LOCATION_END = "</Location";
  private static final String CONFIG_FILE_PATH = "moduleconf";
  private ConfigUpgradeImp m_configUpgrade;
  private Logger m_logger;
  
  // connect string from the target mod_oradav.conf file for the portal location
  private String m_targetConnString = null; 
  /**
   * Set only in doUpgrade; get10gDads and getParamValue read it, so they work only after doUpgrade
   * has assigned it.
   */
  private String m_tempFile = null;
  // 10g DADs for building temp mod_oradav.conf
  private static String m_10gdads = null;
    
  public OraDAVConfigUpgradeItem(ConfigUpgradeImp configUpgrade) 
  {
    super(ORADAV_CONF_FILE, HomeManager.getSourceHomePath() + ORADAV_CONF_PATH);
    m_configUpgrade = configUpgrade;
    m_logger = m_configUpgrade.getLogger();
    // The whole merge is reported as a single progress unit.
    setProgressUnits(1);
  }
  
  public void doUpgrade() throws UpgradeException, Exception 
  {
    String srcConfFile = HomeManager.getSourceHomePath() + ORADAV_CONF_PATH;
    m_tempFile = m_configUpgrade.getTempDirectory() +
                 File.separator +
                 MOD_ORADAV_CONF_FILE;
    String destConfFile = m_configUpgrade.getComponentDestConfigDir() + File.separator +
                          CONFIG_FILE_PATH + File.separator + MOD_ORADAV_CONF_FILE;
                 
    // copy original mod_oradav.conf to temp directory
    m_logger.log(ODLLevel.TRACE, "Copy the mod_oradav.conf file to a temporary location: " + m_tempFile);
    try {
      // The temp copy of the target file exists only so getParamValue can read the portal connect
      // string before the file is overwritten.
      new CopyFile().copyFile(destConfFile, m_tempFile, null, false);
    } catch (Exception ex) {
      throw new UpgradeException(MessageFormat.format
                                 (ResourceBundleManager.getPluginsString("COPY_FILE_EXCEPTION"),
                                  MOD_ORADAV_CONF_FILE),
                                 ex);
    }
                          
    // get target connectString only from portal's Location
    // e.g. ORACLE_HOME1=abc:1234:xyz 
    m_targetConnString = getParamValue(DAVPARAM_CONNECTSTRING);
    // Null when the target has no portal location or no matching parameter in it; get10gDads then
    // leaves ORASERVICE lines unchanged.
    if ( m_targetConnString != null )
    {
      // remove space
      m_targetConnString = m_targetConnString.trim();
    }       
    
    // Copy 10g oradav.conf file to mod_oradav.conf temp file
    try {
      // Overwrites the temp file with the source oradav.conf that get10gDads parses.
      new CopyFile().copyFile(srcConfFile, m_tempFile, null, false);
    } catch (Exception ex) {
      throw new UpgradeException(MessageFormat.format
                                 (ResourceBundleManager.getPluginsString("COPY_FILE_EXCEPTION"),
                                  ORADAV_CONF_FILE),
                                 ex);
    }
    
    // get 10gdads from modified 10g oradav.conf file and keep it locally as 10gdads
    m_10gdads = get10gDads();
    
    // now get original mod_oradav.conf file from target instance
    try {
      // Restores the target content so include10gDads keeps the target's own leading directives
      // rather than the source's.
      new CopyFile().copyFile(destConfFile, m_tempFile, null, false);
    } catch (Exception ex) {
      throw new UpgradeException(MessageFormat.format
                                 (ResourceBundleManager.getPluginsString("COPY_FILE_EXCEPTION"),
                                  MOD_ORADAV_CONF_FILE),
                                 ex);
    }
    
    // Rewrites m_tempFile in place; it must follow get10gDads because it appends the static
    // m_10gdads.
    include10gDads(m_tempFile, m_logger);

    m_logger.log(ODLLevel.TRACE, "Copy dav <"+ORADAV_CONF_FILE+"> " +
                 "from temp file to destination oracle home");  
                
    try {
      // Overwrites the target mod_oradav.conf with the merged temp file.
      new CopyFile().copyFile(m_tempFile, destConfFile, null, false);
    } catch (Exception ex) {
      throw new UpgradeException(MessageFormat.format
                                 (ResourceBundleManager.getPluginsString("COPY_FILE_EXCEPTION"),
                                  ORADAV_CONF_FILE),
                                 ex);
    }
  }
  
  // Get all 10g dad from original 10g oradav.conf file
  private String get10gDads()throws Exception
  {
       // Every line read is buffered in tempStr, and the buffer is flushed to resultStr only at a
       // closing tag. So lines before the first block, or between blocks, are carried along with
       // the following block, and lines after the last closing tag are dropped.
       m_logger.log(ODLLevel.TRACE, "Get all 10g dad from the temp file: " +m_tempFile);
       try (BufferedReader myFile = new BufferedReader(new FileReader(m_tempFile)))
       { 
           String line = null;          
           String lineWithoutSpaces = null;
           String lineWithoutSpacesLower = null;
           String resultStr = "";
           
           // Temporary string for current Location
           String tempStr = "";
           // String for ORASERVICE parameter
           String currConnectStringLine = "";
           
           boolean isLocation = false;           
           while ((line = myFile.readLine()) != null)
           {
               tempStr = tempStr + line;
               tempStr = tempStr + "\r\n";
               
               // remove leading whitespace and extra space in lines so we can parse easily
               lineWithoutSpaces = line.trim().replaceAll("\\s+", " ");
               // take down case to make it easier to parse
               lineWithoutSpacesLower = lineWithoutSpaces.toLowerCase();               
               
               
               // start of a <Location> block
               if ( lineWithoutSpacesLower.startsWith(LOCATION_START.toLowerCase()) )
               { 
                     isLocation = true;
               }
               
               // Compared in lower case, so any capitalisation of the parameter matches;
               // ORASERVICE lines outside a block are ignored.
               if ( lineWithoutSpacesLower.startsWith(DAVPARAM_ORASERVICE.toLowerCase()) )
               {                    
                 if ( isLocation )
                 {
                   // oracle net service line
                   currConnectStringLine = line;
                 }  
               }
                               
               if ( lineWithoutSpacesLower.startsWith(LOCATION_END.toLowerCase()) )
               {  
                  // A closing tag with no open block is skipped, and its text stays in tempStr for
                  // the next block.
                  if ( isLocation )
                  {
                       isLocation = false;
                       
                       // replace the location's net service line with target instance's connectstring
                       // only the last ORASERVICE line of the location is replaced, and only when
                       // the target has a connect string
                       if ( currConnectStringLine != "" && m_targetConnString != null )
                       {
                            // Replaces every occurrence of the raw line text in the buffer,
                            // including its indentation; for example, "  DavParam ORASERVICE orcl"
                            // becomes "    DAVParam ORACONNECTSN    ORACLE_HOME1=abc:1234:xyz".
                            tempStr = tempStr.replace(
                                      currConnectStringLine,
                                      "    " + DAVPARAM_11GCONNECTSTRING + "    " + m_targetConnString );
                       }                         
                       
                       // reset connectString to ""
                       currConnectStringLine = "";      
                       // append current tempStr to resultStr
                       resultStr = resultStr + tempStr;
                       // A blank line separates consecutive blocks in the collected text.
                       resultStr = resultStr + "\r\n";
                       // start collecting the next Location
                       tempStr = "";                       
                  }                  
               }
           }
           
           // Stored in the static field as well as returned, because include10gDads is static and
           // reads the field directly.
           m_10gdads = resultStr;
           return resultStr;
       } catch (Exception ex) {
         throw ex;
       }
  }
  
  /**
   * Keeps the lines of tempFile up to, but not including, the first line starting with "<Location"
   * after trimming. This check is case-sensitive, unlike in get10gDads. It then appends the
   * /dav_public block and m_10gdads and overwrites tempFile with the result.
   */
  public static void include10gDads(String tempFile, Logger logger)
                    throws UpgradeException 
  {
      logger.log(ODLLevel.TRACE, "Add 10g dads oradav.conf: " + tempFile);
      PrintWriter printWriter = null;
      
      try (BufferedReader myFile = new BufferedReader(new FileReader(tempFile))) {
           String line = null;
           String resultStr = "";
           String tempStr = "";
           String lineWithoutSpaces = "";
           
           while ( (line = myFile.readLine()) != null )
           {
             // remove leading whitespace and extra space in lines so we can parse easily
             lineWithoutSpaces = line.trim().replaceAll("\\s+", " ");
             
             // check for <Location> tag
             if ( lineWithoutSpaces.startsWith(LOCATION_START) )
             { 
                // Every line from the first block onward is discarded; those blocks are supplied
                // by m_10gdads instead.
                break;
             }
             
             tempStr = tempStr + line;
             tempStr = tempStr + "\r\n";

             resultStr = resultStr + tempStr;
             tempStr = "";
           }
           
           // The fixed block turns DAV off for /dav_public ahead of the collected blocks.
           resultStr = resultStr + "\r\n<Location /dav_public>\r\n    DAV off\r\n</Location>\r\n" + m_10gdads;
           
           // FileWriter truncates the file before the merged text is written.
           printWriter = new PrintWriter(new FileWriter(tempFile));
           printWriter.write(resultStr);
           
      } catch (Exception ex) {
           throw new UpgradeException(MessageFormat.format
                                      (ResourceBundleManager.getPluginsString("COPY_FILE_EXCEPTION"),
                                       ORADAV_CONF_FILE),
                                      ex);
      } finally {
        // Closing flushes the writer; if an exception came before the writer was created, there is
        // nothing to close.
        if ( printWriter != null )
            printWriter.close();
      }
  }
  
  // Get DAV param value from the portal location of the temp mod_oradav.conf
  private String getParamValue(String paramname)
                 throws Exception
  {
       // The value is the matching line collapsed to single spaces with the parameter name
       // removed. For example, "DAVParam ORACONNECTSN ORACLE_HOME1=abc:1234:xyz" yields "
       // ORACLE_HOME1=abc:1234:xyz", and doUpgrade trims the leading space.
       String paramValue =  null;
       
       try (BufferedReader myFile = new BufferedReader(new FileReader(m_tempFile))) { 
           String line = null;
           String lineWithoutSpaces = "";
           boolean isLocation = false;
           
           while ( (line = myFile.readLine()) != null )
           {               
               // remove leading whitespace and extra space in lines so we can parse easily               
               lineWithoutSpaces = line.trim().replaceAll("\\s+", " ");

               if ( lineWithoutSpaces.startsWith(LOCATION_DAV_START) )
               { 
                    isLocation = true;
                    // Each new portal location start discards any value found earlier.
                    paramValue =  null;
               }
               
               if ( isLocation )
               {
                   if (lineWithoutSpaces.startsWith(paramname) )
                   {
                       paramValue = line.trim().replaceAll("\\s+", " ");
                       paramValue = paramValue.trim().replaceAll(paramname, "");
                   }
                   
                   // Returns the first match seen after the portal location starts; returns null
                   // when none is found.
                   if ( paramValue != null )
                       return paramValue;
               }
           }
           
           return paramValue;
       } catch (Exception ex) {
         throw ex;
       }
  }
}
