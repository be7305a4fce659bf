/*
 * Resets a Helix-managed storage cluster and its optional relay cluster to an empty state. After
 * confirming that no instance of either cluster is live, it deletes partition-state and backup
 * entries from the ZooKeeper property store, clears per-instance status updates, errors, messages
 * and current states, and re-enables every instance and partition. It then stops the replication
 * slaves on relay instances, wipes databases whose names start with es_ or esi_ on each storage
 * node's main and index MySQL, verifies the wipe, and finally resets the relay slaves.
 * Per-instance MySQL and ZooKeeper work runs on one thread per instance, each phase joined before
 * the next starts, and thread failures reach the main thread through a shared volatile field.
 * Settings come from command-line options parsed in main, and both Helix connections are closed in
 * a finally block whatever the outcome.
 */
package com.linkedin.espresso.tools.cluster;

import com.linkedin.espresso.storagenode.cluster.PropertyCompressedJsonSerializer;
import com.linkedin.helix.ConfigScope;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.HelixManagerFactory;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.PropertyKey;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZKHelixDataAccessor;
import com.linkedin.helix.model.InstanceConfig;
import com.linkedin.helix.store.PropertyStore;
import com.linkedin.helix.store.PropertyStoreFactory;
import com.mysql.jdbc.Driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.connection.channel.direct.Session;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

public class ResetClusterTool
{

  /**
   * Administrator connection to the storage-node cluster, connected in the constructor and used
   * for every instance listing and ZooKeeper removal against that cluster.
   */
  private final HelixManager _zkStorageNodeHelixManager;
  /**
   * ZooKeeper property store rooted at the storage cluster's PROPERTYSTORE path, read and written
   * through the compressed JSON serializer; it holds the partition-generation and backup URI
   * entries that cleanupZK removes.
   */
  private final PropertyStore<ZNRecord> _storageNodePartitionStateStore;
  /**
   * Administrator connection to the relay cluster, or null when the relay cluster name is the text
   * null in any letter case; every relay step checks for null and skips itself.
   */
  private final HelixManager _zkRelayHelixManager;
  /**
   * Parsed options: ZooKeeper addresses, cluster names, drop mode, and the MySQL credentials for
   * storage and relay instances.
   */
  private final ResetClusterToolSettings _settings;
  /**
   * Last exception caught by any TaskRunner thread; volatile so a worker's write is visible to the
   * main thread after the joins. cleanupMysql clears it before starting its threads and rethrows
   * it once all three phases are joined.
   */
  private volatile Exception _taskFailure;

  /**
   * Parses options, registers the MySQL JDBC driver, runs the reset and prints a completion line,
   * exiting with status 1 when parsing fails. Any exception from the reset propagates out of main,
   * so the completion line is printed only on success.
   */
  public static void main(String[] args) throws Exception
  {
    ResetClusterToolSettings settings = new ResetClusterToolSettings();
    if (!parseCommandLineParameters(args, settings))
    {
      System.exit(1);
    }

    // initialize the MySQL driver
    try
    {
      // A registration failure is only printed and the run continues; later getConnection calls
      // still need a driver to be available.
      DriverManager.registerDriver(new Driver());
    }
    catch (SQLException e)
    {
      System.out.println("Oops! Got a MySQL error: " + e.getMessage());
    }

    ResetClusterTool tool = new ResetClusterTool(settings);
    tool.reset();
    System.out.println("RESET COMPLETE");
  }

  /**
   * Fills settings from args and returns true, or prints usage and returns false. storageNodeZK,
   * storageNodeCluster and relayCluster are required; the other options fall back to defaults.
   */
  private static boolean parseCommandLineParameters(String[] args, ResetClusterToolSettings settings)
  {
    Options options = new Options();

    // OptionBuilder keeps its settings in static state until create() builds the option and clears
    // them, so each block of calls must end with create() before the next block begins.
    OptionBuilder.withArgName("storageNodeZK");
    OptionBuilder.withLongOpt("storageNodeZK");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Zookeeper address for storage node cluster");
    OptionBuilder.isRequired();
    Option storageNodeZK = OptionBuilder.create();
    options.addOption(storageNodeZK);

    OptionBuilder.withArgName("storageNodeCluster");
    OptionBuilder.withLongOpt("storageNodeCluster");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Name of Cluster where storage node instances run");
    OptionBuilder.isRequired();
    Option storageNodeCluster = OptionBuilder.create();
    options.addOption(storageNodeCluster);

    OptionBuilder.withArgName("relayZK");
    OptionBuilder.withLongOpt("relayZK");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Zookeeper address for relay cluster. Default is same as storageNodeZK");
    OptionBuilder.isRequired(false);
    Option relayZK = OptionBuilder.create();
    options.addOption(relayZK);

    OptionBuilder.withArgName("relayCluster");
    OptionBuilder.withLongOpt("relayCluster");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Name of Cluster where relay instances run");
    OptionBuilder.isRequired();
    Option relayCluster = OptionBuilder.create();
    options.addOption(relayCluster);

    OptionBuilder.withArgName("dropDbOperation");
    OptionBuilder.withLongOpt("dropDbOperation");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Determines the method that is used to clear data in the MySQL instances. " +
                                  "Valid values are one of (DROP_DB, TRUNCATE_TABLE, NONE). " +
                                  "DROP_DB means that the databases and data is dropped, " +
                                  "TRUNCATE_TABLE means that the databases and tables remain but the data is deleted, " +
                                  "NONE means that data will remain intact. Default = DROP_DB");
    OptionBuilder.isRequired(false);
    Option dropDbOperation = OptionBuilder.create();
    options.addOption(dropDbOperation);

