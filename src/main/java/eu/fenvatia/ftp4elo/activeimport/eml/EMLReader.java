package eu.fenvatia.ftp4elo.activeimport.eml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Reads a mail file (RFC 822 / MIME, *.eml): its attachments and its text body.
 */
public class EMLReader {

	private final List<EMLAttachment> attachments = new ArrayList<EMLAttachment>();
	private String body = null;
	private boolean bodyIsText = false;

	/**
	 * Reads the whole mail.
	 *
	 * @param file the mail file
	 */
	public EMLReader(File file) throws IOException, MessagingException
	{
		try (InputStream in = Files.newInputStream(file.toPath()))
		{
			MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), in);
			readPart(message);
		}
	}

	/**
	 * Parts named as a file or marked as attachment are attachments; the first plain text part
	 * (else the first HTML part) is the body.
	 */
	private void readPart(Part part) throws IOException, MessagingException
	{
		if (part.isMimeType("multipart/*"))
		{
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++)
				readPart(multipart.getBodyPart(i));
		}
		else if (part.getFileName() != null || Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()))
		{
			attachments.add(new EMLAttachment(part));
		}
		else if (part.isMimeType("text/plain") && (body == null || !bodyIsText))
		{
			body = part.getContent().toString();
			bodyIsText = true;
		}
		else if (part.isMimeType("text/html") && body == null)
		{
			body = part.getContent().toString();
		}
	}

	/**
	 * @return the attachments in mail order
	 */
	public List<EMLAttachment> attachments()
	{
		return attachments;
	}

	/**
	 * @return the mail's text (plain text, else HTML), or null when it has none
	 */
	public String getBody()
	{
		return body;
	}
}
