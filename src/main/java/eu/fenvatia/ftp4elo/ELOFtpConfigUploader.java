package eu.fenvatia.ftp4elo;

import de.elo.ix.client.ConfigFile;
import de.elo.ix.client.FileData;
import de.elo.ix.client.LockC;
import de.elo.utils.ISODate;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts the program's configuration into a repository: when the repository is set up, the loaded
 * server.xml is checked in as the config file {@value #CONFIG_DIR}/&lt;file name&gt;. A failed upload is
 * only logged, so the repository still serves FTP.
 */
public class ELOFtpConfigUploader {

	public static final String		CONFIG_DIR		= "ftp4elo";

	protected Logger				m_logger		= LoggerFactory.getLogger(ELOFtpConfigUploader.class);

	public ELOFtpConfigUploader(ELOFtpRepositoryImpl rep) {
		File xmlFile = rep.getFtpConfig().getXmlFile();
		try {
			ELOIXWrapper wrapper = rep.getIxWrapper();
			wrapper.checkConnection();
			FileData fd = new FileData();
			fd.setData(Files.readAllBytes(xmlFile.toPath()));
			ConfigFile configFile = new ConfigFile();
			configFile.setDir(CONFIG_DIR);
			configFile.setName(xmlFile.getName());
			configFile.setSize(fd.getData().length);
			configFile.setLastModifiedISO(ISODate.now(TimeZone.getDefault()));
			configFile.setFileData(fd);
			wrapper.getIx().ix().checkinConfigFiles(new ConfigFile[] { configFile }, LockC.NO);
			if (m_logger.isInfoEnabled())
				m_logger.info("Configuration uploaded to repository " + rep.getConfig().getAliasName() + ": " + CONFIG_DIR + "/" + xmlFile.getName());
		}
		catch (Exception ex) {
			if (m_logger.isWarnEnabled())
				m_logger.warn("Could not upload the configuration to repository " + rep.getConfig().getAliasName() + ": " + ex);
		}
	}

	/**
	 * The upload is done when the object is built; nothing is held afterwards.
	 */
	public void close() {
	}
}
