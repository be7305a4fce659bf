package com.linkedin.espresso.client.r2d2impl;

import com.linkedin.common.util.None;
import com.linkedin.container.ic.api.ICFinder;
import com.linkedin.container.ic.api.ICFinderAware;
import com.linkedin.container.service.trace.ICTraceData;
import com.linkedin.container.service.trace.ICTraceDataHandler;
import com.linkedin.container.service.trace.JSONTraceDataCodec;
import com.linkedin.espresso.client.Callback;
import com.linkedin.espresso.client.DeferredDocumentSchemaRegistrar;
import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.espresso.pub.Encoding;
import com.linkedin.espresso.pub.ResponseStatus;
import com.linkedin.espresso.pub.RoutingPolicy;
import com.linkedin.espresso.pub.operations.ClientUriUtil;
import com.linkedin.espresso.pub.operations.DeleteRequest;
import com.linkedin.espresso.pub.operations.DeleteResponse;
import com.linkedin.espresso.pub.operations.EspressoClientRequest;
import com.linkedin.espresso.pub.operations.EspressoClientResponse;
import com.linkedin.espresso.pub.operations.EspressoClientResponsePart;
import com.linkedin.espresso.pub.operations.GetRequest;
import com.linkedin.espresso.pub.operations.GetResponse;
import com.linkedin.espresso.pub.operations.HeadRequest;
import com.linkedin.espresso.pub.operations.HeadResponse;
import com.linkedin.espresso.pub.operations.HostnameBasedRequestIdGenerator;
import com.linkedin.espresso.pub.operations.InternalResponse;
import com.linkedin.espresso.pub.operations.InternalResponsePart;
import com.linkedin.espresso.pub.operations.InternalResponsePartConverter;
import com.linkedin.espresso.pub.operations.PostRequest;
import com.linkedin.espresso.pub.operations.PostResponse;
import com.linkedin.espresso.pub.operations.PutRequest;
import com.linkedin.espresso.pub.operations.PutResponse;
import com.linkedin.espresso.pub.operations.TxMultiPostRequest;
import com.linkedin.espresso.pub.operations.TxMultiPutRequest;
import com.linkedin.r2.RemoteInvocationException;
import com.linkedin.r2.message.RequestContext;
import com.linkedin.r2.message.rest.RestException;
import com.linkedin.r2.message.rest.RestRequest;
import com.linkedin.r2.message.rest.RestRequestBuilder;
import com.linkedin.r2.message.rest.RestResponse;
import com.linkedin.r2.transport.common.Client;
import com.linkedin.r2.transport.common.TransportClientFactory;
import com.linkedin.r2.transport.common.bridge.client.TransportClientAdapter;
import com.linkedin.r2.transport.http.client.HttpClientFactory;
import com.linkedin.r2.util.NamedThreadFactory;
import com.linkedin.security.ssl.access.control.SSLEngineComponentFactory;
import com.linkedin.util.CallCompletion;
import com.linkedin.util.CallTracker;
import com.linkedin.util.CallTrackerImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.iq80.snappy.Snappy;
import org.xeril.util.base64.Base64;
import org.xeril.util.config.ConfigHelper;

/**
 * An implementation of the EspressoClient interface, built on top of the R2D2 transport layer.
 */
public class R2D2EspressoClient implements EspressoClient {
  /**
   * Taken from the Config only when a supplied or D2 client is used; it is null for the locally
   * built HTTP client, so setEspressoRequestId falls back to a generated id in that mode.
   */
  private final ICFinder _icFinder;
  /**
   * Null in the locally built HTTP client case, where _icFinder is also null, so
   * setEspressoRequestId never reaches it with a null codec.
   */
  private final ICTraceDataHandler.TraceDataCodec _traceDataCodec;

  /**
   * Mutable settings bean that is read only by the R2D2EspressoClient constructor. The constructor
   * copies or derives every value it keeps, so changing a Config after a client is built has no
   * effect on that client.
   */
  public static class Config implements ICFinderAware {
    private Client _client;
    private String _uriPrefix;
    /**
     * Defaults apply when a setter is never called. poolSize, idleTimeoutMillis and
     * maxResponseSize are used only when a local HTTP transport client is built. A poolWaiterSize
     * of 0 or less leaves that property out. A callback pool size of 0 or less means no dedicated
     * callback executor is created.
     */
    private int _poolSize = 200;
    private int _poolWaiterSize = 0;
    private int _callbackExecutorThreadPoolSize = 0;
    /**
     * Backs both the request-timeout and the deprecated connect-timeout accessors. 100000 ms is
     * also what getTimeoutMillis returns for a non-blocking call that has no timeout header.
     */
    private int _requestTimeoutMillis = 100000;
    private int _idleTimeoutMillis = 10000;
    /**
     * 1048576 bytes, that is 1024 × 1024, passed to the local transport as http.maxResponseSize.
     */
    private int _maxResponseSize = 1048576;
    /**
     * Wait limit for blocking execute calls that carry no timeout header. It also raises the local
     * transport's request timeout to at least this value plus 100 ms.
     */
    private long _blockingApiTimeoutMillis = 1000L;
    private TransportClientFactory _transportClientFactory;
    private SSLEngineComponentFactory _sslEngineComponent;
    private Client _d2Client;
    private RoutingPolicy _defaultRoutingPolicy;
    /**
     * Comma-separated operation lists, parsed by readCompressionOperations in the constructor. The
     * error-log setting is parsed separately against ResponseStatus values.
     */
    private String _httpResponseCompressionOperations;
    private String _httpRequestCompressionOperations;
    private String _httpResponseErrorLogSuppressed;
    /**
     * Each tracker left null is replaced by the constructor with a fresh CallTrackerImpl built
     * from the library defaults.
     */
    private CallTracker _getRequestCallTracker;
    private CallTracker _queryRequestCallTracker;
    private CallTracker _putRequestCallTracker;
    private CallTracker _postRequestCallTracker;
    private CallTracker _deleteRequestCallTracker;
    private ICFinder _icFinder;

    /**
     * The warning is given a new RuntimeException so that the log records the stack of whoever
     * read an unset finder. The null is still returned, and the caller continues without
     * trace-based request ids.
     */
    public ICFinder getIcFinder() {
      if (_icFinder == null) {
        Logger.getLogger(this.getClass())
            .warn("ICFinder is not set. Consider constructing R2D2EspressoClient using EspressoClientFactory.",
                new RuntimeException());
      }
      return _icFinder;
    }

    public void setIcFinder(ICFinder icFinder) {
      this._icFinder = icFinder;
    }

    public void setClient(Client client) {
      _client = client;
    }

    public Client getClient() {
      return _client;
    }

    public void setUriPrefix(String uriPrefix) {
      _uriPrefix = uriPrefix;
    }

    public String getUriPrefix() {
      // The constructor calls startsWith on this value straight away, so a prefix must be set
      // before a client is built.
      return (String) ConfigHelper.getRequired(_uriPrefix);
    }

    public int getPoolSize() {
      return _poolSize;
    }

    public void setPoolSize(int poolSize) {
      _poolSize = poolSize;
    }

    public int getPoolWaiterSize() {
      return _poolWaiterSize;
    }

    public void setPoolWaiterSize(int poolWaiterSize) {
      this._poolWaiterSize = poolWaiterSize;
    }

    public int getCallbackExecutorThreadPoolSize() {
      return _callbackExecutorThreadPoolSize;
    }

    public void setCallbackExecutorThreadPoolSize(int callbackExecutorThreadPoolSize) {
      _callbackExecutorThreadPoolSize = callbackExecutorThreadPoolSize;
    }

    /**
     * Deprecated alias that reads the same field as the request timeout; there is no separate
     * connect timeout.
     */
    @Deprecated
    public int getConnectTimeoutMillis() {
      return _requestTimeoutMillis;
    }

    /**
     * Writing through this alias changes the request timeout that getRequestTimeoutMillis returns.
     */
    @Deprecated
    public void setConnectTimeoutMillis(int connectTimeoutMillis) {
      _requestTimeoutMillis = connectTimeoutMillis;
    }

    public int getIdleTimeoutMillis() {
      return _idleTimeoutMillis;
    }

    public void setIdleTimeoutMillis(int idleTimeoutMillis) {
      _idleTimeoutMillis = idleTimeoutMillis;
    }

    public CallTracker getGetRequestCallTracker() {
      return _getRequestCallTracker;
    }

    public void setGetRequestCallTracker(CallTracker getRequestCallTracker) {
      this._getRequestCallTracker = getRequestCallTracker;
    }

    public CallTracker getQueryRequestCallTracker() {
      return _queryRequestCallTracker;
    }

    public void setQueryRequestCallTracker(CallTracker queryRequestCallTracker) {
      this._queryRequestCallTracker = queryRequestCallTracker;
    }

    public CallTracker getPutRequestCallTracker() {
      return _putRequestCallTracker;
    }

    public void setPutRequestCallTracker(CallTracker putRequestCallTracker) {
      this._putRequestCallTracker = putRequestCallTracker;
    }

    public CallTracker getPostRequestCallTracker() {
      return _postRequestCallTracker;
    }

    public void setPostRequestCallTracker(CallTracker postRequestCallTracker) {
      this._postRequestCallTracker = postRequestCallTracker;
    }

    public CallTracker getDeleteRequestCallTracker() {
      return _deleteRequestCallTracker;
    }

    public void setDeleteRequestCallTracker(CallTracker deleteRequestCallTracker) {
      this._deleteRequestCallTracker = deleteRequestCallTracker;
    }

    public long getBlockingApiTimeoutMillis() {
      return _blockingApiTimeoutMillis;
    }

