package com.linkedin.espresso.oldclient.impl;

import com.google.common.base.Joiner;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.impl.DefaultEspressoRequest;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.pub.TimeValue;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.espresso.schema.api.SchemaNotFoundException;
import com.linkedin.espresso.schema.api.SchemaStore;
import com.linkedin.espresso.schema.api.SchemaStoreAccessException;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.espresso.schema.impl.DocumentSchemaComparator;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.espresso.schema.impl.TableSchemaComparator;
import com.linkedin.espresso.schema.impl.TableSchemaImpl;
import com.linkedin.espresso.store.StoreRequest;
import com.linkedin.espresso.store.StoreResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.timeout.TimeoutException;

/**
 * HttpSchemaStore is an implementation of {@link SchemaStore} that interacts with the Espresso servers through an Espresso client
 */
public class HttpSchemaStore implements SchemaStore {
    public static final String MODULE = HttpSchemaStore.class.getName();
    public static final Logger LOG = Logger.getLogger(MODULE);
    
    /**
     * The default for both timeouts, read with DEFAULT_TIMEUNIT, so 1000 ms.
     */
    private static final long DEFAULT_TIMEOUT = 1000;
    private static final TimeUnit DEFAULT_TIMEUNIT = TimeUnit.MILLISECONDS;
    
    /**
     * These scale the server timeout sent with create requests: document 1x, table 2x, DB 4x.
     * Deletes always use the document factor.
     */
    private static final int DOC_MULTIPLIER = 1;
    private static final int TABLE_MULTIPLIER = 2;
    private static final int DB_MULTIPLIER = 4;
    private EspressoClientInterface _espressoClient;

    private TimeValue _clientTimeout;
    private TimeValue _serverTimeout;
    
    
    /**
     * Both the client wait and the server-side request timeout default to 1000 ms.
     */
    public HttpSchemaStore(final EspressoClientInterface espressoClient) {
        _espressoClient = espressoClient;
        _clientTimeout = new TimeValue(DEFAULT_TIMEOUT,DEFAULT_TIMEUNIT);
        _serverTimeout = new TimeValue(DEFAULT_TIMEOUT,DEFAULT_TIMEUNIT);
    }

    /**
     * Creates a new instance of the HttpSchemaStore with the passed in client timeout
     * @param espressoClient An instance of the Espresso client interface
     * @param clientTimeout The timeout for the client
     */
    public HttpSchemaStore(final EspressoClientInterface espressoClient, final TimeValue clientTimeout) {
        _espressoClient = espressoClient;
        _clientTimeout = clientTimeout;
        // Only the client timeout is taken from the caller. The server timeout, which the create
        // and delete calls scale and send as a header, keeps the 1000 ms default.
        _serverTimeout = new TimeValue(DEFAULT_TIMEOUT,DEFAULT_TIMEUNIT);  // Default to DEFAULT_TIMEOUT
    }

    /**
     * Creates a new instance of the HttpSchemaStore with the passed in client and server timeouts
     * @param espressoClient Instance of Espresso client
     * @param clientTimeout Quantity of time to wait for the client
     * @param serverTimeout Quantity of time the client would want the server to respond within
     */
    public HttpSchemaStore(final EspressoClientInterface espressoClient, final TimeValue clientTimeout, final TimeValue serverTimeout) {
        _espressoClient = espressoClient;
        _clientTimeout = clientTimeout;
        _serverTimeout = serverTimeout;
    }

    /**
     * Sets the Espresso client instance
     * @param espressoClient The Espresso client used for all requests
     */
    public void setEspressoClient(final EspressoClientInterface espressoClient) {
        _espressoClient = espressoClient;
    }
    
