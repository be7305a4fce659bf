package com.linkedin.espresso.store;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.BlobInspector;
import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.QuerySpec;
import com.linkedin.espresso.common.api.ResourceKeyBuilder;
import com.linkedin.espresso.common.impl.BlobParsingException;
import com.linkedin.espresso.common.impl.PartitionAwareEspressoRequest;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;

import java.util.List;

/**
 * Request handed to the store: the partition-aware key, the conditions, the data with its
 * encoding, the schemas and the co-processors that apply to it.
 */
public class StoreRequest
{
	private final PartitionAwareResourceKey _key;
	private final List<Condition> _conditions;
	private final byte[] _data;
	private final ContentType _dataEncoding;
	private final DBSchema _dbSchema;
	private final TableSchema _tableSchema;
	private final EspressoRequest _request;
	private final DocumentSchema _documentSchema;
	private final SchemaRetriever _schemaRetriever;
    private final long _timestamp;
	private final List<CoProcessor> _coProcessors;

	/**
	 * Converts an incoming EspressoRequest to a StoreRequest, transforming the encoding if necessary.
	 * @param request The incoming EspressoRequest
	 * @param documentSchema The document schema for this request
	 * @param tableSchema The table schema for this request
	 * @param dbSchema The db schema for this request
	 * @param schemaRetriever The schema retriever used to retrieve the schemas
	 * @param coProcessors Any co-processors that pertain to this store request
	 * @throws EspressoException Generic exception
	 * @throws BlobParsingException Thrown if the request data cannot be converted to the storage encoding
	 */
	public StoreRequest(EspressoRequest request, DBSchema dbSchema, TableSchema tableSchema,
					 DocumentSchema documentSchema, SchemaRetriever schemaRetriever,
					 List<CoProcessor> coProcessors)
		throws EspressoException, BlobParsingException
	{
		_request = request;
		_key = buildKey(request, dbSchema, tableSchema);
		_conditions = request.getConditions();
		if (request.getRequestData() != null)
		{
			// Stored data uses the document schema's storage encoding
			_dataEncoding = documentSchema.getStorageEncoding();
			ContentType requestEncodingType = request.getRequestEncodingType();
			if(!requestEncodingType.equals(_dataEncoding))
			{
				// use BlobInspector to convert the request data to the storage encoding
				_data = BlobInspector.convert(requestEncodingType, _dataEncoding, request.getRequestData(), documentSchema, documentSchema);
			}
			else
			{
				_data = request.getRequestData();
			}
		}
		else
		{
			_data = null;
			_dataEncoding = null;
		}
		_dbSchema = dbSchema;
		_tableSchema = tableSchema;
		_documentSchema = documentSchema;
		_schemaRetriever = schemaRetriever;
        _timestamp = request.getAbsoluteTimestamp();
		_coProcessors = coProcessors;
    }

	public StoreRequest(EspressoRequest request, DBSchema dbSchema, TableSchema tableSchema,
					 DocumentSchema documentSchema, SchemaRetriever schemaRetriever)
		throws EspressoException, BlobParsingException
	{
        // default to empty list of co-processors
		this(request, dbSchema, tableSchema, documentSchema, schemaRetriever, CoProcessor.EMPTY_LIST);
	}

	/**
	 * Creates a StoreRequest that keeps the request data in its incoming encoding,
	 * without a document schema.
	 * @param request The incoming request
	 * @param dbSchema The db schema for this request
	 * @param tableSchema The table schema for this request
	 * @param schemaRetriever The schema retriever for us to retrieve real schemas from
	 * @param coProcessors Any co-processors which pertain to this store request
	 * @throws EspressoException Generic exception
	 */
	public StoreRequest(EspressoRequest request, DBSchema dbSchema, TableSchema tableSchema,
					 SchemaRetriever schemaRetriever, List<CoProcessor> coProcessors)
		throws EspressoException
	{
		_request = request;
		_key = buildKey(request, dbSchema, tableSchema);
		_conditions = request.getConditions();
		_dataEncoding = request.getRequestEncodingType();
		_data = request.getRequestData();
		_dbSchema = dbSchema;
		_tableSchema = tableSchema;
		_documentSchema = null;
		_schemaRetriever = schemaRetriever;
        _timestamp = request.getAbsoluteTimestamp();
		_coProcessors = coProcessors;
    }

	public StoreRequest(EspressoRequest request, DBSchema dbSchema, TableSchema tableSchema,
					 SchemaRetriever schemaRetriever)
		throws EspressoException
	{
        // defaulting to empty list of co-processors
		this(request, dbSchema, tableSchema, schemaRetriever, CoProcessor.EMPTY_LIST);
	}

