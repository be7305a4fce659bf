/*
 * Runs the interactive console. It reads a line with first-word completion and hands it to the
 * command client together with one response handler. It then blocks on a two-party barrier until
 * that handler has printed the reply and reached the same barrier, which keeps one command in
 * flight at a time. The loop ends once the client reports done after bye, and the client is then
 * shut down.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoResponse;

import java.io.Console;
import java.nio.channels.ClosedChannelException;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import jline.ArgumentCompletor;
import jline.ConsoleReader;
import jline.SimpleCompletor;

import org.jboss.netty.handler.timeout.ReadTimeoutException;

public class ConsoleReaderWriter {
  private final Properties _props;
  private final Console _console;
  private final ConsoleReader _reader;
  private final CommandProcessingClient _client;
  private final CyclicBarrier _barrier;
  private final ConsoleResponseHandler _responseHandler;

  public ConsoleReaderWriter(Properties props, CommandProcessingClient client) throws Exception {
    this._props = props;

    // System.console() returns null when the process has no interactive console, for example when
    // input is redirected, and construction then fails below.
    this._console = System.console();
    this._client = client;

    if (_console == null) {
      throw new RuntimeException("No Console allocated!!");
    }

    this._reader = new ConsoleReader(System.in, _console.writer());
    if (_reader == null) {
      throw new RuntimeException("No Console Reader allocated.");
    }

    // Setup completers to help expedite users through the commands.
    LinkedList<SimpleCompletor> completers = new LinkedList<SimpleCompletor>();

    // Stage 1 command completion. Only done on the first argument. Yay ArgumentCompletor.
    completers.add(new SimpleCompletor(new String[] { "help", "post", "put", "get", "search", "set", "show", "del",
        "bye", "multipost", "?start", "?count", "?query" }));

    // With only one completor, ArgumentCompletor completes just the first word of a line.
    this._reader.addCompletor(new ArgumentCompletor(completers));

    // Two parties: the loop in run, and whichever thread delivers the response.
    this._barrier = new CyclicBarrier(2);
    this._responseHandler = new ConsoleResponseHandler();
  }

  private class ConsoleResponseHandler implements CommandResponseHandler {
    @Override
    public void handleException(EspressoRequest request, Throwable e) {
      if (e instanceof ReadTimeoutException) {
        _console.writer().write("Read timeout.");
      } else if (e instanceof ClosedChannelException) {
        _console.writer().write("Looks like we've lost our connection.");
      } else {
        _console.writer().write("Client console got exception:");
        e.printStackTrace(_console.writer());
      }
      _console.writer().write(":\n");
      _console.flush();
      returnBackToConsole();
    }

    @Override
    public void handleResponse(EspressoRequest request, EspressoResponse response) {
      String prettyString = ResponseHandlingUtil.getPrettyStringFromResponse(response, _client.getSchemaManager());
      _console.writer().write(prettyString);
      _console.flush();
      returnBackToConsole();
    }

    /**
     * Every handler method ends here, and this await is the second party that releases run.
     * Interruption and a broken barrier are ignored, so the handler thread simply carries on.
     */
    private void returnBackToConsole() {
      _console.writer().write("\n");
      try {
        _barrier.await();
      } catch (InterruptedException e) {
      } catch (BrokenBarrierException e) {
      }
    }

    @Override
    public void handleStringResponse(String request, String responseContent) {
      _console.writer().write(responseContent);
      _console.flush();
      returnBackToConsole();
    }

    @Override
    public void handleStringError(String request, String errorContent) {
      _console.writer().write(errorContent);
      _console.flush();
      returnBackToConsole();
    }

  }

  public void run() {

    // check if the client is usable
    if (_client.getEspressoClient().getAvailableConnections() == 0) {
      _console.writer().write(
          "Client is unusable, try pointing to an available server using \"set serveraddr host:port\"" + "\n");
    }

    while (!_client.done()) {
      try {
        String command = _reader.readLine("> ");
        // A false return means no response is coming, so the loop must not wait for one.
        boolean jobScheduled = _client.executeCommand(command, _responseHandler);

        // wait for the job to complete; we dont want competing jobs.
        if (jobScheduled) {
          try {
            _barrier.await();
          } catch (InterruptedException e) {
            e.printStackTrace();
          } catch (BrokenBarrierException e) {
            e.printStackTrace();
          }

          // The barrier resets itself after tripping. The explicit reset also recovers it if an
          // interruption left it broken before the next command.
          _barrier.reset();
        }

      } catch (Exception e) {
        e.printStackTrace(_console.writer());
      }
    }

    _client.shutDown();

  }

}
