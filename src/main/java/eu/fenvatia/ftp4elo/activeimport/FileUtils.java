package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * File helpers of the import framework.
 */
public class FileUtils
{
	/**
	 * Returns the files directly inside dir whose names end with the given extension (e.g.
	 * ".lic"), compared without regard to case, sorted by name.
	 */
	public static List<File> findFiles(Path dir, String extension) throws IOException
	{
		List<File> ret = new ArrayList<File>();
		String ext = extension.toLowerCase();
		try (Stream<Path> stream = Files.list(dir))
		{
			stream.filter(Files::isRegularFile)
				.filter(p -> p.getFileName().toString().toLowerCase().endsWith(ext))
				.sorted()
				.forEach(p -> ret.add(p.toFile()));
		}
		return ret;
	}

	/**
	 * Replaces every character that is not allowed in a file name (on Windows or Unix:
	 * \ / : * ? " &lt; &gt; | and control characters) by '_'.
	 */
	public static String escapeFileName(String name)
	{
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0)
				sb.append('_');
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