    OptionBuilder.withArgName("masterMysqlUser");
    OptionBuilder.withLongOpt("masterMysqlUser");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Username to connect to master mysql instances with. Default = espresso");
    OptionBuilder.isRequired(false);
    Option masterMySqlUser = OptionBuilder.create();
    options.addOption(masterMySqlUser);

    OptionBuilder.withArgName("masterMySqlPassword");
    OptionBuilder.withLongOpt("masterMySqlPassword");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Password to connect to master mysql instances with. Default = espresso");
    OptionBuilder.isRequired(false);
    Option masterMySqlPassword = OptionBuilder.create();
    options.addOption(masterMySqlPassword);

    OptionBuilder.withArgName("rplMySqlUser");
    OptionBuilder.withLongOpt("rplMySqlUser");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Username to connect to RPL mysql instances with. Default = espresso");
    OptionBuilder.isRequired(false);
    Option rplMySqlUser = OptionBuilder.create();
    options.addOption(rplMySqlUser);

    OptionBuilder.withArgName("rplMySqlPassword");
    OptionBuilder.withLongOpt("rplMySqlPassword");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Password to connect to RPL mysql instances with. Default = espresso");
    OptionBuilder.isRequired(false);
    Option rplMySqlPassword = OptionBuilder.create();
    options.addOption(rplMySqlPassword);

    CommandLineParser parser = new PosixParser();

