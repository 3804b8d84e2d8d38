/*
 * These tests check that DefaultPersistentStoreService keeps its parameters in properties.txt
 * under the directory bound at session_param/zenvotro.datadir, writes them back on shutdown, and
 * creates temporary files under the directory bound at session_param/zenvotro.tempdir. Each test
 * installs a fresh GND_InitialContext and makes its bindings before calling init.
 */
package com.zenvotro.sharedlet.framework;

import static org.junit.Assert.*;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sonicmq.GND_InitialContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// the persistent store
public class PersistentStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keepsParametersInTheDatadirAndTemporaryFilesInTheTempdir() throws Exception {
		File data = tmp.newFolder(), temp = tmp.newFolder(), file = new File(data, "properties.txt");
		Files.write(file.toPath(), "kept=1\ngone=2\n".getBytes());
		Context c = new GND_InitialContext();
		// The context is installed as the initial one before binding, so the store sees these
		// bindings rather than an earlier test's.
		ContextManager.setInitialContext(c);
		c.bind("session_param/zenvotro.tempdir", temp.getPath());
		c.bind("session_param/zenvotro.datadir", data.getPath());
		DefaultPersistentStoreService store = new DefaultPersistentStoreService();
		store.init();
		assertEquals("1", store.getParameter("kept"));
		assertNull(store.getParameter("unknown"));
		store.setParameter("gone", null);
		store.setParameter("new", "3");
		// The expected temporary file is the tempdir joined with the name, e.g. temp/a.txt.
		assertEquals(new File(temp, "a.txt"), store.createTemporaryFile("a.txt"));
		store.shutdown();
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			saved.load(in);
		}
		// Properties is a Map, so it compares equal to Map.of when it holds exactly these two
		// keys.
		assertEquals(Map.of("kept", "1", "new", "3"), saved);
	}

	@Test(expected = IOException.class)
	public void noTemporaryFileWithoutATempdir() throws Exception {
		// This context has no tempdir binding, so createTemporaryFile is expected to throw
		// IOException.
		ContextManager.setInitialContext(new GND_InitialContext());
		DefaultPersistentStoreService store = new DefaultPersistentStoreService();
		store.init();
		store.createTemporaryFile("a.txt");
	}
}
