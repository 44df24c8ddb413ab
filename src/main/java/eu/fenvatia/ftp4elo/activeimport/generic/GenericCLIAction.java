/*
 * Base for actions that run an external command-line program; subclasses supply a default
 * executable name and the parameter names to pass through. execute fills in "inputpath" from the
 * import directory, resolves the executable, turns supported parameters into "-name value" pairs
 * joined into one quoted command line, and runs it through ExecHelper with the import folder as
 * working directory, a timeout and an environment built from global settings. A run succeeds only
 * when its exit code equals the "resultcode" parameter (0 by default); after destroy, execute
 * returns false without running anything.
 */
package eu.fenvatia.ftp4elo.activeimport.generic;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExecHelper;
import eu.fenvatia.ftp4elo.activeimport.ExecResult;
import eu.fenvatia.ftp4elo.activeimport.ExecUtils;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public abstract class GenericCLIAction extends ActionBase {
	/**
	 * Set by destroy and read only at the start of execute, so a command that is already running
	 * is not stopped by it.
	 */
	private boolean shutdownFlag = false;

	public void destroy() {
		shutdownFlag = true;
	}

	protected abstract String getDefaultExeName();

	protected abstract String[] getSupportedParameterNames();

	/**
	 * Takes "binarypath" first, then "exename", then the subclass default, treating an empty
	 * string as missing at each step.
	 */
	protected String getExeName(ImportDir importDir, ImportAction action) {
		String exeName = action.getString("binarypath");
		if (exeName == null || exeName.length() == 0) {
			exeName = action.getString("exename");
		}
		if (exeName == null || exeName.length() == 0) {
			exeName = getDefaultExeName();
		}
		return makeExeName(exeName);
	}

	protected int getSuccessExitCode(ImportAction action) {
		return getInteger(action, "resultcode", 0);
	}

	protected int getTimeoutSeconds(ImportAction action) {
		return getInteger(action, "timeout", -1);
	}

	protected File getWorkingDirectory(ImportDir importDir, ImportAction action) {
		if (importDir != null && importDir.getPath() != null && importDir.getPath().length() > 0) {
			return new File(importDir.getPath());
		}
		return null;
	}

	protected void enrichActionParameters(ImportDir importDir, ImportAction action) {
		if (importDir != null && importDir.getPath() != null && importDir.getPath().length() > 0) {
			ensureParameter(action, "inputpath", importDir.getPath());
		}
	}

	/**
	 * Writes the parameter only when it is absent or empty, so a value configured on the action is
	 * kept; an empty value is never written.
	 */
	protected void ensureParameter(ImportAction action, String name, String value) {
		if (value == null || value.length() == 0) {
			return;
		}
		if (!action.hasParameter(name) || action.getString(name) == null || action.getString(name).length() == 0) {
			action.parameters().put(name, value);
		}
	}

	/**
	 * Resolution order: an existing file path becomes absolute; otherwise a command that ExecUtils
	 * finds as given, then with ".exe" appended; otherwise the ".exe" name under the home folder,
	 * its bin or its tools subfolder. If nothing matches, the ".exe" form is returned, so "conv"
	 * yields "conv.exe".
	 */
	protected String makeExeName(String exeName) {
		if (exeName == null || exeName.length() == 0) {
			return exeName;
		}

		File exeFile = new File(exeName);
		if (exeFile.isFile()) {
			return exeFile.getAbsolutePath();
		}

		if (ExecUtils.isCommandAvailable(exeName)) {
			return exeName;
		}

		String normalizedExeName = exeName;
		if (!normalizedExeName.toLowerCase().endsWith(".exe")) {
			normalizedExeName += ".exe";
		}

		if (ExecUtils.isCommandAvailable(normalizedExeName)) {
			return normalizedExeName;
		}

		if (ELOFtpGlobals.HomeDir != null) {
			File[] candidates = new File[] { new File(ELOFtpGlobals.HomeDir, normalizedExeName),
					new File(ELOFtpGlobals.HomeDir, "bin/" + normalizedExeName),
					new File(ELOFtpGlobals.HomeDir, "tools/" + normalizedExeName) };
			for (int i = 0; i < candidates.length; i++) {
				if (candidates[i].isFile()) {
					return candidates[i].getAbsolutePath();
				}
			}
			return normalizedExeName;
		}

		return normalizedExeName;
	}

	protected List<String> buildCommandArguments(ImportDir importDir, ImportAction action) {
		// Case-insensitive, so a parameter named "InputFile" matches a supported name "inputfile".
		TreeSet<String> supportedNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		String[] names = getSupportedParameterNames();
		for (int i = 0; i < names.length; i++) {
			supportedNames.add(names[i]);
		}

		List<String> args = new ArrayList<String>();
		for (Map.Entry<String, String> entry : action.compiledParameters().entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			if (!supportedNames.contains(name) || value == null || value.length() == 0) {
				continue;
			}

			// A semicolon-separated list becomes one flag per entry, with blank parts dropped:
			// "a.pdf; b.pdf;" yields -inputfile a.pdf -inputfile b.pdf, the flag keeping the key's
			// own spelling.
			if ("inputfile".equalsIgnoreCase(name) && value.indexOf(';') != -1) {
				String[] parts = value.split(";");
				for (int i = 0; i < parts.length; i++) {
					String part = parts[i] != null ? parts[i].trim() : null;
					if (part != null && part.length() > 0) {
						args.add("-" + name);
						args.add(part);
					}
				}
			} else {
				args.add("-" + name);
				args.add(value);
			}
		}
		return args;
	}

	protected String toCommandLine(String exeName, List<String> arguments) {
		StringBuilder sb = new StringBuilder();
		sb.append(quoteCommandPart(exeName));
		for (int i = 0; i < arguments.size(); i++) {
			sb.append(" ");
			sb.append(quoteCommandPart(arguments.get(i)));
		}
		return sb.toString();
	}

	/**
	 * Embedded double quotes are backslash-escaped, and the part is wrapped in quotes only when it
	 * holds a space, semicolon or equals sign: "a b" is quoted while "x" stays bare, and null
	 * becomes an empty quoted string.
	 */
	protected String quoteCommandPart(String value) {
		if (value == null) {
			return "\"\"";
		}

		String escaped = value.replace("\"", "\\\"");
		if (escaped.indexOf(' ') == -1 && escaped.indexOf(';') == -1 && escaped.indexOf('=') == -1) {
			return escaped;
		}

		return "\"" + escaped + "\"";
	}

	protected Map<String, String> createEnvironment(ImportDir importDir) {
		Map<String, String> environment = new HashMap<String, String>();
		if (ELOFtpGlobals.Environment != null) {
			// The global variables replace the empty map; the DDI entries below are added on top
			// and overwrite keys of the same name.
			environment = ELOFtpGlobals.Environment.getCompiledVariables(true).toStringMap();
		}

		if (ELOFtpGlobals.HomeDir != null) {
			environment.put("DDI.HomeDir", ELOFtpGlobals.HomeDir.toString());
		}
		if (ELOFtpGlobals.ConfigDir != null) {
			environment.put("DDI.ConfigDir", ELOFtpGlobals.ConfigDir.toString());
		}
		if (ELOFtpGlobals.LogDir != null) {
			environment.put("DDI.LogDir", ELOFtpGlobals.LogDir.toString());
		}
		if (importDir != null && importDir.getPath() != null && importDir.getPath().length() > 0) {
			environment.put("DDI.ImportDir.Path", importDir.getPath());
		}
		if (importDir != null) {
			environment.put("DDI.ImportDir.Alias", importDir.getAlias());
		}

		return environment;
	}

	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {
		initLogger(importDir);

		if (shutdownFlag) {
			return false;
		}

		boolean ret = false;

		try {
			enrichActionParameters(importDir, action);

			String exeName = getExeName(importDir, action);
			if (exeName == null || exeName.length() == 0) {
				throw new IllegalArgumentException("No executable configured for CLI action");
			}

			List<String> arguments = buildCommandArguments(importDir, action);
			String commandLine = toCommandLine(exeName, arguments);

			if (logger.isInfoEnabled()) {
				logger.info("Running CLI action using executable " + exeName);
				logger.info("Command line --> " + commandLine);
			}

			// The working directory is null when the import directory has no path.
			ExecResult result = ExecHelper.execCommand(commandLine, null, getWorkingDirectory(importDir, action),
					getTimeoutSeconds(action), createEnvironment(importDir), logger);

			// A non-matching exit code is only logged; ret stays false, as it does when an
			// exception is caught.
			if (result.getExitCode() == getSuccessExitCode(action)) {
				ret = true;
				if (logger.isInfoEnabled()) {
					logger.info("CLI action finished successfully. ResultCode --> " + result.getExitCode());
				}
			} else if (logger.isErrorEnabled()) {
				logger.error("CLI action failed. ResultCode --> " + result.getExitCode());
			}
		} catch (Exception ex) {
			if (logger.isErrorEnabled()) {
				logger.error("Error executing CLI action: ", ex);
			}
		}

		return ret;
	}
}
