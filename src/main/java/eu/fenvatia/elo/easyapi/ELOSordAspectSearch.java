package eu.fenvatia.elo.easyapi;

import de.elo.ix.client.DocMask;

import java.rmi.RemoteException;

/**
 * Searches the objects of a mask with aspects by an aspect field. Aspect fields are the index
 * lines named aspect.row.field; the key "aspect.*.field" matches the field in any row.
 */
public class ELOSordAspectSearch
{
	private final ELOIXWrapper m_wrapper;
	private final DocMask m_docMask;

	public ELOSordAspectSearch(ELOIXWrapper wrapper, DocMask docMask)
	{
		m_wrapper = wrapper;
		m_docMask = docMask;
	}

	/**
	 * @return the GUIDs of the objects of the mask whose field holds the value, never null
	 */
	public String[] findByIndex(String key, String value) throws RemoteException
	{
		return m_wrapper.findIdsByIndex(new String[] { key }, new String[] { value }, Integer.toString(m_docMask.getId()), null);
	}
}