    /**
     * Always looks up version 1 of the DB schema.
     */
    public DBSchema getDBSchema(final String dbName) throws SchemaNotFoundException,EspressoSchemaParseException,SchemaStoreAccessException {
        // The empty first element gives a leading slash, so "mydb" yields "/schemata/db/mydb/1".
        // Joiner rejects null elements, so a null dbName throws a NullPointerException here,
        // outside the try, and is not wrapped.
        final String dbSchemaURI = Joiner.on("/").join("", "schemata", "db", dbName, 1);
        PartitionAwareResourceKey dbSchemaResourceKey = null;
        try {
            final PartitionUnawareResourceKey baseKey = PartitionUnawareResourceKey.fromURI(dbSchemaURI);
            dbSchemaResourceKey = new PartitionAwareResourceKey(baseKey, 2, 0);
        } catch (Exception e1) {
            // TODO should throw InvalidResourceKeyException
            throw new RuntimeException("Failed to generate dbresourceKey from uri:" + dbSchemaURI, e1);
        }
        return getDBSchemaFromResourceKey(dbSchemaResourceKey);
    }

    private DBSchema getDBSchemaFromResourceKey(final PartitionAwareResourceKey dbSchemaResourceKey)
            throws EspressoSchemaParseException, SchemaNotFoundException, SchemaStoreAccessException {
        List<StoreResponse> dbSchemaResources = null;
        try {
            // Starting at 0 with a count of 1 asks for at most one item. Access failures inside
            // get() do not throw, so this catch only sees EspressoExceptions raised elsewhere in
            // the call.
            dbSchemaResources = get(new StoreRequest(dbSchemaResourceKey, null, null, null, this), 0, 1, null);
        } catch (EspressoException e) {
            throw new SchemaStoreAccessException("Failed to access store", e);
        }

        // An empty result means not found. An entry without a resource, which get() can produce,
        // is reported as an access failure instead.
        if(dbSchemaResources==null || dbSchemaResources.size()<=0) {
            throw new SchemaNotFoundException("Failed to find db schema " + dbSchemaResourceKey);
        } else if (dbSchemaResources.get(0).getResource() == null) {
            throw new SchemaStoreAccessException("Failed to access store",
                    new EspressoException("No resource returned for " + dbSchemaResourceKey));
        } else {
            return DBSchemaImpl.fromResource(dbSchemaResources.get(0).getResource());
        }
    }
    
    private DocumentSchema getDocumentSchemaFromResourceKey(final PartitionAwareResourceKey docSchemaResourceKey) throws EspressoSchemaParseException, SchemaNotFoundException, SchemaStoreAccessException {
        List<StoreResponse> docSchemaResources = null;
        try {
            docSchemaResources = get(new StoreRequest(docSchemaResourceKey, null, null, null, this), 0, 1, null);
        }  catch (EspressoException e) {
            throw new SchemaStoreAccessException("Failed to access store", e);
        }
        if(docSchemaResources==null || docSchemaResources.size()<=0) {
            throw new SchemaNotFoundException("Failed to find document schema " + docSchemaResourceKey);
        } else if (docSchemaResources.get(docSchemaResources.size()-1).getResource() == null) {
            throw new SchemaStoreAccessException("Failed to access store",
                    new EspressoException("No resource returned for " + docSchemaResourceKey));
        } else {
            return DocumentSchemaImpl.fromResource(docSchemaResources.get(docSchemaResources.size()-1).getResource());
        }
    }

    /**
     * Builds a GET request for the given resource
     * @param dbName Name of the database
     * @param tableName Name of the table
     * @param keyParts Parts of the resource key
     * @param start Index of the first result
     * @param count Number of results to return
     * @return The GET request
     * @throws InvalidEspressoRequestException
     */
    private EspressoRequest getRequest(final String dbName, final String tableName, final String[] keyParts, int start, int count) throws InvalidEspressoRequestException {
        // The start and count values are passed through unchanged, including a count of -1 from
        // the list-all calls.
        EspressoRequest espressoRequest = new DefaultEspressoRequest(EspressoRequest.Type.GET,
                new PartitionUnawareResourceKey(dbName,tableName,keyParts),
                null,
                start,
                count, null, null, null, null);
        return espressoRequest;
    }

