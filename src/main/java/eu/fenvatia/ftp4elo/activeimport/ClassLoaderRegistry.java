/*
 * Keeps one class loader per library path string, built from the files in that directory and
 * parented to the system class loader, so later lookups of the same path return the cached loader.
 */
package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;

public class ClassLoaderRegistry {

	private static final HashMap<String, ClassLoader> registry = new HashMap<String, ClassLoader>();
	
	/**
	 * Synchronized so that concurrent callers asking for the same path share a single loader
	 * instead of racing to create two.
	 */
	public static synchronized ClassLoader getClassLoader(String libPath) throws MalformedURLException, FileNotFoundException {
		
		ClassLoader ret;
		if(!registry.containsKey(libPath)) {
				
			ArrayList<URL> urls = new ArrayList<URL>();
			
			File libDir = new File(libPath);
			if(libDir.isDirectory()) {
				// Every entry in the directory is added as a URL, not only JAR files.
				for(File f : libDir.listFiles()) {
					urls.add(f.toURI().toURL());
				}
				URLClassLoader classLoader = new URLClassLoader(urls.toArray(new URL[0]),  
						ClassLoader.getSystemClassLoader());
				registry.put(libPath, classLoader);
				ret = classLoader;
			} 	
			else {
				// Nothing is cached on failure, so a later call retries the lookup.
				throw new FileNotFoundException("Cannot find lib path: " + libPath);
			}
		}
		else {
			ret = registry.get(libPath);
		}
		
		return ret;
	}
}
