package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.PersistentStoreService;
import com.zenvotro.util.misc.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * This class implements the persistent store interface. <p>
 * 1. creating temporary file <br>
 * 		A temporary directory root needs to be registered with the JNDI subsystem
 * 		under the name "session_param/zenvotro.tempdir". All temporary files are
 * 		created relative to this directory.
 * 
 * 2. Persistent parameter: <br>
 * 		A parameter file, associated with the session, is defined via the JNDI 
 * 		repository. The persistent file must be located under the name 
 * 		"session_param/zenvotro.datadir", which corresponds to the 
 * 		directory in which the parameter file must be located.
 * 
 */

public class DefaultPersistentStoreService implements PersistentStoreService {
	
	private static final String TEMP_DIR_KEY = "session_param/zenvotro.tempdir";
	private static final String DATA_DIR_KEY = "session_param/zenvotro.datadir";
    private static final String SCREEN_WIDTH_KEY = "session_param/system.screenwidth";
    private static final String SCREEN_HEIGHT_KEY = "session_param/system.screenheight";
	
	/** Default screen size */
	private String screenWidth = "1024";
    private String screenHeight = "768";
    
	/** Local directory in which temporary files will be created */
	private String tempDir;
	/** Current persistent parameters */
	private Properties properties = new Properties();
	/** Location of the properties file */
	private String propertiesFile;
	
	/** Cached reference to the JNDI context */
	private Context context;
	
	/**
	 * Create a temporary file with the given name
	 * in the directory specified in TEMP_DIR_KEY parameter.
	 * @param fileName File name that the user wish to associate.
	 * @exception IOException if no temporary directory is defined.
	 * @return A temporary file reference.
	 */
	public File createTemporaryFile(String fileName) throws IOException {
		File file;

		if (tempDir == null) {
			throw new IOException("No temporary work space defined");
		}
		// Only builds the path; nothing is created on disk here.
		file = new File(tempDir, fileName);
		return file;
	}

	/**
	 * Return the root of the temporary file location
	 * @return for example /tempfiles/subarea/session
	 */	
	public String getTemporaryFileRoot() {
		return ( new File( tempDir ).getAbsolutePath() );
	}
	
	/**
	 * Initialize the service, loading the properties file specified
	 * under DATA_DIR_KEY.
	 */
	public void init() {
		context = ContextManager.getInitialContext();
		try {
		    // Set the temporary directory 
			tempDir = (String) context.lookup(TEMP_DIR_KEY);
			LogManager.log("PersistentStore", "Found temporary directory at: " + tempDir);
			
			// Set the property directory
			String dataDir = (String) context.lookup(DATA_DIR_KEY);
			// The parameter file is always named properties.txt inside the data directory, e.g.
			// "/data/s1" gives "/data/s1/properties.txt".
			propertiesFile = dataDir + "/properties.txt";
			LogManager.log("PersistentStore", "Found properties file: " + propertiesFile);
		} catch (NamingException err) {
			LogManager.err("PersistentStore", "Unable to find root temporary directory " + TEMP_DIR_KEY);
		}
		if (propertiesFile != null) {
			try {
				FileInputStream in = new FileInputStream(propertiesFile);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			} catch (IOException err) {
				LogManager.err("PersistentStore", "Unable to load peristent parameter file " + propertiesFile);
			}
		}
	}

	/**
	 * Add a parameter to the persistent store
	 * @param key name of the parameter to set
	 * @param value its value
	 */
	public void setParameter(String key, String value) {
	    // Properties, like Hashtable, rejects null values, so a null value means removal instead.
	    if ( null == value ) {
	        // Remove the parameter reference.
	        properties.remove(key);
	    } else 
	        properties.put(key, value);
	}

    /**
     * Return the persistent store parameter indicated by the name provided
     * @param key of the parameter to return
     * @return parameter value
     */
    public String getParameter(String key) {
        // Returns null for an unknown key, unlike the JSP configuration, which returns "".
        return (String) properties.get(key);
    }
	
	/**
	 * Suspend operations for this service, while maintaining consistency 
	 * in the framework performance 
	 */
	public void suspend() {
	}

	/**
	 * Shutdown operations for this service, store all persistent 
	 * parameters prior to shutting down operation
	 */
	public void shutdown() {
		// Resave parameters 
		try {
			if (propertiesFile != null) {
				File file = new File(propertiesFile);
				if (file.exists()) {
					// If the delete fails, the write below still goes ahead; opening the stream
					// truncates the file anyway.
					if (!file.delete()) {
						LogManager.err("PersistentStore", "Unable to delete " + propertiesFile + " prior to rewrite");
					}
				}
				FileOutputStream out = new FileOutputStream(propertiesFile);
				// Writes every current parameter, including those loaded at init and not changed
				// since.
				properties.save(out, "");
				out.close();
			}
		} catch (IOException err) {
			LogManager.err("PersistentStore", "Unable to save current persistent parameters", err);
		}
	}

	/**
	 * Resume normal operations for this service.  All components should be
	 * available at the point normal operations are resumed.
	 */
	public void resume() {
	}

}
