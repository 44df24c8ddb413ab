package eu.fenvatia.elo.easyapi;

import eu.fenvatia.ftp4elo.sql.DataSourceConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One JDBC connection to a configured data source (server.xml dataSources/dataSource).
 */
public class ELOJdbcBase
{
	private final Connection m_connection;

	/**
	 * Connects to the data source, loading its driver class first when one is named.
	 */
	public ELOJdbcBase(DataSourceConfig config) throws Exception
	{
		if (config.getDriver() != null && config.getDriver().length() > 0)
			Class.forName(config.getDriver());
		m_connection = DriverManager.getConnection(config.getUrl(), config.getUserName(), config.getPassword());
	}

	public Connection getConnection()
	{
		return m_connection;
	}

	/**
	 * Runs one SQL statement that returns no result set.
	 */
	public void execute(String sql) throws SQLException
	{
		try (Statement stmt = m_connection.createStatement())
		{
			stmt.execute(sql);
		}
	}

	/**
	 * @return true when the table exists; a name given as schema.table looks in that schema
	 */
	public boolean tableExists(String tableName) throws SQLException
	{
		String schema = null;
		int idx = tableName.lastIndexOf('.');
		if (idx > 0)
		{
			schema = tableName.substring(0, idx);
			tableName = tableName.substring(idx + 1);
		}
		for (String name : new String[] { tableName, tableName.toUpperCase(), tableName.toLowerCase() })
		{
			try (ResultSet rs = m_connection.getMetaData().getTables(null, schema, name, null))
			{
				if (rs.next())
					return true;
			}
		}
		return false;
	}

	public void close()
	{
		try
		{
			m_connection.close();
		}
		catch (SQLException ex)
		{
			// The connection is gone either way.
		}
	}
}
