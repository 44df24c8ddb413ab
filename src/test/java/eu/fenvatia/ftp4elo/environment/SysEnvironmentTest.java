/*
 * Checks that variables defined in environment.xml of the conf dir are substituted into a
 * repository configuration. Placeholders are written as %NAME% and also match in another case, as
 * %ix_password% shows. expandEnvironment returns a new object; the passed configuration keeps its
 * placeholders.
 */
package eu.fenvatia.ftp4elo.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eu.fenvatia.ftp4elo.ELOFtpIXConfig;

class SysEnvironmentTest
{
	@Test
	void variableOfEnvironmentFileIsExpandedIntoRepositoryCopy(@TempDir Path confDir) throws Exception
	{
		Files.writeString(confDir.resolve("environment.xml"),
			"<environment stage=\"Test\" production=\"false\">\n"
			+ "  <variable name=\"IX_HOST\" value=\"127.0.0.1\"/>\n"
			+ "  <variable name=\"IX_PASSWORD\" value=\"secret\"/>\n"
			+ "</environment>\n");
		SysEnvironment env = SysEnvironment.fromConfDir(confDir.toFile());

		ELOFtpIXConfig rep = new ELOFtpIXConfig();
		rep.setRepositoryUrl("http://%IX_HOST%:9090/ix");
		rep.setUserName("Administrator");
		rep.setPassword("%ix_password%");

		// The cast is needed because expandEnvironment returns a wider type than the configuration
		// passed in.
		ELOFtpIXConfig expanded = (ELOFtpIXConfig) env.expandEnvironment(rep);

		assertEquals("http://127.0.0.1:9090/ix", expanded.getRepositoryUrl());
		assertEquals("Administrator", expanded.getUserName());
		assertEquals("secret", expanded.getPassword());
		// The original object is left unexpanded.
		assertEquals("http://%IX_HOST%:9090/ix", rep.getRepositoryUrl());
		assertEquals("%ix_password%", rep.getPassword());
	}
}
