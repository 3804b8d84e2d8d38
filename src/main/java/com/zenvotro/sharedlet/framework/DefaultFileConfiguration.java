package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.util.misc.LogManager;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

/**Configuration that reads a simple property file to get all parameters
 *
 */
public class DefaultFileConfiguration implements Configuration {
	private Properties properties = new Properties();
	private String path;
	private boolean valid;
	
	
	
	/**Builds a configuration file */
	public DefaultFileConfiguration(String path) {
		//Try to read in config file
		try {
			FileInputStream fis = new FileInputStream(path);
			try {
				properties.load(fis);
			} finally {
				fis.close();
			}
			LogManager.log("Config", "Loaded config from "+path);
			valid = true;
		}
		catch(Exception e) {
			// Loading continues with an empty property set, so the override step below has no keys
			// to replace.
			valid = false;
			LogManager.err("Config", "Unable to load config file "+path,e);
		}
		
		//Override with system properties
		overrideWithSystemProperties();
		// Runs from the constructor, so a subclass override executes before that subclass's own
		// field initializers.
		userConfig();
	}
	/**Returns if configuration is valid */
	public boolean isValid() {
		return valid;
	}

	/**Time to do users' configuration (even if errors are reported).
	 * Does nothing by default.
	 */
	public void userConfig() {
	}	

	/**Loads all properties from the system properties, overriding config properties */
	private void overrideWithSystemProperties() {
		LogManager.log("Config", "Overriding with system properties...");
		
		// Only keys already in the file can be overridden; empty system property values are
		// ignored.
		Enumeration e = properties.keys();
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			String s = System.getProperty(key);
			if (s!=null && s.length()>0) {
				properties.put(key, s);
				LogManager.log("Config", "   [Override w/ System property]"+key+" = "+s);
			}
		}
	}
	
	/**Builds up a GND containg configuration parameters.
	 *@param context parent context of "session_param" subcontexts.
	 */
	public void buildGND(Context context) {
		Enumeration properties = this.properties.keys();
		while(properties.hasMoreElements()) {
			String propertyName = (String) properties.nextElement();
			try {
				// Each entry is bound as session_param/<name>, e.g. sharedletList or GMS.host,
				// where the managers look them up.
				context.bind("session_param/"+propertyName, this.properties.getProperty(propertyName));
			} 
			catch(Exception ne) { 
				LogManager.err("Config", "Unable to bind session parameter "+propertyName, ne);
			}
		}		
	}
	
	/**Returns an enumeration of all parameters */
	public Enumeration getParameterNames() {
		return properties.keys();
	}

	/**Set a new parameter*/
	public void setParameter(String name, String value) {
		properties.put(name, value);
	}

	/**Convenience function that returns a single parameter.
	 * Returns empty string if does not exist*/
	public String getParameter(String indexName) {
		String s =this.properties.getProperty(indexName);
		// Never returns null; a missing key yields "".
		if (s==null) return "";
		else {
			return s;
		}
	}
	
}
