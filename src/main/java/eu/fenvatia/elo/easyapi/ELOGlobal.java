package eu.fenvatia.elo.easyapi;

/**
 * Settings shared by every repository connection of the process.
 */
public class ELOGlobal
{
	/**
	 * Set once the process shuts down. From then on no wrapper connects or logs in again.
	 */
	public static volatile boolean ShutdownAllConnections = false;
}
