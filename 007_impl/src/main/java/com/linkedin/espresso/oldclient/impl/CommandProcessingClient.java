/*
 * Turns typed command lines into work. The constructor builds a client, a schema store over that
 * client and one shared blob convertor, then maps each lowercase command name to the processor
 * that handles it; this class itself handles set, show, help and bye. executeCommand parses a
 * line, looks up its processor and either hands the command over or reports the failure through
 * the response handler. Set commands that change connection settings rebuild the client from the
 * shared builder, then push the new client and schema store into the convertor and into each
 * processor that accepts one. Answers are delivered on separate threads, so a caller can block
 * until its handler is called.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.config.ConfigApplier;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.container.impl.EspressoServerContainer;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.schema.FileBasedSchemaRegistry;
import com.linkedin.espresso.schema.api.SchemaRetriever;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CommandProcessingClient implements CommandProcessor {
  private static final String STATS_SHOWABLE_NAME = "stats";

  private static final String MAX_CONNECTIONS_SETTABLE_NAME = "maxConnections";

  private static final String RESPONSE_ENCODING_SETTABLE_NAME = "responseEncoding";

  private static final String REQUEST_ENCODING_SETTABLE_NAME = "requestEncoding";

  private static final String STATS_COLLECTION_ENABLED_SETTABLE_NAME = "statsCollectionEnabled";

  private static final String LOG_LEVEL_SETTABLE_NAME = "logLevel";

  private static final String SERVER_ADDR_SETTABLE_NAME = "serverAddr";

  private static final String HELP_COMMAND_NAME = "help";
  private static final String SHOW_COMMAND_NAME = "show";
  private static final String BYE_COMMAND_NAME = "bye";
  private static final String SET_COMMAND_NAME = "set";
  /**
   * Keys are lowercased command names. A processor has one entry per name it declares, so one
   * processor can sit under several keys.
   */
  private final Map<String, CommandProcessor> _commandProcessorMap;
  private final RichBlobConvertor _blobConvertor;
  /**
   * The names accepted by set, in the spelling used both for the case-insensitive match and for
   * the list shown in errors.
   */
  private final String[] _allowedSettables;

  /**
   * Replaced by handleClientChange together with _espressoClient, so the schema store is always
   * built over the client in use.
   */
  private HttpSchemaStore _schemaRetriever;
  /**
   * Set by bye on a worker thread and polled through done().
   */
  private boolean _done;
  private EspressoClient _espressoClient;
  /**
   * Set commands change its client builder in place, so each later rebuild starts from all earlier
   * changes.
   */
  private StaticConfig _config;

  public CommandProcessingClient(Config configBuilder) throws Exception {
    this(configBuilder.build());
  }

  @SuppressWarnings("unchecked")
  public CommandProcessingClient(StaticConfig config) throws Exception {
    _config = config;
    // The client builder stays reachable through _config, and set commands later modify it and
    // rebuild from it.
    _espressoClient = new EspressoClient(config.getClient().build());

    HttpSchemaStore httpSchemaRetriever = new HttpSchemaStore(_espressoClient);
    _schemaRetriever = httpSchemaRetriever;
    _commandProcessorMap = new HashMap<>();
    // This one convertor instance is passed to every processor below, so encoding changes and
    // schema store swaps made through it reach all of them.
    _blobConvertor = new RichBlobConvertor(_schemaRetriever, config.getRequestEncodingType(),
        config.getResponseEncodingType());

    CommandProcessor[] commandProcessors =
        { new PutCommandProcessor(_espressoClient, _blobConvertor),

        new PostCommandProcessor(_espressoClient, _blobConvertor),

        new GetCommandProcessor(_espressoClient, _blobConvertor),

        new DelCommandProcessor(_espressoClient, _blobConvertor),

        this };

    // Processors are registered in array order, so on a duplicate name the later processor
    // replaces the earlier one. This class comes last and so keeps its four names. Names are
    // lowercased here to match the lowercased lookups in executeCommand and help.
    for (CommandProcessor processor : commandProcessors) {

      for (String commandName : processor.getCommandNames()) {
        _commandProcessorMap.put(commandName.toLowerCase(), processor);
      }
    }

    this._allowedSettables =
        new String[] { SERVER_ADDR_SETTABLE_NAME, LOG_LEVEL_SETTABLE_NAME, REQUEST_ENCODING_SETTABLE_NAME,
            RESPONSE_ENCODING_SETTABLE_NAME, MAX_CONNECTIONS_SETTABLE_NAME, STATS_COLLECTION_ENABLED_SETTABLE_NAME };
  }

  public SchemaRetriever getSchemaManager() {
    return _schemaRetriever;
  }

  public EspressoClientInterface getEspressoClient() {
    return _espressoClient;
  }

  public void shutDown() {

    // Only closes the current client; a client replaced by set was already shut down in
    // handleClientChange.
    if (_espressoClient != null)
      _espressoClient.shutdown();
  }

  public boolean done() {
    return _done;
  }

  /**
   * Returns true whenever a response is on its way to the handler. The error path always returns
   * true, and the shown processors return true after starting their work.
   */
  public boolean executeCommand(String command, final CommandResponseHandler responseHandler) {
    try {
      Command cmd = new Command(command);
      // Lowercasing matches the keys stored by the constructor, so GET and get reach the same
      // processor.
      CommandProcessor processor = _commandProcessorMap.get(cmd.getCommand().toLowerCase());
      if (processor == null) {
        throw new InvalidCommandException("Unknown command " + cmd.getCommand() + "; Try help.");
      }

      return (processor.processCommand(cmd, responseHandler));
    } catch (Exception e) {
      // Parse errors, unknown names and exceptions thrown by a processor all end here. The error
      // is reported from a new thread so the caller gets true back first. A handler that blocks
      // until the caller also waits, as the console handler does on its barrier, would otherwise
      // hang on the caller's own thread.
      new Thread(new Runnable() {
        @Override
        public void run() {
          responseHandler.handleStringError(command, e.getMessage());
        }
      }).start();
      return true;
    }
  }

  /**
   * Uses the first token as the setting name and the second as its value; any further tokens are
   * ignored. Validation failures throw InvalidCommandException, and the outer catch turns that
   * into an error response.
   */
  private void executeSetCommand(Command cmd, CommandResponseHandler responseHandler) {
    try {
      Command.CommandElement[] tokens = cmd.getTokens();
      if (tokens.length == 0) {
        throw new InvalidCommandException("Give me something to set!");
      }

      String settable = tokens[0].getText();
      String setValue = tokens.length < 2 ? null : tokens[1].getText();

      boolean foundSettable = false;
      String canonicalSettable = null;
      // The match ignores case, so serveraddr finds serverAddr. The canonical spelling then
      // selects the branch below.
      for (String allowedSettable : this._allowedSettables) {
        if (settable.equalsIgnoreCase(allowedSettable)) {
          foundSettable = true;
          canonicalSettable = allowedSettable;
          break;
        }
      }

      if (!foundSettable) {
        responseHandler.handleStringError(cmd.getFullString(), "Don't know how to set " + settable
            + " Allowed values are :" + Arrays.toString(_allowedSettables));
        return;
      }

      // The value is checked after the name, so an unknown name is reported even when no value was
      // given.
      if (null == setValue) {
        throw new InvalidCommandException("Set " + settable + " to ... ?");
      }

      // The branches below are separate ifs, but canonicalSettable equals exactly one allowed
      // name, so at most one of them runs.
      if (canonicalSettable.equals(LOG_LEVEL_SETTABLE_NAME)) {

        // log4j's toLevel falls back to DEBUG for an unrecognised name, so a typo still sets a
        // level; the reply shows the level that was applied.
        Level level = Level.toLevel(setValue);
        Logger.getRootLogger().setLevel(level);
        responseHandler.handleStringResponse(cmd.getFullString(), "Set log level to "
            + Logger.getRootLogger().getLevel());
      }

      if (canonicalSettable.equals(REQUEST_ENCODING_SETTABLE_NAME)) {

        try {
          // valueOf needs the exact constant name, for example APPLICATION_JSON. Any other value
          // lands in the catch, which lists the accepted names.
          this._blobConvertor.setRequestEncodingType(ContentType.valueOf(setValue));
          responseHandler.handleStringResponse(cmd.getFullString(), "set " + REQUEST_ENCODING_SETTABLE_NAME + " to "
              + this._blobConvertor.getRequestEncodingType());
        } catch (Exception e) {
          throw new InvalidCommandException("Could not parse encoding type: " + setValue + " Supported values:"
              + Arrays.toString(ContentType.values()));
        }
      }

      if (canonicalSettable.equals(RESPONSE_ENCODING_SETTABLE_NAME)) {

        try {
          this._blobConvertor.setResponseEncodingType(ContentType.valueOf(setValue));
          responseHandler.handleStringResponse(cmd.getFullString(), "set " + RESPONSE_ENCODING_SETTABLE_NAME + " to "
              + this._blobConvertor.getResponseEncodingType());
        } catch (Exception e) {
          throw new InvalidCommandException("Could not parse encoding type: " + setValue + " Supported values:"
              + Arrays.toString(ContentType.values()));
        }
      }

      if (canonicalSettable.equals(SERVER_ADDR_SETTABLE_NAME)) {

        try {
          String serverAddr = setValue;
          // The shared builder is changed before the build, so the new address stays in it even if
          // building the client fails. Any exception in this block, including one from
          // handleClientChange, is reported with the server address message.
          this._config.getClient().setServerAddr(serverAddr);
          EspressoClient.StaticConfig clientStaticConfig = this._config.getClient().build();
          EspressoClient newEspressoClient = new EspressoClient(clientStaticConfig);
          handleClientChange(newEspressoClient, responseHandler, cmd);

        } catch (Exception e) {
          throw new InvalidCommandException("Could not parse server addr (Expect: hostname:port), got " + setValue);
        }
      }

      if (canonicalSettable.equals(MAX_CONNECTIONS_SETTABLE_NAME)) {

        try {
          // parseInt rejects values such as 10k, which the catch reports. The builder is only
          // changed once parsing succeeds.
          int maxConnections = Integer.parseInt(setValue);
          this._config.getClient().setMaxConnections(maxConnections);
          EspressoClient.StaticConfig clientStaticConfig = this._config.getClient().build();
          EspressoClient newEspressoClient = new EspressoClient(clientStaticConfig);
          handleClientChange(newEspressoClient, responseHandler, cmd);

        } catch (Exception e) {
          throw new InvalidCommandException("Could not parse maxConnections (Expect: number), got " + setValue);
        }

      }

      if (canonicalSettable.equals(STATS_COLLECTION_ENABLED_SETTABLE_NAME)) {

        try {
          // parseBoolean never throws. Only "true", in any case, gives true; any other value, such
          // as yes, turns collection off.
          boolean enabled = Boolean.parseBoolean(setValue);
          this._config.getClient().setStatsCollectionEnabled(enabled);
          EspressoClient.StaticConfig clientStaticConfig = this._config.getClient().build();
          EspressoClient newEspressoClient = new EspressoClient(clientStaticConfig);
          handleClientChange(newEspressoClient, responseHandler, cmd);

        } catch (Exception e) {
          throw new InvalidCommandException("Could not parse statsCollectionEnabled(Expect: boolean), got " + setValue);
        }

      }

    } catch (Exception e) {
      responseHandler.handleStringError(cmd.getFullString(), e.getMessage());
    }
  }

  /**
   * Shuts the old client down before swapping in the new one. It then replaces the schema store
   * and hands it to the shared convertor, so later conversions look up schemas through the new
   * client. Processors are reached through the map's values, so a processor registered under
   * several names is updated once per name.
   */
  private void handleClientChange(EspressoClient newEspressoClient,
      CommandResponseHandler responseHandler, Command cmd) {
    // shutdown old client
    if (this._espressoClient != null) {
      this._espressoClient.shutdown();
    }

    // change our client and schema manager
    this._espressoClient = newEspressoClient;
    this._schemaRetriever = new HttpSchemaStore(this._espressoClient);
    this._blobConvertor.setSchemaRetriever(this._schemaRetriever);

    // set the client into all registered rich command processors
    for (CommandProcessor processor : _commandProcessorMap.values()) {
      if ((processor instanceof RichEspressoClient)) {
        RichEspressoClient richClient = (RichEspressoClient) processor;
        richClient.setEspressoClient(_espressoClient);
      }
    }
    // done! handle the response

    if (newEspressoClient.getAvailableConnections() > 0) {
      responseHandler.handleStringResponse(cmd.getFullString(), "Changed client");
    } else {
      responseHandler.handleStringError(cmd.getFullString(), "Client changed but unusable: "
          + newEspressoClient.getLastError());
    }
  }

  /**
   * Unlike set, this name match is case-sensitive, so only lowercase stats is shown.
   */
  public void executeShowCommand(Command cmd, CommandResponseHandler responseHandler) {
    Command.CommandElement[] tokens = cmd.getTokens();
    if (tokens.length == 0) {
      responseHandler.handleStringError(cmd.getFullString(), "Give me something to show!");
      return;
    }
    String showable = tokens[0].getText();

    if (showable.equals(STATS_SHOWABLE_NAME)) {
      // make a single call to {@link EspressoClient#getStats()}
      EspressoClientStatsCollector stats = this._espressoClient.getStats();
      if (stats != null) {
        EspressoClientStatsCollector.LatencyType[] latencyTypes =
            { EspressoClientStatsCollector.LatencyType.MYSQL, EspressoClientStatsCollector.LatencyType.SERVER_SIDE,
                EspressoClientStatsCollector.LatencyType.CLIENT_SIDE };
        responseHandler.handleStringResponse(cmd.getFullString(), stats.toString(latencyTypes));
      } else {
        // A null collector is reported as stats being off, and the reply names the set command
        // that turns them on.
        responseHandler.handleStringError(cmd.getFullString(),
            "Client doesn't have stats turned on, try set " + STATS_COLLECTION_ENABLED_SETTABLE_NAME + " true");
      }
    } else {
      responseHandler.handleStringError(cmd.getFullString(), "Not implemented;" + getHelp(cmd.getCommand()));
    }
  }

  @SuppressWarnings("unchecked")
  private void executeHelpCommand(Command command, CommandResponseHandler responseHandler) {
    // With no argument, lists every registered name in HashMap iteration order, which is
    // unspecified. With an argument, lowercases it to match the keys and asks the owning processor
    // for help on that name.
    StringBuilder sb = new StringBuilder();

    Command.CommandElement elements[] = command.getTokens();
    if (elements.length == 0) {
      for (Map.Entry<String, CommandProcessor> entry : _commandProcessorMap.entrySet())
        sb.append(entry.getKey()).append(" ");
      sb.append("\n");
    } else {
      Command.CommandElement element = elements[0];
      String commandString = element.getText().toLowerCase();
      CommandProcessor processor = _commandProcessorMap.get(commandString);

      if (processor == null) {
        sb.append("I can't help you with ").append(element.getText()).append("\n");
      } else {
        sb.append(processor.getHelp(commandString));
      }
    }
    responseHandler.handleStringResponse(command.getFullString(), sb.toString());
  }

  @SuppressWarnings("unchecked")
  @Override
  public String[] getCommandNames() {
    // These four names are the ones the constructor registers this class under.
    return new String[] { SET_COMMAND_NAME, SHOW_COMMAND_NAME, HELP_COMMAND_NAME, BYE_COMMAND_NAME };
  }

  @Override
  public String getHelp(String commandName) {
    // Expects the lowercase name as stored in the map. Any other name gets the list of this
    // class's commands, and that includes help itself.
    if (commandName.equals(SET_COMMAND_NAME))
      return "set [serverAddr|logLevel]";
    if (commandName.equals(BYE_COMMAND_NAME))
      return "bye!\n";
    if (commandName.equals(SHOW_COMMAND_NAME))
      return "show [stats]";
    return "One of " + Arrays.toString(getCommandNames());
  }

  @Override
  public boolean processCommand(final Command command, final CommandResponseHandler responseHandler)
      throws Exception {
    // Runs the command on a new thread and returns true at once, so the response always comes from
    // a thread other than the caller's. The checks are separate ifs, but a command name matches at
    // most one of them.
    Thread job = new Thread(new Runnable() {
      @SuppressWarnings("unchecked")
      @Override
      public void run() {
        if (command.getCommand().equalsIgnoreCase(BYE_COMMAND_NAME)) {
          // Set before the reply, so a caller released by that reply sees done() return true on
          // its next check.
          _done = true;
          responseHandler.handleStringResponse(command.getFullString(), "bye!");
        }
        if (command.getCommand().equalsIgnoreCase(SET_COMMAND_NAME))
          executeSetCommand(command, responseHandler);

        if (command.getCommand().equalsIgnoreCase(SHOW_COMMAND_NAME))
          executeShowCommand(command, responseHandler);

        if (command.getCommand().equalsIgnoreCase(HELP_COMMAND_NAME))
          executeHelpCommand(command, responseHandler);
      }
    });

    job.start();
    return true;
  }

  /**
   * Applying a config does nothing, and no two instances ever compare equal.
   */
  public class RuntimeConfig implements ConfigApplier<RuntimeConfig> {
    @Override
    public void applyNewConfig(RuntimeConfig config) {
    }

    @Override
    public boolean equalsConfig(RuntimeConfig otherConfig) {
      return false;
    }

  }

  /**
   * Holds the client builder itself rather than a built client config, so set commands can change
   * it and rebuild from it.
   */
  public static class StaticConfig implements ConfigApplier<StaticConfig> {
    private final EspressoClient.Config _client;
    private final FileBasedSchemaRegistry.StaticConfig _schemaManager;
    private final ContentType _requestEncodingType;
    private final ContentType _responseEncodingType;

    StaticConfig(EspressoClient.Config clientConfig, FileBasedSchemaRegistry.StaticConfig schemaManagerConfig,
        ContentType requestEncodingType, ContentType responseEncodingType) {
      this._client = clientConfig;
      this._schemaManager = schemaManagerConfig;
      this._requestEncodingType = requestEncodingType;
      this._responseEncodingType = responseEncodingType;
    }

    @Override
    public void applyNewConfig(StaticConfig config) {
    }

    public EspressoClient.Config getClient() {
      return _client;
    }

    public FileBasedSchemaRegistry.StaticConfig getSchemaManager() {
      return _schemaManager;
    }

    public ContentType getRequestEncodingType() {
      return this._requestEncodingType;
    }

    public ContentType getResponseEncodingType() {
      return this._responseEncodingType;
    }

    @Override
    public boolean equalsConfig(StaticConfig otherConfig) {
      // Equal only to the very same instance. Null, or any other object even with equal fields, is
      // not equal.
      if (otherConfig == null)
        return false;
      if (this == otherConfig)
        return true;
      return false;
    }
  }

  public static class Config implements ConfigBuilder<StaticConfig> {

    private String _runtimeConfigPropertyPrefix = "espresso.commandlineclient.runtime";
    private EspressoServerContainer.RuntimeConfigBuilder _runtime = new EspressoServerContainer.RuntimeConfigBuilder();
    private FileBasedSchemaRegistry.Config _schemaManager;
    private EspressoClient.Config _client = new EspressoClient.Config();
    private ContentType _requestEncodingType;
    private ContentType _responseEncodingType;

    /**
     * Both encodings default to JSON.
     */
    public Config() {
      _schemaManager = new FileBasedSchemaRegistry.Config();
      _requestEncodingType = ContentType.APPLICATION_JSON;
      _responseEncodingType = ContentType.APPLICATION_JSON;
    }

    @Override
    public StaticConfig build() throws InvalidConfigException {
      // Passes its own client builder by reference, so changes made later through
      // StaticConfig.getClient() also show up in getClient() here.
      return new StaticConfig(_client, null, _requestEncodingType, _responseEncodingType);
    }

    public EspressoClient.Config getClient() {
      return _client;
    }

    public void setClient(EspressoClient.Config client) {
      this._client = client;
    }

  }
}
