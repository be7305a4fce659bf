/*
 * Reads MySQL binlog events and feeds them to a listener built by an overridable hook. Local files
 * are read with Open Replicator's OpenParser, and a live server with OpenReplicator. Each file or
 * server session runs after start returns, while the calling thread blocks in
 * startAndWaitForSignal until the parser-stop callback reports back through sendSignal and the
 * shared SYNC monitor. Start and stop positions apply only to the first and last file of a run.
 * Unless tailing, the listener is wrapped in a StoppingEventListener whose callback stops the run
 * on a separate daemon thread. Subclasses override getSchemaRetriever and
 * createBinlogEventListener to change how events are decoded.
 */
package com.linkedin.espresso.tools.mysql;

import com.google.code.or.OpenParser;
import com.google.code.or.OpenReplicator;
import com.google.code.or.Startable;
import com.google.code.or.binlog.BinlogEventListener;
import com.google.code.or.binlog.BinlogEventV4;
import com.google.code.or.binlog.BinlogParser;
import com.google.code.or.binlog.BinlogParserListener;
import com.google.code.or.binlog.impl.FileBasedBinlogParser;
import com.google.code.or.binlog.impl.event.FormatDescriptionEvent;
import com.google.code.or.binlog.impl.parser.FormatDescriptionEventParser;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.espresso.schema.api.SchemaRetriever;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.testng.Assert;

public class EspressoBinlogDumper { 
    private static final Logger LOG = Logger.getLogger(EspressoBinlogDumper.class);
    /**
     * Starting stopper for the dump methods, so their finally blocks can call run even when no
     * parser was ever created.
     */
    private static final Runnable NOTHING = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * One-slot mailbox that is also the monitor. sendSignal stores the signalling object in slot 0
     * and notifies; startAndWaitForSignal waits on it, reads the slot and clears it.
     */
    private final Object[] SYNC = new Object[1];
    private SchemaRetriever _schemaRetriever = null;
    /**
     * The Startable that startAndWaitForSignal is currently running, and the target of stop(). It
     * is set only while that method runs and reset to null afterwards.
     */
    private Startable _o = null;
    /**
     * These listeners are handed to each new decoder in createBinlogEventListener. A decoder is
     * built per file, so changes take effect from the next file on.
     */
    private List<EspressoBinlogEventListener> _listeners = new ArrayList<EspressoBinlogEventListener>();
    private String _mysqlUserName;
    private String _mysqlPassword;
    private String _mysqlHostName;
    /**
     * Default MySQL port, used in getUrl and for OpenReplicator connections.
     */
    private int _mySQLPort = 3306;

