/*
 * Contract for a running daemon: its config, config store, instance name, directories,
 * repositories keyed by string, and an asynchronous stop.
 */
package eu.fenvatia.ftp4elo;

import java.io.File;
import java.util.HashMap;

public interface ELOFtpDaemon {
    ELOFtpConfig getFtpConfig();
    void stopAsync();
    HashMap<String,ELOFtpRepository> getRepositories();
    String getInstanceName();
    File getConfDir();
    File getHomeDir();
    ELOFtpConfigStore getConfigStore();
}
