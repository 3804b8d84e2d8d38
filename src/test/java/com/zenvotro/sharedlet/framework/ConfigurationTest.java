/*
 * Checks the two configuration readers, each binding its parameters under session_param/ in a
 * GND_InitialContext through buildGND. DefaultFileConfiguration reads a properties file and lets
 * system properties replace only the keys the file has. DefaultJSPConfiguration reads user entries
 * from a URL and binds each one as a User with a role.
 */
package com.zenvotro.sharedlet.framework;

import static org.junit.Assert.*;

import com.zenvotro.concepts.User;
import com.zenvotro.sonicmq.GND_InitialContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// configurations
public class ConfigurationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileConfigurationLetsSystemPropertiesOverrideOnlyItsKeys() throws Exception {
		System.setProperty("cfg.a", "sys");
		System.setProperty("cfg.absent", "sys");
		DefaultFileConfiguration c = new DefaultFileConfiguration(file("cfg.a=file\ncfg.b=file\n").getPath());
		assertTrue(c.isValid());
		// cfg.a takes the system value and cfg.b the file value. cfg.absent exists only as a
		// system property, so it reads as an empty string, not "null" and not "sys".
		assertEquals("sys file ", c.getParameter("cfg.a") + " " + c.getParameter("cfg.b") + " "
			+ c.getParameter("cfg.absent"));
		GND_InitialContext g = new GND_InitialContext();
		c.buildGND(g);
		assertEquals("sys", g.lookup("session_param/cfg.a"));
		// A file that does not exist makes the configuration invalid.
		assertFalse(new DefaultFileConfiguration(new File(tmp.getRoot(), "none").getPath()).isValid());
	}

	@Test
	public void jspConfigurationBindsInviteesAndMakesHostsHostInvitees() throws Exception {
		// Ann appears as both invitee and host and becomes host. Bob's own roles.current of guest
		// is kept. Cy gets participant by default. Dan, listed only as host, is still bound as an
		// invitee.
		File f = file("meetingID=m\ninvitee/ann={FIRSTNAME=Ann,LASTNAME=Lee}\nhost/ann={FIRSTNAME=Ann,LASTNAME=Lee}\n"
			+ "invitee/bob={FIRSTNAME=Bob,LASTNAME=Kern,roles.current=guest}\ninvitee/cy={FIRSTNAME=Cy,LASTNAME=Day}\n"
			+ "host/dan={FIRSTNAME=Dan,LASTNAME=Hill}\n");
		DefaultJSPConfiguration c = new DefaultJSPConfiguration(f.toURI().toString());
		assertTrue(c.isValid());
		GND_InitialContext g = new GND_InitialContext();
		c.buildGND(g);
		assertEquals("m", g.lookup("session_param/meetingID"));
		String users = "";
		for (String id : new String[] {"ann", "bob", "cy", "dan"}) {
			User u = (User) g.lookup("session_param/invitee/" + id);
			users += u + " " + u.getProperty("role") + ";";
		}
		// Each User prints as first name, last name and ID in parentheses.
		assertEquals("Ann Lee (ann) host;Bob Kern (bob) guest;Cy Day (cy) participant;Dan Hill (dan) host;", users);
	}

	private File file(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}
}
