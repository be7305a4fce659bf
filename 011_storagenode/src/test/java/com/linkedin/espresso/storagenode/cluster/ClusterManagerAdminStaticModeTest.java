/*
 * Starts a ClusterManagerAdmin in the cluster manager's static (file) mode with recording
 * collaborators, adds a three-partition database and checks that the node takes mastership of it.
 * The collaborators are JDK dynamic proxies and an anonymous IndexedStoreAdministrator that append
 * each call or state transition to the shared synchronized _calls list, which the tests search for
 * expected entries. Tests poll against a 15-second deadline because transitions run on other
 * threads. The scheduler and disable tests depend on the mastership test; the disable test takes
 * partition 2 offline while the scheduler test targets partition 1.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.api.PartitionManager;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.storagenode.admin.IndexedStoreAdministrator;
import com.linkedin.espresso.storagenode.replication.AsynchronousReplicationEngine;
import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;
import com.linkedin.helix.Criteria;
import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.messaging.AsyncCallback;
import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.model.Message;
import com.linkedin.helix.model.StatusUpdate;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * The storage node's cluster code in the static (file) mode of the cluster manager: ClusterManagerAdmin
 * starts its own controller and participant, and its state models are driven by the stand-in.
 */
public class ClusterManagerAdminStaticModeTest
{
  /**
   * Cluster name; static mode also uses it as a directory below the working directory, which
   * stop() removes.
   */
  private static final String CLUSTER = "StaticModeTestCluster";

  /**
   * Synchronized because state-model threads append while the test thread reads; entries look like
   * "create MyDB_1" or "MyDB_1 OFFLINE->SLAVE".
   */
  private final List<String> _calls = Collections.synchronizedList(new ArrayList<String>());
  private File _schemaRoot;
  private ClusterManagerAdmin _admin;