    /**
     * Indicate if the Document schema exists by checking if it returns an object
     * @param dbName
     * @param documentSchemaName
     * @param version
     * @return True if it exists else false
     */
    public boolean documentSchemaExists(String dbName, String documentSchemaName, int version) {
        try {
            DocumentSchema documentSchema = getDocumentSchemaByVersion(dbName, documentSchemaName, version);
            return (documentSchema != null);
        } catch (Exception e) {
            // Any failure counts as absence, including store access errors and the
            // RuntimeException thrown for a bad key. False can therefore also mean the store was
            // unreachable.
            return false;
        }
    }
    
    @Override
    public DocumentSchema getDocumentSchemaByVersion(final String dbName, final String docSchemaName, 
            final int version) throws SchemaNotFoundException,EspressoSchemaParseException,SchemaStoreAccessException {
        // A version of -1 means the latest: the URI is built without a version segment.
        if(version==-1) {
            return getLatestDocumentSchema(dbName,docSchemaName);
        }
        final String docSchemaURI = Joiner.on("/").join("", "schemata", "document",dbName,docSchemaName,version);
        PartitionAwareResourceKey docSchemaResourceKey = null;
        try {
            docSchemaResourceKey = new PartitionAwareResourceKey(
                    PartitionUnawareResourceKey.fromURI(docSchemaURI),
                    3, 0);
        } catch (Exception e1) {
            // TODO should throw InvalidResourceKeyException
            throw new RuntimeException("Failed to generate table resourceKey from uri:" + docSchemaURI, e1);
        }
        return getDocumentSchemaFromResourceKey(docSchemaResourceKey);
    }

    @Override
    public DocumentSchema getLatestDocumentSchema(String dbName, String docSchemaName)
            throws SchemaNotFoundException, EspressoSchemaParseException, SchemaStoreAccessException {
        // The URI has no version segment, e.g. "/schemata/document/mydb/mydoc".
        final String docSchemaURI = Joiner.on("/").join("", "schemata", "document",dbName,docSchemaName);
        PartitionAwareResourceKey docSchemaResourceKey = null;
        try {
            docSchemaResourceKey = new PartitionAwareResourceKey(
                    PartitionUnawareResourceKey.fromURI(docSchemaURI),
                    3, 0);
        } catch (Exception e1) {
            // TODO should throw InvalidResourceKeyException
            throw new RuntimeException("Failed to generate table resourceKey from uri:" + docSchemaURI, e1);
        }
        return getDocumentSchemaFromResourceKey(docSchemaResourceKey);
    }

    @Override
    public TableSchema getTableSchema(final String dbName, final String tableName) 
            throws SchemaNotFoundException,EspressoSchemaParseException,SchemaStoreAccessException {
        // Only version 1 of a table schema is ever requested, e.g.
        // "/schemata/table/mydb/mytable/1".
        final String tableSchemaURI = Joiner.on("/").join("", "schemata", "table",dbName,tableName,1);
        PartitionAwareResourceKey tableSchemaResourceKey = null;
        try {
            tableSchemaResourceKey = new PartitionAwareResourceKey(
                    PartitionUnawareResourceKey.fromURI(tableSchemaURI),
                    3, 0);
        } catch (Exception e1) {
            // TODO should throw InvalidResourceKeyException
            throw new RuntimeException("Failed to generate table resourceKey from uri:" + tableSchemaURI, e1);
        }
        return getTableSchemaFromResourceKey(tableSchemaResourceKey);
    }

    private TableSchema getTableSchemaFromResourceKey(final PartitionAwareResourceKey tableSchemaResourceKey) throws SchemaStoreAccessException,
            EspressoSchemaParseException, SchemaNotFoundException {
        List<StoreResponse> tableSchemaResources = null;
        try {
            tableSchemaResources = get(new StoreRequest(tableSchemaResourceKey, null, null, null, this), 0, 1, null);
        }  catch (EspressoException e) {
            throw new SchemaStoreAccessException("Failed to access store", e);
        }
        // An empty result means not found, while a first entry with no resource is reported as an
        // access failure.
        if(tableSchemaResources==null || tableSchemaResources.size()<=0) {
            throw new SchemaNotFoundException("Could not find schema " + tableSchemaResourceKey);
        } else if (tableSchemaResources.get(0).getResource() == null) {
            throw new SchemaStoreAccessException("Failed to access store",
                    new EspressoException("No resource returned for " + tableSchemaResourceKey));
        } else {
            final TableSchema resourceTableSchema = TableSchemaImpl.fromResource(tableSchemaResources.get(0).getResource());
            return resourceTableSchema;
        }
    }

