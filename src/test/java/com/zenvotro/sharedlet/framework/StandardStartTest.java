package com.zenvotro.sharedlet.framework;

import static com.zenvotro.sharedlet.framework.ClientFixture.*;
import static org.junit.Assert.*;

import com.zenvotro.sharedlet.JavaViewRenderer;
import com.zenvotro.sharedlet.Sharedlet;

import java.awt.Component;

import org.junit.Test;

/**
 * The standard start (VCMain): the example is not on this test's classpath, only in the jar
 * repository of conf/client.properties.
 */
public class StandardStartTest {

	// standard start
	@Test
	public void loadsTheExampleFromTheJarRepository() throws Exception {
		startServer();
		VCMain.main(new String[] {config()});
		Sharedlet notes = (Sharedlet) lookup("sharedlets/" + NOTES + "/sharedlet");
		assertEquals("com.zenvotro.example.notes.Notes", notes.getClass().getName());
		assertSame(DefaultSharedletManager.s_classLoader, notes.getClass().getClassLoader());
		DefaultLayoutService layout = (DefaultLayoutService) lookup("services/LayoutService");
		Component tool = (Component) ((JavaViewRenderer) notes.getView("tool").getRenderer("application/java"))
			.getRendering();
		waitFor("the tool view", () -> tool.getParent() == layout.m_toolPanel);
	}
}
