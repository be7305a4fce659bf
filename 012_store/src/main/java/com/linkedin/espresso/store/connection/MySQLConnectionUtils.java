/*
 * Builds a JDBC URL for a MySQL server from a host and port, loads the MySQL driver, and opens
 * connections through a commons-dbcp factory with the configured user and password. When the host
 * is exactly "localhost", it also asks the server for its own variables to find a my.cnf file and
 * the server's executables on this machine. Each lookup opens its own connection and closes it
 * before returning.
 */
package com.linkedin.espresso.store.connection;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;

public class MySQLConnectionUtils {
	 private static final String MYCNF = "my.cnf";
	  // Pathnames used by archive backups
	 private static final String XTRABACKUP_WRAPPER = "bin/xtrabackup-wrapper";
	 private static final String XTRABACKUP = "bin/xtrabackup";
	 private static final String MYSQLCLIENT = "bin/mysql";
	 private static final String TAR4IBD = "bin/tar4ibd";
	  
	 /**
	  * Connection settings that a pool config must supply; the generic constructor accepts any
	  * implementation.
	  */
	 interface StaticConfig {
		
		 String getHostname();
		 int getPort();
		 String getUserName();
		 String getPassword();
	 }
	 private final String _uri;
	  private final ConnectionFactory _connectionFactory;
	  /**
	   * True only for the exact string "localhost"; an IP address for this machine counts as
	   * remote.
	   */
	  private final boolean _localHost;

	  public <Config extends StaticConfig> MySQLConnectionUtils(Config config)
	  {
	    _localHost = config.getHostname().equals("localhost");
	    _uri = "jdbc:mysql://" + config.getHostname() + ':' +  Integer.toString(config.getPort()) + '/';

	    // Make sure we initialize the JDBC Driver
	    try {
	      // Loading the class registers the driver with DriverManager, which the factory below
	      // uses; a missing driver makes construction fail.
	      Class.forName("com.mysql.jdbc.Driver");
	    }
	    catch (ClassNotFoundException e)
	    {
	      throw new RuntimeException("MySql Driver not found", e);
	    }
	    _connectionFactory = new DriverManagerConnectionFactory(getConnectionURI(), config.getUserName(), config.getPassword());
	  }

	  public String getConnectionURI()
	  {
	    return _uri;
	  }

	  public Connection getConnection() throws SQLException
	  {
	    return getConnectionFactory().createConnection();
	  }

	  public ConnectionFactory getConnectionFactory()
	  {
	    return _connectionFactory;
	  }

	  /**
	   * Closes the statement before its connection and ignores errors, so cleanup in finally
	   * cannot replace the method's result or exception.
	   */
	  private static void close(Connection conn, Statement stmt) {
	    if (stmt != null) {
	      try {
	        stmt.close();
	      }
	      catch (SQLException e) {/*ignore*/}
	    }
	    if (conn != null) {
	      try {
	        conn.close();
	      }
	      catch (SQLException e) {/*ignore*/}
	    }
	  }

	  /**
	   * Checks the directory of the server's pid file, then of its socket, and returns the first
	   * readable my.cnf beside either; otherwise it falls back to /etc/my.cnf. A pid file at
	   * /var/run/mysqld/mysqld.pid leads to /var/run/mysqld/my.cnf. Paths come from the server, so
	   * this refuses non-local hosts.
	   */
	  public String getDefaultsFile()
	  {
	    if (!_localHost)
	    {
	      throw new RuntimeException("Not local host");
	    }
	    Connection conn = null;
	    Statement stmt = null;
	    try {
	      conn = getConnection();
	      stmt = conn.createStatement();
	      String[] sqls = {"SHOW VARIABLEs LIKE \"pid_file\"", "SHOW VARIABLEs LIKE \"socket\""};
	      for (String sql : sqls)
	      {
	        ResultSet results = stmt.executeQuery(sql);
	        if (results.next())
	        {
	          // found a pid_file or socket path.
	          File path = new File(results.getString(2));
	          File directory = path.getParentFile();
	          if (directory != null)
	          {
	            File cnf = new File(directory, MYCNF);
	            if (cnf.canRead())
	              return cnf.getAbsolutePath();
	          }
	        }
	      }
	      return "/etc/"+MYCNF;
	    }
	    catch (SQLException e)
	    {
	      throw new RuntimeException(e);
	    }
	    finally
	    {
	      close(conn, stmt);
	    }
	  }

	  public String getXtraBackupWrapper()
	  {
	    return getBinPath(XTRABACKUP_WRAPPER);
	  }

	  public String getXtraBackupPath()
	  {
	    return getBinPath(XTRABACKUP);
	  }

	  public String getMySQLClientPath()
	  {
	    return getBinPath(MYSQLCLIENT);
	  }

	  public String getTar4IBDPath()
	  {
	    return getBinPath(TAR4IBD);
	  }

	  /**
	   * Walks up from the server's lc_messages_dir to the nearest directory named share and
	   * resolves exeName against that directory's parent. For /usr/local/mysql/share/english and
	   * bin/mysql it checks /usr/local/mysql/bin/mysql. With no share ancestor or no executable
	   * there, it returns /usr/ plus exeName.
	   */
	  private String getBinPath(String exeName)
	  {
	    if (!_localHost)
	    {
	      throw new RuntimeException("Not local host");
	    }
	    Connection conn = null;
	    Statement stmt = null;
	    try {
	      conn = getConnection();
	      stmt = conn.createStatement();
	      String sql = "SHOW VARIABLES LIKE \"lc_messages_dir\"";
	      ResultSet results = stmt.executeQuery(sql);
	      if (results.next())
	      {
	        // found a lc_messages_dir.
	        // assumes it is something like /usr/share/...
	        File directory = new File(results.getString(2));
	        // move up the directory tree until we find 'share' and then return its parent
	        while (directory != null && !directory.getName().equals("share"))
	        {
	          directory = directory.getParentFile();
	        }
	        if (directory != null)
	        {
	          File exe = new File(directory.getParentFile(), exeName);
	          if (exe.canExecute())
	          {
	            return exe.getAbsolutePath();
	          }
	        }
	      }
	    }
	    catch (SQLException e)
	    {
	      throw new RuntimeException(e);
	    }
	    finally
	    {
	      close(conn, stmt);
	    }
	    return  "/usr/" + exeName;
	  }
}
