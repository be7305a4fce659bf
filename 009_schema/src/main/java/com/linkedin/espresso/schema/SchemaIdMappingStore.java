/*
 * Assigns stable integer ids to schema key strings, one ZooKeeper-backed property record per
 * namespace. Each record holds a JSON-serialized IdGenerator in a simple field, plus two map
 * fields that mirror each other, key to id and id to key. Plain reads fetch the record directly.
 * Creating and releasing ids run as DataUpdater objects passed to updatePropertyUntilSucceed,
 * which applies the updater to the current record and stores the record it returns. Each updater
 * keeps its outcome, an id or an error message, in fields that the public method reads after the
 * update call.
 */
package com.linkedin.espresso.schema;

import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.api.ResourceSerializer;
import com.linkedin.espresso.common.impl.IdGenerator;
import com.linkedin.espresso.common.impl.IdGeneratorException;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.store.PropertyJsonSerializer;
import com.linkedin.helix.store.PropertyStore;
import com.linkedin.helix.store.PropertyStoreException;
import com.linkedin.helix.store.PropertyStoreFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.I0Itec.zkclient.DataUpdater;
import org.I0Itec.zkclient.IDefaultNameSpace;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.ZkServer;
import org.apache.log4j.Logger;

public class SchemaIdMappingStore
{
  private static Logger logger = Logger.getLogger(SchemaIdMappingStore.class);

  /**
   * Read-or-assign updater. It reuses the key's existing id, or draws a new one from the stored
   * generator and writes it into both maps. _id stays INVALID_ID when an error is caught, and the
   * caller treats that as failure.
   */
  private class IdGetUpdater implements DataUpdater<ZNRecord>
  {
    private Integer _id;
    private String _errorMsg;
    private final String _namespace;
    private final String _key;

    public IdGetUpdater(String namespace, String key)
    {
      _id = IdGenerator.INVALID_ID;
      _errorMsg = "";

      _namespace = namespace;
      _key = key;
    }

    public Integer getId()
    {
      return _id;
    }

    public String getErrorMsg()
    {
      return _errorMsg;
    }

    @Override
    public ZNRecord update(ZNRecord currentData)
    {
      // A namespace with no record yet starts from an empty record named after the namespace.
      if (currentData == null)
      {
        currentData = new ZNRecord(_namespace);
      }

      try
      {
        String idGeneratorStr =
            currentData.getSimpleField(_idGeneratorAttribute);

        IdGenerator idGenerator;
        // With no generator field, a fresh generator is created. Its state is only stored when an
        // id is actually assigned below.
        if (idGeneratorStr == null)
          // new mapping
          idGenerator = new IdGenerator();
        else
          idGenerator =
              _idGeneratorSerializer.deserialize(idGeneratorStr.getBytes());

        // Missing maps are created and attached to the record, so they are written back even when
        // the key already has an id.
        Map<String, String> schemaToIdMap = currentData.getMapField(_schemaIdMapName);
        if (schemaToIdMap == null)
        {
          schemaToIdMap = new HashMap<String, String>();
          currentData.setMapField(_schemaIdMapName, schemaToIdMap);
        }

        Map<String, String> idToSchemaMap = currentData.getMapField(_idSchemaMapName);
        if (idToSchemaMap == null)
        {
          idToSchemaMap = new HashMap<String, String>();
          currentData.setMapField(_idSchemaMapName, idToSchemaMap);
        }

        // An existing mapping wins, so repeated calls for the same key always yield the same id.
        String id = schemaToIdMap.get(_key);
        if (id != null)
        {
          _id = Integer.parseInt(id);
        }
        else if (id == null)
        {
          // The generator is serialized back after generateId so the next assignment continues
          // from its updated state. Both maps get the pair, for example key T with new id 7 adds
          // T→7 and 7→T.
          Integer newId = idGenerator.generateId();

          // update objects
          idGeneratorStr = new String(_idGeneratorSerializer.serialize(idGenerator));
          currentData.setSimpleField(_idGeneratorAttribute, idGeneratorStr);
          schemaToIdMap.put(_key, newId.toString());
          idToSchemaMap.put(newId.toString(), _key.toString());

          _id = newId;
        }

      }
      catch (NumberFormatException e)
      {
        // The record is still returned unchanged by this branch, and the caller turns INVALID_ID
        // into an IdGeneratorException carrying this message.
        _errorMsg = "schema id in store is not a valid integer\nexception:" + e;
      }
      catch (PropertyStoreException e)
      {
        _errorMsg = "fail to get id for key:" + _key + "\nexception:" + e;
      }

      return currentData;
    }
  }

