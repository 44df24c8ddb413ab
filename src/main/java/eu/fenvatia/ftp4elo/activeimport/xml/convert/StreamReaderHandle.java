package eu.fenvatia.ftp4elo.activeimport.xml.convert;

import eu.fenvatia.ftp4elo.activeimport.xml.IMetaFileReaderHandle;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ini4j.Ini;

/**
 * A text meta file of "[section]" headers and "name=value" lines (UTF-8; lines before the first header belong to
 * the section "Global"): a property's section and name select one value.
 */
public class StreamReaderHandle implements IMetaFileReaderHandle
{
	private final File file;
	private final Ini ini = new Ini();

	private StreamReaderHandle(File file)
	{
		this.file = file;
	}

	public static IMetaFileReaderHandle fromFile(File file) throws IOException
	{
		StreamReaderHandle ret = new StreamReaderHandle(file);
		ret.ini.getConfig().setGlobalSection(true);
		ret.ini.getConfig().setGlobalSectionName("Global");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)))
		{
			reader.mark(4);
			if (reader.read() != '\uFEFF')
				reader.reset();
			ret.ini.load(reader);
		}
		return ret;
	}

	@Override
	public File getFile()
	{
		return this.file;
	}

	@Override
	public String getValue(String section, String name)
	{
		return this.ini.get(section == null || section.isEmpty() ? "Global" : section, name);
	}
}