    public void setBlockingApiTimeoutMillis(long blockingApiTimeoutMillis) {
      _blockingApiTimeoutMillis = blockingApiTimeoutMillis;
    }

    public TransportClientFactory getTransportClientFactory() {
      return _transportClientFactory;
    }

    public void setTransportClientFactory(TransportClientFactory transportClientFactory) {
      _transportClientFactory = transportClientFactory;
    }

    public int getMaxResponseSize() {
      return _maxResponseSize;
    }

    public void setMaxResponseSize(int maxResponseSize) {
      _maxResponseSize = maxResponseSize;
    }

    public SSLEngineComponentFactory getSslEngineComponent() {
      return _sslEngineComponent;
    }

    public void setSslEngineComponent(SSLEngineComponentFactory sslEngineComponent) {
      _sslEngineComponent = sslEngineComponent;
    }

    public int getRequestTimeoutMillis() {
      return _requestTimeoutMillis;
    }

    public void setRequestTimeoutMillis(int requestTimeoutMillis) {
      _requestTimeoutMillis = requestTimeoutMillis;
    }

    public Client getD2Client() {
      return _d2Client;
    }

    public void setD2Client(Client d2Client) {
      this._d2Client = d2Client;
    }

    public void setDefaultRoutingPolicy(RoutingPolicy defaultRoutingPolicy) {
      _defaultRoutingPolicy = defaultRoutingPolicy;
    }

    /**
     * Null or blank text clears the default. Any other text must exactly match a RoutingPolicy
     * constant name, because Enum.valueOf is case-sensitive and throws IllegalArgumentException
     * for an unknown name.
     */
    public void setDefaultRoutingPolicy(String defaultRoutingPolicy) {
      if (defaultRoutingPolicy == null || defaultRoutingPolicy.trim().length() == 0) {
        _defaultRoutingPolicy = null;
      } else {
        _defaultRoutingPolicy = RoutingPolicy.valueOf(defaultRoutingPolicy);
      }
    }

    public RoutingPolicy getDefaultRoutingPolicy() {
      return _defaultRoutingPolicy;
    }

    public String getHttpRequestCompressionOperations() {
      return _httpRequestCompressionOperations;
    }

    public void setHttpRequestCompressionOperations(String httpRequestCompressionOperations) {
      this._httpRequestCompressionOperations = httpRequestCompressionOperations;
    }

    public String getHttpResponseCompressionOperations() {
      return _httpResponseCompressionOperations;
    }

    public void setHttpResponseCompressionOperations(String httpResponseCompressionOperations) {
      this._httpResponseCompressionOperations = httpResponseCompressionOperations;
    }

    public String getHttpResponseErrorLogSuppressed() {
      return _httpResponseErrorLogSuppressed;
    }

    public void setHttpResponseErrorLogSuppressed(String httpResponseErrorLogSuppressed) {
      _httpResponseErrorLogSuppressed = httpResponseErrorLogSuppressed;
    }
  }

  /**
   * Receives every restRequest call and is shut down by shutdown(). The constructor assigns it
   * from one of its three modes.
   */
  private final Client _client;
  private final TransportClientFactory _transportClientFactory;
  private final String _uriPrefix;
  /**
   * Flipped once by shutdown(). ensureNotShutdown reads it before each send, so requests built
   * after shutdown are refused rather than sent.
   */
  private final AtomicBoolean _isShutdown = new AtomicBoolean(false);
  private final long _blockingApiTimeoutMillis;
  private final long _httpRequestTimeoutMillis;
  private final RoutingPolicy _defaultRoutingPolicy;

  /**
   * One tracker per operation family. HEAD shares _trackGet, GET requests that carry a query go to
   * _trackQuery, TxMultiPut shares _trackPut and TxMultiPost shares _trackPost.
   */
  private final CallTracker _trackGet;
  private final CallTracker _trackQuery;
  private final CallTracker _trackPut;
  private final CallTracker _trackPost;
  private final CallTracker _trackDelete;

  /**
   * Package-visible counters that are updated from callback threads, which is why they are atomic.
   * Multipart responses add one per part, so these count parts rather than requests.
   * _exceptionResponseCount rises on every trackAndLogException call.
   */
  final AtomicLong _1xxResponseCount = new AtomicLong(0);
  final AtomicLong _2xxResponseCount = new AtomicLong(0);
  final AtomicLong _3xxResponseCount = new AtomicLong(0);
  final AtomicLong _4xxResponseCount = new AtomicLong(0);
  final AtomicLong _5xxResponseCount = new AtomicLong(0);
  final AtomicLong _exceptionResponseCount = new AtomicLong(0);

  private final Logger _log = Logger.getLogger(getClass());

  /**
   * A URI prefix starting with this text selects the D2 client in the constructor, and that choice
   * wins even when a plain client is also configured.
   */
  public final static String D2_PREFIX = "d2://";

  /**
   * Create an EspressoClient using a Config object.
   *
   * @param config
   *          configuration object
   */
  public R2D2EspressoClient(Config config) {
    // A supplied factory is used as given. Otherwise an HttpClientFactory is built, and it gets a
    // fixed pool of named callback threads only when a positive pool size is configured. The
    // factory is kept even when it does not create _client, because shutdown() always shuts it
    // down.
    if (config.getTransportClientFactory() != null) {
      _transportClientFactory = config.getTransportClientFactory();
    } else {
      if (config.getCallbackExecutorThreadPoolSize() <= 0) {
        _transportClientFactory = new HttpClientFactory();
      } else {
        _transportClientFactory =
            new HttpClientFactory(Executors.newFixedThreadPool(config.getCallbackExecutorThreadPoolSize(),
                new NamedThreadFactory("R2 Callback Executor")), true);
      }
    }
    _uriPrefix = config.getUriPrefix();
    boolean useD2 = _uriPrefix.startsWith(D2_PREFIX);
    if (config.getClient() == null && !useD2) {
      _icFinder = null;
      _traceDataCodec = null;
      Map<String, Object> properties = new HashMap<>();
      // The transport timeout must not expire before a blocking call stops waiting. For example,
      // requestTimeout 500 and blockingApiTimeout 1000 give max(500, 1100) = 1100, while the
      // defaults give max(100000, 1100) = 100000. Values are passed as strings.
      properties.put("http.requestTimeout",
          "" + Math.max(config.getRequestTimeoutMillis(), config.getBlockingApiTimeoutMillis() + 100));
      properties.put("http.poolSize", "" + config.getPoolSize());
      properties.put("http.idleTimeout", "" + config.getIdleTimeoutMillis());
      properties.put("http.maxResponseSize", "" + config.getMaxResponseSize());
      if (config.getPoolWaiterSize() > 0) {
        properties.put("http.poolWaiterSize", "" + config.getPoolWaiterSize());
      }
      SSLEngineComponentFactory sslEngineComponent = config.getSslEngineComponent();
      // SSL objects are passed only when a component is configured and reports SSL as enabled;
      // otherwise the transport is built without them.
      if (sslEngineComponent != null && sslEngineComponent.isSslEnabled()) {
        properties.put("http.sslContext", sslEngineComponent.getSSLContext());
        properties.put("http.sslParams", sslEngineComponent.getSSLParameters());
      }
      // The list goes to the transport only when it is non-empty. An unmodifiable copy is kept for
      // the getters in this mode only.
      List<String> httpResponseCompressionOperations =
          readCompressionOperations(config.getHttpResponseCompressionOperations());
      if (httpResponseCompressionOperations.size() > 0) {
        properties.put("http.responseCompressionOperations", httpResponseCompressionOperations);
      }
      _httpResponseCompressionOperations = Collections.unmodifiableList(httpResponseCompressionOperations);
      _client = new TransportClientAdapter(_transportClientFactory.getClient(properties));
    } else if (useD2) {
      _icFinder = config.getIcFinder();
      _traceDataCodec = new JSONTraceDataCodec();
      _client = config.getD2Client();
      _httpResponseCompressionOperations = null;
    } else {
      _icFinder = config.getIcFinder();
      _traceDataCodec = new JSONTraceDataCodec();
      _client = config.getClient();
      _httpResponseCompressionOperations = null;
    }
    // Request compression is applied in every mode, because the build methods compress the body
    // themselves rather than relying on the transport.
    _httpRequestCompressionOperations =
        Collections.unmodifiableList(readCompressionOperations(config.getHttpRequestCompressionOperations()));
    _trackGet =
        (config.getGetRequestCallTracker() != null) ? config.getGetRequestCallTracker() : new CallTrackerImpl(
            CallTrackerImpl.DEFAULT_INTERVAL, CallTrackerImpl.DEFAULT_CALLS_IN_LAST_SECOND_PRECISION,
            CallTrackerImpl.DEFAULT_CLOCK);
    _trackQuery =
        (config.getQueryRequestCallTracker() != null) ? config.getQueryRequestCallTracker() : new CallTrackerImpl(
            CallTrackerImpl.DEFAULT_INTERVAL, CallTrackerImpl.DEFAULT_CALLS_IN_LAST_SECOND_PRECISION,
            CallTrackerImpl.DEFAULT_CLOCK);
    _trackPut =
        (config.getPutRequestCallTracker() != null) ? config.getPutRequestCallTracker() : new CallTrackerImpl(
            CallTrackerImpl.DEFAULT_INTERVAL, CallTrackerImpl.DEFAULT_CALLS_IN_LAST_SECOND_PRECISION,
            CallTrackerImpl.DEFAULT_CLOCK);
    _trackPost =
        (config.getPostRequestCallTracker() != null) ? config.getPostRequestCallTracker() : new CallTrackerImpl(
            CallTrackerImpl.DEFAULT_INTERVAL, CallTrackerImpl.DEFAULT_CALLS_IN_LAST_SECOND_PRECISION,
            CallTrackerImpl.DEFAULT_CLOCK);
    _trackDelete =
        (config.getDeleteRequestCallTracker() != null) ? config.getDeleteRequestCallTracker() : new CallTrackerImpl(
            CallTrackerImpl.DEFAULT_INTERVAL, CallTrackerImpl.DEFAULT_CALLS_IN_LAST_SECOND_PRECISION,
            CallTrackerImpl.DEFAULT_CLOCK);
    _blockingApiTimeoutMillis = config.getBlockingApiTimeoutMillis();
    _httpRequestTimeoutMillis = config.getRequestTimeoutMillis();
    _defaultRoutingPolicy = config.getDefaultRoutingPolicy();
    // The default suppression set (NOT_FOUND) is replaced only when the setting is non-null, and
    // an empty string suppresses nothing. Each trimmed entry is matched against every
    // ResponseStatus by numeric code or by constant name ignoring case; for example, "404" matches
    // the status whose getCode() is 404. Unmatched entries are logged and skipped.
    if (config.getHttpResponseErrorLogSuppressed() != null) {
      _httpErrorLogSuppressed.clear();
      if (config.getHttpResponseErrorLogSuppressed().length() > 0) {
        for (String s : config.getHttpResponseErrorLogSuppressed().split(",")) {
          s = s.trim();
          boolean found = false;
          for (ResponseStatus status : ResponseStatus.values()) {
            if (s.equals(String.valueOf(status.getCode())) || s.equalsIgnoreCase(status.toString())) {
              _httpErrorLogSuppressed.add(status);
              found = true;
              break;
            }
          }
          if (!found) {
            _log.warn("Ignoring unknown value in httpErrorLogSuppressed: " + s);
          }
        }
      }
    }
    _log.info("Created R2D2EspressoClient.   _client=" + _client + "; _transportClientFactory="
        + _transportClientFactory + "; _uriPrefix=" + _uriPrefix + "; _blockingApiTimeoutMillis="
        + _blockingApiTimeoutMillis + "; _httpRequestTimeoutMillis=" + _httpRequestTimeoutMillis
        + "; _defaultRoutingPolicy=" + _defaultRoutingPolicy + "; _httpResponseCompressionOperations="
        + _httpResponseCompressionOperations + "; _httpRequestCompressionOperations="
        + _httpRequestCompressionOperations + "; _httpErrorLogSuppressed=" + _httpErrorLogSuppressed + "; _trackGet="
        + _trackGet + "; _trackQuery=" + _trackQuery + "; _trackPut=" + _trackPut + "; _trackPost=" + _trackPost
        + "; _trackDelete=" + _trackDelete);
  }

