package eu.fenvatia.ftp4elo.activeimport.backup;

import eu.fenvatia.ftp4elo.activeimport.ExecHelper;
import eu.fenvatia.ftp4elo.activeimport.ExecResult;
import eu.fenvatia.ftp4elo.activeimport.ExecSettings;

/**
 * Copies local directories to a remote host with the rsync program over ssh (both must be
 * installed; the remote host runs rsync too).
 */
public class RsyncWrapper {

	private final RsyncSettings settings;

	public RsyncWrapper(RsyncSettings settings) {
		this.settings = settings;
	}

	/**
	 * Copies a local directory into a directory of the host ("rsync -av src host:dest": the
	 * directory itself lands in dest). The output goes to the settings' log writer.
	 *
	 * @param src local directory
	 * @param dest directory on the host
	 * @throws Exception when rsync cannot be started or ends with an exit code other than 0
	 */
	public void syncDir(String src, String dest) throws Exception {
		String host = settings.getHostName();
		String ssh = "ssh -o BatchMode=yes -o StrictHostKeyChecking=" + (settings.isStrictHostKeyCheck() ? "yes" : "no");
		int colon = host.lastIndexOf(':');
		if (colon > 0) {
			ssh += " -p " + host.substring(colon + 1);
			host = host.substring(0, colon);
		}
		if (settings.getKeyFileName() != null) {
			ssh += " -i \"" + settings.getKeyFileName() + "\"";
		}
		if (settings.getUserName() != null && settings.getUserName().length() > 0) {
			ssh += " -l \"" + settings.getUserName() + "\"";
		}

		ExecSettings exec = new ExecSettings();
		exec.setCmd("rsync -av -e '" + ssh + "' '" + src + "' '" + host + ":" + dest + "'");
		exec.setWriter(settings.getLogWriter());
		ExecResult res = ExecHelper.execCommand(exec);
		if (res.getExitCode() != 0) {
			throw new Exception("rsync of " + src + " to " + host + ":" + dest + " ended with exit code " + res.getExitCode());
		}
	}
}
