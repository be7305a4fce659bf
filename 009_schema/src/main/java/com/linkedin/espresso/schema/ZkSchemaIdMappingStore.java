/*
 * Keeps a two-way mapping between schema keys and integer ids in a Helix property store on
 * ZooKeeper, with one ZNRecord per namespace at path "/" + namespace. Each record holds a
 * serialized IdGenerator in a simple field, plus the map fields "schema_to_id" and "id_to_schema".
 * Allocating or releasing an id passes a DataUpdater to the store's update call, so the
 * read-modify-write happens inside that call. The updater keeps its resulting id and any error
 * message in its own fields, and the caller reads them once update returns. Plain lookups read the
 * record directly and never change it.
 */
package com.linkedin.espresso.schema;

import com.linkedin.espresso.common.impl.IdGenerator;
import com.linkedin.espresso.common.impl.IdGeneratorException;
import com.linkedin.helix.AccessOption;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.manager.zk.ZkBaseDataAccessor;
import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.store.PropertyJsonSerializer;
import com.linkedin.helix.store.PropertyStoreException;
import com.linkedin.helix.store.zk.ZkHelixPropertyStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.I0Itec.zkclient.DataUpdater;
import org.apache.log4j.Logger;

public class ZkSchemaIdMappingStore {
  private static Logger logger = Logger.getLogger(ZkSchemaIdMappingStore.class);
  private final ZkHelixPropertyStore<ZNRecord> _helixStore;
  /**
   * Shared by both updaters to turn the IdGenerator into JSON bytes and back; the bytes are stored
   * as a String in the record's "id_generator" simple field.
   */
  private static final PropertyJsonSerializer<IdGenerator> _idGeneratorSerializer =
      new PropertyJsonSerializer<IdGenerator>(IdGenerator.class);
  private static final String _idGeneratorAttribute = "id_generator";

  /**
   * Returns the key's existing id or allocates a new one. Each public call builds a new instance,
   * because _id and _errorMsg are only ever set, never reset.
   */
  private class IdGetUpdater implements DataUpdater<ZNRecord> {
    private Integer _id = IdGenerator.INVALID_ID;
    private String _errorMsg = "";
    private final String _namespace;
    private final String _key;

    public IdGetUpdater(String namespace, String key) {
      this._namespace = namespace;
      this._key = key;
    }

    public Integer getId() {
      return _id;
    }

    public String getErrorMsg() {
      return _errorMsg;
    }

    @Override
    public ZNRecord update(ZNRecord currentData) {
      // A namespace with no record yet gets a new record named after it, so the first allocation
      // builds the whole structure.
      if (currentData == null) {
        currentData = new ZNRecord(_namespace);
      }

      try {
        String idGeneratorStr = currentData.getSimpleField(_idGeneratorAttribute);
        IdGenerator idGenerator = null;
        // With no stored generator, a fresh one is used; otherwise the stored state is restored,
        // so allocation continues from what earlier calls saved.
        if (idGeneratorStr == null) {
          idGenerator = new IdGenerator();
        } else {
          idGenerator = _idGeneratorSerializer.deserialize(idGeneratorStr.getBytes());
        }

        // A missing map is created and attached to the record before use, so the puts below end up
        // in the record that gets written back.
        Map<String, String> schemaToIdMap = currentData.getMapField("schema_to_id");
        if (schemaToIdMap == null) {
          schemaToIdMap = new HashMap<String, String>();
          currentData.setMapField("schema_to_id", schemaToIdMap);
        }
        Map<String, String> idToSchemaMap = currentData.getMapField("id_to_schema");
        if (idToSchemaMap == null) {
          idToSchemaMap = new HashMap<String, String>();
          currentData.setMapField("id_to_schema", idToSchemaMap);
        }

        String id = schemaToIdMap.get(_key);
        if (id != null) {  // schema id already exists
          _id = Integer.parseInt(id);
        } else if (id == null) {  // schema id not exist, generate one and update zk
          // The generator is serialized again after generateId so its changed state is saved with
          // the record. Both maps are written together, so allocating id 5 for "key1" adds
          // "key1"->"5" and "5"->"key1".
          Integer newId = idGenerator.generateId();

          idGeneratorStr = new String(_idGeneratorSerializer.serialize(idGenerator));
          currentData.setSimpleField(_idGeneratorAttribute, idGeneratorStr);
          schemaToIdMap.put(_key, newId.toString());
          idToSchemaMap.put(newId.toString(), _key.toString());
          _id = newId;
        }
      } catch (NumberFormatException e) {
        _errorMsg = "schema id in store is not a valid integer\nexception:" + e;
      } catch (PropertyStoreException e) {
        _errorMsg = "fail to get id for key:" + _key + "\nexception:" + e;
      }
      return currentData;
    }

  }