  /**
   * Release updater. It removes the key from schema_to_id and its id from id_to_schema, returns
   * the id to the generator, and stores the generator's new state. Errors leave _id at INVALID_ID,
   * and the caller throws.
   */
  private class IdReleaseUpdater implements DataUpdater<ZNRecord>
  {
    private Integer _id;
    private final String _key;
    private String _errorMsg;
    
    public IdReleaseUpdater(String key)
    {
      _id = IdGenerator.INVALID_ID;
      _key = key;
      _errorMsg = "";
    }
    
    public String getErrorMsg()
    {
      return _errorMsg;
    }
    
    public int getId()
    {
      return _id;
    }
    
    @Override
    public ZNRecord update(ZNRecord currentData)
    {
      try { 
        // With no record there is nothing to release, so only the error message is set and null is
        // returned to the store.
        if (currentData == null)
        {
          _errorMsg = "schema id store doesn't exist, key:" + _key;
        }
        else
        {
          String idGeneratorStr =
              currentData.getSimpleField(_idGeneratorAttribute);
          
          if (idGeneratorStr == null)
          {
            _errorMsg = "fail to release schema id, id generator doesn't exist, key:" + _key;
          }
          else
          {
            IdGenerator idGenerator =
                _idGeneratorSerializer.deserialize(idGeneratorStr.getBytes());
            
            Map<String, String> schemaToIdMap = currentData.getMapField(_schemaIdMapName);
            if (schemaToIdMap == null)
            {
              _errorMsg = "schema_to_id mapping doesn't exist, key:" + _key;
            }
            
            Map<String, String> idToSchemaMap = currentData.getMapField(_idSchemaMapName);
            if (idToSchemaMap == null)
            {
              _errorMsg = "id_to_schema mapping doesn't exist, key:" + _key;
            }
            
            // The removal happens on the record's own map, so the key is gone from the stored
            // mapping once the record is written.
            String id = schemaToIdMap.remove(_key);
            if (id == null)
            {
              _errorMsg = "schema id doesn't exist, key:" + _key + ", id:" + id;
            }
            else
            {
              _id = Integer.parseInt(id);
              idToSchemaMap.remove(id);
              
              // The id is released only after both map entries are removed, and the generator
              // state is re-serialized so the release persists.
              idGenerator.releaseId(_id);
              
              // update objects
              idGeneratorStr = new String(_idGeneratorSerializer.serialize(idGenerator));
              currentData.setSimpleField(_idGeneratorAttribute, idGeneratorStr);
            }
          }
        }
      }
      catch (PropertyStoreException e)
      {
        // Store and generator failures are logged, not rethrown. If _id was already parsed, the
        // caller returns it even though the release did not complete.
        logger.error("fail to release schema id, key:" + _key + ", id:" + _id + "\nexception:" + e);
      }
      catch (IdGeneratorException e)
      {
        logger.error("fail to release schema id, key:" + _key + ", id:" + _id + "\nexception:" + e);
      }

      
      return currentData;
    }
  }

  /**
   * Holds one ZNRecord per namespace, named by the namespace string.
   */
  private final PropertyStore<ZNRecord> _store;

  /**
   * Shared by both updaters to read and write the generator's JSON form inside the record's simple
   * field.
   */
  private static final PropertyJsonSerializer<IdGenerator> _idGeneratorSerializer =
      new PropertyJsonSerializer<IdGenerator>(IdGenerator.class);

  /**
   * Field names inside each namespace record. The two map names must stay distinct, since one maps
   * keys to ids and the other maps ids to keys.
   */
  private static final String _idGeneratorAttribute = "id_generator";
  private static final String _schemaIdMapName = "schema_to_id";
  private static final String _idSchemaMapName = "id_to_schema";

  public SchemaIdMappingStore(PropertyStore<ZNRecord> store)
  {
    _store = store;
  }

  /**
   * Lookup-only form. It never assigns an id and returns null when the key has none.
   */
  public Integer getIdForSchemaKey(String key, String namespace)
  {
    Integer id = null;
    try
    {
      id = getIdForSchemaKey(key, namespace, false);
    }
    catch (IdGeneratorException e)
    {
      /* do nothing here */
    }

    return id;
  }

