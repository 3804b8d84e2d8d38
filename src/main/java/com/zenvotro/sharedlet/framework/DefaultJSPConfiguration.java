package com.zenvotro.sharedlet.framework;

import com.zenvotro.concepts.User;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sonicmq.UserIDImpl;
import com.zenvotro.sonicmq.UserImpl;
import com.zenvotro.util.misc.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Load the configuration from a property file loaded from a JSP file.
 *  
 */

public class DefaultJSPConfiguration implements Configuration {
   
    private Properties properties;
    private boolean valid = false;

    public DefaultJSPConfiguration(String configURL) {
        properties = new Properties();
        try {
            URL url = new URL(configURL);
            InputStream in = url.openStream();
            try {
                properties.load( in );
            } finally {
                in.close();
            }
            valid = true;
            LogManager.log( "Config", "Loaded config from "+url);
        } catch (Exception e) {
            // On failure the configuration is marked invalid, but overrides and userConfig still
            // run on the empty property set.
            LogManager.err("Config", "Unable to load config jsp page ");
            valid = false;
        }
        // Override with any system parameters 
        overrideWithSystemProperties();
        // perform any user overrides. 
        userConfig();
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * User modify. 
     */
    public void userConfig() {
    }

    /**
     *  Bind the various parameters with JNDI context 
     */
    public void buildGND(Context context) {
        
        // Bind all the properties prefixed with invitee as User with name following the
        // prefixes. 
        String name;
        for (Enumeration en=properties.keys(); en.hasMoreElements();) {
            name = (String) en.nextElement();
            try {
                if ( name.startsWith("invitee/")) {
                    // Extract the invitee id 
                    User user = createUser( name, properties.getProperty(name) );
                    LogManager.log( 8, "JSPConfig", "Found Invittee: "+user );
                    // Invitees are bound as User objects, all other keys as plain strings.
                    context.bind( "session_param" + "/" +  name, user );
                } else if ( null != name && name.length() != 0 ) {
                    // Bind the value with the name of the parameter
                    try {
                        context.bind( "session_param" + "/" +  name, 
                            properties.getProperty(name) );
                    } catch ( NamingException e) {
                        LogManager.log( "JSPConfiguration", 
                        new StringBuffer("Parameter ").append(name).append(" already exist.").toString() );
                    }
                }
            } catch (Exception e) {
                LogManager.err( "Config", 
                    "Unable to bind session parameter "+ name, e );
            }
        }

        // Find the host parameter and created the corresponding User object for host.
        User host = null;
        try {
            // Runs after the first loop, since it lists the "session_param/host/<id>" strings that
            // loop bound.
            for ( Enumeration en=context.list( "session_param/host" ); 
                    en.hasMoreElements(); ) {
                name = (String) en.nextElement();
                try {
                    host = (User) context.lookup( "session_param/invitee/"+name );
                } catch (NamingException e) {
                    // No invitee entry for this host, so build one from the host string and bind
                    // it as an invitee so later lookups find one User.
                    host = createUser( name, 
                        (String) context.lookup( "session_param/host/"+name ) );
                    context.bind( "session_param/invitee/"+name, host );
                    LogManager.log( "JSPConfig", "Created Host User: "+host );
                }                
                // Forced after createUser, overriding any "roles.current" value or the
                // "participant" default.
                host.setProperty( "role", "host" );
                LogManager.log( "JSPConfig", "Found host: "+host );    
            }
        } catch (NamingException e) {
            LogManager.err( "JSPConfig", 
                "unable to find host or set it's role", e );
        }

    }

    /**
     * Return all the parameter name in the configuration
     */
    public Enumeration getParameterNames() {
        return properties.keys();
    }

    public void setParameter( String name, String value ) {
        properties.put( name, value );
    }

    /**
     * Return the value associated with the given parameter name.
     */
    public String getParameter(String name) {
        String value = properties.getProperty( name );
        // Absent and empty parameters both come back as "", so callers cannot tell them apart.
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Override configuration parameters with values provided from Java System properties,
     * if available.
     */
    private void overrideWithSystemProperties() {
        String name, value;
        LogManager.log( "Config", "Overriding with system properties..." );
        // Only keys already loaded can be overridden; a system property with no matching key is
        // ignored, and an empty one never replaces a value.
        for (Enumeration en=properties.keys(); en.hasMoreElements();) {
            name = (String) en.nextElement();
            value = System.getProperty( name );
            if (value != null && value.length() > 0 ) {
                properties.put( name, value );
                LogManager.log( "Config",
                    new StringBuffer("   [Override w/ System property]")
                        .append(name).append(" = ").append(value).toString() );
            }
        }
    }
    
    /**
     * Builds a User from an "invitee/<id>" style key and a value of comma-separated KEY=VALUE
     * pairs wrapped in one delimiter character at each end, e.g. "{FIRSTNAME=Ann,LASTNAME=Lee}".
     */
    protected User createUser( String name, String userprop ) {
    
            // Split the user prop based on field names 
            userprop = userprop.replace( ',', '\n' );
            
            Properties prop = new Properties();
            // Properties.load reads bytes as ISO-8859-1, as the configuration itself was read
            byte data[] = userprop.getBytes(StandardCharsets.ISO_8859_1);
            try {
                // Skip the enclosing first and last characters
                prop.load( new ByteArrayInputStream( data, 1, data.length-2) );
            } catch (IOException e ) {
                e.printStackTrace(); 
            }
            
            String first = (String) prop.get("FIRSTNAME");
            String last = (String) prop.get("LASTNAME");
            // The id is everything after the first '/': "invitee/42" gives "42"; a name with no
            // '/' gives indexOf -1, so the whole name is kept, as for host names.
            String uuid = name.substring( name.indexOf('/')+1, name.length() );
            String role = (String) prop.get("roles.current");
            if (role == null) {
                role = "participant";
            }
            if (first == null && last == null) {
                first = "<unknown>";
                last = "";
            } else if ( null == first ) {
                first = "";
            } else if ( null == last ) {
                last = "";        
            }
            UserImpl user = new UserImpl( first, last, new UserIDImpl(uuid) );
            user.setProperty("role", role );
            return user;    
    }
    

};
