package eu.fenvatia.ftp4elo.activeimport.esw;

import eu.fenvatia.ftp4elo.activeimport.ini.INIConverter;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts a keywording file (INI style: *.es8 in UTF-8, *.esw in the Windows ANSI code page) into a meta
 * document: each key becomes "Section.key"; the files beside it with the same base name are its documents.
 */
public class ESWConverter {

	public static XMLMetaDocument convertToXMLDocument(File file) throws IOException
	{
		Charset charset = file.getName().toLowerCase().endsWith(".es8") ? StandardCharsets.UTF_8 : Charset.forName("windows-1252");
		String text = new String(Files.readAllBytes(file.toPath()), charset);
		XMLMetaDocument doc = INIConverter.convertToXMLDocument(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));

		String name = file.getName();
		String base = name.substring(0, name.lastIndexOf('.') + 1);
		List<File> docFiles = new ArrayList<File>();
		File[] siblings = file.getParentFile().listFiles();
		for (File f : siblings != null ? siblings : new File[0])
		{
			String lower = f.getName().toLowerCase();
			if (f.isFile() && !f.equals(file) && f.getName().startsWith(base) && !lower.endsWith(".xml") && !lower.endsWith(".err")
					&& !lower.endsWith(".esw") && !lower.endsWith(".es8"))
				docFiles.add(f);
		}
		if (!docFiles.isEmpty())
			doc.setDocFile(docFiles.toArray(new File[0]));
		return doc;
	}
}