    public List<StoreResponse> get(StoreRequest strReq, int start, int count, RequestProcessingStats stats) {
        // The returned list is never null. It is empty only when the response has neither
        // contained responses nor content, and the schema lookups treat that as "not found".
        List<StoreResponse> resources = new ArrayList<StoreResponse>();
        try {
            PartitionAwareResourceKey key = strReq.getKey();
            EspressoRequest request = getRequest(key.getDbName(), key.getTableName(), key.getKeyParts(), start, count);
            EspressoResponse response = null;
            try {
                response = _espressoClient.sendRequestWithTimeout(request, _clientTimeout.getRawValue(), _clientTimeout.getUnit());
            } catch (Exception e) {
                // The exception itself is dropped; only an error response is recorded
                resources.clear();
                resources.add(new StoreResponse(OperationResult.ERROR, key));
            }
            if (null != response) {
                if (response.getContainedResponses() != null) {
                    // Each contained response becomes one SUCCESS entry, even when it has no
                    // content and its resource is null.
                    for (EspressoResponse singleResponse : response.getContainedResponses()) {
                        Resource resource = getResourceFromResponse(singleResponse);
                        //TODO: Time to first byte and time to all bytes missing
                        resources.add(new StoreResponse(resource, OperationResult.SUCCESS, -1, key));
                    }
                } else {
                    if (response.hasClientResponseContent()) {
                        Resource resource = getResourceFromResponse(response);
                        resources.add(new StoreResponse(resource, OperationResult.SUCCESS, -1, key));
                    }
                }
            } else {
                // Both failure paths end here with exactly one ERROR entry. When
                // sendRequestWithTimeout throws, the catch above adds an ERROR entry and response
                // stays null, so this clear() drops that entry before adding its own. Callers
                // therefore get a failure as a one-element list, never as an exception.
                resources.clear();
                resources.add(new StoreResponse(OperationResult.ERROR, key));
            }
        } catch (InvalidEspressoRequestException e) {
            resources.clear();
            resources.add(new StoreResponse(OperationResult.ERROR, strReq.getKey()));
        }
        return resources;
    }

    public Resource getResourceFromResponse(EspressoResponse response) {
        if (response.hasClientResponseContent()) {
            Resource responseResource = null;
            PartitionUnawareResourceKey resourceKey = null;
            int version = 0;
            try {
                resourceKey = PartitionUnawareResourceKey.fromURI(response.getResourceLocation());
            } catch (Exception e) {
                // Throwing null raises a NullPointerException, so a response whose resource
                // location cannot be parsed surfaces as an unchecked NullPointerException rather
                // than a checked exception.
                throw null;
            }

            try {
                // The version is the last path segment of the schema URI. For example,
                // "/schemata/document/db/doc/3" splits into [schemata, document, db, doc, 3] and
                // gives 3, because StringUtils.split drops the empty token before the leading
                // slash.
                String[] docSchemaURI = StringUtils.split(response.getSchemaURI(), "/");
                String lastPart = docSchemaURI[docSchemaURI.length - 1];
                // A null schema URI, an empty one or a non-numeric last segment throws inside this
                // try, and version stays 0.
                version = Integer.parseInt(lastPart);
            } catch (Exception e) {
                // Version stays 0 if it can't be read from the schema uri
            }

            responseResource = new Resource(resourceKey, response.getResponseContent().array(),
                    response.getLastModifiedTimestamp(), response.getEtag(), version);
            return responseResource;

        } else {
            return null;
        }
    }

