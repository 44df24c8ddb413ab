package eu.fenvatia.elo.easyapi;

import de.elo.ix.client.Sord;

/**
 * The folder ELOStructureGenerator is at, handed to its ELOStructureElementHandler.
 */
public class ELOStructureElementContext
{
	private final ELOStructureElement m_element;
	private final Sord m_targetSord;
	private boolean m_needsCheckin = false;

	public ELOStructureElementContext(ELOStructureElement element, Sord targetSord)
	{
		m_element = element;
		m_targetSord = targetSord;
	}

	public ELOStructureElement getElement()
	{
		return m_element;
	}

	public Sord getTargetSord()
	{
		return m_targetSord;
	}

	public boolean isNeedsCheckin()
	{
		return m_needsCheckin;
	}

	/**
	 * Set by beforeCheckin when it changed the folder, which is then saved.
	 */
	public void setNeedsCheckin(boolean needsCheckin)
	{
		m_needsCheckin = needsCheckin;
	}
}
