package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Business objects, their properties or mappings, by id.
 */
public class BusinessObjectCollection<T> extends LinkedHashMap<UUID, T> {

	private static final long serialVersionUID = 1L;

	public T getById(UUID id)
	{
		return get(id);
	}
}