	public StoreRequest(PartitionAwareResourceKey key, List<Condition> conditions, byte[] data,
						ContentType blobType, SchemaRetriever schemaRetriever)
		throws EspressoException
	{
        // defaulting to empty list of co-processors
		this(key, conditions, data, blobType, schemaRetriever, CoProcessor.EMPTY_LIST);
	}

	public StoreRequest(PartitionAwareResourceKey key, List<Condition> conditions, byte[] data,
						ContentType blobType, SchemaRetriever schemaRetriever, List<CoProcessor> coProcessors)
		throws EspressoException
	{
		_request = null;
		_key = key;
		_conditions = conditions;
		_data = data;
		_dataEncoding = blobType;
		_dbSchema = null;
		_tableSchema = null;
		_documentSchema = null;
		_schemaRetriever = schemaRetriever;
        _timestamp = System.currentTimeMillis();
		_coProcessors = coProcessors;
    }

	/**
	 * Copies a StoreRequest under another key, such as its key with a generated key part appended.
	 * @param request The store request to copy
	 * @param key The key of the copy
	 */
	public StoreRequest(StoreRequest request, PartitionAwareResourceKey key)
	{
		_request = request._request;
		_key = key;
		_conditions = request._conditions;
		_data = request._data;
		_dataEncoding = request._dataEncoding;
		_dbSchema = request._dbSchema;
		_tableSchema = request._tableSchema;
		_documentSchema = request._documentSchema;
		_schemaRetriever = request._schemaRetriever;
		_timestamp = request._timestamp;
		_coProcessors = request._coProcessors;
	}

	private PartitionAwareResourceKey buildKey(EspressoRequest request, DBSchema dbSchema,
											   TableSchema tableSchema)
		throws InvalidEspressoRequestException
	{
		if (null == request.getResourceKey().getPartitionKey())
		{
			return new PartitionAwareResourceKey(request.getResourceKey(),
												 tableSchema.getKeyPartTypes().size(),
												 -1);
		}
		else if (request instanceof PartitionAwareEspressoRequest)
		{
			return new PartitionAwareResourceKey(request.getResourceKey(),
												 tableSchema.getKeyPartTypes().size(),
												 ((PartitionAwareEspressoRequest)request).getPartitionId());
		}
		else
		{
			return ResourceKeyBuilder.fromKeyParts(dbSchema, tableSchema, request.getKeyURI());
		}
	}

	public PartitionAwareResourceKey getKey()
	{
		return _key;
	}

	public ContentType getDataEncoding()
	{
		return _dataEncoding;
	}

	public List<Condition> getConditions()
	{
		return _conditions;
	}

	public byte[] getData()
	{
		return _data;
	}

	public TableSchema getTableSchema()
	{
		return _tableSchema;
	}

	public DBSchema getDbSchema()
	{
		return _dbSchema;
	}

	public DocumentSchema getDocumentSchema()
	{
		return _documentSchema;
	}

	public QuerySpec getQuerySpec()
	{
		return new QuerySpec(_request.getLuceneQuery(), _request.getStart(), _request.getCount(),
							 _request.getSortSpecs(), _request.getQueryProcessor());
	}

	/**
	 * Returns the EspressoRequest that created this store request.
	 *
	 * NOTE: a store request built directly from a key and data has no EspressoRequest;
	 * this method returns null in that case.
	 * @return Return the EspressoRequest that originally generated this StoreRequest, if any.
	 */
	public EspressoRequest getRequest()
	{
		return _request;
	}

    /**
     * @return the absolute timestamp of the originating request, or the creation time
     * (System.currentTimeMillis) when the store request was built without one
     */
    public long getTimestamp()
    {
        return _timestamp;
    }

	/**
	 * @return true if the originating EspressoRequest is a Databus consumer replication event;
	 * 		false if there is no originating request
	 */
	public boolean isDatabusConsumerReplicationEvent()
	{
		return _request == null ? false : _request.isDatabusConsumerReplicationEvent();
	}

	/**
	 * Is this request a DR request
	 * @return true/false; false if there is no originating request
     */
	public boolean isDRRequest()
	{
		return _request == null ? false : _request.isDRRequest();
	}

	/**
	 * @return the SCN of the originating request, or an SCN of (-1, -1) if there is none
	 */
	public EspressoSCN getScn()
	{
		if (_request == null || _request.getScn() == null)
			return new EspressoSCN(-1, -1);
		else
			return _request.getScn();
	}

	public SchemaRetriever getSchemaRetriever()
	{
		return _schemaRetriever;
	}

	public List<CoProcessor> getCoProcessors()
	{
		return _coProcessors;
	}
}
