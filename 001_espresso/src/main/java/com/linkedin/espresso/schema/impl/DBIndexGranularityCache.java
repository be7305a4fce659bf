/*
 * Caches, per database name, the set of index granularity types used by the tables whose latest
 * document schema has secondary key fields. Lookups read a snapshot map through an
 * AtomicReference. On a miss the set is computed through the SchemaRetriever, and a copied map
 * holding the new entry is swapped in by compare-and-set. As a SchemaChangeListener, any schema
 * change or deletion replaces the whole map with an empty one, so the next lookup for each
 * database recomputes.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.EspressoSchema;
import com.linkedin.espresso.schema.api.FieldIndexSpec;
import com.linkedin.espresso.schema.api.IndexGranularity;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class DBIndexGranularityCache implements SchemaChangeListener
{
    public static final Logger LOG = Logger.getLogger(DBIndexGranularityCache.class.getName());

    /**
     * The maps held here are not modified after publication, only replaced, so readers can use a
     * snapshot without locking.
     */
    private final AtomicReference<Map<String, Set<IndexGranularity.Type>>> _granularityMapRef;
    private SchemaRetriever _schemaRetriever;
    public DBIndexGranularityCache(SchemaRetriever schemaRetriever)
    {
        this._schemaRetriever = schemaRetriever;
        _granularityMapRef = new AtomicReference<Map<String, Set<IndexGranularity.Type>>>(new HashMap<String, Set<IndexGranularity.Type>>());
    }

    /**
     * Returns true when the document schema declares at least one secondary key field;
     * getSecondaryKeyFields must not return null.
     */
    private static boolean tableHasIndex(DocumentSchema docSchema)
    {
        Map<String, FieldIndexSpec> secKeys = docSchema.getSecondaryKeyFields();

        if (!secKeys.isEmpty())
        {
            return true;
        }
        return false;
    }
    /**
     * Returns the cached set or computes it with one db schema lookup, one table list and one
     * latest document schema per table. An empty set, meaning no indexed tables, is cached like
     * any other; if a retriever call throws, nothing is cached.
     */
    public Set<IndexGranularity.Type> getIndexGranularities(String dbName)
        throws EspressoException
    {
        Map<String, Set<IndexGranularity.Type>> granularityMap = _granularityMapRef.get();
        // containsKey and get both read the same local snapshot, so the entry cannot disappear
        // between them.
        if (granularityMap.containsKey(dbName))
        {
            return granularityMap.get(dbName);
        }

        DBSchema dbSchema = _schemaRetriever.getDBSchema(dbName);

        List<TableSchema> tableSchemas = _schemaRetriever.getAllTableSchemas(dbSchema.getName());

        HashSet<IndexGranularity.Type> indexTypes = new HashSet<IndexGranularity.Type>();
        for (TableSchema tableSchema : tableSchemas)
        {
            // The document schema is resolved from the partition key of the table's document
            // schema key plus its name, and the latest version is taken.
            DocumentSchema docSchema = _schemaRetriever.getLatestDocumentSchema(tableSchema.getDocumentSchemaKey().getPartitionKey(), tableSchema.getDocumentSchemaName());
            if (tableHasIndex(docSchema))
            {
                // Duplicates collapse, so three indexed tables with the same granularity yield one
                // type.
                indexTypes.add(tableSchema.getIndexGranularity().getType());
            }
        }

        // Copy-on-write leaves the old snapshot untouched for readers still holding it.
        Map<String, Set<IndexGranularity.Type>> newMap = new HashMap<String, Set<IndexGranularity.Type>>(granularityMap);
        newMap.put(dbName, indexTypes);
        // Some other thread may have cleared the cache in the interim.
        //  Is this the behavior we want?
        _granularityMapRef.compareAndSet(granularityMap, newMap);
        // If compare-and-set failed because the map was swapped meanwhile, the computed set is
        // still returned but not cached, and the next call recomputes it.
        return indexTypes;
    }

    /**
     * Clears every database's entry, and any computation already in flight then fails its
     * compare-and-set, so it cannot store a set built from the old schemas.
     */
    @Override
    public void notifySchema(EspressoSchema schema)
    {
        // TODO: should be smarter about this: only invalidate the tables that actually need it.
        _granularityMapRef.set(new HashMap<String, Set<IndexGranularity.Type>>());
    }

    /**
     * A deletion clears the cache the same way an update does.
     */
    @Override
    public void notifyDeleteSchema(EspressoSchema schema)
    {
        // TODO: should be smarter about this: only invalidate the tables that actually need it.
        _granularityMapRef.set(new HashMap<String, Set<IndexGranularity.Type>>());
    }
}
