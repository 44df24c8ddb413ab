/*
 * Converts one metadata input file with a meta document format, run from the command line. main
 * reads the switches and resolves relative paths. It opens the input as XML, or else through a
 * stream handle. It then uses the /fmt format or the first registry format whose test matches, and
 * ends the process with an exit code.
 */
package eu.fenvatia.ftp4elo.activeimport.xml.convert;

import eu.fenvatia.ftp4elo.activeimport.xml.IMetaFileReaderHandle;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocumentFormat;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocumentFormatRegistry;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLReaderHandle;

import java.io.File;

public class MetaFormatToXmlConverter
{
	/**
	 * Exit codes: 0 after conversion, 1000 for any exception, 1001 when no format fits the input.
	 */
	public static final int EXIT_CODE_OK = 0;
	public static final int EXIT_CODE_ERROR_CONVERT = 1000;
	public static final int EXIT_CODE_MISSING_TARGET_FORMAT = 1001;
	
	public MetaFormatToXmlConverter()
	{
	}
	
	public static void convertSingleItem(final File inputFile,final File outputFile)
	{
		
	}

	public static void main(String[] args)
	{
		try
		{
			File InputFile = null;
			File OutputFile = null;
			File FormatFile = null;
			File ConfigHome = null;
			// Read before parsing, so /workdir changes the property but not the base for relative
			// paths below.
			String userdir = System.getProperty("user.dir");
			
			for(int i=0;i<args.length;i++)
			{
				// Each switch takes the next argument as its value. A trailing switch with no
				// value throws and exits with 1000. Unknown arguments are skipped.
				if(args[i].equalsIgnoreCase("/i"))
					InputFile = new File(args[++i]);
				else if(args[i].equalsIgnoreCase("/o"))
					OutputFile = new File(args[++i]);
				else if(args[i].equalsIgnoreCase("/fmt"))
					FormatFile = new File(args[++i]);
				else if(args[i].equalsIgnoreCase("/conf"))
					ConfigHome = new File(args[++i]);
				else if(args[i].equalsIgnoreCase("/workdir"))
					System.setProperty("user.dir", args[++i]);
			}
			
			if(InputFile!=null)
				if(!InputFile.isAbsolute())
					InputFile = new File(userdir, InputFile.getPath());
			
			if(OutputFile!=null)
				if(!OutputFile.isAbsolute())
					OutputFile = new File(userdir, OutputFile.getPath());

			if(FormatFile!=null)
				if(!FormatFile.isAbsolute())
				{
					FormatFile = new File(userdir, FormatFile.getPath());
					// fall back to the descriptor directory of the configuration
					if(!FormatFile.isFile() && ConfigHome!=null)
					{
						// Example: /fmt a.xml missing under the working directory with /conf cfg
						// gives cfg/MetaDescriptors/a.xml.
						FormatFile = new File(new File(ConfigHome, "MetaDescriptors"), FormatFile.getName());
					}
				}

			// The default comes after the fallback above, so that fallback needs an explicit
			// /conf.
			if(ConfigHome==null && userdir!=null && userdir.length()>0)
				ConfigHome = new File(userdir);

			if(InputFile!=null && InputFile.isFile())
			{
				File ServerConfigFile = null;
				if(ConfigHome!=null && ConfigHome.getPath().length()>0)
					ServerConfigFile = new File(ConfigHome, "server.xml");
				
				System.out.println("InputFile := "+InputFile);
				System.out.println("OutputFile := "+OutputFile);
				System.out.println("FormatFile := "+FormatFile);
				
				IMetaFileReaderHandle rh = null;
				try
				{
					// Any exception from the XML reader sends the input to the stream reader.
					rh = XMLReaderHandle.fromFile(InputFile);
				}
				catch (Exception xe)
				{
					rh = StreamReaderHandle.fromFile(InputFile);
				}
				
				XMLMetaDocumentFormat fmt=null;
				
				if(FormatFile==null)
				{
					XMLMetaDocumentFormatRegistry registry = new XMLMetaDocumentFormatRegistry(ServerConfigFile);
					// Registry order decides, and the first accepting format wins.
					for(XMLMetaDocumentFormat f :registry.getFormats())
					{
						if(f.testFormat(rh))
						{
							fmt = f;
							break;
						}
					}
				}
				else
				{
					fmt = XMLMetaDocumentFormat.fromFile(FormatFile);
					// An explicit format is dropped only when its xpath check exists and fails.
					if(fmt.hasXpathCheck())
						if(!fmt.testFormat(rh))
						{
							System.err.println("Cannot check for test xpath: "+fmt.getXpathCheck());
							fmt = null;
						}
				}
				
				if(fmt!=null)
				{
					fmt.convert(rh, OutputFile);
				}
				else
				{
					// System.exit does not return, so exit code 0 follows only a successful
					// convert.
					System.exit(EXIT_CODE_MISSING_TARGET_FORMAT);
				}
				System.exit(EXIT_CODE_OK);
			}
			else
			{
				if(InputFile==null)
					throw new Exception("No input file has been specified");
				throw new Exception("Input file does not exist: "+InputFile.getPath());
			}
		}
		catch (Exception e)
		{
			System.err.println("Error while converting file: "+e.getMessage());
			System.exit(EXIT_CODE_ERROR_CONVERT);
		}
	}
	
}
