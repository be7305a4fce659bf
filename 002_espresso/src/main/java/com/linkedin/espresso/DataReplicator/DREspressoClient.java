/*
 * Espresso client whose parsePartKey builds the key for one part of a transactional multi-put: it
 * uses a copy of the part's subkey array when there is one, otherwise a one-element array holding
 * the request's key.
 */
package com.linkedin.espresso.DataReplicator;

import com.linkedin.espresso.client.r2d2impl.R2D2EspressoClient;
import com.linkedin.espresso.pub.operations.TxMultiPutRequest;

class DREspressoClient extends R2D2EspressoClient
{
    public DREspressoClient(Config config)
    {
        super(config);
    }

    protected String[] parsePartKey (TxMultiPutRequest request,
                                     TxMultiPutRequest.Part part)
    {
        String[] partKey = null;
        if(part.getSubkey() != null) {
            partKey = new String[part.getSubkey().length];
            // The copy is a new array, so changing the returned key does not touch the array that
            // getSubkey returned.
            System.arraycopy(part.getSubkey(), 0, partKey, 0, part.getSubkey().length);
        } else {
            partKey = new String[] { request.getKey() };
        }
        return partKey;
    }
}