  /**
   * Splits a comma-separated list and trims each entry. The four HTTP method names are
   * upper-cased, and any other entry is kept as written. For example, " get, Post,query" yields
   * [GET, POST, query], and a null setting yields an empty list.
   */
  private List<String> readCompressionOperations(String operations) {
    List<String> compressionOps = new ArrayList<String>();
    if (operations != null) {
      for (String s : operations.split(",")) {
        s = s.trim();
        if (s.equalsIgnoreCase("GET") || s.equalsIgnoreCase("PUT") || s.equalsIgnoreCase("POST")
            || s.equalsIgnoreCase("DELETE")) {
          compressionOps.add(s.toUpperCase());
        } else {
          compressionOps.add(s);
        }
      }
    }
    return compressionOps;
  }

  /**
   * Null unless the local HTTP client was built; only the constructor assigns it.
   */
  private final List<String> _httpResponseCompressionOperations;
  /**
   * Compared by exact string match in shouldCompressRequest, so entries that are not method names
   * must match the request's operation string case for case.
   */
  private final List<String> _httpRequestCompressionOperations;
  /**
   * Field initializers run before the constructor body wherever they appear, so this set already
   * holds NOT_FOUND when the constructor clears and refills it.
   */
  private final Set<ResponseStatus> _httpErrorLogSuppressed = new HashSet<ResponseStatus>(
      Arrays.asList(ResponseStatus.NOT_FOUND));

  /**
   * Called at every public execute entry, so a registrar installed through the static setter can
   * register pending document schemas against this client before the request is built. Without a
   * registrar it does nothing.
   */
  private void registerOutstandingDocumentSchemas() {
    if (null != _deferredDocumentSchemaRegistrar) {
      _deferredDocumentSchemaRegistrar.registerOutstandingSchemas(this);
    }
  }

  /**
   * Routes to the typed blocking overload by runtime type; the checks run in this order and the
   * first match wins. Any other request class raises IllegalArgumentException naming the class. A
   * null request raises NullPointerException from getClass().
   */
  @Override
  public EspressoClientResponse execute(EspressoClientRequest request) throws IOException {
    registerOutstandingDocumentSchemas();
    if (request instanceof HeadRequest) {
      return execute((HeadRequest) request);
    } else if (request instanceof GetRequest) {
      return execute((GetRequest) request);
    } else if (request instanceof PutRequest) {
      return execute((PutRequest) request);
    } else if (request instanceof PostRequest) {
      return execute((PostRequest) request);
    } else if (request instanceof DeleteRequest) {
      return execute((DeleteRequest) request);
    } else if (request instanceof TxMultiPutRequest) {
      return execute((TxMultiPutRequest) request);
    } else if (request instanceof TxMultiPostRequest) {
      return execute((TxMultiPostRequest) request);
    }
    throw new IllegalArgumentException(request.getClass().toString());
  }

  /**
   * Same routing for callback delivery. The casts are unchecked, so the callback must accept the
   * response type of the matching overload; for example, a TxMultiPutRequest needs a Callback for
   * PutResponse. A mismatch is not detected here.
   */
  @Override
  public void executeAsync(EspressoClientRequest request, Callback<? extends EspressoClientResponse> callback) {
    registerOutstandingDocumentSchemas();
    if (request instanceof HeadRequest) {
      executeAsync((HeadRequest) request, (Callback<HeadResponse>) callback);
      return;
    } else if (request instanceof GetRequest) {
      executeAsync((GetRequest) request, (Callback<GetResponse>) callback);
      return;
    } else if (request instanceof PutRequest) {
      executeAsync((PutRequest) request, (Callback<PutResponse>) callback);
      return;
    } else if (request instanceof PostRequest) {
      executeAsync((PostRequest) request, (Callback<PostResponse>) callback);
      return;
    } else if (request instanceof DeleteRequest) {
      executeAsync((DeleteRequest) request, (Callback<DeleteResponse>) callback);
      return;
    } else if (request instanceof TxMultiPutRequest) {
      executeAsync((TxMultiPutRequest) request, (Callback<PutResponse>) callback);
      return;
    } else if (request instanceof TxMultiPostRequest) {
      executeAsync((TxMultiPostRequest) request, (Callback<PostResponse>) callback);
      return;
    }
    throw new IllegalArgumentException(request.getClass().toString());

  }

  /**
   * Future-returning routing. Each typed overload returns its CallbackFuture at once, and failures
   * surface only when the future is read.
   */
  @Override
  @SuppressWarnings("unchecked")
  public Future<? extends EspressoClientResponse> executeAsync(EspressoClientRequest request) {
    registerOutstandingDocumentSchemas();
    if (request instanceof HeadRequest) {
      return executeAsync((HeadRequest) request);
    } else if (request instanceof GetRequest) {
      return executeAsync((GetRequest) request);
    } else if (request instanceof PutRequest) {
      return executeAsync((PutRequest) request);
    } else if (request instanceof PostRequest) {
      return executeAsync((PostRequest) request);
    } else if (request instanceof DeleteRequest) {
      return executeAsync((DeleteRequest) request);
    } else if (request instanceof TxMultiPutRequest) {
      return executeAsync((TxMultiPutRequest) request);
    } else if (request instanceof TxMultiPostRequest) {
      return executeAsync((TxMultiPostRequest) request);
    }
    throw new IllegalArgumentException(request.getClass().toString());
  }

