package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.sqlite.SQLiteConfig;

/**
 * SQLite wrapper for storing file status lists.
 */
public class FileProcessList {
	
	/** jdbc connection */
	private Connection connection = null;
	
	/** option to use absolute paths */
	private boolean useAbsolutePaths = false;
	
	/** result set */
	private ResultSet resultSet = null;
	
	/** statement instance for the result cursor */
	private Statement stmtResultset = null;
	
	/**
	 * Constructor
	 * 
	 * @param fileName input file name
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	public FileProcessList(String fileName) throws SQLException, ClassNotFoundException
	{
		init(new File(fileName));
	}
	
	/**
	 * Constructor
	 * 
	 * @param file input file
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	public FileProcessList(File file) throws SQLException, ClassNotFoundException
	{
		init(file);
	}
	
	/**
	 * Initialized this database infrastructure
	 * 
	 * @param file input file
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	private void init(File file) throws SQLException, ClassNotFoundException
	{
		// Loads the SQLite driver. Throws ClassNotFoundException when it is not on the classpath.
		Class.forName("org.sqlite.JDBC");
		
		SQLiteConfig config = new SQLiteConfig();
		config.setSharedCache(true);
		
		String fileName = file.getAbsolutePath();
		connection = DriverManager.getConnection("jdbc:sqlite:" + fileName, config.toProperties());
		
		// Runs on every open. It creates the schema when missing and is a no-op otherwise.
		updateDatabase();
	}	
	
	/**
	 * closes the database connection
	 * 
	 * @throws SQLException
	 */
	public void close() throws SQLException
	{
		// The open cursor is closed before the connection.
		closeResultSet();
		connection.close();
	}	
	
	public void closeResultSet()
	{
		// May be called when nothing is open. Close errors are ignored and both fields are reset.
		if (resultSet != null)
		{
			try { resultSet.close(); } catch (Exception ex) { ex.hashCode(); }
			resultSet = null;
		}
		
		if (stmtResultset != null)
		{
			try { stmtResultset.close(); } catch (Exception ex) { ex.hashCode(); }
			stmtResultset = null;
		}		
	}
	
	/**
	 * Opens a result set.<P>
	 * 
	 * Note: only one result set can be open at a time.
	 *  
	 * @param status input status to filter records
	 * @param orderBy order by clause
	 * 
	 * @return Returns a result set
	 * @throws SQLException
	 */
	public ResultSet openResultSet(int status, String orderBy) throws SQLException
	{
		// status is inserted as a number. orderBy is appended as given, e.g. "lastmodified ASC".
		String sql = "SELECT * FROM files WHERE processstatus = " + status;
		
		if (orderBy != null && orderBy.length() > 0)
			sql += " ORDER BY " + orderBy;
		
		// Both fields are overwritten, so callers close the previous result set with
		// closeResultSet first.
		this.stmtResultset = this.connection.createStatement();
		this.resultSet = this.stmtResultset.executeQuery(sql);
		
		return resultSet;
	}
	
	/**
	 * set file status
	 * 
	 * @param fileName input file name
	 * @param status input status
	 * @throws Exception
	 */
	public void setFileStatus(String fileName, int status) throws Exception
	{
		 int afectedRecords = 0;
		 PreparedStatement statement = null;
		 
		 try
		 {
			statement = connection.prepareStatement("UPDATE files SET processstatus = ? WHERE filename = ?");
			statement.setInt(1, status);
			statement.setString(2, fileName);
			
			afectedRecords = statement.executeUpdate();
			
			// Zero rows means the name is absent. Matching is exact, so the name must be in the
			// same form (absolute or plain) that syncFiles stored.
			if (afectedRecords == 0)
				throw new Exception("File with file name " + fileName + " not found");
		 }
		 finally
		 {
			if (statement != null)
			{
				try { statement.close(); } catch (Exception ex) { ex.hashCode(); }
			}
		 }
	}
	
	/**
	 * Synchronize files of a file directory.
	 * 
	 * @param inputDir input directory
	 * @throws SQLException
	 */
	public void syncFiles(File inputDir) throws SQLException
	{
		PreparedStatement stmtSelect = null;
		PreparedStatement stmtUpdate = null;
		PreparedStatement stmtInsert = null;

		try
		{
			stmtSelect = connection.prepareStatement("SELECT lastmodified FROM files WHERE filename = ?");
			stmtUpdate = connection.prepareStatement("UPDATE files SET lastmodified = ? WHERE filename = ?");
			stmtInsert = connection.prepareStatement("INSERT INTO files (filename, lastmodified, processstatus) VALUES (?, ?, 0)");

			// Lists one level only. Subdirectories are recorded like files.
			for (File file : inputDir.listFiles())
			{
				String fileName = null;

				// The key form depends on useAbsolutePaths. Switching it between syncs gives
				// separate rows for the same file.
				if (this.useAbsolutePaths)
					fileName = file.getAbsolutePath();
				else
					fileName = file.getName();

				stmtSelect.setString(1, fileName);

				ResultSet rs = stmtSelect.executeQuery();

				// Existing rows keep their processstatus. Only lastmodified is updated when it
				// differs.
				if (rs.next())
				{
					Long l = rs.getLong("lastmodified");
					rs.close();

					if (l.longValue() != file.lastModified())
					{
						stmtUpdate.setLong(1, file.lastModified());
						stmtUpdate.setString(2, fileName);
						stmtUpdate.executeUpdate();
					}
				}
				else
				{
					rs.close();

					// New files start with processstatus 0.
					stmtInsert.setString(1, fileName);
					stmtInsert.setLong(2, file.lastModified());
					stmtInsert.executeUpdate();
				}
			}

		}
		finally
		{
			// Nested finally blocks close each statement even if an earlier close throws.
			try
			{
				if (stmtSelect != null)
					stmtSelect.close();
			}
			finally
			{
				try
				{
					if (stmtUpdate != null)
						stmtUpdate.close();
				}
				finally
				{
					if (stmtInsert != null)
						stmtInsert.close();
				}
			}
		}
	}
		
	/**
	 * Updates the database schema.
	 * @throws SQLException
	 */
	private void updateDatabase() throws SQLException
	{
		ArrayList<String> alSQL = new ArrayList<String>();
		
		alSQL.add("create table files(filename string, lastmodified integer, processstatus integer)");
		alSQL.add("create index idxfilename on files(filename)");
		alSQL.add("create index idxfilenamestatus on files(filename, processstatus)");
		
		Statement statement = connection.createStatement();
		
		// statements fail if the schema already exists; errors are ignored
		for(int i = 0; i < alSQL.size(); i++)
		{
			try
			{
				statement.executeUpdate(alSQL.get(i));
			}
			catch (Exception ex) { ex.hashCode(); }
		}
		
		statement.close();
	}

	/**
	 * @return the useAbsolutePaths
	 */
	public boolean isUseAbsolutePaths() {
		return useAbsolutePaths;
	}

	/**
	 * @param useAbsolutePaths the useAbsolutePaths to set
	 */
	public void setUseAbsolutePaths(boolean useAbsolutePaths) {
		this.useAbsolutePaths = useAbsolutePaths;
	}
}