  public Integer getIdForSchemaKey(String key, String namespace,
      boolean createIfAbsent) throws IdGeneratorException
  {
    Integer id = null;
    // The read path returns null when the record, the map or the key is absent, or when the stored
    // value is not an integer. Store errors are logged, not thrown.
    if (!createIfAbsent)
    {
      try
      {
        ZNRecord currentData = _store.getProperty(namespace);
        if (currentData != null)
        {
          Map<String, String> schemaToIdMap = currentData.getMapField(_schemaIdMapName);
          if (schemaToIdMap != null)
          {
            String idStr = schemaToIdMap.get(key);
            if (idStr != null)
              id = Integer.parseInt(idStr);
          }
        }
      }
      catch (NumberFormatException e)
      {
        logger.error("schema id in store is not a valid integer\nexception:" + e);
      }
      catch (PropertyStoreException e)
      {
        logger.error("fail to get id for key:" + key + "\nexception:" + e);
      }

      return id;
    }

    // getting id and create if absent
    IdGetUpdater updater = new IdGetUpdater(namespace, key);
    // Assigns an id through the updater. A store exception is folded into INVALID_ID, so every
    // failure surfaces as the IdGeneratorException below.
    try
    {
      _store.updatePropertyUntilSucceed(namespace, updater);
      id = updater.getId();
    }
    catch (PropertyStoreException e)
    {
      id = IdGenerator.INVALID_ID;
    }

    if (id == IdGenerator.INVALID_ID)
    {
      throw new IdGeneratorException("fail to get schema id, " + updater.getErrorMsg());
    }
    return id;
  }
  
  /**
   * Returns the id that was freed. It throws when the key had none or the record could not be
   * read.
   */
  public Integer releaseIdForSchemaKey(String key, String namespace) throws IdGeneratorException
  {
    IdReleaseUpdater updater = new IdReleaseUpdater(key);
    Integer id = IdGenerator.INVALID_ID;
    try
    {
      _store.updatePropertyUntilSucceed(namespace, updater);
      id = updater.getId();
    }
    catch (PropertyStoreException e)
    {
      logger.error("", e);
    }

    if (id == IdGenerator.INVALID_ID)
    {
      throw new IdGeneratorException("fail to release schema id, " + updater.getErrorMsg());
    }
    return id;
  }
  
  /**
   * Reverse lookup through id_to_schema. A store read failure is treated like a missing record and
   * reported as the same exception.
   */
  public String getSchemaKeyById(Integer id, String namespace) throws IdGeneratorException
  {
    ZNRecord record = null;
    try
    {
      record = _store.getProperty(namespace);
    }
    catch (PropertyStoreException e)
    {
      // do nothing
    }
    
    if (record == null)
    {
      throw new IdGeneratorException("schema id mapping doen't exist, namespace:" + namespace);
    }
    
    Map<String, String> idToSchemaMap = record.getMapField(_idSchemaMapName);
    if (idToSchemaMap == null)
    {
      throw new IdGeneratorException("id to schema mapping doen't exist, namespace:" + namespace);
    }
    
    // Ids are stored as their decimal strings, so id 7 is looked up as "7".
    String key = idToSchemaMap.get(id.toString());
    if (key == null)
    {
      throw new IdGeneratorException("schema id doen't exist, namespace:"
                                                + namespace + ", id:" + id);
    }
    
    return key;
    
  }

  /**
   * Standalone tool that starts an embedded ZooKeeper server, assigns ids to every existing table
   * schema name, then shuts the server down.
   */
  public static void main(String[] args) throws Exception
  {
    logger.info("RUN at " + new Date(System.currentTimeMillis()));

    String logDir = "/tmp/logs";
    String dataDir = "/tmp/dataDir";
    // The empty namespace callback means the server starts with no default nodes created.
    ZkServer zkServer = new ZkServer(dataDir, logDir, new IDefaultNameSpace()
    {
      public void createDefaultNameSpace(ZkClient zkClient)
      {

      }
    }, 2181);

    zkServer.start();
    // Both stores open the same root path, one reading schema resources and one reading mapping
    // records.
    PropertyStore<Resource> schemaStore =
        PropertyStoreFactory.getZKPropertyStore(
            "localhost:2181",
            new ResourceSerializer.PropertyResourceSerializer(),
            "/TestSchemaRegistry");
    PropertyStore<ZNRecord> store =
            PropertyStoreFactory.getZKPropertyStore(
                "localhost:2181",
                new PropertyJsonSerializer<ZNRecord>(ZNRecord.class),
                "/TestSchemaRegistry");
    
    // Dropping the "table" record first makes the loop below assign ids from a fresh generator.
    store.removeProperty("table");

    SchemaIdMappingStore mappingStore = new SchemaIdMappingStore(store);

    List<String> tabKeys = schemaStore.getPropertyNames("/schemata/table");

    System.out.println("tabKeys:" + tabKeys);

    // create table id mapping
    for (String key : tabKeys)
    {
      // The table schema names under schemata/table are used as the mapping keys, in the order the
      // store returns them.
      mappingStore.getIdForSchemaKey(key, "table", true);
    }

    logger.info("END at " + new Date(System.currentTimeMillis()));
    zkServer.shutdown();
  }

}
