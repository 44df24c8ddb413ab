package eu.fenvatia.elo.easyapi;

import java.io.File;

/**
 * What ELOIXWrapper.storeDocument(ELOStoreDocumentParameters) stores: the file, its short name,
 * file name, memo, document date (ISO) and mask with index values (names and values pairwise).
 */
public class ELOStoreDocumentParameters
{
	private File m_docFile = null;
	private String m_shortName = null;
	private String m_altFileName = null;
	private String m_memoText = null;
	private String m_xDate = null;
	private String m_keywordingFormName = null;
	private String[] m_keywordingFormIndexes = null;
	private String[] m_keywordingFormValues = null;

	public ELOStoreDocumentParameters()
	{
	}

	public File getDocFile()
	{
		return m_docFile;
	}

	public void setDocFile(File docFile)
	{
		m_docFile = docFile;
	}

	public String getShortName()
	{
		return m_shortName;
	}

	public void setShortName(String shortName)
	{
		m_shortName = shortName;
	}

	/**
	 * The file name stored with the document (and whose extension it gets) in place of the
	 * name of the file on disk.
	 */
	public String getAltFileName()
	{
		return m_altFileName;
	}

	public void setAltFileName(String altFileName)
	{
		m_altFileName = altFileName;
	}

	public String getMemoText()
	{
		return m_memoText;
	}

	public void setMemoText(String memoText)
	{
		m_memoText = memoText;
	}

	/**
	 * The document date as an ISO string (yyyyMMddHHmmss).
	 */
	public String getXDate()
	{
		return m_xDate;
	}

	public void setXDate(String xDate)
	{
		m_xDate = xDate;
	}

	/**
	 * The mask: name, id or GUID.
	 */
	public String getKeywordingFormName()
	{
		return m_keywordingFormName;
	}

	public void setKeywordingFormName(String keywordingFormName)
	{
		m_keywordingFormName = keywordingFormName;
	}

	public String[] getKeywordingFormIndexes()
	{
		return m_keywordingFormIndexes;
	}

	public void setKeywordingFormIndexes(String[] keywordingFormIndexes)
	{
		m_keywordingFormIndexes = keywordingFormIndexes;
	}

	public String[] getKeywordingFormValues()
	{
		return m_keywordingFormValues;
	}

	public void setKeywordingFormValues(String[] keywordingFormValues)
	{
		m_keywordingFormValues = keywordingFormValues;
	}
}
