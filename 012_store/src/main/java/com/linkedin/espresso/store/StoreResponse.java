/*
 * Carries the result of one store operation: the resource, the operation result, a sequence
 * number, the request key, an optional indexable Avro record with its schema version, and an
 * optional throwable. The resource-taking constructors all delegate to the seven-argument one,
 * filling missing parts with null or -1. The three constructors without a resource set every field
 * directly, leaving the resource null and the sequence -1. The sequence is the only mutable field:
 * setScn can overwrite it after construction.
 */
package com.linkedin.espresso.store;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.Resource;

import org.apache.avro.generic.GenericRecord;

/**
 * Result of a store operation
 */
public class StoreResponse
{
	private final Resource _resource;
	private final OperationResult _operationResult;
	/**
	 * Not final so that setScn can replace it; it is -1 when the response was built without a
	 * sequence.
	 */
	private long _sequence;
	private final PartitionAwareResourceKey _requestResourceKey;
	private final GenericRecord _indexableRecord;
	/**
	 * Is -1 whenever no indexable record was supplied.
	 */
	private final int _indexSchemaVersion;
	private final Throwable _responseThrowable;

	public StoreResponse(Resource resource, OperationResult operationResult, long sequence,
						 PartitionAwareResourceKey resourceKey, GenericRecord indexableRecord,
						 int indexSchemaVersion, Throwable responseThrowable)
	{
		_resource = resource;
		_operationResult = operationResult;
		_sequence = sequence;
		_requestResourceKey = resourceKey;
		_indexableRecord = indexableRecord;
		_indexSchemaVersion = indexSchemaVersion;
		_responseThrowable = responseThrowable;
	}

	public StoreResponse(Resource resource, OperationResult operationResult, long sequence,
						 PartitionAwareResourceKey resourceKey, Throwable responseThrowable)
	{
		// Builds a response with no indexable record and an index schema version of -1.
		this(resource, operationResult, sequence, resourceKey,
			 /* indexable Avro body */ null, /* indexable schema version */ -1,
			 responseThrowable);
	}

	public StoreResponse(Resource resource, OperationResult operationResult, long sequence,
						 PartitionAwareResourceKey resourceKey)
	{
		this(resource, operationResult, sequence, resourceKey, /* responseThrowable */ null);
	}

	public StoreResponse(OperationResult operationResult, PartitionAwareResourceKey resourceKey)
	{
		// Covers outcomes that carry no resource, so the sequence falls back to -1.
		this(/* Resource */ null, operationResult, /* sequence */ -1, resourceKey, /* responseThrowable */ null);
	}

	/**
	 * Only the operation result is set; the key, resource and throwable stay null and the sequence
	 * stays -1.
	 */
	public StoreResponse(OperationResult operationResult)
	{
		_operationResult = operationResult;
		_resource = null;
		_sequence = -1;
		_requestResourceKey = null;
		_indexableRecord = null;
		_indexSchemaVersion = -1;
		_responseThrowable = null;
	}

	/**
	 * Keeps the key of the failing request alongside the throwable, without a resource.
	 */
	public StoreResponse(OperationResult operationResult, PartitionAwareResourceKey resourceKey,
						 Throwable responseThrowable)
	{
		_operationResult = operationResult;
		_resource = null;
		_sequence = -1;
		_requestResourceKey = resourceKey;
		_indexableRecord = null;
		_indexSchemaVersion = -1;
		_responseThrowable = responseThrowable;
	}

	public StoreResponse(OperationResult operationResult, Throwable responseThrowable)
	{
		_operationResult = operationResult;
		_resource = null;
		_sequence = -1;
		_requestResourceKey = null;
		_indexableRecord = null;
		_indexSchemaVersion = -1;
		_responseThrowable = responseThrowable;
	}

	public Resource getResource()
	{
		return _resource;
	}

	public OperationResult getOperationResult()
	{
		return _operationResult;
	}

	public long getSequence()
	{
		return _sequence;
	}

	public PartitionAwareResourceKey getRequestResourceKey()
	{
		return _requestResourceKey;
	}

	public GenericRecord getIndexableRecord()
	{
		return _indexableRecord;
	}

	public int getIndexSchemaVersion()
	{
		return _indexSchemaVersion;
	}

	public Throwable getResponseThrowable()
	{
		return _responseThrowable;
	}

	/**
	 * Stores only scn.getSCN() as the sequence, mutating this response and returning it so a call
	 * can be chained, as in new StoreResponse(result, key).setScn(scn).
	 */
	public StoreResponse setScn(EspressoSCN scn)
	{
		_sequence = scn.getSCN();
		return this;
	}

	@Override
	public String toString()
	{
		// Leaves out the indexable record and its schema version.
		return "StoreResponse{" +
			"_resource=" + _resource +
			", _operationResult=" + _operationResult +
			", _sequence=" + _sequence +
			", _requestResourceKey=" + _requestResourceKey +
			", _responseThrowable=" + _responseThrowable +
			'}';
	}
}
