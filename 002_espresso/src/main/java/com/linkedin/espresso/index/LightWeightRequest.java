/*
 * Holder with no setters for one decoded request: its type plus either a resource key with raw
 * body bytes, or an array of nested requests. Each constructor fills only its own case and leaves
 * the other fields null.
 */
package com.linkedin.espresso.index;

import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;

/**
 * Abstractly represents a received request.
 *
 * TODO: Add user here? To enable auth checking.
 * TODO: Add parsed paramaters here?
 */

public class LightWeightRequest implements AbstractRequest
{
	private LightWeightRequest[] _containedRequests;
	private AbstractRequest.Type  _type;
	private PartitionUnawareResourceKey _key;
	private byte[] _data;

	public LightWeightRequest(AbstractRequest.Type type, LightWeightRequest[] containedRequests)
	{
		_type = type;
		_containedRequests = containedRequests;
	}

	public LightWeightRequest(AbstractRequest.Type type, PartitionUnawareResourceKey key, byte[] requestData)
	{
		_key = key;
		_data = requestData;
		_type = type;
	}

	public PartitionUnawareResourceKey getKey()
	{
		return _key;
	}

	public byte[] getData()
	{
		return _data;
	}

	@Override
	public AbstractRequest.Type getType()
	{
		return _type;
	}

	/**
	 * Private and typed as Object; it hands back the stored array itself.
	 */
	private Object getContainedRequests() {
		return _containedRequests;
	}
}