    /**
     * This will return a list of all the TableSchema objects belonging to a database
     * @param dbName Name of the database for which the TableSchema objects should be returned
     * @return A list of TableSchema objects
     * @throws EspressoException Thrown if anything goes wrong
     */
    public List<TableSchema> getAllTableSchemas(final String dbName) throws EspressoException{
        String[] fileURI = new String[1];
        fileURI[0] = dbName;

        PartitionAwareResourceKey tableSchemaResourceKey = new PartitionAwareResourceKey("schemata", "table", fileURI,
                3, 0);

        // Whatever count -1 means is passed through unchanged to the request. Because get()
        // reports failures as entries instead of throwing, this call itself does not throw on a
        // failed fetch.
        List<StoreResponse> tableSchemaResources = get(new StoreRequest(tableSchemaResourceKey, null, null, null, this), 0, -1, null);

        ArrayList<TableSchema> tableSchemas = new ArrayList<TableSchema>(tableSchemaResources.size());
        for (StoreResponse storeResponse : tableSchemaResources) {
            // Entries without a resource are skipped, so a fetch that yields none gives an empty
            // list rather than an exception.
            if (storeResponse.getResource() != null) {
                tableSchemas.add(TableSchemaImpl.fromResource(storeResponse.getResource()));
            }
        }

        // The result is ordered by TableSchemaComparator, not by the order of the server's
        // response.
        Collections.sort(tableSchemas, TableSchemaComparator.getInstance());
        return tableSchemas;
    }

    /**
     * Returns the list of all the document schemas for the DB
     * @param dbName Name of the database for which the document schemas are requested
     * @return the sorted list of all the document schemas belonging to the db
     * @throws EspressoException Thrown if anything goes wrong
     */
    public List<DocumentSchema> getAllDocumentSchemas(final String dbName) throws EspressoException {
        String[] keyURI = new String[1];
        keyURI[0] = dbName;
        PartitionAwareResourceKey documentSchemaCollectionKey = new PartitionAwareResourceKey("schemata", "document", keyURI,
                3, 0);

        List<StoreResponse> documentSchemaResources = get(new StoreRequest(documentSchemaCollectionKey, null, null, null, this), 0, -1, null);
        ArrayList<DocumentSchema> docSchemas = new ArrayList<DocumentSchema>(documentSchemaResources.size());
        for (StoreResponse storeResponse : documentSchemaResources) {
            if (storeResponse.getResource() != null) {
                docSchemas.add(DocumentSchemaImpl.fromResource(storeResponse.getResource()));
            }
        }
        // The result is ordered by DocumentSchemaComparator, not by the order of the server's
        // response.
        Collections.sort(docSchemas, DocumentSchemaComparator.getInstance());
        return docSchemas;
    }

    /**
     * Creates a DBSchema on the server and returns the DBSchema implementation
     * @param proposedDBSchema An instance of DBSchemaImpl
     * @return An instance of DBSchema
     * @throws EspressoException Thrown if unable to create the passed in DB schema
     */
    public DBSchemaImpl createDBSchema(DBSchemaImpl proposedDBSchema) throws EspressoException {

        //The server timeout is scaled by DB_MULTIPLIER for creating (deserialize, peform sanity checks, store in cluster) a DB schema
        EspressoRequest request = DefaultEspressoRequest.getPutRequestBuilder(proposedDBSchema.getKey(),
                                                                        proposedDBSchema.getValue()).build();
        // Only the raw number is sent; the unit of _serverTimeout is not converted. With the
        // default of 1000 ms the header is "4000". The client-side wait below is not scaled and
        // stays at _clientTimeout.
        request.addHeader("X-ESPRESSO-Request-Timeout", Long.toString(_serverTimeout.getRawValue() * DB_MULTIPLIER));

        try {
            EspressoResponse response = _espressoClient.sendRequestWithTimeout(request, _clientTimeout.getRawValue(), _clientTimeout.getUnit());
            HttpResponseStatus responseStatus = response.getResponseStatus();
            // Only CREATED and OK count as success; any other status throws. On success the
            // proposed object itself is returned, not anything parsed from the response.
            if (!responseStatus.equals(HttpResponseStatus.CREATED) && !responseStatus.equals(HttpResponseStatus.OK)) {
                throw new EspressoException("Received http response status : " + responseStatus);
            }

            return proposedDBSchema;
        } catch (TimeoutException te) {
            throw new EspressoException("Timeout fired. ", te);
        }
    }