  /** a collaborator that records its calls and answers from the map (or false/null) */
  @SuppressWarnings("unchecked")
  static <T> T fake(Class<T> type, final Map<String, Object> answers, final List<String> calls)
  {
    // Answers are keyed by method name only, so all overloads of a name share one answer.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
    {
      @Override
      public Object invoke(Object proxy, Method method, Object[] args)
      {
        // Arguments are rendered through Arrays.asList, so runJobNext called with MyDB_1 is
        // recorded as "runJobNext [MyDB_1]", the exact string the scheduler test expects.
        calls.add(method.getName() + (args == null ? "" : " " + Arrays.asList(args)));
        if (answers.containsKey(method.getName()))
        {
          return answers.get(method.getName());
        }
        // Only primitive boolean gets a default; returning null for any other primitive return
        // type makes the proxy throw, so such a method needs an entry in answers.
        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
      }
    });
  }

  /** an IndexedStoreAdministrator (it registers itself with the admin) keeping no data, recording transitions */
  static void registerRecordingStoreAdministrator(ClusterManagerAdmin admin, final List<String> calls)
  {
    // The constructor registers the instance with the admin, so no reference to it has to be kept;
    // none of the overridden methods uses the null constructor arguments.
    new IndexedStoreAdministrator(null, null, null, admin, false)
    {
      @Override
      public void createDatabasePartition(String dbName, int partition)
      {
        calls.add("create " + dbName + "_" + partition);
      }

      @Override
      public EspressoSCN getPrimarySCN(String dbName, Integer partitionId)
      {
        // Both primary and min SCN report generation 1, sequence 0, for every partition.
        return new EspressoSCN(1, 0);
      }

      @Override
      public EspressoSCN getMinSCN(String dbName, int partitionId)
      {
        return new EspressoSCN(1, 0);
      }

      @Override
      public boolean dbHasIndex(String dbName)
      {
        return false;
      }

      @Override
      public void closePartitionIndex(String dbName, int partitionId)
      {
      }

      @Override
      public void recordStateTransition(String dbName, Integer partitionId, String sessionID, String from, String to,
                                        int generation, int sequence)
      {
        // Records "dbName_partition from->to", the form the assertions match exactly; session,
        // generation and sequence are dropped.
        calls.add(dbName + "_" + partitionId + " " + from + "->" + to);
      }
    };
  }

  @BeforeClass
  public void startStorageNodeCluster() throws Exception
  {
    // Empty temporary schema root handed to StaticConfig; deleted in stop().
    _schemaRoot = Files.createTempDirectory("schemas").toFile();
    // Mode "static" selects the file-based cluster manager; host localhost with port 1234 gives
    // the instance name localhost_1234 that the external-view check expects.
    _admin = new ClusterManagerAdmin(new ClusterManagerAdmin.StaticConfig("127.0.0.1:2181", CLUSTER, "localhost",
        "static", "/espresso_keygen", _schemaRoot.getPath(), false, false, false, false), null, 1234, false, false);
    // Both collaborators are registered before start(), ahead of any transition the started
    // participant can run.
    registerRecordingStoreAdministrator(_admin, _calls);
    // The replication engine answers getChannel with "DATABUS"; every other call returns null or
    // false.
    _admin.registerAsyncReplicationEngine(fake(AsynchronousReplicationEngine.class,
        Collections.<String, Object> singletonMap("getChannel", "DATABUS"), _calls));
    _admin.start();

    // Three partitions give MyDB_0, MyDB_1 and MyDB_2, the set {0,1,2} the mastership test waits
    // for.
    Map<String, Object> partitions = Collections.<String, Object> singletonMap("getNumPartitions", 3);
    Map<String, Object> schema = new HashMap<String, Object>();
    schema.put("getName", "MyDB");
    schema.put("getPartitionManager", fake(PartitionManager.class, partitions, _calls));
    // Adding the database after start() is what gets it rebalanced onto this node.
    _admin.addDatabase(fake(DBSchema.class, schema, _calls));
  }

  @AfterClass(alwaysRun = true)
  public void stop() throws Exception
  {
    // _admin stays null if setup failed before construction; alwaysRun makes this method run even
    // then.
    if (_admin != null)
    {
      _admin.shutdownSynchronously();
    }
    FileUtils.deleteDirectory(_schemaRoot);
    // the static mode keeps its partition store in <cluster>/PROPERTYSTORE below the working directory
    FileUtils.deleteDirectory(new File(CLUSTER));
  }

  /** a database added in static mode is rebalanced onto the node, whose state models go OFFLINE->SLAVE->MASTER */
  @Test
  public void testNewDatabaseBecomesMaster() throws Exception
  {
    // One 15-second deadline covers both polling loops, so the external-view wait only gets the
    // time the mastership wait left.
    long end = System.currentTimeMillis() + 15000;
    // Polls every 100 ms until the mastered set equals {0,1,2} or the deadline passes; the
    // assertion below then reports the actual set on timeout.
    while (!new HashSet<Integer>(Arrays.asList(0, 1, 2)).equals(_admin.getMasteredPartitions("MyDB"))
        && System.currentTimeMillis() < end)
    {
      Thread.sleep(100);
    }
    Assert.assertEquals(_admin.getMasteredPartitions("MyDB"), new HashSet<Integer>(Arrays.asList(0, 1, 2)));
    // containsAll ignores order and any other entries, so only the presence of partition 1's three
    // records is checked.
    Assert.assertTrue(_calls.containsAll(Arrays.asList("create MyDB_1", "MyDB_1 OFFLINE->SLAVE", "MyDB_1 SLAVE->MASTER")));

    // the controller's external view, read as the admin tools read it
    Map<String, String> master = Collections.singletonMap("localhost_1234", "MASTER");
    ExternalView view = null;
    // view starts null so the loop reads the external view at least once, sleeping before each
    // read.
    while ((view == null || !master.equals(view.getStateMap("MyDB_2"))) && System.currentTimeMillis() < end)
    {
      Thread.sleep(100);
      view = _admin.getClusterManager().getClusterManagmentTool().getResourceExternalView(CLUSTER, "MyDB");
    }
    // The state map maps instance name to state; equality requires localhost_1234 as its only
    // entry.
    Assert.assertEquals(view.getStateMap("MyDB_2"), master);
  }

  /**
   * A scheduler message sent to the controller reaches the backup handler the storage node registers on the
   * partition's master; the handler's result is recorded by the controller and its reply comes back.
   */
  @Test(dependsOnMethods = "testNewDatabaseBecomesMaster")
  public void testSchedulerMessageReachesRegisteredHandler() throws Exception
  {
    List<String> jobs = Collections.synchronizedList(new ArrayList<String>());
    // The SchedulerEngine proxy records into jobs rather than _calls, so the final check sees only
    // scheduler calls.
    _admin.registerMessageHandler(BackupMessageHandlerFactory.MSG_TYPE,
        new BackupMessageHandlerFactory(fake(SchedulerEngine.class, new HashMap<String, Object>(), jobs)));

    // Its simple fields become the MessageTemplate map below; the RUN_NEXT subtype leads to the
    // runJobNext call checked later.
    Message task = new Message(BackupMessageHandlerFactory.MSG_TYPE, "Template");
    task.setMsgSubType(SchedulerTaskMessageHandler.RUN_NEXT);
    Criteria masterOfPartition = new Criteria();
    // Any instance name ("%"), as participant, that holds MyDB_1 in MASTER state in the current
    // session; with one node this selects localhost_1234 once.
    masterOfPartition.setInstanceName("%");
    masterOfPartition.setRecipientInstanceType(InstanceType.PARTICIPANT);
    masterOfPartition.setResource("MyDB");
    masterOfPartition.setPartition("MyDB_1");
    masterOfPartition.setPartitionState("MASTER");
    masterOfPartition.setSessionSpecific(true);

    // Sent to the controller, which expands the Criteria (serialized to JSON with Jackson) into
    // messages for the matching participants.
    Message schedulerMessage = new Message(Message.MessageType.SCHEDULER_MSG, UUID.randomUUID().toString());
    schedulerMessage.setTgtSessionId("*");
    schedulerMessage.getRecord().setSimpleField("Criteria", new ObjectMapper().writeValueAsString(masterOfPartition));
    // WAIT_ALL and TIMEOUT (5000 ms) ride in the scheduler message itself; the outer sendAndWait
    // waits up to 10000 ms.
    schedulerMessage.getRecord().setSimpleField("WAIT_ALL", "true");
    schedulerMessage.getRecord().setSimpleField("TIMEOUT", "5000");
    schedulerMessage.getRecord().setMapField("MessageTemplate", task.getRecord().getSimpleFields());

    // Filled by onReplyMessage; the test reads it only after sendAndWait returns.
    final List<Message> replies = new ArrayList<Message>();
    AsyncCallback callback = new AsyncCallback()
    {
      @Override
      public void onTimeOut()
      {
      }

      @Override
      public void onReplyMessage(Message message)
      {
        replies.add(message);
      }
    };
    Criteria controller = new Criteria();
    controller.setRecipientInstanceType(InstanceType.CONTROLLER);
    // Returns the number of messages sent, one here because the only target is the controller.
    int sent = _admin.getClusterManager().getMessagingService().sendAndWait(controller, schedulerMessage, callback, 10000);

    Assert.assertEquals(sent, 1);
    Assert.assertTrue(callback.isDone());
    Assert.assertEquals(jobs, Collections.singletonList("runJobNext [MyDB_1]"));
    // The controller's reply carries the id under which it stored the scheduler task status,
    // looked up next.
    String id = replies.get(0).getResultMap().get("SchedulerMessageId");
    HelixDataAccessor accessor = _admin.getClusterManager().getHelixDataAccessor();
    // Status is keyed by the message type SCHEDULER_MSG and that id.
    StatusUpdate status = accessor.getProperty(accessor.keyBuilder().controllerTaskStatus("SCHEDULER_MSG", id));
    ZNRecord record = status.getRecord();
    Assert.assertEquals(record.getMapField("SentMessageCount").get("MessageCount"), "1");
    Assert.assertEquals(record.getMapField("Summary").get("TotalMessages"), "1");
    // Each "MessageResult ..." map field holds one recipient's outcome and must report SUCCESS
    // true; if there is none, the loop checks nothing.
    for (String key : record.getMapFields().keySet())
    {
      if (key.startsWith("MessageResult "))
      {
        Assert.assertEquals(record.getMapField(key).get("SUCCESS"), "true");
      }
    }
  }

  /** a partition the node disables (an error report to the controller) is taken offline by the controller */
  @Test(dependsOnMethods = "testNewDatabaseBecomesMaster")
  public void testDisabledPartitionGoesOffline() throws Exception
  {
    // Disabling partition 2 makes the controller move it MASTER->SLAVE->OFFLINE, which the loop
    // waits for.
    _admin.disablePartition(new Partition("MyDB", 2));
    long end = System.currentTimeMillis() + 15000;
    while (!_admin.isOfflineForPartition("MyDB", 2) && System.currentTimeMillis() < end)
    {
      Thread.sleep(100);
    }
    Assert.assertTrue(_admin.isOfflineForPartition("MyDB", 2));
    Assert.assertTrue(_calls.containsAll(Arrays.asList("MyDB_2 MASTER->SLAVE", "MyDB_2 SLAVE->OFFLINE")));
    // Partition 0 stays mastered, so disabling acts on one partition only.
    Assert.assertTrue(_admin.isMasterForPartition("MyDB", 0));
  }
}
