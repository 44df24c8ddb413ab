package eu.fenvatia.ftp4elo.activeimport.eml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeUtility;

/**
 * One attachment of a mail read by {@link EMLReader}.
 */
public class EMLAttachment {

	private final Part part;
	private final String fileName;
	private final String extension;

	EMLAttachment(Part part) throws MessagingException
	{
		this.part = part;
		String name = part.getFileName();
		if (name != null)
		{
			try
			{
				name = MimeUtility.decodeText(name);
			}
			catch (IOException ex)
			{
				// keep the undecoded name
			}
			name = new File(name.replace('\\', '/')).getName();
		}
		int dot = name != null ? name.lastIndexOf('.') : -1;
		this.fileName = dot > 0 ? name.substring(0, dot) : name;
		this.extension = dot > 0 ? name.substring(dot) : "";
	}

	/**
	 * @return the attachment's file name without its extension, or null when the mail names none
	 */
	public String getFileName()
	{
		return fileName;
	}

	/**
	 * @return the extension of the attachment's file name with its dot (".pdf"), or ""
	 */
	public String getExtension()
	{
		return extension;
	}

	/**
	 * Writes the decoded content to a file.
	 *
	 * @param file the target file (overwritten)
	 */
	public void saveTo(File file) throws IOException, MessagingException
	{
		try (InputStream in = part.getInputStream())
		{
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Writes the decoded content to a file in a folder, named by the caller and keeping the
	 * attachment's extension.
	 *
	 * @param dir the folder
	 * @param name the file name without extension
	 * @return the written file
	 */
	public File saveTo(File dir, String name) throws IOException, MessagingException
	{
		File file = new File(dir, name + extension);
		saveTo(file);
		return file;
	}
}