  /**
   * Removes a key from both maps and hands its id back to the generator. Unlike allocation, it
   * never creates a missing record.
   */
  private class IdReleaseUpdater implements DataUpdater<ZNRecord> {
    private Integer _id = IdGenerator.INVALID_ID;
    private final String _key;
    private String _errorMsg = "";

    public IdReleaseUpdater(String schemaKey) {
      this._key = schemaKey;
    }

    public String getErrorMsg() {
      return _errorMsg;
    }

    public int getId() {
      return _id;
    }

    @Override
    public ZNRecord update(ZNRecord currentData) {
      try {
        // Returning null here leaves _id as INVALID_ID, so the caller reports _errorMsg.
        if (currentData == null) {
          _errorMsg = "schema id store doesn't exist, key:" + _key;
        } else {
          String idGeneratorStr = currentData.getSimpleField(_idGeneratorAttribute);
          if (idGeneratorStr == null) {
            _errorMsg = "fail to release schema id, id generator doesn't exist, key:" + _key;
          } else {
            IdGenerator idGenerator = _idGeneratorSerializer.deserialize(idGeneratorStr.getBytes());

            Map<String, String> schemaToIdMap = currentData.getMapField("schema_to_id");
            if (schemaToIdMap == null) {
              _errorMsg = "schema_to_id mapping doesn't exist, key:" + _key;
            }
            Map<String, String> idToSchemaMap = currentData.getMapField("id_to_schema");
            if (idToSchemaMap == null) {
              _errorMsg = "id_to_schema mapping doesn't exist, key:" + _key;
            }

            // remove returns the stored id string, which is then used as the key for the reverse
            // entry.
            String id = schemaToIdMap.remove(_key);
            if (id == null) {  // schema id not exists
              _errorMsg = "schema id doesn't exist, key:" + _key + ", id:" + id;
            } else {
              _id = Integer.parseInt(id);
              idToSchemaMap.remove(id);

              // The id is released only after both map entries are removed. The generator is then
              // serialized again so the release is saved with the record.
              idGenerator.releaseId(_id);

              idGeneratorStr = new String(_idGeneratorSerializer.serialize(idGenerator));
              currentData.setSimpleField(_idGeneratorAttribute, idGeneratorStr);
            }
          }
        }
      } catch (PropertyStoreException e) {
        logger.error("fail to release schema id, key:" + _key + ", id:" + _id + "\nexception:" + e);
      } catch (IdGeneratorException e) {
        logger.error("fail to release schema id, key:" + _key + ", id:" + _id + "\nexception:" + e);
      }

      return currentData;
    }

  }

  /**
   * stop() stops this store, so this object takes over its shutdown.
   */
  public ZkSchemaIdMappingStore(ZkHelixPropertyStore<ZNRecord> helixStore) {
    _helixStore = helixStore;
  }

  // simple version of getIdForSchemaKey(), never creates an id
  // returns null if the key has no id or anything goes wrong
  public Integer getIdForSchemaKey(String key, String namespace) {
    Integer id = null;
    try {
      id = getIdForSchemaKey(key, namespace, false);
    } catch (IdGeneratorException e) {
      // ignore
    }
    return id;
  }

