/*
 * Holds one e-mail message's header fields, body text and attachments for transfer. Each public
 * field carries a SOAPName that maps it to a named element, alongside plain getters and setters.
 * Attachments can carry e-mails of their own, which clearAttachmentData walks recursively. When a
 * POI directory entry of the source message has been set, exportToFile writes that subtree out as
 * a standalone compound file.
 */
package eu.fenvatia.elo.easyapi.mail;

import eu.fenvatia.net.soap.SOAPName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.EntryUtils;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class ELOEmailInfo
{



	
	// Primary information
	@SOAPName("Attachments")
	public ELOAttachment[] m_attachments = new ELOAttachment[0];

	@SOAPName("Bcc")
	public String m_bcc = "";

	@SOAPName("Cc")
	public String m_cc = "";

	@SOAPName("Date")
    public Date   m_date = null;

	@SOAPName("HeaderInfo")
    public String m_headerInfo = "";

	/**
	 * "IPM.Note" is the standard MAPI class of an ordinary e-mail message.
	 */
	@SOAPName("MessageClass")
	public String m_messageClass = "IPM.Note";

	@SOAPName("MessageID")
    public String m_messageID = "";

	@SOAPName("Priority")
    public int    m_priority = 0;

	@SOAPName("ReceiverName")
    public String m_receiverName = "";

	@SOAPName("ReceiverAddress")
    public String m_receiverAddress = "";

	@SOAPName("SenderAddress")
    public String m_senderAddress = "";
	
	@SOAPName("Size")
    public int    m_size = 0;
	
	@SOAPName("SenderName")
    public String m_senderName = "";
	
	@SOAPName("Subject")
    public String m_subject = "";
	
	@SOAPName("To")
	public String m_to = "";
	
	@SOAPName("ToAddress")
	public String m_toAddress = "";

	@SOAPName("MessageBody")
	public String m_messageBody = "";

	/**
	 * Has no SOAPName; it is used only by exportToFile.
	 */
	private DirectoryEntry dirEntry = null;


	/**
	 * Grows the array by one on each call by copying into a new array, and starts a one-element
	 * array when the field is null.
	 */
	public void addAttachment(ELOAttachment att)
	{
		ELOAttachment[] newAttachments = null;
		if(m_attachments == null)
		{
			newAttachments = new ELOAttachment[1];
			newAttachments[0] = att;
		}
		else
		{
			newAttachments =
				new ELOAttachment[m_attachments.length+1];
				
			System.arraycopy(m_attachments, 0, 
				newAttachments, 0,
				m_attachments.length); 
				newAttachments[newAttachments.length-1]
					= att;
		}
		
		m_attachments = newAttachments;
	}
	
	/**
	 * Drops binary content but keeps the attachment entries and their metadata, recursing into
	 * attached e-mails. It expects a non-null array with no null elements.
	 */
	public void clearAttachmentData() 
	{
		for(int i = 0; i < m_attachments.length; i++) 
		{
			if(m_attachments[i].getData() != null) 
			{
				m_attachments[i].setData(null);
			}
			
			if(m_attachments[i].getAttachedEmail() != null) 
			{
				m_attachments[i].getAttachedEmail().clearAttachmentData();
			}
		}
	}

	public String getBcc()
	{
		return m_bcc;
	}

	public String getCc()
	{
		return m_cc;
	}

	public java.util.Date getDate()
	{
		return m_date;
	}

	public String getHeaderInfo()
	{
		return m_headerInfo;
	}

	public String getMessageClass()
	{
		return m_messageClass;
	}

	public String getMessageID()
	{
		return m_messageID;
	}

	public int getPriority()
	{
		return m_priority;
	}

	public String getReceiverAddress()
	{
		return m_receiverAddress;
	}

	public String getSenderAddress()
	{
		return m_senderAddress;
	}

	public String getSenderName()
	{
		return m_senderName;
	}

	public int getSize()
	{
		return m_size;
	}

	public String getSubject()
	{
		return m_subject;
	}

	public String getMessage()
	{
		return m_messageBody;
	}

	public String getTo()
	{
		return m_to;
	}
	
	public String getToAddress()
	{
		return m_toAddress;
	}
	

	public void setBcc(String bcc)
	{
		this.m_bcc = bcc;
	}

	public void setCc(String cc)
	{
		this.m_cc = cc;
	}

	public void setDate(java.util.Date date)
	{
		this.m_date = date;
	}

	public void setHeaderInfo(String headerInfo)
	{
		this.m_headerInfo = headerInfo;
	}

	public void setMessage(String message)
	{
		this.m_messageBody = message;
	}

	public void setMessageID(String messageid)
	{
		m_messageID = messageid;
	}

	public void setMessageClass(String messageClass)
	{
		m_messageClass = messageClass;
	}

	public void setPriority(int priority)
	{
		this.m_priority = priority;
	}

	/**
	 * Stores nothing; it only prints the name and value, writing "<null>" for a null value.
	 */
	public void setProperty(String propName, Object propValue)
	{
		System.out.println(propName + " = " + (propValue == null ? "<null>" : propValue.toString())); 
	}

	public void setReceiverName(String receiverName)
	{
		this.m_receiverName = receiverName;
	}

	public void setReceiverAddress(String receiverAddress)
	{
		this.m_receiverAddress = receiverAddress;
	}

	public void setSenderAddress(String address)
	{
		m_senderAddress = address;
	}

	public void setSenderName(String sender)
	{
		m_senderName = sender;
	}

	public void setSize(int size)
	{
		this.m_size = size;
	}

	public void setSubject(String subject)
	{
		this.m_subject = subject;
	}

	public void setTo(String to)
	{
		this.m_to = to;
	}
	
	public void setToAddress(String addr)
	{
		this.m_toAddress = addr;
	}
	
	public DirectoryEntry getDirEntry() {
		return dirEntry;
	}

	public void setDirEntry(DirectoryEntry dirEntry) {
		this.dirEntry = dirEntry;
	}

	/**
	 * Copies each top-level entry of the attached message's directory into the root of a new
	 * in-memory file system; the caller must close the result.
	 */
	private POIFSFileSystem rebuildFromAttached(MAPIMessage attachedMsg) throws IOException {
		POIFSFileSystem newDoc = new POIFSFileSystem();

		for (Entry e : attachedMsg.getDirectory()) {
			EntryUtils.copyNodeRecursively(e, newDoc.getRoot());
		}

		return newDoc;
	}
	
	/**
	 * Does nothing and creates no file when dirEntry is null. Copying the entries into a fresh
	 * POIFSFileSystem makes the stored subtree the root of its own file, and both resources are
	 * closed by try-with-resources.
	 */
	public void exportToFile(File file) throws IOException {

		if (dirEntry != null) {
		    try(POIFSFileSystem newMsg = new POIFSFileSystem()) {
		    	for (Entry e : dirEntry) {
		    		EntryUtils.copyNodeRecursively(e, newMsg.getRoot());
		    	}
		    	try(FileOutputStream out = new FileOutputStream(file)) {
		    		newMsg.writeFilesystem(out);
		    		out.close();
		    	}
		    }
		}
	}

}
