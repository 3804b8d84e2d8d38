package com.zenvotro.util.classutil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from the set of jars added to it, after its parent, the framework's own loader.
 */
public class JarSetClassLoader extends URLClassLoader {

	public JarSetClassLoader() {
		super(new URL[0], JarSetClassLoader.class.getClassLoader());
	}

	public void addJar(String path) throws IOException {
		addURL(new File(path).toURI().toURL());
	}
}
