package com.jalrelin.irc;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

/**
 * Loads plugin classes from the given jar files. IRC.SecurityGuard tells plugin code by this
 * loader.
 */
final class PluginClassLoader extends URLClassLoader {

    PluginClassLoader(Vector jarFiles) throws MalformedURLException {
	super(new URL[0]);
	for (int i = 0; i < jarFiles.size(); i++)
	    addURL(((File) jarFiles.elementAt(i)).toURI().toURL());
    }

    /**
     * Accepts files whose name ends with "." and the given extension.
     */
    static final class SimpleFileFilter implements FileFilter {
	private final String suffix;

	SimpleFileFilter(String extension) {
	    suffix = '.' + extension;
	}

	public boolean accept(File file) {
	    return file.isFile() && file.getName().endsWith(suffix);
	}
    }
}
