package eu.fenvatia.ftp4elo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

public final class Main {

	/**
	 * There can only be one instance of the Daemon
	 */		
	private static Object m_singleton = null;
	
	/**
	 * Perform a simple log of any issues preinitialisation
	 */
	public static void writeXFile(String checkPoint)
	{
		try {
			FileOutputStream fos = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), "ftpd.log"),true);
			PrintWriter writer = new PrintWriter(fos);
			writer.write(checkPoint + "\r\n");
			writer.flush();
			writer.close();
		}
		catch(Exception ex) {
			
		}
	}
	
	/**
	 * Loads all JARs from the given folder and returns a corresponding class loader
	 * that inherits from the system class loader
	 */
	private static ClassLoader loadJARs(File parentDir) throws Exception 
	{ 
		ArrayList<java.net.URL> listURLs = new ArrayList<java.net.URL>();

		File[] fileArray = parentDir.listFiles();

		for (int i = 0; i < fileArray.length; i++) {
			if (fileArray[i].getName().endsWith(".jar")) {
				listURLs.add(fileArray[i].toURL());
			}
		}

		URL[] urlArray = listURLs.toArray(new URL[listURLs.size()]);

		URLClassLoader classLoader = new URLClassLoader(urlArray, 
				ClassLoader.getSystemClassLoader());
		
		writeXFile("Created class loader for " + urlArray.length + " JARs.");
	
		return classLoader;
	}
	
	/**
	 * Prints the class name of the system class loader
	 */
	@SuppressWarnings("unused")
	public static void printSystemClassLoaderName()
	{
		ClassLoader cl = ClassLoader.getSystemClassLoader();
		String className = cl.getClass().getName();
		System.out.println(className);
	}

	
	/**
	 * Starts or stops the daemon, depending on the first argument. A folder of JARs
	 * to load the daemon class from may follow as second argument or after a space
	 * in the first argument.
	 */
	public static void main(String[] args) throws Exception 
	{
		writeXFile("Entering Main::main()");
		
		if(args.length > 0)
		{
			writeXFile("Argument0 := " + args[0]);
			
			File classPath = null;			
			if(args.length > 1)
			{
				classPath = new File(args[1]);				
			}
			else
			{
				if(args[0].indexOf(" ")!=-1)
				{
					classPath = new File(args[0].substring(args[0].indexOf(" ") + 1).trim());
					args[0] = args[0].substring(0, args[0].indexOf(" ")).trim();
				}
			}
						
			if(classPath!=null && m_singleton==null)
			{			
				try
				{
					writeXFile("Going to load further class files ...");
					ClassLoader loader = loadJARs(classPath);
									
					Class clazz = loader.loadClass("eu.fenvatia.ftp4elo.ELOFtpDaemonImpl");
					Object mainInstance = clazz.getConstructor().newInstance();
					
					m_singleton = mainInstance;
					
					writeXFile("Singleton class created successfully.");
				}
				catch(java.lang.Error err)
				{
					writeXFile(err.toString());
				}
				catch(Exception ex)
				{
					writeXFile(ex.toString());
					throw ex;
				}		
			}
			else
			{
				printSystemClassLoaderName();
				
				if(m_singleton == null)
				{
					m_singleton = new ELOFtpDaemonImpl();
				}
			}
			
			Method m = null;
			if(args[0].compareToIgnoreCase("start")==0)
			{
				m = m_singleton.getClass().getMethod("start");
			}
			else if(args[0].compareToIgnoreCase("stop")==0)
			{
				m = m_singleton.getClass().getMethod("stop");
			}
			if(m != null)
			{
				try
				{
					//run it
					m.invoke(m_singleton);
				}
				catch(InvocationTargetException ite)
				{
					Throwable t = ite.getCause();
					if(t!=null)
						System.err.println(t.toString());
					else
						System.err.println(ite.toString());
				}
			}
		}
	}

}