  /**
   * With createIfAbsent false, the record is only read: a missing record, map or key gives null,
   * and errors are logged and also give null. With createIfAbsent true, the record is updated
   * through IdGetUpdater, and the call returns a valid id or throws. For example, a second call
   * for the same key returns the id stored by the first.
   */
  public Integer getIdForSchemaKey(String key, String namespace, boolean createIfAbsent) throws IdGeneratorException {
    Integer id = null;
    if (!createIfAbsent) {
      try {
        ZNRecord currentData = _helixStore.get("/" + namespace, null, 0);
        if (currentData != null) {
          Map<String, String> schemaToIdMap = currentData.getMapField("schema_to_id");
          if (schemaToIdMap != null) {
            String idStr = schemaToIdMap.get(key);
            if (idStr != null) {
              id = Integer.parseInt(idStr);
            }
          }
        }
      } catch (NumberFormatException e) {
        logger.error("schema id in store is not a valid integer\nexception:" + e);
      } catch (Exception e) {
        logger.error("fail to get id for key:" + key + "\nexception:" + e);
      }
      return id;
    }

    IdGetUpdater updater = new IdGetUpdater(namespace, key);
    try {
      _helixStore.update("/" + namespace, updater, AccessOption.PERSISTENT);
      id = updater.getId();
    } catch (Exception e) {
      // Any failure inside update is folded into INVALID_ID, so the single check below raises the
      // exception, with whatever message the updater recorded.
      id = IdGenerator.INVALID_ID;
    }

    if (id.intValue() == IdGenerator.INVALID_ID) {
      throw new IdGeneratorException("fail to get schema id, " + updater.getErrorMsg());
    }
    return id;
  }

  /**
   * Returns the released id, or throws when nothing was released, using the updater's message.
   */
  public Integer releaseIdForSchemaKey(String key, String namespace) throws IdGeneratorException {
    IdReleaseUpdater updater = new IdReleaseUpdater(key);
    Integer id = IdGenerator.INVALID_ID;

    try {
      _helixStore.update("/" + namespace, updater, AccessOption.PERSISTENT);
      id = updater.getId();
    } catch (Exception e) {
      logger.error("fail to release id for schemaKey: " + key, e);
    }

    if (id.intValue() == IdGenerator.INVALID_ID) {
      throw new IdGeneratorException("fail to release schema id, " + updater.getErrorMsg());
    }
    return id;
  }

  /**
   * Looks the id up in "id_to_schema" and throws a separate exception for a missing record, a
   * missing map or a missing id.
   */
  public String getSchemaKeyById(Integer id, String namespace) throws IdGeneratorException {
    ZNRecord record = null;
    try {
      record = _helixStore.get("/" + namespace, null, 0);
    } catch (Exception e) {
      // IGNORE
    }

    if (record == null) {
      throw new IdGeneratorException("schema id mapping doen't exist, namespace:" + namespace);
    }

    Map<String, String> idToSchemaMap = record.getMapField("id_to_schema");
    if (idToSchemaMap == null) {
      throw new IdGeneratorException("id to schema mapping doen't exist, namespace:" + namespace);
    }
    // Map keys are decimal strings, as written by IdGetUpdater, so the id is converted before the
    // lookup.
    String key = idToSchemaMap.get(id.toString());
    if (key == null) {
      throw new IdGeneratorException("schema id doen't exist, namespace:" + namespace + ", id:" + id);
    }

    return key;
  }

  public void start() {
    // nothing to do
  }

  public void stop() {
    _helixStore.stop();
  }

  /**
   * Demo: connects a property store rooted at /TestSchemaRegistry, allocates ids for two keys in
   * namespace "table", then releases the first one.
   */
  public static void main(String[] args) throws Exception {
    String zkAddr = "localhost:2191";
    List<String> subscribedPaths = new ArrayList<String>();
    subscribedPaths.add("/TestSchemaRegistry");

    ZkClient zkClient = new ZkClient(zkAddr, 60000);
    zkClient.setZkSerializer(new ZNRecordSerializer());
    ZkBaseDataAccessor<ZNRecord> accessor = new ZkBaseDataAccessor<ZNRecord>(zkClient);
    ZkHelixPropertyStore<ZNRecord> helixStore =
        new ZkHelixPropertyStore<ZNRecord>(accessor, "/TestSchemaRegistry", subscribedPaths);

    ZkSchemaIdMappingStore mappingStore = new ZkSchemaIdMappingStore(helixStore);
    List<String> tabKeys = Arrays.asList("key1", "key2");
    System.out.println("tabKeys:" + tabKeys);
    for (String key : tabKeys) {
      // createIfAbsent true, so each key gets an id stored if it has none yet.
      mappingStore.getIdForSchemaKey(key, "table", true);
    }
    mappingStore.releaseIdForSchemaKey("key1", "table");

    System.out.println("END at " + new Date(System.currentTimeMillis()));
  }
}
