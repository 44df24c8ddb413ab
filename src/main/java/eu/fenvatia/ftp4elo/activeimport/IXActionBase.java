package eu.fenvatia.ftp4elo.activeimport;

import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpIXConfig;

import java.util.HashMap;

/**
 * All actions, that need ELO IX connection derive form this base actions.<P> 
 * 
 * It can be used for setting output document properties a.s.o.
 *
 */
public abstract class IXActionBase extends ActionBase {
	
	/** ixWrapper map store */
	private static final HashMap<String, ELOIXWrapper> ixWrapperMap = new HashMap<String, ELOIXWrapper>();

	/** flag for indicating shutdown operation... */
	protected boolean shutdownFlag = false;
	
	/**
	 * connection destructor.
	 */
	public void destroy()
	{
		this.shutdownFlag = true;
		
		// The wrapper map is static, so destroying any one action logs out the wrappers shared by
		// all actions. Logout errors are ignored so every wrapper is tried.
		for(ELOIXWrapper ixWrapper : ixWrapperMap.values().toArray(new ELOIXWrapper[0]))
		{
			try
			{
				ixWrapper.logout();
			}
			catch (Exception e)
			{
				e.toString();
			}
		}
		
		ixWrapperMap.clear();
	}	
	
	/**
	 * Gets a ixWrapper from import dir configuration
	 *  
	 * @param importDir
	 * @return Returns a ELOIXWrapper instance (newly generated or stored from cache)
	 * @throws Exception
	 */
	protected ELOIXWrapper getIxWrapper(ImportDir importDir) throws Exception
	{
		String repositoryId = "";
		
		// A null repository id becomes "", which selects the first configured repository.
		if (importDir.getRepositoryId() != null)
			repositoryId = importDir.getRepositoryId();
		
		return this.getIxWrapper(repositoryId);
	}
	
	/**
	 * Gets a ixWrapper from import dir configuration
	 * 
	 * @param repositoryAliasName repository alias name 
	 * @return Returns a ELOIXWrapper instance (newly generated or stored from cache)
	 * @throws Exception
	 */
	protected ELOIXWrapper getIxWrapper(String repositoryAliasName) throws Exception
	{
		ELOFtpIXConfig rep = null;
		
		ELOFtpIXConfig[] configs = ELOFtpConfig.getCurrentConfig().repositories().getELORepositories();
		
		if (repositoryAliasName != null && repositoryAliasName.length() > 0)
		{
			for (ELOFtpIXConfig ixConfig : configs)
			{
				// Alias matching ignores case. The first match wins.
				if (ixConfig.getAliasName().compareToIgnoreCase(repositoryAliasName) == 0)
				{
					rep = ixConfig;
					break;
				}
			}
			
			if (rep == null)
				throw new Exception("Cannot find repository with alias " + repositoryAliasName);
		}
		else
		{
			// With no alias, the first configured repository is used. An empty list fails below.
			if (configs.length > 0)
				rep = configs[0];
		}
		
		if (rep == null)
			throw new Exception("No repository available for import dir");		
		
		ELOIXWrapper wrapper = null;
			
		// Wrappers are cached by repository id, not by alias.
		if (!ixWrapperMap.containsKey(rep.getId()))
		{
			String appID = "FTP4ELO XMLImport - #" + rep.getAliasName();

			ELOIXConfig ixConfigSrc = rep;

			// The expanded configuration is used when present.
			if (rep.getExpandedConfig() != null)
				ixConfigSrc = rep.getExpandedConfig();

			ELOIXConfig ixConfigDst = new ELOIXConfig();

			ixConfigDst.setApplicationID(appID);
			ixConfigDst.setUserName(ixConfigSrc.getUserName());
			ixConfigDst.setPassword(ixConfigSrc.getPassword());
			ixConfigDst.setRepositoryUrl(ixConfigSrc.getRepositoryUrl());

			wrapper = new ELOIXWrapper(ixConfigDst);

			// The connection is checked before caching, so a wrapper that fails here is never
			// stored.
			wrapper.checkConnection();

			ixWrapperMap.put(rep.getId(), wrapper);
		}
		else
		{
			wrapper = ixWrapperMap.get(rep.getId());
			// Cached wrappers are checked again on every call.
			wrapper.checkConnection();
		}
		
		return wrapper;
	}
	
}
