package eu.fenvatia.elo.easyapi;

/**
 * Called by ELOStructureGenerator for every folder of a structure tree, before it is saved and
 * after.
 */
public interface ELOStructureElementHandler
{
	void beforeCheckin(ELOStructureElementContext ctx) throws Exception;

	void afterCheckin(ELOStructureElementContext ctx) throws Exception;
}
