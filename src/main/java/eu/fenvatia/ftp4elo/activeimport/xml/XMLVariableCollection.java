package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;

/**
 * The variables of an import rule (or of an automation service handle).
 */
public class XMLVariableCollection extends ArrayList<XMLVariable> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param eventName an event name, or null
	 * @return the variables bound to the event, or for null those bound to none
	 */
	public XMLVariableCollection filter(String eventName)
	{
		XMLVariableCollection ret = new XMLVariableCollection();
		for (XMLVariable var : this)
		{
			boolean noEvent = var.getEvent() == null || var.getEvent().isEmpty();
			if (eventName == null ? noEvent : eventName.equalsIgnoreCase(var.getEvent()))
				ret.add(var);
		}
		return ret;
	}
}
