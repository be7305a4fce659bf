/*
 * Runs shell commands through bash and routes the child process's stdout and stderr through small
 * Runnable readers. executeShortBashCommand picks one reader for each of the two streams, based on
 * the chosen stream and the log-or-return option. It starts both readers on threads and blocks for
 * the exit code; on exit code zero it joins the non-daemon readers before handing back any stored
 * lines, and a failure or non-zero exit becomes an IOException. The readers discard bytes, echo
 * lines to System.err, append lines to a shared list, or log lines at INFO or DEBUG. logBashOutput
 * is a separate one-shot path that logs whatever output is already buffered on a process.
 */
package com.linkedin.espresso.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class BashCommandExecutor {
    /**
     * Selects whether the chosen stream's lines go to the logger through LogStream or are
     * collected into the returned array through StoreStream.
     */
    public static enum BashExecOption {
        LOG_OUTPUT,
        RETURN_OUTPUT
    };
    /**
     * Selects which of the process's two streams is logged or returned; the other one is still
     * drained so the child cannot block on it.
     */
    public static enum ProcessStream { ERROR, OUTPUT };

    /**
     * Execute a command directly through bash and return the output.
     * @throws IOException on failure in form of an exception, or exitcode non-zero.
     * @purposeForLogging is a message that's combined with a prefix "About to" in
     *        an info log message before the execution starts, and prefixed with one
     *        of "Succeeded to", "FAILED to" etc.
     * @logOrReturnOutput whether to log process output, or return it in a string array.
     * @streamToUse whether to use stdout or stderr from the command execution.
     */
    public static String[] executeShortBashCommand(final String command, final String purposeForLogging,
          final BashExecOption logOrReturnOutput, final Logger LOG, final ProcessStream streamToUse)
          throws IOException
    {
        // The whole command string is handed to bash -c, so quoting, pipes and redirections are
        // interpreted by the shell rather than split here.
        final String[] cmd = new String[] { "/bin/bash", "-c", command };
        // error stays null on success; a non-null value is what makes the finally block log and
        // throw.
        String error = null;
        Process process = null;
        // Kept so the IOException thrown from the finally block carries the original exception as
        // its cause.
        Exception nestedException = null;
        ArrayList<String> outputLines = new ArrayList<String>();
        try {
            final ProcessBuilder builder = new ProcessBuilder(cmd);
            LOG.info("About to " + purposeForLogging + " via " + command);
            process = builder.start();
            LOG.debug("Process to " + purposeForLogging + " is \"" + process + "\"");
            int exitCode = -1;

            // now log the process' output; the stream we don't care about
            // we still must log continuously... else the program hangs
            Thread[] outputHandlers = new Thread[2];
            // Both slots get a thread: index 0 reads stdout and index 1 reads stderr. StoreStream
            // readers are left non-daemon so they can be joined later, and in ERROR mode the
            // stdout sink is non-daemon too. With LOG_OUTPUT in OUTPUT mode both threads are
            // daemons, so nothing waits for the logging to finish. A null option makes a switch
            // throw, which the catch below turns into an IOException.
            switch (streamToUse) {
                case OUTPUT:
                    outputHandlers[1] = new Thread(new StdErrStream(process.getErrorStream(), LOG));
                    outputHandlers[1].setDaemon(true);
                    switch (logOrReturnOutput) {
                        case LOG_OUTPUT:
                            outputHandlers[0] = new Thread(new LogStream(process.getInputStream(), null, LOG));
                            outputHandlers[0].setDaemon(true);
                            break;
                        case RETURN_OUTPUT:
                            // Not marked daemon, so the join after a zero exit waits until every
                            // stdout line is in outputLines.
                            outputHandlers[0] = new Thread(new StoreStream(process.getInputStream(), outputLines, LOG));
                            break;
                    }
                    break;
                case ERROR:
                    // Drains stdout without keeping it; because this thread is non-daemon, a
                    // successful run also waits for it to reach EOF.
                    outputHandlers[0] = new Thread(new SinkStream(process.getInputStream(), LOG));
                    switch (logOrReturnOutput) {
                        case LOG_OUTPUT:
                            outputHandlers[1] = new Thread(new LogStream(process.getErrorStream(), null, LOG));
                            outputHandlers[1].setDaemon(true);
                            break;
                        case RETURN_OUTPUT:
                            outputHandlers[1] = new Thread(new StoreStream(process.getErrorStream(), outputLines, LOG));
                            break;
                    }
                    break;
            }

            for (Thread handler : outputHandlers) {
                handler.start();
            }
            // Both readers must already be running here, because a child that fills an unread pipe
            // buffer blocks and waitFor would never return.
            exitCode = process.waitFor();  // blocking call
            if (exitCode == 0) {
                // success
                LOG.debug("Succeeded to " + purposeForLogging);
                // join also guarantees that the StoreStream thread's additions to outputLines are
                // visible to this thread before they are copied out below.
                for (Thread t2 : outputHandlers) {
                    if (!t2.isDaemon()) {
                        // wait until the reader has consumed all output
                        t2.join();
                    }
                }
            } else {
                // On a non-zero exit the readers are not joined, and any stored lines are lost
                // because an exception is thrown instead of returning.
                error = "FAILED to " + purposeForLogging + " with exit code: " + exitCode;
            }
        } catch (Exception e) {
            error = "FAILED to " + purposeForLogging + " with exception: " + e.getMessage();
            nestedException = e;
        } finally {
            // Throwing from finally replaces the normal return; when error is null, control falls
            // through to the return below.
            if (error != null) {
                LOG.error(error);
            }
            if (error != null) {
                if (nestedException != null) {
                    throw new IOException(error, nestedException);
                }
                else {
                    throw new IOException(error);
                }
            }
        }

        // Lines come back in the order the reader saw them; with LOG_OUTPUT the list is never
        // filled, so the array is empty.
        return outputLines.toArray(new String[outputLines.size()]);
    }

    /**
     * Consume an input stream until EOF
     */
    public static class SinkStream implements Runnable {
        final InputStream _input;
        final Logger LOG;

        public SinkStream(InputStream input, Logger LOG) {
            _input = input;
            this.LOG = LOG;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Reads and drops one byte at a time; the only effect is keeping the child's
                    // pipe from filling.
                    int ch = _input.read();
                    if (ch == -1)
                        break;
                }
            } catch (IOException ex) {
                LOG.warn("IOException reading from stream", ex);
            }
        }
    }

    /**
     * Reads a stream and forwards each line to stderr.
     */
    public static class StdErrStream implements Runnable {
        final BufferedReader _reader;
        final Logger LOG;
        public StdErrStream(InputStream input, Logger LOG) throws IOException {
            // Output is decoded as UTF-8 and re-emitted line by line without the logger, so it
            // appears on this JVM's own stderr.
            _reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            this.LOG = LOG;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    final String line = _reader.readLine();
                    if (line == null) {
                        break;
                    }
                    System.err.println(line);
                }
            } catch (IOException ex) {
                LOG.warn("IOException reading from stream", ex);
            }
        }
    }

    /**
     * Reads a stream and stores it in a list of output lines
     */
    public static class StoreStream implements Runnable {
        final BufferedReader _reader;
        /**
         * The list is shared with the calling thread and is not synchronized; the caller reads it
         * only after joining this thread.
         */
        final ArrayList<String> _store;
        final Logger LOG;
        public StoreStream(InputStream input, ArrayList<String> output, Logger LOG) throws IOException {
            _reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            _store = output;
            this.LOG = LOG;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    final String line = _reader.readLine();
                    if (line == null) {
                        break;
                    }
                    _store.add(line);
                }
            } catch (IOException ex) {
                LOG.warn("IOException reading from stream", ex);
            }
        }
    }

    /**
     * Appends a stream to a log-appender. Lines that match a regex
     * are logged with DEBUG level (rather than INFO)
     */
    public static class LogStream implements Runnable {
        final BufferedReader _reader;
        final Pattern[] _logFilters;
        final Logger LOG;
        int outputLines = 0;
        public LogStream(InputStream input, String[] logFilters, Logger LOG) throws IOException {
            _reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            // A null or empty filter array leaves _logFilters null, so every non-empty line is
            // logged at INFO; executeShortBashCommand always passes null.
            if (logFilters == null || logFilters.length <= 0) {
                _logFilters = null;
            } else {
                ArrayList<Pattern> filters = new ArrayList<Pattern>(logFilters.length);
                for ( String filter : logFilters ) {
                    filters.add(Pattern.compile(filter));
                }
                _logFilters = filters.toArray(new Pattern[filters.size()]);
            }
            this.LOG = LOG;
            outputLines = outputLines;
        }
        @Override
        public void run() {
            try {
                while (true) {
                    final String line = _reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Blank lines always go to DEBUG. Any other line is demoted only when some
                    // pattern matches the entire line, since matches() is anchored at both ends:
                    // the filter "Progress.*" demotes "Progress 10%" but not "Job Progress 10%".
                    boolean outputDebugOnly = line.isEmpty();
                    if (!outputDebugOnly  && _logFilters != null) {
                        for (Pattern logFilter : _logFilters) {
                            if (logFilter.matcher(line).matches()) {
                                outputDebugOnly = true;
                                break;
                            }
                        }
                    }

                    if (outputDebugOnly) LOG.debug(line);
                    else {
                        LOG.info(line);
                        // Counts only the lines logged at INFO.
                        ++outputLines;
                    }
                }
            } catch (IOException ex) {
                LOG.warn("IOException reading from stream", ex);
            }
        }
    }

    /**
     * Log the output of a process. Lines that match a regex are logged with
     * DEBUG level (rather than INFO).
     * @streamToUse whether to use stdout or stderr from the command execution.
     * @return the number of non-logFiltered output lines.
     */
    public static int logBashOutput(final Process process, final String[] logFilters,
                                    final Logger LOG, final ProcessStream streamToUse) {
        Pattern []filters = null;
        if (logFilters != null && logFilters.length > 0) {
            filters = new Pattern[logFilters.length];
            for (int i = 0; i < logFilters.length; ++i) {
                filters[i] = Pattern.compile(logFilters[i]);
            }
        }

        InputStream output = streamToUse == ProcessStream.ERROR ? process.getErrorStream() : process.getInputStream();
        int outputLines = 0;
        try {
            // Only the bytes that available() reports at this moment are read, in a single read
            // call, so output produced later is not seen by this call.
            int outputBytesAvailable = output.available();
            if (outputBytesAvailable > 0) {
                byte []bytes = new byte[outputBytesAvailable];
                output.read(bytes, 0, outputBytesAvailable);

                String outputString = new String(bytes, "UTF-8");
                if (outputString != null && !outputString.isEmpty()) {
                    // split drops trailing empty strings, so "a\n\nb\n" gives "a", "" and "b". The
                    // blank line goes to DEBUG and, with no matching filter, the method returns 2.
                    // A trailing carriage return stays part of its line.
                    String []lines = outputString.split("\n");
                    for(String line : lines) {
                        boolean outputDebugOnly = line.isEmpty();
                        if (filters != null && !outputDebugOnly) {
                            for (Pattern logFilter : filters) {
                                if (logFilter.matcher(line).matches()) {
                                    outputDebugOnly = true;
                                    break;
                                }
                            }
                        }

                        if (outputDebugOnly) LOG.debug(line);
                        else {
                            LOG.info(line);
                            ++outputLines;
                        }
                    }
                }
            }
        }
        catch (IOException ex) {
            // Read failures are only logged as a warning, and the count reached so far is still
            // returned.
            LOG.warn("Exception trying to log output of bash process: " + ex.getMessage());
        }

        return outputLines;
    }
}