    try
    {
      // Parsing throws on a missing required option or an unknown one, and valueOf below throws
      // IllegalArgumentException for any drop mode other than DROP_DB, TRUNCATE_TABLE or NONE;
      // either way control reaches the usage printout.
      CommandLine commandLine = parser.parse(options, args);
      settings.storageNodeZookeeperAddress = commandLine.getOptionValue("storageNodeZK");
      settings.storageNodeClusterName = commandLine.getOptionValue("storageNodeCluster");
      // With no relayZK given, the relay cluster is looked up on the storage node's ZooKeeper.
      settings.relayZookeeperAddress = commandLine.getOptionValue("relayZK", settings.storageNodeZookeeperAddress);
      settings.relayClusterName = commandLine.getOptionValue("relayCluster");
      // The mode name is matched case-sensitively, so a value of drop_db fails parsing.
      settings._dropDBOperation = DropDbOperation.valueOf(commandLine.getOptionValue("dropDbOperation",
              DropDbOperation.DROP_DB.name()));
      settings.masterUser = commandLine.getOptionValue("masterMysqlUser", "espresso");
      settings.masterPassword = commandLine.getOptionValue("masterMySqlPassword", "espresso");
      settings.rplUser = commandLine.getOptionValue("rplMySqlUser", "rplespresso");
      settings.rplPassword = commandLine.getOptionValue("rplMySqlPassword", "espresso");

      return true;
    }
    catch (Exception e)
    {
      // invalid or missing arguments: print usage below
    }
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp("ResetClusterTool", options);
    return false;
  }

  /**
   * Creates the Helix managers and the property store and connects the managers; a connection
   * failure here propagates before any reset work starts.
   */
  public ResetClusterTool(ResetClusterToolSettings settings) throws Exception
  {
    _settings = settings;

    _zkStorageNodeHelixManager = HelixManagerFactory
        .getZKHelixManager(settings.storageNodeClusterName, "ADMIN", InstanceType.ADMINISTRATOR, settings.storageNodeZookeeperAddress);

    _storageNodePartitionStateStore = PropertyStoreFactory
        .getZKPropertyStore(settings.storageNodeZookeeperAddress, new PropertyCompressedJsonSerializer<ZNRecord>(ZNRecord.class),
                            settings.storageNodeClusterName + "/PROPERTYSTORE");

    _zkStorageNodeHelixManager.connect();

    // Passing the literal relayCluster value null turns off all relay handling: the relay manager
    // stays null, and the relay liveness check, stop and reset return early.
    if(settings.relayClusterName.equalsIgnoreCase("null"))
    {
      _zkRelayHelixManager = null;
    }
    else
    {
      _zkRelayHelixManager = HelixManagerFactory.getZKHelixManager(settings.relayClusterName, "ADMIN", InstanceType.ADMINISTRATOR, settings.relayZookeeperAddress);
      _zkRelayHelixManager.connect();
    }

  }

  /**
   * Runs the phases in a fixed order: liveness check, ZooKeeper cleanup, relay slave stop, MySQL
   * wipe and verify, relay slave reset. A failing phase throws and skips every later one, leaving
   * earlier deletions in place.
   */
  private void reset() throws Exception
  {
    try
    {
      //0. Check that there are no live nodes, else fail
      ensureAllNodesAreDown();

      //1. cleanup ZK
      cleanupZK();

      // Relay slaves are stopped before the storage MySQL is wiped and reset only after it, so
      // replication stays halted while the source databases change.
      stopAllRplSlaves();
      //2. Remove Databases from all Masters and Slave
      cleanupMysql();
      //3. Reset the rpl slaves
      resetAllRplSlaves();
    }
    finally
    {
      // Both managers are disconnected whether or not a phase failed; isConnected avoids
      // disconnecting a manager that is not connected.
      if (_zkRelayHelixManager != null)
      {
        if(_zkRelayHelixManager.isConnected())
        {
          _zkRelayHelixManager.disconnect();
        }

      }
      if(_zkStorageNodeHelixManager != null)
      {
        if(_zkStorageNodeHelixManager.isConnected())
        {
          _zkStorageNodeHelixManager.disconnect();
        }
      }
    }

  }

  /**
   * Starts one thread per relay participant config, each running stopRplDbus, and waits for all of
   * them. Does nothing when relay handling is off.
   */
  private void stopAllRplSlaves() throws Exception
  {
    if (_zkRelayHelixManager == null)
    {
      return;
    }
    System.out.println("Stopping all slaves ...");

    List<ZNRecord> records =  _zkRelayHelixManager.getDataAccessor()
        .getChildValues(PropertyType.CONFIGS, ConfigScope.ConfigScopeProperty.PARTICIPANT.toString());

    // One slot per participant record, filled in listing order by instanceCount; an empty listing
    // gives an empty array and no threads.
    Thread[] stopThreads = new Thread[records.size()];

    int instanceCount = 0;
    for(ZNRecord record : records)
    {
      InstanceConfig config = new InstanceConfig(record);
      stopThreads[instanceCount] = new Thread(new TaskRunner(Operation.stopRplDbus, config, this));

      instanceCount++;
    }
    operateThreads(stopThreads, "start");
    operateThreads(stopThreads, "join");
  }

  /**
   * Runs resetRplDbus one relay instance at a time on the calling thread, unlike the threaded stop
   * step.
   */
  private void resetAllRplSlaves() throws Exception
  {
    if (_zkRelayHelixManager == null)
    {
      return;
    }

    System.out.println("Resetting & Starting back the slave threads ... ");
    List<ZNRecord> records =  _zkRelayHelixManager.getDataAccessor()
        .getChildValues(PropertyType.CONFIGS, ConfigScope.ConfigScopeProperty.PARTICIPANT.toString());

    for(ZNRecord record : records){
      InstanceConfig config = new InstanceConfig(record);
      resetRplDbus(config);
    }
  }

  /**
   * Applies start or join to every thread in array order, matching oper case-insensitively; any
   * other string leaves the threads untouched. Callers start all threads before joining any, so
   * the threads run concurrently.
   */
  private void operateThreads(Thread[] threads, String oper) throws InterruptedException {
    for (Thread t : threads)
    {
      if (oper.equalsIgnoreCase("start"))
      {
        t.start();
      }
      else if (oper.equalsIgnoreCase("join"))
      {
        t.join();
      }
    }
  }

  /**
   * Wipes every storage participant in three phases: main MySQL, index MySQL, then verification.
   * Each phase starts one thread per instance and joins them all before the next phase starts, so
   * verification sees the finished wipe.
   */
  private void cleanupMysql() throws Exception
  {
    List<ZNRecord> records =  _zkStorageNodeHelixManager.getDataAccessor()
        .getChildValues(PropertyType.CONFIGS, ConfigScope.ConfigScopeProperty.PARTICIPANT.toString());


    Thread[] resetThreads = new Thread[records.size()];
    Thread[] resetIndexThreads = new Thread[records.size()];
    Thread[] verifyThreads = new Thread[records.size()];
    // Cleared so that only failures from this run's threads are rethrown below; if several threads
    // fail, the last write wins.
    _taskFailure = null;

    int instanceCount = 0;
    for(ZNRecord record : records)
    {
      InstanceConfig config = new InstanceConfig(record);

      resetThreads[instanceCount] = new Thread(new TaskRunner(Operation.resetMysql, config, this));
      resetIndexThreads[instanceCount] = new Thread(new TaskRunner(Operation.resetIndex, config, this));
      verifyThreads[instanceCount] = new Thread(new TaskRunner(Operation.verifyMysql, config, this));

      instanceCount++;
    }
    operateThreads(resetThreads, "start");
    operateThreads(resetThreads, "join");

    operateThreads(resetIndexThreads, "start");
    operateThreads(resetIndexThreads, "join");

    operateThreads(verifyThreads, "start");
    operateThreads(verifyThreads, "join");
    // Checked only after all three phases are joined, so a failure in the reset phase still lets
    // the index and verify phases run.
    if (_taskFailure != null)
    {
      throw _taskFailure;
    }
  }

  /**
   * Stops every replication slave on one relay instance's MySQL and, in DROP_DB mode, drops its
   * es_ and esi_ databases. Any error is printed with host and port and not rethrown, so this step
   * never sets _taskFailure.
   */
  private void stopRplDbus(InstanceConfig config) throws Exception{

    String host = config.getRecord().getSimpleField("HELIX_HOST");
    String port = config.getRecord().getSimpleField("RPL_DBUS_PORT");

    Connection connection = null;
    Statement statement = null;
    try
    {
      System.out.println("rpl host = " + host + ", port = " + port);
      connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port, _settings.rplUser, _settings.rplPassword);
      statement = connection.createStatement();

      List<String> rplThreadList = new ArrayList<String>();
      // Each row of Show Slave Status names one slave in the Li_rpl_slave_name column. The names
      // are collected first because running further commands on the same statement would close
      // this result set.
      ResultSet rsThreadList = statement.executeQuery("Show Slave Status");
      while(rsThreadList.next()){
        String threadName = rsThreadList.getString("Li_rpl_slave_name");
        rplThreadList.add(threadName);
      }

      for (String rplThread : rplThreadList)
      {
        // For each collected name, three statements run in this order: set the global slave name,
        // stop slave, then point master_host at li.null.
        statement.execute("set global li_rpl_slave_name='" + rplThread + "'");
        statement.execute("stop slave");
        statement.execute("change master to master_host='li.null'");
      }

      if (DropDbOperation.DROP_DB.equals(_settings._dropDBOperation))
      {
        List<String> dbNames = getEspressoDbNames(connection);
        statement = connection.createStatement();
        for (String dbName : dbNames)
        {
          System.out.println("Dropping database: " + dbName);
          statement.execute("drop database " + dbName);
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("host:" + host + " port:" + port);
      System.out.println(e.toString());
    }
    finally
    {
      if (statement != null && !statement.isClosed()) statement.close();
      if (connection != null && !connection.isClosed()) connection.close();
    }
  }

  /**
   * Repeats the slave listing of stopRplDbus but issues reset slave for each name instead of
   * stopping and repointing; errors are printed and swallowed in the same way.
   */
  private void resetRplDbus(InstanceConfig config) throws Exception{
    String host = config.getRecord().getSimpleField("HELIX_HOST");
    String port = config.getRecord().getSimpleField("RPL_DBUS_PORT");
    Connection connection = null;
    Statement statement = null;
    try
    {
      connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port, _settings.rplUser, _settings.rplPassword);
      statement = connection.createStatement();

      List<String> rplThreadList = new ArrayList<String>();
      ResultSet rsThreadList = statement.executeQuery("Show Slave Status");
      while(rsThreadList.next()){
        String threadName = rsThreadList.getString("Li_rpl_slave_name");
        rplThreadList.add(threadName);
      }

      for (String rplThread : rplThreadList)
      {
        statement.execute("set global li_rpl_slave_name='" + rplThread + "'");
        statement.execute("reset slave");
      }

    }
    catch (Exception e)
    {
      System.out.println("host=" + host + " port=" + port);
      System.out.println(e.toString());
    }
    finally
    {
      if(statement != null && !statement.isClosed()) statement.close();
      if(connection != null && !connection.isClosed()) connection.close();
    }
  }

  private void resetIndexFiles(InstanceConfig config) throws Exception {
    System.out.println("Cleaning Index Files ");
    String host = config.getHostName();

    String path = "";
    try
    {
      path = config.getRecord().getSimpleField("index_root_path");
    }
    catch(Exception e){
      path = null;
    }
    if(path != null && !path.trim().isEmpty()){
      if(!path.endsWith("/")){
        path = path + "/";
      }
      // The trailing * removes the directory's contents while keeping the directory itself.
      path = path + "*";
      execRemoteCommand(host, "sudo -u app rm -rf " + path);
    }
  }

  /**
   * Runs one command over SSH as the local user, prints its output and exit status, and returns
   * the finished command. Output is read to end-of-stream before the join, which waits at most ten
   * minutes; the socket timeout is 5 * 60 * 1000 = 300000 ms.
   */
  private Session.Command execRemoteCommand(String host, String command) throws Exception {
    String userName = System.getProperty("user.name");
    String keyFile = System.getProperty("user.home");

    final SSHClient ssh = new SSHClient();

    // Host keys are checked against the user's known_hosts entries, so a host not listed there
    // fails the connect.
    ssh.loadKnownHosts();
    ssh.connect(host);

    ssh.authPublickey(userName, new String[]{keyFile});
    ssh.setTimeout(5 * 60 * 1000);
    final Session session = ssh.startSession();

    System.out.println("Executing Command on " + host + ": " + command);
    final Session.Command cmd = session.exec(command);
    System.out.println(IOUtils.readFully(cmd.getInputStream()).toString());
    cmd.join(10, TimeUnit.MINUTES);
    System.out.println("\n** exit status: " + cmd.getExitStatus());
    return cmd;
  }

  /**
   * Wipes the index MySQL on the instance's host when index_mysql_port is set; a missing or blank
   * port skips it, so instances without an index database pass through.
   */
  private void resetIndexMysql(InstanceConfig config) throws Exception{
    System.out.println("Cleaning Index mysql ");
    String host = config.getHostName();
    String sqlPort;
    try
    {
      sqlPort = config.getRecord().getSimpleField("index_mysql_port");
    }
    catch(Exception e){
      sqlPort = null;
    }
    if(sqlPort != null && !sqlPort.trim().isEmpty()){
      dropEspressoDatabases(host, sqlPort);
    }
  }

  /**
   * Wipes the instance's main MySQL on mysql_port using the drop mode from the settings.
   */
  private void resetMysql(InstanceConfig config) throws Exception
  {
    System.out.println("Cleaning mysql ");
    String host = config.getHostName();
    String sqlPort = config.getRecord().getSimpleField("mysql_port");
    dropEspressoDatabases(host, sqlPort);
  }

  /**
   * Applies the drop mode to every es_ or esi_ database on host:port, then resets the server's
   * master binlog and its slave state. In NONE mode the data stays, and each database's binlog
   * group id is set back instead. Errors propagate to the TaskRunner, which stores them in
   * _taskFailure.
   */
  private void dropEspressoDatabases(String host, String port) throws Exception {
    Connection connection = null;
    Statement statement = null;
    Statement statement2 = null;
    Statement statement3 = null;
    try
    {
      String connStr = "jdbc:mysql://" + host + ":" + port;
      // Only the user name is printed; the password is masked.
      System.out.println("connStr = " + connStr + "(" + _settings.masterUser + "/****)");
      connection = DriverManager.getConnection(connStr, _settings.masterUser, _settings.masterPassword);
      statement = connection.createStatement();
      statement2 = connection.createStatement();
      statement3 = connection.createStatement();

      // The name list is taken once, before any drops, and the NONE branch below reuses it.
      List<String> dbNames = getEspressoDbNames(connection);
      for (String dbName : dbNames)
      {
        switch (_settings._dropDBOperation)
        {
          case DROP_DB:
            System.out.println("Dropping database: " + dbName);
            statement.execute("drop database " + dbName);
            break;
          case TRUNCATE_TABLE:
            // Separate statements keep the Show tables result set open while TRUNCATE runs, since
            // executing on statement2 again would close it. Each use switches the connection's
            // default database, so the unqualified table names resolve inside dbName.
            statement2.execute("use " + dbName); // Maybe can optimize this by switching dbs in the connection..
            ResultSet tables = statement2.executeQuery("Show tables");
            while (tables.next())
            {
              String table = tables.getString(1);
              System.out.println("Truncating Table " + table);
              statement3.execute("TRUNCATE TABLE " + table);
            }
            break;
          case NONE:
            break;
          default:
            // Unreachable with the three current modes; an enum value added without a case here
            // fails loudly instead of being skipped.
            throw new AssertionError("Unknown value for the drop database operation: " + _settings._dropDBOperation);
        }
      }

      System.out.println("Invoking reset master on host:" + host);
      // reset master runs in every mode, NONE included, after the per-database loop.
      statement.execute("reset master");

      statement.execute("stop slave");
      statement.execute("reset slave");

      // Only in NONE mode, where the databases survive, is each one passed to
      // set_binlog_group_id(name, 1, 1).
      if (_settings._dropDBOperation.equals(DropDbOperation.NONE))
      {
        for (String dbName : dbNames)
        {
          System.out.println("Resetting Binlog offset for database: " + dbName);
          statement.execute("select set_binlog_group_id('" + dbName + "',1,1)");
        }
      }
    }
    finally
    {
      if (statement != null && !statement.isClosed()) statement.close();
      if (statement2 != null && !statement2.isClosed()) statement2.close();
      if (statement3 != null && !statement3.isClosed()) statement3.close();

      if (connection != null && !connection.isClosed()) connection.close();
    }
  }

  /**
   * Lists the server's catalogs and keeps those whose names start with es_ or esi_. For example,
   * es_profile and esi_profile are kept, while mysql and test are skipped. Returns an empty list
   * when nothing matches.
   */
  private List<String> getEspressoDbNames(Connection connection) throws SQLException
  {
    ResultSet catalogs = connection.getMetaData().getCatalogs();
    List<String> dbNames = new ArrayList<String>();
    while (catalogs.next())
    {
      // only espresso databases (es_ / esi_ prefixes) are considered
      String dbName = catalogs.getString("TABLE_CAT");
      if (!dbName.startsWith("es_") && !dbName.startsWith("esi_"))
      {
        continue;
      }
      dbNames.add(dbName);
    }
    return dbNames;
  }

  /**
   * Checks a main MySQL after the wipe, only in DROP_DB mode: no es_ or esi_ database may remain
   * and mysql.binlog_group_coord must be empty. In the other modes it only opens and closes a
   * connection.
   */
  private void verifyMysql(InstanceConfig config) throws Exception{

    String host = config.getHostName();
    String sqlPort = config.getRecord().getSimpleField("mysql_port");

    Connection connection = null;
    Statement statement = null;
    try
    {
      System.out.println("host = " + host + ", port = " + sqlPort);
      connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + sqlPort, _settings.masterUser, _settings.masterPassword);
      statement = connection.createStatement();
      if (DropDbOperation.DROP_DB.equals(_settings._dropDBOperation))
      {
        List<String> dbNames = getEspressoDbNames(connection);
        int espressoDBCount = 0;
        // Every leftover name is printed before failing, so the whole remaining set shows in the
        // log.
        for (String dbName : dbNames)
        {
          System.out.println("Unexpected database found after cleanup: " + dbName);
          espressoDBCount++;
        }
        if (espressoDBCount > 0)
        {
          throw new Exception("Found es_ databases after cleaning up master");
        }
        //verify that data is cleaned up..
        ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM mysql.binlog_group_coord");
        // COUNT(*) always returns exactly one row, so next() needs no check.
        rs.next();
        int binlogGroupCoordCount = rs.getInt(1);
        if (binlogGroupCoordCount > 0)
        {
          throw new Exception("ERROR: binlog_group_coord returned count = " + binlogGroupCoordCount);
        }
      }
    }
    finally
    {
      if (statement != null && !statement.isClosed()) statement.close();
      if (connection != null && !connection.isClosed()) connection.close();
    }
  }

  /**
   * Removes ZooKeeper state in order: partition-generation entries, backup URIs, per-instance
   * status nodes, then instance enable flags. An exception from an earlier step stops the later
   * ones.
   */
  private void cleanupZK() throws Exception
  {
    // cleanup HWM data
    clearHWMData();

    // Cleanup Backup uri data
    clearBackupUriData();

    // Clear status updates, errors, messages and current states
    clearStatusUpdatesAndErrors();

    // Clear disabled_instance_paritition map
    clearDisabledInstancePartition();
  }

  /**
   * Marks every storage participant enabled and re-enables each partition in its
   * disabled-partition map, writing the config back only when something changed.
   */
  private void clearDisabledInstancePartition()
  {
    System.out.println("Entering clearDisabledInstancePartition\n");
    List<ZNRecord> records = _zkStorageNodeHelixManager.getDataAccessor()
            .getChildValues(PropertyType.CONFIGS, ConfigScope.ConfigScopeProperty.PARTICIPANT.toString());

    ZKHelixDataAccessor accessor = (ZKHelixDataAccessor) _zkStorageNodeHelixManager.getHelixDataAccessor();
    PropertyKey.Builder keyBuilder = accessor.keyBuilder();

    for(ZNRecord record : records)
    {
      InstanceConfig config = new InstanceConfig(record);
      boolean configChanged = false;

      if (!config.getInstanceEnabled())
      {
        config.setInstanceEnabled(true);
        configChanged = true;
      }
      System.out.println("Enabled Instance:" + config.getInstanceName());

      Map <String, String> disablePartitions = config.getDisabledPartitionMap();
      // A non-null map counts as a change even when it is empty, so such configs are rewritten.
      if ( disablePartitions != null)
      {
        System.out.println("Enabled Instance has disabled partitions count:" + disablePartitions.size());
        configChanged = true;
        for (Map.Entry<String, String> entry : disablePartitions.entrySet())
        {
          String partitionName = entry.getKey();
          config.setInstanceEnabledForPartition(partitionName, true);
          System.out.println("Enabled Partition:" + partitionName );
        }
      }
      if ( configChanged)
      {
        accessor.setProperty(keyBuilder.instanceConfig( config.getInstanceName()), config);
      }
    }
    // Shuts down the accessor taken from the manager once all configs are written.
    accessor.shutdown();
  }


  /**
   * Four passes, each threaded across all instances and fully joined before the next type starts.
   */
  private void clearStatusUpdatesAndErrors() throws InterruptedException
  {
    clearZKNodes(PropertyType.STATUSUPDATES);
    clearZKNodes(PropertyType.ERRORS);
    clearZKNodes(PropertyType.MESSAGES);
    clearZKNodes(PropertyType.CURRENTSTATES);
  }

  /**
   * Starts one thread per instance name under INSTANCES, each clearing that instance's nodes of
   * the given type, and waits for all of them.
   */
  private void clearZKNodes(PropertyType type) throws InterruptedException
  {
    // getChildValues returns a list of ZNRecords; getChildNames gives just the names
    List<String> instances =  _zkStorageNodeHelixManager.getDataAccessor()
        .getChildNames(PropertyType.INSTANCES);

    Thread[] clearThreads = new Thread[instances.size()];

    int instanceCount = 0;
    for(String instance : instances)
    {
      // The InstanceConfig carries only the name, stored as the host name so TaskRunner can hand
      // it back through getHostName.
      InstanceConfig config = new InstanceConfig(instance);
      config.setHostName(instance);
      clearThreads[instanceCount] = new Thread(
            new TaskRunner(Operation.cleanupZKNode, config, this, type));

      instanceCount++;
    }
    operateThreads(clearThreads, "start");
    operateThreads(clearThreads, "join");
  }

  /**
   * Walks the instance's session, resource and partition children of the given type, removes them
   * bottom-up, and then removes each session node. Exceptions are not caught here; TaskRunner
   * prints and records them.
   */
  private void clearZKNodeForInstance(PropertyType type, String instance)
  {
    System.out.println("instance:" + instance);
    List<String> sessions = _zkStorageNodeHelixManager.getDataAccessor()
                                                      .getChildNames(type, instance);

    for (String session : sessions){
      System.out.println("\tsession:" + session);
      List<String> resources = _zkStorageNodeHelixManager.getDataAccessor()
        .getChildNames(type, instance, session);
      for (String resource : resources)
      {
        System.out.println("\t\tresource:" + resource);
        List<String> partitions = _zkStorageNodeHelixManager.getDataAccessor()
          .getChildNames(type, instance, session, resource);
        // For CURRENTSTATES, partitions are not removed one by one; the resource node is removed
        // directly below.
        if (type !=  PropertyType.CURRENTSTATES)
        {
          for (String partition : partitions)
          {
            System.out.println("\t\t\tpartition:" + partition);
            _zkStorageNodeHelixManager.getDataAccessor().removeProperty(type, instance, session,
                resource, partition);
          }
        }
        _zkStorageNodeHelixManager.getDataAccessor().removeProperty(type, instance, session, resource);
      }
      _zkStorageNodeHelixManager.getDataAccessor().removeProperty(type, instance, session);
    }


  }

  /**
   * Empties and removes the master and slave partition-generation trees in the property store,
   * then rechecks both and throws if either still lists children.
   */
  private void clearHWMData() throws Exception
  {

    List<String> childNames = null;
    // Listing and removing repeat until the listing comes back null or empty, so entries added
    // between passes are also removed.
    while (true)
    {
      childNames = _storageNodePartitionStateStore
          .getPropertyNames("/PARTITION_GEN_INFO_V2");

      if ((childNames == null) || (childNames.size() <= 0))
      {
        break;
      }
      for (String child : childNames)
      {
        System.out.println("Removing /PARTITION_GEN_INFO_V2/" + child);
        _storageNodePartitionStateStore.removeProperty(child);
      }


    }

    _storageNodePartitionStateStore
        .removeProperty("/PARTITION_GEN_INFO_V2");

    while (true)
    {
      childNames = _storageNodePartitionStateStore
          .getPropertyNames("/SLAVE_PARTITION_GEN_INFO_V2");

      if ((childNames == null) || (childNames.size() <= 0))
      {
        break;
      }
      for (String child : childNames)
      {
        System.out.println("Removing /SLAVE_PARTITION_GEN_INFO_V2/" + child);
        _storageNodePartitionStateStore.removeProperty(child);
      }


    }

    _storageNodePartitionStateStore
        .removeProperty("/SLAVE_PARTITION_GEN_INFO_V2");
    // A final listing of each path; any remaining name means the cleanup did not take effect, and
    // the reset stops here.
    List<String> masterGenInfos = _storageNodePartitionStateStore.getPropertyNames("/PARTITION_GEN_INFO_V2");
    List<String> slaveGenInfos = _storageNodePartitionStateStore.getPropertyNames("/SLAVE_PARTITION_GEN_INFO_V2");
    if (masterGenInfos != null && masterGenInfos.size() > 0)
    {
      throw new Exception("Failed to cleanup Master HWM entries from ZK");
    }
    if(slaveGenInfos != null && slaveGenInfos.size() >0){
      throw new Exception("Failed to cleanup slave HWM entries from ZK");
    }
  }

  /**
   * Removes the children of backup_file_uri in repeated passes until the listing is null or empty.
   * Unlike clearHWMData, it leaves the parent node in place and does no final check.
   */
  private void clearBackupUriData() throws Exception
  {
    String backupUriNodeName = "backup_file_uri";
    List<String> childNames = null;
    while (true)
    {
      childNames = _storageNodePartitionStateStore
          .getPropertyNames(backupUriNodeName);

      if ((childNames == null) || (childNames.size() <= 0))
      {
        break;
      }
      for (String child : childNames)
      {
        System.out.println("Removing " + backupUriNodeName + "/" + child);
        _storageNodePartitionStateStore.removeProperty(child);
      }
    }
  }


  /**
   * Throws if either cluster lists any live instance, naming those instances in the message; the
   * relay check runs only when relay handling is on.
   */
  private void ensureAllNodesAreDown() throws Exception {
    List<ZNRecord> liveInstances = _zkStorageNodeHelixManager.getDataAccessor()
        .getChildValues(PropertyType.LIVEINSTANCES);
    if (liveInstances.size()>0)
    {
      throw new Exception("Found live storage nodes, All nodes need to be stopped before we reset the cluster. Alive nodes" + liveInstances);
    }
    if(_zkRelayHelixManager != null)
    {
      List<ZNRecord> relayLiveInstances = _zkRelayHelixManager.getDataAccessor()
          .getChildValues(PropertyType.LIVEINSTANCES);
      if (relayLiveInstances.size() > 0)
      {
        throw new Exception("Found live relay instances. All relays need to be stopped before we reset the cluster. Alive nodes: " + relayLiveInstances);
      }
    }

  }


  /**
   * Runs one Operation for one instance on its own thread, dispatching to the matching
   * ResetClusterTool method. The property type is used only by cleanupZKNode and is null
   * otherwise.
   */
  private static class TaskRunner implements Runnable
  {

    private InstanceConfig _instanceConfig;
    private Operation _operation;
    private ResetClusterTool _resetClusterTool;
    private PropertyType _propertyType;

    private TaskRunner(Operation operation, InstanceConfig instanceConfig,
                       ResetClusterTool resetClusterTool, PropertyType propertyType)
    {
      _instanceConfig = instanceConfig;
      _operation = operation;
      _resetClusterTool = resetClusterTool;
      _propertyType = propertyType;
    }


    private TaskRunner(Operation operation, InstanceConfig instanceConfig,
                       ResetClusterTool resetClusterTool)
    {
      this(operation, instanceConfig, resetClusterTool, null);
    }

    @Override
    public void run()
    {
      try
      {
        switch(_operation){
          case resetMysql:
            _resetClusterTool.resetMysql(_instanceConfig);
            break;
          case resetIndex:
            _resetClusterTool.resetIndexMysql(_instanceConfig);
            break;
          case verifyMysql:
            _resetClusterTool.verifyMysql(_instanceConfig);
            break;
          case stopRplDbus:
            _resetClusterTool.stopRplDbus(_instanceConfig);
            break;
          case resetRplDbus:
            _resetClusterTool.resetRplDbus(_instanceConfig);
            break;
          case cleanupZKNode:
            _resetClusterTool.clearZKNodeForInstance(_propertyType, _instanceConfig.getHostName());
            break;
        }
      }
      catch (Exception e)
      {
        // Failures are printed and stored in the shared _taskFailure rather than thrown, since run
        // cannot throw checked exceptions; a later failure overwrites an earlier one.
        e.printStackTrace();
        _resetClusterTool._taskFailure = e;
      }
    }
  }
  /**
   * The per-instance actions TaskRunner can run; each maps to one method call in its switch.
   */
  private enum Operation{
    stopRplDbus,
    resetRplDbus,
    resetMysql,
    resetIndex,
    verifyMysql,
    cleanupZKNode;

  }
}