    /**
     * Creates a DocumentSchema on the server and returns the DocumentSchema implementation
     * @param proposedDocumentSchema The proposed document schema
     * @return The document schema created
     * @throws EspressoException Thrown if unable to create the passed in Document schema
     */
    public DocumentSchemaImpl createDocumentSchema(DocumentSchemaImpl proposedDocumentSchema) throws EspressoException {

        //The server timeout is scaled by DOC_MULTIPLIER for creating (deserialize, peform sanity checks, store in cluster) a document schema
        EspressoRequest request =  DefaultEspressoRequest.getPutRequestBuilder(proposedDocumentSchema.getKey(),
                                                                        proposedDocumentSchema.getValue()).build();
        // With the default server timeout this sends "1000" (1000 * 1).
        request.addHeader("X-ESPRESSO-Request-Timeout", Long.toString(_serverTimeout.getRawValue() * DOC_MULTIPLIER));
        try {
            EspressoResponse response = _espressoClient.sendRequestWithTimeout(request, _clientTimeout.getRawValue(), _clientTimeout.getUnit());
            HttpResponseStatus responseStatus = response.getResponseStatus();
            // Only CREATED and OK count as success; on success the caller gets back the same
            // object it passed in.
            if (!responseStatus.equals(HttpResponseStatus.CREATED) && !responseStatus.equals(HttpResponseStatus.OK)) {
                throw new EspressoException("Received http response status : " + responseStatus);
            }

            return proposedDocumentSchema;
        }
        catch (TimeoutException te) {
            throw new EspressoException("Timeout fired", te);
        }
    }

    /**
     * Creates a TableSchema on the server and returns the TableSchema implementation
     * @param proposedTableSchema The proposed table schema
     * @return The table schema created
     * @throws EspressoException Thrown if unable to create the passed in table schema
     */
    public TableSchemaImpl createTableSchema(TableSchemaImpl proposedTableSchema) throws EspressoException {

        //The server timeout is scaled by TABLE_MULTIPLIER for creating (deserialize, peform sanity checks, store in cluster) a table schema
        EspressoRequest request = DefaultEspressoRequest.getPutRequestBuilder(proposedTableSchema.getKey(),
                                                                        proposedTableSchema.getValue()).build();
        // With the default server timeout this sends "2000" (1000 * 2).
        request.addHeader("X-ESPRESSO-Request-Timeout", Long.toString(_serverTimeout.getRawValue() * TABLE_MULTIPLIER));
        try {
            EspressoResponse response = _espressoClient.sendRequestWithTimeout(request, _clientTimeout.getRawValue(), _clientTimeout.getUnit());
            HttpResponseStatus responseStatus = response.getResponseStatus();
            // Only CREATED and OK count as success; on success the caller gets back the same
            // object it passed in.
            if (!responseStatus.equals(HttpResponseStatus.CREATED) && !responseStatus.equals(HttpResponseStatus.OK)) {
                throw new EspressoException("Received http response status : " + responseStatus);
            }

            return proposedTableSchema;
        } catch (TimeoutException te) {
            throw new EspressoException("Timeout fired", te);
        }
    }

    /**
     * Deletes the indicated DBSchema
     * @param databaseName The name of the database for which the schema should be deleted
     * @param version The version of the database schema which should be deleted.  The database name and version should uniquely identify the schema
     * @return True if successful otherwise false
     * @throws EspressoException Thrown if anything goes wrong
     */
    public boolean deleteDBSchema(final String databaseName, final int version) throws EspressoException {

        String keyURI[] = new String[2];
        keyURI[0] = databaseName;
        // The version goes into the key as its decimal string, e.g. 2 becomes "2".
        keyURI[1] = "" + version;
        PartitionUnawareResourceKey dbSchemaResourceBaseKey = new PartitionUnawareResourceKey("schemata", "db", keyURI);
        PartitionAwareResourceKey dbSchemaResourceKey = new PartitionAwareResourceKey(dbSchemaResourceBaseKey, 2, 0);
        return deleteResource(dbSchemaResourceKey);
    }

