package oracle.ias.upgrade.config.modplsql;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.upgrade.config.ConfigUpgrade;

/** Miscellaneous utilities for the mod_plsql config upgrade */
public class ModplsqlConfigUtilities
{
   // --------------------------------- CONTANTS ------------------------------------
   
   /** Operating system type we are running on */
   static final String OSNAME =  System.getProperty("os.name");

   /**
    * Private constructor prevents instantiation of utility class
    */
   private ModplsqlConfigUtilities()
   {
      
   }

   /**
    * This is a convenience function that returns the full path of the
    * given config file under the component's destination application dir,
    * or null if it isn't found there.
    */
   public static final String getDestConfFile(String fileName, Logger logger, ConfigUpgrade configUpgrade)
   {
		
		java.io.File domainPath = new java.io.File(configUpgrade.getComponentDestApplDir());

		// First candidate: "<appl dir>/configuration/<fileName>"; it wins when both candidates
		// exist.
		String confFilePath = domainPath.getAbsolutePath() 
			+ java.io.File.separator + "configuration" 
			+ java.io.File.separator + fileName;
		
		File confFile = new File(confFilePath);
		if (confFile.exists()) {
			return confFilePath;
		}
		
		// Second candidate: "<appl dir>/portal/configuration/<fileName>".
		confFilePath = domainPath.getAbsolutePath() 
			+ java.io.File.separator + "portal" 
			+ java.io.File.separator + "configuration" 
			+ java.io.File.separator + fileName;

		confFile = new File(confFilePath);
		if (confFile.exists()) {
			return confFilePath;
		}
		// Null when the file is in neither place; callers must check.
		return null;

   }                

  
   /**
    * Recursively finds a file in the specified directory 
    * @param findFrom directory to search from 
    * @param dest name of the file to find
    * @return dest, or null if the file isn't found
    */
   public static File findFile(File findFrom, String dest)
   {
      File ret = null;
      try
      {
         if (findFrom.isDirectory())
         {
            // listFiles returns null when the directory can't be read; that branch is then
            // skipped.
            File[] files = findFrom.listFiles();
            if (files != null)
            {
               for (File file : files)
               {
                  // Depth-first in listing order; the first entry with a matching name wins, even
                  // if it is a directory, and it is checked before descending.
                  if (dest.equals(file.getName()))
                  {
                     ret = file;
                     break;
                  }
                  if (file.isDirectory())
                  {
                     ret = findFile(file, dest);
                     if (ret != null)
                        break;
                  }
               }
            }
         }
      }
      catch (Exception e)
      {
      }

      // Any exception during the search is swallowed, and null is returned unless a match was
      // already found.
      return ret;
   }
   
   
   /**
    * Substitues oldString to newString in the config file.
    * The substitution is issued on the line-by-line basis, and in 
    * case-insentive manner when we're running in windows.
    * 
    * @param logger the logger
    * @param fileName the path of the config file
    * @param oldString the string to remove
    * @param newString the string to add instead of oldString
    * @return the number of lines where the old string was found.
    * @throws Exception 
    */   
   public static final int replaceString(Logger logger, String fileName, String oldString, String newString)
      throws Exception
   {
      PrintWriter printWriter = null;
      BufferedReader myFile = null;
      int count = 0; // the number of lines where the old string was found

      logger.log(ODLLevel.NOTIFICATION, "REPLACE_STRING",
         new Object[] {
            oldString, fileName, newString
      });

      try
      {
                           
         myFile = new BufferedReader(new FileReader(fileName));
         String line = null;
         String resultStr = "\r\n";

         // the old string is matched literally; backslashes are escaped for the replacement
         oldString = Pattern.quote(oldString);
         newString = newString.replaceAll("\\\\", "\\\\\\\\");
         // Escaping "$" keeps Matcher from reading group references, so "${ORACLE_INSTANCE}" is
         // written literally.
         newString = newString.replaceAll("\\$", "\\\\\\$"); // escaping out RE $
         
         Pattern pattern;
         // On Windows the match ignores case, to match Windows' case-insensitive paths.
         if (OSNAME.toLowerCase().startsWith("windows"))
         {
            pattern = Pattern.compile(oldString, Pattern.CASE_INSENSITIVE);
         }
         else
         {
            pattern = Pattern.compile(oldString);
         }
         count = 0; // the number of lines where the old string was found
         while ((line = myFile.readLine()) != null)
         {
            Matcher matcher = pattern.matcher(line);

            // count is the number of lines with a match, not the number of replacements.
            if (matcher.find())
            {
               ++count;
               logger.log(ODLLevel.TRACE, "Found the match in line : " + line);
            }

            // Replaces every occurrence on the line; a line without a match is written back as is.
            String outputStr = matcher.replaceAll(newString);
            resultStr += outputStr;
            resultStr += "\r\n";
         }

         // Write out(overwrite) to the config file here
         printWriter = new PrintWriter(new FileWriter(fileName));
         // The file is overwritten only after it has been fully read.
         printWriter.write(resultStr);
      }
      catch (Exception except)
      {
         logger.log(ODLLevel.ERROR, ResourceBundleManager.getPluginsString("UNEXPECTED_ERROR"), except);
         // Logged here and then rethrown unchanged to the caller.
         throw except;
      }
      finally
      {
         if (myFile != null)
        	 myFile.close();
         if (printWriter != null)
            printWriter.close();
      }
      // The callers shown here ignore this count.
      return count;
   }
   
   /**
    * Read property value from Portal config file.
    * @param file  The config file.
    * @param propName  The property name.
    * @return String   property value.
    */
   public static String getParamValue(Logger logger, String file, String propName)
   {
	   String paramValue = null;

	   try (BufferedReader myFile = new BufferedReader(new FileReader(file)))
	   {
		   String line = null;

		   while ((line = myFile.readLine()) != null)
		   {
            	// All whitespace is removed before the prefix test, so "PlsqlCacheDirectory
            	// /u01/cache" matches; a line starting with "#" never matches, and the first
            	// matching line wins.
            	if (line.trim().replaceAll("\\s+", "")
                	.startsWith(propName))
            	{               
            		// Removes every occurrence of the name in the line; e.g. "PlsqlCacheDirectory
            		// /u01/cache" yields "/u01/cache".
            		paramValue = line.trim().replace(propName, "");                		
            		paramValue = paramValue.trim();
            		break;
            	}
         }
      }
      catch (Exception ex)
      {           
         // Read errors are only logged; the result is then null, as it is when no line matches.
         logger.log(ODLLevel.NOTIFICATION, ResourceBundleManager.getPluginsString("PORTAL_EXCEPTION"), ex);
      }
      
      return paramValue;
   }
}
