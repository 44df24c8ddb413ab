package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * Script-side helper for SAP keywording of one document (script variable
 * {@code ctx.SAPKeywording}).
 */
public class SAPKeywordingBuilder {

	public SAPKeywordingBuilder(XMLImportContext ctx)
	{
	}
}