    /**
     * deletes the indicated DocumentSchema
     * @param databaseName The name of the database for which the document schema should be deleted
     * @param documentSchemaName The name of the document application for which the document schema should be deleted
     * @param version The version of the document schema which should be deleted.  The db name, document name and version should uniquely identify the schema
     * @return True if the schema was deleted, otherwise False
     * @throws EspressoException Thrown if there is a problem deleting the resource. The resource may still exist
     */
    public boolean deleteDocumentSchema(final String databaseName, final String documentSchemaName, final int version) throws EspressoException {
        String keyURI[] = new String[3];
        keyURI[0] = databaseName;
        keyURI[1] = documentSchemaName;
        keyURI[2] = "" + version;

        PartitionUnawareResourceKey docSchemaResourceBaseKey = new PartitionUnawareResourceKey("schemata", "document", keyURI);
        PartitionAwareResourceKey docSchemaResourceKey = new PartitionAwareResourceKey(docSchemaResourceBaseKey, 2, 0);

        return deleteResource(docSchemaResourceKey);
    }

    /**
     * Deletes the table schema for the defined version
     * @param databaseName The name of the database to which the table belongs
     * @param tableName The name of the table for which the schema should be deleted
     * @param version The version of the table schema which matching the db and table name should be deleted
     * @return True if the schema was deleted, otherwise False
     * @throws EspressoException Thrown if there is a problem deleting the resource. The resource may still exist
     */
    public boolean deleteTableSchema(final String databaseName, final String tableName, final int version) throws EspressoException{
        String keyURI[] = new String[3];
        keyURI[0] = databaseName;
        keyURI[1] = tableName;
        keyURI[2] = "" + version;
        
        PartitionUnawareResourceKey tableSchemaResourceBaseKey = new PartitionUnawareResourceKey("schemata", "table", keyURI);
        PartitionAwareResourceKey tableSchemaResourceKey = new PartitionAwareResourceKey(tableSchemaResourceBaseKey, 2, 0);
        return deleteResource(tableSchemaResourceKey);
    }

    private boolean deleteResource(PartitionAwareResourceKey docSchemaResourceKey) {
        EspressoRequest delRequest = DefaultEspressoRequest.getDeleteRequestBuilder(
                    docSchemaResourceKey.getPartitionUnawareKey()).build();
        // Every delete, whether of a DB, table or document schema, uses the document multiplier,
        // so the server timeout is sent unscaled.
        delRequest.addHeader("X-ESPRESSO-Request-Timeout", Long.toString(_serverTimeout.getRawValue() * DOC_MULTIPLIER));

        try {
            EspressoResponse delResponse = null;
            // A client timeout of zero or less switches to a blocking send with no client-side
            // limit.
            if (_clientTimeout.getRawValue() > 0) {
                delResponse = _espressoClient.sendRequestWithTimeout(delRequest, _clientTimeout.getRawValue(), _clientTimeout.getUnit());
            } else {
                delResponse = _espressoClient.sendBlockingRequest(delRequest);
            }
            // Only a DELETED result returns true; any other result falls through to false.
            if (delResponse.getOperationResult() == OperationResult.DELETED) {
                return true;
            }
            
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (EspressoException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Lookup by id is not supported; always returns null
    public TableSchema getTableSchemaById(Integer id) throws EspressoException {
        return null;
    }

    // Lookup by id is not supported; always returns null
    public Integer getIdForTableSchema(String dbName, String tableName, int version) throws EspressoException {
        return null;
    }

    // Lookup by id is not supported; always returns null
    public DBSchema getDBSchemaById(Integer id) throws EspressoException {
        return null;
    }

    // Lookup by id is not supported; always returns null
    public Integer getIdForDBSchema(String dbName, int version) throws EspressoException {
        return null;
    }
    
    
    /**
     * Checks to see if the Espresso client instance is a valid state in which it can issue a request
     * @return True if the Espresso client has available connections
     */
    public boolean isValid() {
        // The check is only that the client reports at least one available connection; no request
        // is sent.
        return _espressoClient.getAvailableConnections() > 0;
    }
}