  /**
   * Blocking GET. It uses the blocking timeout unless the header overrides it, sends through the
   * private executeAsync with a CallbackFuture as the callback, and then waits for the reply. A
   * bad URI, an unparsable timeout header, a shut-down client, a transport error or the wait
   * running out all leave as an IOException that wraps the cause.
   */
  @Override
  public GetResponse execute(GetRequest request) throws IOException {
    registerOutstandingDocumentSchemas();
    try {
      long timeoutMillis = getTimeoutMillis(request.getHeaders(), true);
      RestRequest restRequest = buildGetRestRequest(request, timeoutMillis);
      CallbackFuture<GetResponse> f = new CallbackFuture<GetResponse>();
      executeAsync(restRequest, request, f);
      // The wait uses the same timeoutMillis that was written into the X-ESPRESSO-Request-Timeout
      // header. A Future.get timeout raises TimeoutException, which the catch below wraps.
      return f.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (Exception ex) {
      throw new IOException(ex);
    }
  }

  /**
   * Returns the future at once. Build failures and a shut-down client are reported through the
   * future rather than thrown, because the callback overload sends them to onError.
   */
  @Override
  public Future<GetResponse> executeAsync(GetRequest request) {
    registerOutstandingDocumentSchemas();
    CallbackFuture<GetResponse> f = new CallbackFuture<GetResponse>();
    executeAsync(request, f);
    return f;
  }

  /**
   * Non-blocking timeout: the header value, or else the HTTP request timeout. A bad timeout header
   * or URI is reported to callback.onError, and nothing is sent.
   */
  @Override
  public void executeAsync(GetRequest request, Callback<GetResponse> callback) {
    registerOutstandingDocumentSchemas();
    RestRequest restRequest = null;
    try {
      long timeoutMillis = getTimeoutMillis(request.getHeaders(), false);
      restRequest = buildGetRestRequest(request, timeoutMillis);
    } catch (Exception ex) {
      callback.onError(ex);
      return;
    }
    executeAsync(restRequest, request, callback);
  }

  /**
   * Shared send step for blocking and asynchronous GET. A shut-down client is reported to the
   * callback before any tracker call starts, so no CallCompletion is left open. The
   * CallbackConverter later parses the reply with GetResponse's part converter and builds the
   * GetResponse.
   */
  private void executeAsync(RestRequest restRequest, GetRequest request, Callback<GetResponse> callback) {
    try {
      ensureNotShutdown();
    } catch (Exception ex) {
      callback.onError(ex);
      return;
    }
    CallCompletion completion;
    // A GET that carries a query is counted under the query tracker; a plain key lookup is counted
    // under the GET tracker.
    if (request.getQuery() != null) {
      completion = _trackQuery.startCall();
    } else {
      completion = _trackGet.startCall();
    }
    CallCompletion cc = completion;
    CallbackConverter<GetResponse, GetResponse.Part> r2callback =
        new CallbackConverter<GetResponse, GetResponse.Part>("GET", callback,
            new BuilderFactory<GetResponse, GetResponse.Part>() {
              @Override
              public InternalResponsePartConverter<GetResponse.Part> getPartConverter() {
                return (InternalResponsePartConverter) new GetResponse.PartConverter();
              }

              @Override
              public GetResponse build(InternalResponse<GetResponse.Part> response) {
                return GetResponse.builder(response).build();
              }
            }, cc, request.getClass(), request.getUriPath());
    RequestContext requestContext = new RequestContext();

    // Attaches the request's operation name to the RequestContext that goes to the client with
    // this request.
    requestContext.putLocalAttr("OPERATION", request.getOperation());

    _client.restRequest(restRequest, requestContext, r2callback);
  }

  /**
   * The URI is the configured prefix joined directly with the request's path, and an illegal
   * result throws URISyntaxException. Caller headers are copied first, so the timeout header set
   * afterwards always carries the value from getTimeoutMillis. A request id is added only if the
   * caller sent none.
   */
  protected RestRequest buildGetRestRequest(GetRequest request, long timeoutMillis) throws URISyntaxException {
    RestRequestBuilder builder = new RestRequestBuilder(new URI(_uriPrefix + request.getUriPath()));
    builder.setHeaders(request.getHeaders());
    builder.setMethod(request.getMethod());
    builder.setHeader("X-ESPRESSO-Request-Timeout", String.valueOf(timeoutMillis));

    setEspressoRequestId(builder);

    // The default routing policy header is added only when the caller sent no routing header and a
    // default was configured; an explicit caller choice is never overwritten.
    if (!request.getHeaders().containsKey("X-ESPRESSO-Routing-Policy") && (_defaultRoutingPolicy != null)) {
      builder.setHeader("X-ESPRESSO-Routing-Policy", _defaultRoutingPolicy.name());
    }

    return builder.build();
  }

  /**
   * Blocking HEAD, following the same pattern as the GET overload: compute the timeout, build,
   * send with a CallbackFuture, then wait and wrap any failure in IOException.
   */
  @Override
  public HeadResponse execute(HeadRequest request) throws IOException {
    registerOutstandingDocumentSchemas();
    try {
      long timeoutMillis = getTimeoutMillis(request.getHeaders(), true);
      RestRequest restRequest = buildHeadRestRequest(request, timeoutMillis);
      CallbackFuture<HeadResponse> f = new CallbackFuture<HeadResponse>();
      executeAsync(restRequest, request, f);
      return f.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (Exception ex) {
      throw new IOException(ex);
    }
  }

  /**
   * Future form of HEAD; errors reach the returned future through the callback overload.
   */
  @Override
  public Future<HeadResponse> executeAsync(HeadRequest request) {
    registerOutstandingDocumentSchemas();
    CallbackFuture<HeadResponse> f = new CallbackFuture<HeadResponse>();
    executeAsync(request, f);
    return f;
  }

  /**
   * Non-blocking HEAD. Timeout parsing and URI building failures go to onError, and no request is
   * sent.
   */
  @Override
  public void executeAsync(HeadRequest request, Callback<HeadResponse> callback) {
    registerOutstandingDocumentSchemas();
    RestRequest restRequest;
    try {
      long timeoutMillis = getTimeoutMillis(request.getHeaders(), false);
      restRequest = buildHeadRestRequest(request, timeoutMillis);
    } catch (Exception ex) {
      callback.onError(ex);
      return;
    }
    executeAsync(restRequest, request, callback);
  }

  /**
   * HEAD is tracked with _trackGet and answered through HeadCallback, which builds a HeadResponse
   * without a part converter.
   */
  private void executeAsync(RestRequest restRequest, HeadRequest request, Callback<HeadResponse> callback) {
    try {
      ensureNotShutdown();
    } catch (Exception ex) {
      callback.onError(ex);
      return;
    }
    CallCompletion cc = _trackGet.startCall();
    HeadCallback r2callback = new HeadCallback("HEAD", callback, cc, request.getClass(), request.getUriPath());
    RequestContext requestContext = new RequestContext();

    requestContext.putLocalAttr("OPERATION", request.getOperation());

    _client.restRequest(restRequest, requestContext, r2callback);
  }

  /**
   * Same header rules as the GET builder, including the default routing policy when the caller set
   * none. No entity is attached.
   */
  protected RestRequest buildHeadRestRequest(HeadRequest request, long timeoutMillis) throws URISyntaxException {
    RestRequestBuilder builder = new RestRequestBuilder(new URI(_uriPrefix + request.getUriPath()));
    builder.setHeaders(request.getHeaders());
    builder.setMethod(request.getMethod());
    builder.setHeader("X-ESPRESSO-Request-Timeout", String.valueOf(timeoutMillis));

    setEspressoRequestId(builder);

    if (!request.getHeaders().containsKey("X-ESPRESSO-Routing-Policy") && (_defaultRoutingPolicy != null)) {
      builder.setHeader("X-ESPRESSO-Routing-Policy", _defaultRoutingPolicy.name());
    }

    return builder.build();
  }

  /**
   * Blocking DELETE; any failure, including the wait running out, is wrapped in IOException.
   */
  @Override
  public DeleteResponse execute(DeleteRequest request) throws IOException {
    registerOutstandingDocumentSchemas();
    try {
      long timeoutMillis = getTimeoutMillis(request.getHeaders(), true);
      RestRequest restRequest = buildDeleteRestRequest(request, timeoutMillis);
      CallbackFuture<DeleteResponse> f = new CallbackFuture<DeleteResponse>();
      executeAsync(restRequest, request, f);
      return f.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (Exception ex) {
      throw new IOException(ex);
    }
  }

  /**
   * Future form of DELETE, returned before the request completes.
   */
  @Override
  public Future<DeleteResponse> executeAsync(DeleteRequest request) {
    registerOutstandingDocumentSchemas();
    CallbackFuture<DeleteResponse> f = new CallbackFuture<DeleteResponse>();
    executeAsync(request, f);
    return f;
  }

  /**
   * Non-blocking DELETE. The timeout falls back to the HTTP request timeout, and build errors go
   * to onError.
   */
  @Override
  public void executeAsync(DeleteRequest request, Callback<DeleteResponse> callback) {
    registerOutstandingDocumentSchemas();
    RestRequest restRequest = null;
    try {
      long timeoutMillis = getTimeoutMillis(request.getHeaders(), false);
      restRequest = buildDeleteRestRequest(request, timeoutMillis);
    } catch (Exception ex) {
      callback.onError(ex);
      return;
    }
    executeAsync(restRequest, request, callback);
  }

  /**
   * Sends a DELETE tracked by _trackDelete. The converter builds a DeleteResponse from the parsed
   * parts.
   */
  private void executeAsync(RestRequest restRequest, DeleteRequest request, Callback<DeleteResponse> callback) {
    registerOutstandingDocumentSchemas();
    try {
      ensureNotShutdown();
    } catch (Exception ex) {
      callback.onError(ex);
      return;
    }
    CallCompletion cc = _trackDelete.startCall();
    CallbackConverter<DeleteResponse, DeleteResponse.Part> r2callback =
        new CallbackConverter<DeleteResponse, DeleteResponse.Part>("DELETE", callback,
            new BuilderFactory<DeleteResponse, DeleteResponse.Part>() {
              @Override
              public InternalResponsePartConverter<DeleteResponse.Part> getPartConverter() {
                return (InternalResponsePartConverter) new DeleteResponse.PartConverter();
              }

              @Override
              public DeleteResponse build(InternalResponse<DeleteResponse.Part> response) {
                return DeleteResponse.builder(response).build();
              }
            }, cc, request.getClass(), request.getUriPath());

    RequestContext requestContext = new RequestContext();

    requestContext.putLocalAttr("OPERATION", request.getOperation());

    _client.restRequest(restRequest, requestContext, r2callback);
  }

  /**
   * Unlike the GET and HEAD builders, adds no default routing policy header; it sets only the
   * caller's headers, the method, the timeout and the request id.
   */
  protected RestRequest buildDeleteRestRequest(DeleteRequest request, long timeoutMillis) throws URISyntaxException {
    RestRequestBuilder builder = new RestRequestBuilder(new URI(_uriPrefix + request.getUriPath()));
    builder.setHeaders(request.getHeaders());
    builder.setMethod(request.getMethod());
    builder.setHeader("X-ESPRESSO-Request-Timeout", String.valueOf(timeoutMillis));

    setEspressoRequestId(builder);

    return builder.build();
  }

  /**
   * Blocking PUT; the body may be compressed by buildPutRestRequest before sending.
   */
  @Override
  public PutResponse execute(PutRequest request) throws IOException {
    registerOutstandingDocumentSchemas();
    try {
      long timeoutMillis = getTimeoutMillis(request.getHeaders(), true);
      RestRequest restRequest = buildPutRestRequest(request, timeoutMillis);
      CallbackFuture<PutResponse> f = new CallbackFuture<PutResponse>();
      executeAsync(restRequest, request, f);
      return f.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (Exception ex) {
      throw new IOException(ex);
    }

  }

  /**
   * Future form of PUT.
   */
  @Override
  public Future<PutResponse> executeAsync(PutRequest request) {
    registerOutstandingDocumentSchemas();
    CallbackFuture<PutResponse> f = new CallbackFuture<PutResponse>();
    executeAsync(request, f);
    return f;
  }

  /**
   * Non-blocking PUT; errors building the request, including compression failures, go to onError.
   */
  @Override
  public void executeAsync(PutRequest request, Callback<PutResponse> callback) {
    registerOutstandingDocumentSchemas();
    RestRequest restRequest;
    try {
      long timeoutMillis = getTimeoutMillis(request.getHeaders(), false);
      restRequest = buildPutRestRequest(request, timeoutMillis);
    } catch (Exception ex) {
      callback.onError(ex);
      return;
    }
    executeAsync(restRequest, request, callback);
  }

  /**
   * Sends a PUT tracked by _trackPut and converts the reply into a PutResponse.
   */
  private void executeAsync(RestRequest restRequest, PutRequest request, Callback<PutResponse> callback) {
    try {
      ensureNotShutdown();
    } catch (Exception ex) {
      callback.onError(ex);
      return;
    }
    CallCompletion cc = _trackPut.startCall();
    CallbackConverter<PutResponse, PutResponse.Part> r2callback =
        new CallbackConverter<PutResponse, PutResponse.Part>("PUT", callback,
            new BuilderFactory<PutResponse, PutResponse.Part>() {
              @Override
              public InternalResponsePartConverter<PutResponse.Part> getPartConverter() {
                return (InternalResponsePartConverter) new PutResponse.PartConverter();
              }

              @Override
              public PutResponse build(InternalResponse<PutResponse.Part> response) {
                return PutResponse.builder(response).build();
              }
            }, cc, request.getClass(), request.getUriPath());

    RequestContext requestContext = new RequestContext();

    requestContext.putLocalAttr("OPERATION", request.getOperation());

    _client.restRequest(restRequest, requestContext, r2callback);
  }

  /**
   * Builds a PUT whose entity is the request content, compressed when its operation appears in the
   * request compression list. For example, with the list [PUT] and operation PUT, the body is
   * Snappy-compressed and Content-Encoding is set. No default routing policy header is added.
   */
  protected RestRequest buildPutRestRequest(PutRequest request, long timeoutMillis) throws URISyntaxException {
    RestRequestBuilder builder = new RestRequestBuilder(new URI(_uriPrefix + request.getUriPath()));
    builder.setHeaders(request.getHeaders());
    builder.setMethod(request.getMethod());

    byte[] outData;
    boolean shouldCompressReq = shouldCompressRequest(request.getOperation());
    if (shouldCompressReq) {
      builder.setHeader("Content-Encoding", Encoding.SNAPPY.toString());
      outData = Snappy.compress(request.getContent());
    } else {
      outData = request.getContent();
    }
    builder.setEntity(outData);

    // Set after the caller headers were copied, so it replaces any caller value with the computed
    // timeout.
    builder.setHeader("X-ESPRESSO-Request-Timeout", String.valueOf(timeoutMillis));

    setEspressoRequestId(builder);

    return builder.build();
  }

  /**
   * Blocking POST; same flow as PUT, with the POST builder and the POST tracker.
   */
  @Override
  public PostResponse execute(PostRequest request) throws IOException {
    registerOutstandingDocumentSchemas();
    try {
      long timeoutMillis = getTimeoutMillis(request.getHeaders(), true);
      RestRequest restRequest = buildPostRestRequest(request, timeoutMillis);
      CallbackFuture<PostResponse> f = new CallbackFuture<PostResponse>();
      executeAsync(restRequest, request, f);
      return f.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (Exception ex) {
      throw new IOException(ex);
    }
  }

  /**
   * Future form of POST.
   */
  @Override
  public Future<PostResponse> executeAsync(PostRequest request) {
    registerOutstandingDocumentSchemas();
    CallbackFuture<PostResponse> f = new CallbackFuture<PostResponse>();
    executeAsync(request, f);
    return f;
  }

  /**
   * Non-blocking POST; build failures are reported through onError.
   */
  @Override
  public void executeAsync(PostRequest request, Callback<PostResponse> callback) {
    registerOutstandingDocumentSchemas();
    RestRequest restRequest;
    try {
      long timeoutMillis = getTimeoutMillis(request.getHeaders(), false);
      restRequest = buildPostRestRequest(request, timeoutMillis);
    } catch (Exception ex) {
      callback.onError(ex);
      return;
    }
    executeAsync(restRequest, request, callback);
  }

  /**
   * Sends a POST tracked by _trackPost and converts the reply into a PostResponse.
   */
  private void executeAsync(RestRequest restRequest, PostRequest request, Callback<PostResponse> callback) {
    try {
      ensureNotShutdown();
    } catch (Exception ex) {
      callback.onError(ex);
      return;
    }
    CallCompletion cc = _trackPost.startCall();
    CallbackConverter<PostResponse, PostResponse.Part> r2callback =
        new CallbackConverter<PostResponse, PostResponse.Part>("POST", callback,
            new BuilderFactory<PostResponse, PostResponse.Part>() {
              @Override
              public InternalResponsePartConverter<PostResponse.Part> getPartConverter() {
                return (InternalResponsePartConverter) new PostResponse.PartConverter();
              }

              @Override
              public PostResponse build(InternalResponse<PostResponse.Part> response) {
                return PostResponse.builder(response).build();
              }
            }, cc, request.getClass(), request.getUriPath());

    RequestContext requestContext = new RequestContext();

    requestContext.putLocalAttr("OPERATION", request.getOperation());

    _client.restRequest(restRequest, requestContext, r2callback);
  }

  /**
   * Same body handling as the PUT builder: compression is decided by the request's operation, the
   * timeout header is then set, and a request id is added if absent.
   */
  protected RestRequest buildPostRestRequest(PostRequest request, long timeoutMillis) throws URISyntaxException {
    RestRequestBuilder builder = new RestRequestBuilder(new URI(_uriPrefix + request.getUriPath()));
    builder.setHeaders(request.getHeaders());
    builder.setMethod(request.getMethod());

    byte[] outData;
    boolean shouldCompressReq = shouldCompressRequest(request.getOperation());
    if (shouldCompressReq) {
      builder.setHeader("Content-Encoding", Encoding.SNAPPY.toString());
      outData = Snappy.compress(request.getContent());
    } else {
      outData = request.getContent();
    }
    builder.setEntity(outData);

    builder.setHeader("X-ESPRESSO-Request-Timeout", String.valueOf(timeoutMillis));

    setEspressoRequestId(builder);

    return builder.build();
  }

  /**
   * Blocking transactional multi-put. The whole multipart body is built before sending, so part
   * errors surface here as IOException.
   */
  @Override
  public PutResponse execute(TxMultiPutRequest request) throws IOException {
    registerOutstandingDocumentSchemas();
    try {
      long timeoutMillis = getTimeoutMillis(request.getHeaders(), true);
      RestRequest restRequest = buildTxMultiPutRestRequest(request, timeoutMillis);
      CallbackFuture<PutResponse> f = new CallbackFuture<PutResponse>();
      executeAsync(restRequest, request, f);
      return f.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (Exception ex) {
      throw new IOException(ex);
    }
  }

  /**
   * Future form of the multi-put; the result type is PutResponse.
   */
  @Override
  public Future<PutResponse> executeAsync(TxMultiPutRequest request) {
    registerOutstandingDocumentSchemas();
    CallbackFuture<PutResponse> f = new CallbackFuture<PutResponse>();
    executeAsync(request, f);
    return f;
  }

  /**
   * Non-blocking multi-put. MessagingException from assembling the parts is reported through
   * onError.
   */
  @Override
  public void executeAsync(TxMultiPutRequest request, Callback<PutResponse> callback) {
    registerOutstandingDocumentSchemas();
    RestRequest restRequest;
    try {
      long timeoutMillis = getTimeoutMillis(request.getHeaders(), false);
      restRequest = buildTxMultiPutRestRequest(request, timeoutMillis);
    } catch (Exception ex) {
      callback.onError(ex);
      return;
    }
    executeAsync(restRequest, request, callback);
  }

  /**
   * Tracked with the PUT tracker and logged under method PUT. The reply is parsed like an ordinary
   * PUT, so each returned body part becomes one PutResponse part.
   */
  private void executeAsync(RestRequest restRequest, TxMultiPutRequest request, Callback<PutResponse> callback) {
    try {
      ensureNotShutdown();
    } catch (Exception ex) {
      callback.onError(ex);
      return;
    }
    CallCompletion cc = _trackPut.startCall();
    CallbackConverter<PutResponse, PutResponse.Part> r2callback =
        new CallbackConverter<PutResponse, PutResponse.Part>("PUT", callback,
            new BuilderFactory<PutResponse, PutResponse.Part>() {
              @Override
              public InternalResponsePartConverter<PutResponse.Part> getPartConverter() {
                return (InternalResponsePartConverter) new PutResponse.PartConverter();
              }

              @Override
              public PutResponse build(InternalResponse<PutResponse.Part> r) {
                return PutResponse.builder(r).build();
              }
            }, cc, request.getClass(), request.getUriPath());

    RequestContext requestContext = new RequestContext();

    requestContext.putLocalAttr("OPERATION", request.getOperation());

    _client.restRequest(restRequest, requestContext, r2callback);
  }

  /**
   * Serialises every part into one multipart/byteranges body. Each body part carries a
   * Content-Location path built from the database, the part's table and the combined key from
   * parsePartKey, followed by the part's own headers. The request-level URI, headers and method
   * come from the request itself.
   */
  protected RestRequest buildTxMultiPutRestRequest(TxMultiPutRequest request, long timeoutMillis)
      throws URISyntaxException, MessagingException, IOException {
    MimeMultipart multipart = new MimeMultipart("byteranges");
    for (TxMultiPutRequest.Part part : request.getParts()) {
      InternetHeaders partHeaders = new InternetHeaders();

      Object[] partKey = parsePartKey(request, part);
      String partLocation = ClientUriUtil.buildPath(request.getDatabase(), part.getTable(), partKey, null);

      partHeaders.addHeader("Content-Location", partLocation);
      for (Map.Entry<String, String> e : part.getHeaders().entrySet()) {
        partHeaders.addHeader(e.getKey(), e.getValue());
      }
      BodyPart bodyPart = new MimeBodyPart(partHeaders, part.getContent());
      multipart.addBodyPart(bodyPart);
    }
    RestRequestBuilder builder = new RestRequestBuilder(new URI(_uriPrefix + request.getUriPath()));
    builder.setHeaders(request.getHeaders());
    builder.setMethod(request.getMethod());

    byte[] outData;
    boolean shouldCompressReq = shouldCompressRequest(request.getOperation());
    // The multipart is written out fully before compression, so when compression is on it covers
    // the encoded parts and boundaries as one block.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    multipart.writeTo(baos);
    if (shouldCompressReq) {
      builder.setHeader("Content-Encoding", Encoding.SNAPPY.toString());
      outData = Snappy.compress(baos.toByteArray());
    } else {
      outData = baos.toByteArray();
    }

    // Adds the multipart content type, which carries the boundary string needed to split the body.
    // addHeaderValue appends to a Content-Type the caller already set instead of replacing it.
    builder.addHeaderValue("Content-Type", multipart.getContentType());
    builder.setEntity(outData);
    builder.setHeader("X-ESPRESSO-Request-Timeout", String.valueOf(timeoutMillis));

    setEspressoRequestId(builder);

    return builder.build();
  }

  /**
   * A null operation is never compressed. Otherwise the match is exact: an operation "put" does
   * not match the upper-cased entry "PUT".
   */
  private boolean shouldCompressRequest(String operation) {
    return (operation != null) && _httpRequestCompressionOperations.contains(operation);
  }

  /**
   * A request id supplied by the caller is kept. Otherwise, when a finder is set and the current
   * context holds service-call trace data, the id is the Base64 form of that trace's tree id; in
   * every other case a hostname-based unique id is generated.
   */
  private void setEspressoRequestId(RestRequestBuilder builder) {
    if (!builder.getHeaders().containsKey("X-ESPRESSO-Request-Id")) {
      if (_icFinder == null || _icFinder.findCurrent().getOneWayValue("serviceCallTraceData") == null) {
        builder.setHeader("X-ESPRESSO-Request-Id", HostnameBasedRequestIdGenerator.getUniqueId());
      } else {
        ICTraceData traceData = new ICTraceData("serviceCallTraceData", _icFinder, _traceDataCodec);
        builder.setHeader("X-ESPRESSO-Request-Id", Base64.encodeBytes(traceData.getTreeId()));
      }
    }
  }

  /**
   * Blocking transactional multi-post; same flow as the multi-put, with the POST builder and the
   * POST tracker.
   */
  @Override
  public PostResponse execute(TxMultiPostRequest request) throws IOException {
    registerOutstandingDocumentSchemas();
    try {
      long timeoutMillis = getTimeoutMillis(request.getHeaders(), true);
      RestRequest restRequest = buildTxMultiPostRestRequest(request, timeoutMillis);
      CallbackFuture<PostResponse> f = new CallbackFuture<PostResponse>();
      executeAsync(restRequest, request, f);
      return f.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (Exception ex) {
      throw new IOException(ex);
    }
  }

  /**
   * Future form of the multi-post; the result type is PostResponse.
   */
  @Override
  public Future<PostResponse> executeAsync(TxMultiPostRequest request) {
    registerOutstandingDocumentSchemas();
    CallbackFuture<PostResponse> f = new CallbackFuture<PostResponse>();
    executeAsync(request, f);
    return f;
  }

  /**
   * Prefixes the request's key to the part's own keys. For example, request key k with part keys
   * [a, b] gives [k, a, b], and a part with null keys gives [k]. The part keys come from
   * deepCloneKeys, so the combined array does not share that array with the part.
   */
  protected Object[] parsePartKey(TxMultiPutRequest request, TxMultiPutRequest.Part part) {
    Object[] partKey = null;
    Object[] subKey = part.deepCloneKeys();
    if (subKey != null) {
      partKey = new Object[subKey.length + 1];
      partKey[0] = request.getKey();
      System.arraycopy(subKey, 0, partKey, 1, subKey.length);
    } else {
      partKey = new Object[] { request.getKey() };
    }

    return partKey;
  }

  /**
   * Multi-post overload with the same key layout: the request key is first, followed by the part's
   * keys if it has any.
   */
  protected Object[] parsePartKey(TxMultiPostRequest request, TxMultiPostRequest.Part part) {
    Object[] partKey = null;
    Object[] subKey = part.deepCloneKeys();
    if (subKey != null) {
      partKey = new Object[subKey.length + 1];
      partKey[0] = request.getKey();
      System.arraycopy(subKey, 0, partKey, 1, subKey.length);
    } else {
      partKey = new Object[] { request.getKey() };
    }

    return partKey;
  }

  /**
   * Non-blocking multi-post. Errors building the multipart body go to onError, and nothing is
   * sent.
   */
  @Override
  public void executeAsync(TxMultiPostRequest request, Callback<PostResponse> callback) {
    registerOutstandingDocumentSchemas();
    RestRequest restRequest;
    try {
      long timeoutMillis = getTimeoutMillis(request.getHeaders(), false);
      restRequest = buildTxMultiPostRestRequest(request, timeoutMillis);
    } catch (Exception ex) {
      callback.onError(ex);
      return;
    }
    executeAsync(restRequest, request, callback);
  }

  /**
   * Tracked with the POST tracker and logged under method POST; the reply is converted into a
   * PostResponse.
   */
  private void executeAsync(RestRequest restRequest, TxMultiPostRequest request, Callback<PostResponse> callback) {
    try {
      ensureNotShutdown();
    } catch (Exception ex) {
      callback.onError(ex);
      return;
    }
    CallCompletion cc = _trackPost.startCall();
    CallbackConverter<PostResponse, PostResponse.Part> r2callback =
        new CallbackConverter<PostResponse, PostResponse.Part>("POST", callback,
            new BuilderFactory<PostResponse, PostResponse.Part>() {
              @Override
              public InternalResponsePartConverter<PostResponse.Part> getPartConverter() {
                return (InternalResponsePartConverter) new PostResponse.PartConverter();
              }

              @Override
              public PostResponse build(InternalResponse<PostResponse.Part> r) {
                return PostResponse.builder(r).build();
              }
            }, cc, request.getClass(), request.getUriPath());

    RequestContext requestContext = new RequestContext();

    requestContext.putLocalAttr("OPERATION", request.getOperation());

    _client.restRequest(restRequest, requestContext, r2callback);
  }

  /**
   * Builds the multi-post body exactly as the multi-put builder does: one byteranges body part per
   * request part with its Content-Location, whole-body compression when enabled, and the multipart
   * Content-Type appended.
   */
  protected RestRequest buildTxMultiPostRestRequest(TxMultiPostRequest request, long timeoutMillis)
      throws MessagingException, IOException, URISyntaxException {
    MimeMultipart multipart = new MimeMultipart("byteranges");
    for (TxMultiPostRequest.Part part : request.getParts()) {
      InternetHeaders partHeaders = new InternetHeaders();

      Object[] partKey = parsePartKey(request, part);
      String partLocation = ClientUriUtil.buildPath(request.getDatabase(), part.getTable(), partKey, null);

      partHeaders.addHeader("Content-Location", partLocation);
      for (Map.Entry<String, String> e : part.getHeaders().entrySet()) {
        partHeaders.addHeader(e.getKey(), e.getValue());
      }
      BodyPart bodyPart = new MimeBodyPart(partHeaders, part.getContent());
      multipart.addBodyPart(bodyPart);
    }
    RestRequestBuilder builder = new RestRequestBuilder(new URI(_uriPrefix + request.getUriPath()));
    builder.setHeaders(request.getHeaders());
    builder.setMethod(request.getMethod());

    byte[] outData;
    boolean shouldCompressReq = shouldCompressRequest(request.getOperation());
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    multipart.writeTo(baos);
    if (shouldCompressReq) {
      builder.setHeader("Content-Encoding", Encoding.SNAPPY.toString());
      outData = Snappy.compress(baos.toByteArray());
    } else {
      outData = baos.toByteArray();
    }

    builder.addHeaderValue("Content-Type", multipart.getContentType());
    builder.setEntity(outData);
    builder.setHeader("X-ESPRESSO-Request-Timeout", String.valueOf(timeoutMillis));

    setEspressoRequestId(builder);

    return builder.build();
  }

  /**
   * getAndSet makes shutdown run only once; later calls return at once. Both shutdowns report only
   * through log lines, and the method does not wait for them to finish.
   */
  @Override
  public void shutdown() {
    if (_isShutdown.getAndSet(true)) {
      return;
    }
    // The factory is shut down in every mode, including when _client was supplied or came from D2.
    _transportClientFactory.shutdown(new com.linkedin.common.callback.Callback<None>() {
      @Override
      public void onError(Throwable throwable) {
        _log.warn("Exception shutting down HttpClientFactory.", throwable);
      }

      @Override
      public void onSuccess(None result) {
        _log.info("Success shutting down HttpClientFactory.");
      }
    });
    _client.shutdown(new com.linkedin.common.callback.Callback<None>() {
      @Override
      public void onError(Throwable throwable) {
        _log.warn("Exception shutting down TransportClientAdapter.", throwable);
      }

      @Override
      public void onSuccess(None result) {
        _log.info("Success shutting down TransportClientAdapter.");
      }
    });

  }

  /**
   * Checked inside each private send step, so both blocking and asynchronous callers receive the
   * IllegalStateException through their callback rather than from the public call.
   */
  private void ensureNotShutdown() {
    if (_isShutdown.get()) {
      throw new IllegalStateException("Client is already shutdown.");
    }
  }

  /***
   * Compute the timeout to use for the request via the following steps: a. If
   * RequestTimeout specified in header use it b. else if its a blocking call, use the
   * default blocking API timeout provided during client construction. c. else use the
   * http timeout.
   * 
   * @param requestHeaders
   *          input headers
   * @param isBlockingCall
   *          if this is blocking API
   * @return applicable timeout
   */
  protected long getTimeoutMillis(Map<String, String> requestHeaders, boolean isBlockingCall) {
    String requestTimeoutStr = null;

    if (requestHeaders != null) {
      requestTimeoutStr = requestHeaders.get("X-ESPRESSO-Request-Timeout");
    }

    // The header must hold a decimal long. For example, "2500" gives 2500 ms for either call type,
    // while "2.5s" throws NumberFormatException. Blocking callers see that exception wrapped in
    // IOException, and asynchronous callers receive it in onError.
    if (requestTimeoutStr != null) {
      return Long.parseLong(requestTimeoutStr);
    }

    if (isBlockingCall) {
      return _blockingApiTimeoutMillis;
    } else {
      return _httpRequestTimeoutMillis;
    }
  }

  /**
   * Adapts the transport's RestResponse callback to the caller's typed Callback. The
   * BuilderFactory supplies the part converter and the builder for one response type. The
   * CallCompletion that was started before sending is ended here through trackAndLogResponse or
   * trackAndLogException.
   */
  private class CallbackConverter<T extends EspressoClientResponse, P>
      implements com.linkedin.common.callback.Callback<RestResponse> {
    private final Callback<T> _callback;
    private final BuilderFactory<T, P> _builder;
    private final CallCompletion _cc;
    private final String _uri;
    private final Class<?> _requestClass;
    private final String _requestMethod;

    public CallbackConverter(String requestMethod, Callback<T> callback, BuilderFactory<T, P> builder,
        CallCompletion cc, Class<?> requestClass, String uri) {
      _callback = callback;
      _builder = builder;
      _cc = cc;
      _uri = uri;
      _requestClass = requestClass;
      _requestMethod = requestMethod;
    }

    /**
     * A builder failure is caught, counted as an exception and sent to onError instead of a
     * response.
     */
    @Override
    public void onSuccess(RestResponse restResponse) {
      try {
        InternalResponse<P> internalResponse =
            makeInternalResponse(_requestMethod, restResponse, _builder.getPartConverter());
        T response = _builder.build(internalResponse);
        trackAndLogResponse(response);
        _callback.callback(response);
      } catch (Exception ex) {
        trackAndLogException(ex);
        _callback.onError(ex);
      }
    }

    /**
     * Looks at the error and up to four of its causes, five links in all, for a RestException. A
     * RestException carries an HTTP reply, which is parsed and delivered through callback() as a
     * normal typed response, so error statuses reach the caller with their status rather than as
     * exceptions. Anything else is logged and passed to onError unchanged.
     */
    @Override
    public void onError(Throwable error) {
      int i = 0;

      for (Throwable ex = error; i < 5 && (null != ex); ex = ex.getCause(), i++) {
        if (ex instanceof RestException) {
          RestException rex = (RestException) ex;
          RestResponse restResponse = rex.getResponse();
          try {
            InternalResponse<P> internalResponse =
                makeInternalResponse(_requestMethod, restResponse, _builder.getPartConverter());
            T response = _builder.build(internalResponse);
            trackAndLogResponse(response);
            _callback.callback(response);
          } catch (Exception ex2) {
            trackAndLogException(ex2);
            _callback.onError(ex2);
          }
          return;
        }
      }
      trackAndLogException(error);
      _callback.onError(error);
    }

    /**
     * Ends the tracked call with an error and counts it, then logs the exception class, the
     * request class and the URI path.
     */
    private void trackAndLogException(Throwable throwable) {
      _cc.endCallWithError();
      _exceptionResponseCount.incrementAndGet();
      StringBuilder message = new StringBuilder();
      message.append(String.format("%s exception for %s uri %s", throwable.getClass().getSimpleName(),
          _requestClass.getSimpleName(), _uri));
      // For RemoteInvocationException, up to five causes are summarised on one line without a
      // stack trace. Every other throwable is logged with its full stack trace.
      if (throwable instanceof RemoteInvocationException) {
        Throwable ex = throwable.getCause();
        for (int i = 0; i < 5 && (null != ex); ex = ex.getCause(), i++) {
          message.append(" ; Caused by: ").append(ex);
        }
        _log.error(message.toString());
      } else {
        _log.error(message.toString(), throwable);
      }
    }

    /**
     * Counts each part by status class, so a reply with three 2xx parts adds three to the 2xx
     * counter. Statuses from 1xx to 3xx are logged only at debug level. 4xx statuses are logged as
     * errors unless suppressed, and 5xx statuses are always logged as errors.
     */
    private void trackAndLogResponse(T response) {
      boolean responseHasErrors = response.getResponseStatus().is5xx();
      for (EspressoClientResponsePart part : response.getParts()) {
        if (part.getResponseStatus().is1xx()) {
          _1xxResponseCount.incrementAndGet();
          if (_log.isDebugEnabled()) {
            String message = buildLogMessage(response, part);
            _log.debug(message);
          }
        } else if (part.getResponseStatus().is2xx()) {
          _2xxResponseCount.incrementAndGet();
          if (_log.isDebugEnabled()) {
            String message = buildLogMessage(response, part);
            _log.debug(message);
          }
        } else if (part.getResponseStatus().is3xx()) {
          _3xxResponseCount.incrementAndGet();
          if (_log.isDebugEnabled()) {
            String message = buildLogMessage(response, part);
            _log.debug(message);
          }
        } else if (part.getResponseStatus().is4xx()) {
          _4xxResponseCount.incrementAndGet();
          // Statuses in the suppression set, NOT_FOUND by default, are still counted but drop to
          // debug logging.
          if (!_httpErrorLogSuppressed.contains(part.getResponseStatus())) {
            String message = buildLogMessage(response, part);
            _log.error(message);
          } else if (_log.isDebugEnabled()) {
            String message = buildLogMessage(response, part);
            _log.debug(message);
          }
        } else if (part.getResponseStatus().is5xx()) {
          _5xxResponseCount.incrementAndGet();
          responseHasErrors = true;
          String message = buildLogMessage(response, part);
          _log.error(message);
        }
      }
      // The call ends with an error if the top-level status or any part is 5xx. A 4xx reply ends
      // the tracked call normally.
      if (responseHasErrors) {
        _cc.endCallWithError();
      } else {
        _cc.endCall();
      }
    }

    /**
     * Pairs the top-level status code and text, not the part's own status, with the part's
     * toString.
     */
    private String buildLogMessage(EspressoClientResponse response, EspressoClientResponsePart part) {
      return String.format("%d (%s) response for %s uri %s. Response: %s", response.getResponseStatus().getCode(),
          response.getResponseStatus().getText(), _requestClass.getSimpleName(), _uri, part.toString());
    }
  }

  /**
   * HEAD counterpart of CallbackConverter. It builds HeadResponse directly, and its tracking looks
   * only at the top-level status, because it does not walk any parts.
   */
  private class HeadCallback implements com.linkedin.common.callback.Callback<RestResponse> {
    private final Callback<HeadResponse> _callback;
    private final CallCompletion _cc;
    private final String _uri;
    private final Class<?> _requestClass;
    private final String _requestMethod;

    public HeadCallback(String requestMethod, Callback<HeadResponse> callback, CallCompletion cc,
        Class<?> requestClass, String uri) {
      _callback = callback;
      _cc = cc;
      _uri = uri;
      _requestClass = requestClass;
      _requestMethod = requestMethod;
    }

    /**
     * makeInternalResponse receives no part converter here; parse or build failures end the call
     * with an error.
     */
    @Override
    public void onSuccess(RestResponse restResponse) {
      try {
        InternalResponse internalResponse =
            makeInternalResponse(_requestMethod, restResponse, null);
        HeadResponse response = HeadResponse.builder(internalResponse).build();
        trackAndLogResponse(response);
        _callback.callback(response);
      } catch (Exception ex) {
        trackAndLogException(ex);
        _callback.onError(ex);
      }
    }

    /**
     * Same five-link search for a RestException as in CallbackConverter, so a failed HEAD's HTTP
     * status still arrives as a HeadResponse.
     */
    @Override
    public void onError(Throwable error) {
      int i = 0;

      for (Throwable ex = error; i < 5 && (null != ex); ex = ex.getCause(), i++) {
        if (ex instanceof RestException) {
          RestException rex = (RestException) ex;
          RestResponse restResponse = rex.getResponse();
          try {
            InternalResponse internalResponse =
                makeInternalResponse(_requestMethod, restResponse, null);
            HeadResponse response = HeadResponse.builder(internalResponse).build();
            trackAndLogResponse(response);
            _callback.callback(response);
          } catch (Exception ex2) {
            trackAndLogException(ex2);
            _callback.onError(ex2);
          }
          return;
        }
      }
      trackAndLogException(error);
      _callback.onError(error);
    }

    /**
     * Same logging rules as in CallbackConverter: remote invocation failures get a one-line cause
     * summary, and other throwables are logged with their stack.
     */
    private void trackAndLogException(Throwable throwable) {
      _cc.endCallWithError();
      _exceptionResponseCount.incrementAndGet();
      StringBuilder message = new StringBuilder();
      message.append(String.format("%s exception for %s uri %s", throwable.getClass().getSimpleName(),
          _requestClass.getSimpleName(), _uri));
      if (throwable instanceof RemoteInvocationException) {
        Throwable ex = throwable.getCause();
        for (int i = 0; i < 5 && (null != ex); ex = ex.getCause(), i++) {
          message.append(" ; Caused by: ").append(ex);
        }
        _log.error(message.toString());
      } else {
        _log.error(message.toString(), throwable);
      }
    }

    /**
     * A HEAD reply counts once, under its top-level status class; only a 5xx status ends the call
     * with an error.
     */
    private void trackAndLogResponse(HeadResponse response) {
      boolean responseHasErrors = response.getResponseStatus().is5xx();
      if (response.getResponseStatus().is1xx()) {
        _1xxResponseCount.incrementAndGet();
        if (_log.isDebugEnabled()) {
          String message = buildLogMessage(response);
          _log.debug(message);
        }
      } else if (response.getResponseStatus().is2xx()) {
        _2xxResponseCount.incrementAndGet();
        if (_log.isDebugEnabled()) {
          String message = buildLogMessage(response);
          _log.debug(message);
        }
      } else if (response.getResponseStatus().is3xx()) {
        _3xxResponseCount.incrementAndGet();
        if (_log.isDebugEnabled()) {
          String message = buildLogMessage(response);
          _log.debug(message);
        }
      } else if (response.getResponseStatus().is4xx()) {
        _4xxResponseCount.incrementAndGet();
        if (!_httpErrorLogSuppressed.contains(response.getResponseStatus())) {
          String message = buildLogMessage(response);
          _log.error(message);
        } else if (_log.isDebugEnabled()) {
          String message = buildLogMessage(response);
          _log.debug(message);
        }
      } else if (response.getResponseStatus().is5xx()) {
        _5xxResponseCount.incrementAndGet();
        responseHasErrors = true;
        String message = buildLogMessage(response);
        _log.error(message);
      }

      if (responseHasErrors) {
        _cc.endCallWithError();
      } else {
        _cc.endCall();
      }
    }

    /**
     * Logs the whole response's toString, because HEAD tracking does not split it into parts.
     */
    private String buildLogMessage(EspressoClientResponse response) {
      return String.format("%d (%s) response for %s uri %s. Response: %s", response.getResponseStatus().getCode(),
          response.getResponseStatus().getText(), _requestClass.getSimpleName(), _uri, response.toString());
    }
  }

  /***
   * Build an InternalResponse from an HTTP RestResponse, with one part per MIME body part for multipart
   * responses and a single part otherwise.
   */
  private <T> InternalResponse<T> makeInternalResponse(String requestMethod, RestResponse restResponse,
      InternalResponsePartConverter<T> partConverter) throws IOException {
    // The top-level status and headers come from the HTTP reply, and the request method is stored
    // with them.
    ResponseStatus topStatus = ResponseStatus.forCode(restResponse.getStatus());
    Map<String, String> topHeaders = restResponse.getHeaders();
    InternalResponse<T> response = new InternalResponse<T>(requestMethod, topHeaders, partConverter);
    response.setResponseStatus(topStatus);

    // Any Content-Type containing the text multipart counts as multipart, for example
    // "multipart/mixed; boundary=...". Other replies become a single part.
    boolean isMultipartResponse =
        topHeaders.containsKey("Content-Type") && topHeaders.get("Content-Type").indexOf("multipart") != -1;
    if (isMultipartResponse) {
      //
      // Its a multipart response. Each body part becomes one part of the response.
      //
      try {
        // The reply body is wrapped as a DataSource, which MimeMultipart parses into body parts.
        DataSource dataSource = new RestResponseDataSource(restResponse);
        MimeMultipart mp = new MimeMultipart(dataSource);
        for (int i = 0; i < mp.getCount(); i++) {
          BodyPart part = mp.getBodyPart(i);
          Map<String, String> partHeaders = new HashMap<String, String>();
          Enumeration<?> e = part.getAllHeaders();
          // Headers are gathered into a map, so a header name that repeats within a part keeps
          // only its last value.
          while (e.hasMoreElements()) {
            Header header = (Header) e.nextElement();
            partHeaders.put(header.getName(), header.getValue());
          }
          ResponseStatus partStatus;
          // A part's status comes from the first X-ESPRESSO-Content-Status header, falling back to
          // the top-level status's string form. Text after the first space is dropped, so "404 Not
          // Found" becomes "404" before the code lookup.
          String[] partContentHeaders = part.getHeader("X-ESPRESSO-Content-Status");
          String xContentStatus = (partContentHeaders != null && partContentHeaders.length > 0)? partContentHeaders[0]: topStatus.toString();
          //
          // Keep only the leading status code, dropping any text after the first space.
          //
          if (xContentStatus.indexOf(' ') != -1) {
            xContentStatus = xContentStatus.substring(0, xContentStatus.indexOf(' ')).trim();
          }
          partStatus = ResponseStatus.forCode(Integer.valueOf(xContentStatus));
          // The body is copied only when Content-Length is present and above zero. A missing or
          // zero length gives a part with null content, and a non-numeric length throws
          // NumberFormatException.
          if (partHeaders.containsKey("Content-Length")
              && Integer.valueOf(partHeaders.get("Content-Length")) > 0) {
            InputStream in = part.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            IOUtils.copy(in, output);
            InternalResponsePart rpart = new InternalResponsePart(partHeaders, partStatus, output.toByteArray());
            response.addPart(rpart);
          } else {
            InternalResponsePart rpart = new InternalResponsePart(partHeaders, partStatus, null);
            response.addPart(rpart);
          }
        }
      } catch (MessagingException ex) {
        throw new IOException(ex);
      }
    } else {
      // A single-part reply reuses the top-level headers and status for its one part, with the
      // same Content-Length rule for copying the body.
      if (topHeaders.containsKey("Content-Length") && Integer.valueOf(topHeaders.get("Content-Length")) > 0) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        IOUtils.copy(restResponse.getEntity().asInputStream(), output);
        InternalResponsePart rpart = new InternalResponsePart(topHeaders, topStatus, output.toByteArray());
        response.addPart(rpart);
      } else {
        InternalResponsePart rpart = new InternalResponsePart(topHeaders, topStatus, null);
        response.addPart(rpart);
      }
    }

    return response;
  }

  /*
   * Get the call tracker for GetRequests.
   */
  public CallTracker getTrackGet() {
    return _trackGet;
  }

  /*
   * Get the call tracker for QueryRequests.
   */
  public CallTracker getTrackQuery() {
    return _trackQuery;
  }

  /*
   * Get the call tracker for PutRequests.
   */
  public CallTracker getTrackPut() {
    return _trackPut;
  }

  /*
   * Get the call tracker for PostRequests.
   */
  public CallTracker getTrackPost() {
    return _trackPost;
  }

  /*
   * Get the call tracker for DeleteRequests.
   */
  public CallTracker getTrackDelete() {
    return _trackDelete;
  }

  /***
   * Gets the list of operations for which HTTP response compression is enabled. See
   * getHttpResponseCompressionOperations().
   */
  @Deprecated
  public List<String> getHttpCompressionOperations() {
    // Returns the same list as getHttpResponseCompressionOperations, so it is also null unless the
    // local HTTP client was built.
    return _httpResponseCompressionOperations;
  }

  /***
   * 
   * @return a list of operation names for which HTTP response compression is enabled, or null when the
   *         client was supplied or is D2 based.
   */
  public List<String> getHttpResponseCompressionOperations() {
    return _httpResponseCompressionOperations;
  }

  /***
   * 
   * @return a list of operation names whose request content is sent Snappy-compressed.
   */
  public List<String> getHttpRequestCompressionOperations() {
    return _httpRequestCompressionOperations;
  }

  /**
   * Static, so one registrar is shared by every instance in the class loader; null means requests
   * skip the registration step.
   */
  private static DeferredDocumentSchemaRegistrar _deferredDocumentSchemaRegistrar = null;

  /***
   * Set the DeferredDocumentSchemaRegistrar to be invoked prior to executing a client
   * request such that the schemas for the document types it uses in its messaging will be
   * registered when needed.
   */
  public static void setDeferredDocumentSchemaRegistrar(DeferredDocumentSchemaRegistrar deferredDocumentSchemaRegistrar) {
    // Takes effect for requests made after the call, on every existing and future instance.
    _deferredDocumentSchemaRegistrar = deferredDocumentSchemaRegistrar;
  }
}