    /**
     * A listener already present, judged by equals, is not added again, so it is never attached
     * twice to one decoder.
     */
    public void addEspressoBinlogEventListener(EspressoBinlogEventListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeEspressoBinlogEventListener(EspressoBinlogEventListener listener) {
        _listeners.remove(listener);
    }

    public void setMySQLUserName(final String userName) {
        _mysqlUserName = userName;
    }

    public String getMySQLUserName() {
        return _mysqlUserName;
    }

    public void setMySQLPassword(final String password) {
        _mysqlPassword = password;
    }

    private String getMySQLPassword() {
        return _mysqlPassword;
    }

    public void setMySQLHostName(final String hostName) {
        _mysqlHostName = hostName;
    }

    public String getMySQLHostName() {
        return _mysqlHostName;
    }

    public void setMySQLPort(final int port) {
        _mySQLPort = port;
    }

    public int getMySQLPort() {
        return _mySQLPort;
    }

    /**
     * Remote dumps need host, user and password set beforehand. If any is null,
     * IllegalArgumentException is thrown before a connection is tried.
     */
    private void checkRemote() {
        if (getMySQLHostName() == null) {
            throw new IllegalArgumentException("Host name is not set");
        }
        if (getMySQLUserName() == null) {
            throw new IllegalArgumentException("User name is not set");
        }
        if (getMySQLPassword() == null) {
            throw new IllegalArgumentException("Password is not set");
        }
    }

    /**
     * Every entry must be an existing regular file that can be read. The first one that is not
     * aborts the dump with IllegalArgumentException.
     */
    private void checkLocal(final File[] files) {
        for (File file : files) {
            if (!file.isFile() || !file.canRead()) {
                throw new IllegalArgumentException("File cannot be read: " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Returns null as soon as one name is not a readable regular file, rather than a partial
     * array.
     */
    private File[] makeFiles(final String[] fileNames) {
        File[] files = new File[fileNames.length];
        for (int i = 0; i < fileNames.length; ++i) {
            files[i] = new File(fileNames[i]);
            if (!files[i].isFile() || !files[i].canRead()) {
                return null;
            }
        }
        return files;
    }

    /**
     * Public entry points. The File[] forms read local files. The String[] forms go to the server
     * when a host name is set and otherwise treat the names as local paths. The forms without
     * names start from the server's current binlog.
     */
    public void doBinlogDump(final File[] binlogFiles, Long startPosition, long stopPosition) throws EspressoException {
        doLocalBinlogDump(binlogFiles, startPosition, stopPosition);
    }

    public void doBinlogDump(final File[] binlogFiles, Long startPosition) throws EspressoException {
        doLocalBinlogDump(binlogFiles, startPosition, null);
    }

    /**
     * With a host name set, an empty name list means starting from the server's current master
     * status.
     */
    public void doBinlogDump(final String[] binlogFileNames, Long startPosition, long stopPosition)
                    throws EspressoException {
        if (getMySQLHostName() != null) {
            if (binlogFileNames.length == 0) {
                doRemoteBinlogDump(startPosition, stopPosition, false);
            } else {
                doRemoteBinlogDump(binlogFileNames, startPosition, stopPosition, false);
            }
        } else {
            doLocalBinlogDump(makeFiles(binlogFileNames), startPosition, stopPosition);
        }
    }

    public void doBinlogDump(final String[] binlogFileNames, Long startPosition, boolean tail)
                    throws EspressoException {
        if (getMySQLHostName() != null) {
            if (binlogFileNames.length == 0) {
                doRemoteBinlogDump(startPosition, null, tail);
            }
            doRemoteBinlogDump(binlogFileNames, startPosition, null, tail);
        } else {
            doLocalBinlogDump(makeFiles(binlogFileNames), startPosition, null);
        }
    }

    public void doBinlogDump(Long startPosition, long stopPosition) throws EspressoException {
        doRemoteBinlogDump(startPosition, stopPosition, false);
    }

    /**
     * With tail set, no stopping wrapper is added, so the session runs until something calls
     * stop().
     */
    public void doBinlogDump(Long startPosition, boolean tail) throws EspressoException {
        doRemoteBinlogDump(startPosition, null, tail);
    }

    /**
     * Builds a parser used only to read the file header. It registers just the format description
     * event parser and reads from position 4, where the first event of a binlog file begins, with
     * stop position 0. On the format description event it signals and then blocks in sendSignal
     * until startAndWaitForSignal resumes it.
     */
    private FileBasedBinlogParser initParser(final OpenParser op) {
        FileBasedBinlogParser parser = new FileBasedBinlogParser() {
            @Override
            protected void onFormatDescriptionEvent(FormatDescriptionEvent event) {
                super.onFormatDescriptionEvent(event);
                // Parks the parsing thread right after the header event, so the caller can take
                // the format description and stop the parser without reading further events.
                sendSignal(this);
            }
        };
        parser.registgerEventParser(new FormatDescriptionEventParser());
        parser.setStopPosition(0);
        parser.setStartPosition(4);
        parser.setBinlogFileName(op.getBinlogFileName());
        parser.setBinlogFilePath(op.getBinlogFilePath());
        return parser;
    }

    /**
     * Stops the Startable that startAndWaitForSignal is currently running; DumpBinlog's limit
     * callback calls this.
     */
    public void stop(final long timeout, final TimeUnit unit) throws Exception {
        _o.stop(timeout, unit);
    }

    /**
     * Runs on the parsing thread. It holds origin's lock while publishing origin through SYNC, so
     * the waiting thread cannot notify origin until this thread is inside origin.wait(). That
     * order keeps the resume from being missed.
     */
    private void sendSignal(Object origin) {
        synchronized (origin) {
            LOG.debug("Preparing to signal");
            synchronized (SYNC) {
                SYNC[0] = origin;
                LOG.debug("Notify");
                SYNC.notifyAll();
            }
            try {
                LOG.debug("Wait for resume");
                // wait releases origin's lock, which is what lets the notifyAll in
                // startAndWaitForSignal get through.
                origin.wait();
            } catch (InterruptedException e) {
                LOG.warn("Interrupted", e);
            }
        }
    }

    /**
     * Runs op and blocks the calling thread until a sendSignal arrives. It then wakes the
     * signalling thread and stops op with a 10 second timeout.
     */
    private <P extends Startable> void startAndWaitForSignal(P op) {
        Thread thread = Thread.currentThread();
        Object resume = null;
        // SYNC is held across op.start() and released only by SYNC.wait(). A signal sent early
        // therefore waits in sendSignal until this thread is waiting, instead of being lost.
        synchronized (SYNC) {
            _o = op;
            try {
                try {
                    op.start();
                } catch (Exception e) {
                    LOG.fatal("Failed to start", e);
                    // A failed start is rethrown unchecked; the finally block still stops op and
                    // clears _o.
                    throw new RuntimeException(e);
                }
                try {
                    LOG.debug("waitForSignal");
                    SYNC.wait();
                    LOG.debug("received signal");
                    resume = SYNC[0];
                    SYNC[0] = null;
                } catch (InterruptedException e) {
                    if (thread.isInterrupted()) {
                        // deliberate no-op
                    }
                }
            } finally {
                try {
                    // Wakes the thread parked in sendSignal. resume stays null if the wait was
                    // interrupted, and then no thread is notified.
                    if (resume != null) {
                        synchronized (resume) {
                            resume.notifyAll();
                        }
                    }
                    op.stop(10, TimeUnit.SECONDS);
                } catch (Exception e) {
                    LOG.warn("Exception occurred while stopping", e);
                }
                _o = null;
            }
        }
    }

    public String getUrl() {
        StringBuilder url = new StringBuilder();
        url.append("jdbc:mysql://");
        url.append(getMySQLHostName());
        url.append(':');
        url.append(Integer.toString(getMySQLPort()));
        url.append("/mysql");
        return url.toString();
    }

    // ///////////////////////////////////////////////////////
    // /////////////////// HOOK METHODS //////////////////////
    // ///////////////////////////////////////////////////////

    public void setSchemaRetriever(SchemaRetriever schemaRetriever) {
        _schemaRetriever = schemaRetriever;
    }

    /**
     * Hook that returns whatever was set, possibly null; DumpBinlog overrides it to build one on
     * demand.
     */
    public SchemaRetriever getSchemaRetriever() throws EspressoSchemaParseException, InvalidConfigException {
        return _schemaRetriever;
    }
    
    /**
     * Hook called once per file or server session. It builds a fresh decoder over the current
     * schema retriever and attaches the registered listeners.
     */
    protected BinlogEventListener createBinlogEventListener() throws EspressoSchemaParseException, InvalidConfigException {
        EspressoDecoder decoder = new EspressoDecoder(getSchemaRetriever());
        for (EspressoBinlogEventListener listener : _listeners) {
            decoder.addEspressoEventListener(listener);
        }
        return decoder;
    }

    // ///////////////////////////////////////////////////////
    // /////////////////// LOGIC ////////////////////////
    // ///////////////////////////////////////////////////////

    protected void doLocalBinlogDump(final File[] binlogFiles, Long startPosition, Long stopPosition)
                    throws EspressoException {
        // Files are dumped one after another, each by its own OpenParser. Only the first file uses
        // startPosition and only the last uses stopPosition; the others run from 4 with stop 0.
        // Example: three files with start 1000 and stop 5000 run as 1000/0, 4/0 and 4/5000.
        checkLocal(binlogFiles);
        Runnable stopper = NOTHING;
        try {
            for (int i = 0; i < binlogFiles.length; i++) {
                final File file = binlogFiles[i];
                final OpenParser op = new OpenParser();
                op.setBinlogFilePath(file.getParent());
                op.setBinlogFileName(file.getName());
                // stopper is replaced on every pass, so the finally block stops only the parser of
                // the last file started.
                stopper = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            op.stop(1, TimeUnit.SECONDS);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                // if we're starting after the FDE
                if ((i == 0) && (startPosition != null) && (startPosition != 4)) {
                    // Starting mid-file skips the format description event at the head of the
                    // file, and later events need it to be decoded. So a header-only pass runs
                    // first, and its result is handed to the real run.
                    op.setBinlogParser(initParser(op));
                    op.setBinlogEventListener(new BinlogEventListener() {
                        @Override
                        public void onEvents(BinlogEventV4 event) {
                            LOG.debug(event);
                        }
                    }); // just to be able to intercept the format description event
                    startAndWaitForSignal(op);
                    op.setFormatDescription(op.getBinlogParser().getFormatDescription());
                    // Drops the header-only parser so it is not reused for the real pass.
                    op.setBinlogParser(null);
                }
                op.setStartPosition((i == 0) ? ((startPosition != null) ? startPosition : 4) : 4);
                op.setStopPosition((i == (binlogFiles.length - 1)) ? ((stopPosition != null) ? stopPosition : 0) : 0);
                BinlogEventListener listener = createBinlogEventListener();
                // A stop position of 0 is treated as no stop position, so no stopping wrapper is
                // added.
                if (op.getStopPosition() != 0) {
                    final Runnable stopMethod = stopper;
                    // The wrapper's callback stops op on a new daemon thread, so the event
                    // callback does not wait for the stop itself.
                    listener = new StoppingEventListener(op.getStopPosition(), listener, new Runnable() {
                        @Override
                        public void run() {
                            Thread thd = new Thread(stopMethod);
                            thd.setDaemon(true);
                            thd.start();
                        }
                    });
                }
                op.setBinlogEventListener(listener);
                // When the parser stops, this signal releases startAndWaitForSignal, and the loop
                // moves on to the next file.
                op.setBinlogParserListener(new BinlogParserListener.Adapter() {
                    public void onStop(BinlogParser parser) {
                        sendSignal(this);
                    }
                });
                startAndWaitForSignal(op);
            }
        } catch (InvalidConfigException e) {
            // Configuration errors raised by the listener hook are wrapped in EspressoException.
            throw new EspressoException("InvalidConfigException", e);
        } finally {
            stopper.run();
        }
    }

    /**
     * Reads each named binlog from the server through its own OpenReplicator, starting at
     * startPosition for the first name and at 4 for the rest. stopPosition applies to the last
     * name only; the others get 0.
     */
    protected void doRemoteBinlogDump(String[] binlogFileNames, Long startPosition, Long stopPosition, boolean tail)
                    throws EspressoException {
        checkRemote();
        Runnable stopper = NOTHING;
        try {
            for (int i = 0; i < binlogFileNames.length; i++) {
                final OpenReplicator or = new OpenReplicator();
                or.setUser(getMySQLUserName());
                or.setPassword(getMySQLPassword());
                or.setHost(getMySQLHostName());
                or.setPort(getMySQLPort());
                or.setBinlogFileName(binlogFileNames[i]);
                stopper = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            or.stop(1, TimeUnit.SECONDS);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                or.setBinlogPosition(((i == 0) && (startPosition != null)) ? startPosition : 4);
                long stop = ((i == (binlogFileNames.length - 1)) && (stopPosition != null)) ? stopPosition : 0;
                BinlogEventListener listener = null;
                listener = createBinlogEventListener();
                // Every session except the last is wrapped, and the last one is wrapped only when
                // tail is false. Example: names a and b with tail set give a wrapped with stop 0
                // and b unwrapped.
                if ((i != (binlogFileNames.length - 1)) || !tail) {
                    final Runnable stopMethod = stopper;
                    listener = new StoppingEventListener(stop, listener, new Runnable() {
                        @Override
                        public void run() {
                            Thread thd = new Thread(stopMethod);
                            thd.setDaemon(true);
                            thd.start();
                        }
                    });
                }
                or.setBinlogEventListener(listener);
                or.setBinlogParserListener(new BinlogParserListener.Adapter() {
                    public void onStop(BinlogParser parser) {
                        sendSignal(this);
                    }
                });
                startAndWaitForSignal(or);
            }
        } catch (InvalidConfigException e) {
            throw new EspressoException("InvalidConfigException", e);
        } finally {
            stopper.run();
        }
    }

    /**
     * Finds the server's current binlog file and position with SHOW MASTER STATUS over JDBC. It
     * replicates from that position, or from startPosition within the same file.
     */
    protected void doRemoteBinlogDump(Long startPosition, Long stopPosition, boolean tail) throws EspressoException {
        checkRemote();
        Runnable stopper = NOTHING;
        Connection conn = null;
        try {
            final OpenReplicator or = new OpenReplicator();
            conn = DriverManager.getConnection(getUrl(), getMySQLUserName(), getMySQLPassword());
            try {
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SHOW MASTER STATUS");
                // TestNG's assertion throws AssertionError if the query returns no row. That error
                // is not caught here, so it ends the dump.
                Assert.assertTrue(rs.next());
                or.setUser(getMySQLUserName());
                or.setPassword(getMySQLPassword());
                or.setHost(getMySQLHostName());
                or.setPort(getMySQLPort());
                or.setServerId(-1);
                stopper = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            or.stop(1, TimeUnit.SECONDS);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                or.setBinlogPosition(rs.getLong("Position"));
                or.setBinlogFileName(rs.getString("File"));
                if (startPosition != null) {
                    // The master position marks the end of the current binlog, so a larger start
                    // is rejected. Example: with the master at 1200, a start of 1500 throws and a
                    // start of 800 is used.
                    if (startPosition > or.getBinlogPosition()) {
                        throw new EspressoException("Start position beyond end of current binlog.");
                    }
                    or.setBinlogPosition(startPosition);
                }
            } finally {
                // The JDBC connection is needed only for the lookup and is closed before
                // replication starts.
                conn.close();
            }
            LOG.info("Start file: " + or.getBinlogFileName() + " position: " + or.getBinlogPosition());
            BinlogEventListener listener = createBinlogEventListener();
            // With tail set, no stopping wrapper is added, and the session runs until something
            // calls stop().
            if (!tail) {
                final Runnable stopMethod = stopper;
                listener = new StoppingEventListener((stopPosition != null) ? stopPosition : 0, listener,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Thread thd = new Thread(stopMethod);
                                        thd.setDaemon(true);
                                        thd.start();
                                    }
                                });
            }
            or.setBinlogEventListener(listener);
            or.setBinlogParserListener(new BinlogParserListener.Adapter() {
                public void onStop(BinlogParser parser) {
                    sendSignal(this);
                }
            });
            startAndWaitForSignal(or);
        } catch (SQLException e) {
            throw new EspressoException("SQLException", e);
        } catch (InvalidConfigException e) {
            throw new EspressoException("InvalidConfigException", e);
        } finally {
            // Stops the replicator even on failure. If the connection failed before the stopper
            // was created, stopper is still the no-op.
            stopper.run();
        }
    }
}
