package com.linkedin.espresso.common.impl;

import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.store.PropertyJsonSerializer;
import com.linkedin.helix.store.PropertySerializer;
import com.linkedin.helix.store.PropertyStore;
import com.linkedin.helix.store.PropertyStoreException;
import com.linkedin.helix.store.PropertyStoreFactory;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.I0Itec.zkclient.DataUpdater;
import org.apache.log4j.Logger;

/**
 *         1. only one instance of each dbname_partition is allowed to exist in the store
 *            there is exactly one generation number for each dbname_partition
 *            there can be 1 or more sequence number for each (dbname_partition, generation) pair
 *            so the record stored under dbname is of the format:
 *            dbname --> {
 *              mapfields: {
 *                dbname_1: {
 *                  1: sequence#
 *                },
 *                dbname_2: {
 *                  3: sequence#
 *                }
 *              },
 *              simplefields: {
 *                dbname_1: generation#,
 *                dbname_2: generation#
 *              }
 *            }
 *            the keys in mapfields are the generation number, the values are the sequence number
 *            a db holds the partition id suffix for partition number
 *            each time setSequence() is called, only the sequences of the last retention#
 *            generations are kept
 */
public class SequenceStore {
  private static Logger logger = Logger.getLogger(SequenceStore.class);
  private final PropertyStore<ZNRecord> _store;
  private final PropertySerializer<ZNRecord> _serializer;
  private final int _retention;

  /**
   * Same value as the -1 the private lookups return for missing or unparsable entries.
   */
  public static final int NON_EXISTENT = -1;

  /**
   * retention is how many of the most recent generations keep their sequences after each
   * setSequence call.
   */
  public SequenceStore(String zkAddress, String rootNamespace, int retention) {
    _serializer = new PropertyJsonSerializer<ZNRecord>(ZNRecord.class);
    _store = PropertyStoreFactory.getZKPropertyStore(zkAddress, _serializer, rootNamespace);
    _retention = retention;
  }

  /**
   * Rejects only Integer.MAX_VALUE, whose increment would wrap to a negative number.
   */
  public static int nextGeneration(int curGeneration) throws SequenceStoreException {
    if (curGeneration > Integer.MAX_VALUE - 1) {
      throw new SequenceStoreException("generation number: " + curGeneration + " overflows");
    }
    curGeneration++;

    return curGeneration;
  }

  /**
   * The db name is everything before the last '_', so "My_DB_3" reads record "My_DB". No '_', or
   * only a leading one, gives NON_EXISTENT.
   */
  public int getGeneration(String dbPartition) {
    int pos = dbPartition.lastIndexOf('_');
    if (pos < 1) {
      return NON_EXISTENT;
    }
    String dbName = dbPartition.substring(0,pos);
    try {
      ZNRecord record = _store.getProperty(dbName);
      return getGeneration(dbPartition, record);
    } catch (PropertyStoreException e) {
      e.printStackTrace();
      return -1;
    }
  }

  public int getGeneration(String dbName, int partitionId) {
    return getGeneration(dbName + "_" + partitionId);
  }

  /**
   * A missing record, a missing field and an unparsable value all return -1, so callers cannot
   * tell them apart.
   */
  private int getGeneration(String dbPartition, ZNRecord record) {
    try {
      if (record == null) {
        return -1;
      }
      String generationStr = record.getSimpleField(dbPartition);
      if (generationStr == null) {
        return -1;
      }
      int generation = Integer.parseInt(generationStr);
      return generation;
    } catch (NumberFormatException e) {
      e.printStackTrace();
      return -1;
    }
  }

  public int getSequence(String dbPartition, int generation) {
    int pos = dbPartition.lastIndexOf('_');
    if (pos < 1) {
      return NON_EXISTENT;
    }
    String dbName = dbPartition.substring(0,pos);
    try {
      ZNRecord record = _store.getProperty(dbName);
      return getSequence(dbPartition, generation, record);
    } catch (PropertyStoreException e) {
      logger.error("fail to get sequence, exception:" + e);
      return NON_EXISTENT;
    }
  }

  public int getSequence(String dbName, int partitionId, int generation) {
    return getSequence(dbName + "_" + partitionId, generation);
  }

  /**
   * Map keys are generation numbers as decimal strings. -1 means no sequence was recorded for that
   * generation.
   */
  private int getSequence(String dbPartition, int generation, ZNRecord record) {
    try {
      if (record == null) {
        return -1;
      }
      Map<String, String> map = record.getMapField(dbPartition);
      if (map == null) {
        return -1;
      }
      String sequenceStr = map.get(Integer.toString(generation));
      if (sequenceStr == null) {
        return -1;
      }

      int sequence = Integer.parseInt(sequenceStr);
      return sequence;
    } catch (NumberFormatException e) {
      e.printStackTrace();
      return -1;
    }
  }

  /**
   * set the new generation and sequence for db partition, bumping up the stored generation
   * if the new generation is the same as current generation in the store for this db partition, then
   * new sequence needs to be strictly larger than current sequence
   * regardless of sequence, generation needs to be the same or higher than current generation in the store
   *
   * after the update, sequences of generations older than the last retention# generations are removed
   *
   * @param dbPartition: database name + partition id suffix, i.e, MyDB_1
   * @param sequence: write sequence# in Integer for now
   */
  public void setSequence(String dbPartition, int generation, int sequence)
          throws SequenceStoreException, PropertyStoreException {
    setSequence(dbPartition, generation, sequence, true);
  }

  public void setSequence(String dbPartition, int generation, int sequence, boolean bumpUpGeneration) throws SequenceStoreException, PropertyStoreException {
    int pos = dbPartition.lastIndexOf('_');
    if (pos < 1) {
      throw new SequenceStoreException("db name incorrect");
    }
    String dbName = dbPartition.substring(0,pos);
    // The updater does the read-modify-write inside updatePropertyUntilSucceed. Rejection is
    // reported only through its result flag, which is checked afterwards.
    SequenceUpdater updater = new SequenceUpdater(dbPartition, generation, sequence, bumpUpGeneration);
    _store.updatePropertyUntilSucceed(dbName, updater);
    if (updater.getUpdateResult() == SequenceUpdaterResult.FAIL) {
      throw new SequenceStoreException("set sequence failed");
    }
  }

  public void setSequence(String dbName, int partitionId, int generation, int sequence)
          throws PropertyStoreException, SequenceStoreException {
    setSequence(dbName + "_" + partitionId, generation, sequence);
  }

  private enum SequenceUpdaterResult {
    SUCCESS, FAIL
  }

  /**
   * Applies one generation/sequence write to the record of a whole db. It holds all partitions, so
   * only this partition's fields may change.
   */
  private class SequenceUpdater implements DataUpdater<ZNRecord> {

    private final String _dbName;
    private final String _dbPartition;
    private final int _generation;
    private final boolean _bumpUpGeneration;
    private final int _sequence;
    private SequenceUpdaterResult _updateResult = SequenceUpdaterResult.SUCCESS;

    // dbPartition is dbName_partition, where partition is int value
    public SequenceUpdater(String dbPartition, int generation,
                           int sequence, boolean bumpUpGeneration)
                           throws SequenceStoreException {
      _dbPartition = dbPartition;
      int pos = dbPartition.lastIndexOf('_');
      if (pos < 1) {
        throw new SequenceStoreException("incorrect db name");
      }
      _dbName = dbPartition.substring(0,pos);
      _generation = generation;
      _sequence = sequence;
      _bumpUpGeneration = bumpUpGeneration;
    }

    @Override
    public ZNRecord update(ZNRecord currentData) {
      ZNRecord update;
      if (currentData == null) {
        update = new ZNRecord(_dbName);
      } else {
        // deep copy the currentData
        try {
          // Work on a serialized copy so every failure path can return currentData untouched.
          update = _serializer.deserialize(_serializer.serialize(currentData));
        } catch (PropertyStoreException e) {
          e.printStackTrace();
          _updateResult = SequenceUpdaterResult.FAIL;
          return currentData;
        }
      }

      int curGeneration = getGeneration(_dbPartition, update);
      // First write for this partition. With bumping, the stored generation is one past the
      // written one. Writing generation 3 with sequence 10 stores generation 4 and map {3: 10}. A
      // later write with generation 3 is then rejected as older.
      if (curGeneration == -1) {
        int generation = _generation;
        if (_bumpUpGeneration) {
          try {
            generation = nextGeneration(generation);
          } catch (SequenceStoreException e) {
            _updateResult = SequenceUpdaterResult.FAIL;
            return currentData;
          }
        }
        update.setSimpleField(_dbPartition, Integer.toString(generation));
        Map<String, String> map = new LinkedHashMap<String, String>();
        update.setMapField(_dbPartition, map);
        map.put(Integer.toString(_generation), Integer.toString(_sequence));
      } else {
        // compare generation
        if (_generation < curGeneration) {
          logger.warn("new generation is less than the current generation on store");
          _updateResult = SequenceUpdaterResult.FAIL;
          return currentData;
        } else if (_generation == curGeneration) {
          int curSeq = getSequence(_dbPartition, curGeneration, update);
          // Within one generation, sequences must strictly increase. The first sequence recorded
          // for a generation is accepted whatever its value.
          if (curSeq != NON_EXISTENT && _sequence <= curSeq) {
            logger.warn("new sequence is no higher than the current sequence on store");
            _updateResult = SequenceUpdaterResult.FAIL;
            return currentData;
          } else {
            if (_bumpUpGeneration) {
              try {
                int generation = nextGeneration(_generation);
                update.setSimpleField(_dbPartition, Integer.toString(generation));
              } catch (SequenceStoreException e) {
                _updateResult = SequenceUpdaterResult.FAIL;
                return currentData;
              }
            }
            Map<String, String> map = update.getMapField(_dbPartition);
            map.put(Integer.toString(_generation), Integer.toString(_sequence));
          }
        } else { // generation is bigger
          if (_bumpUpGeneration) {
            try {
              int generation = nextGeneration(_generation);
              update.setSimpleField(_dbPartition, Integer.toString(generation));
            } catch (SequenceStoreException e) {
              _updateResult = SequenceUpdaterResult.FAIL;
              return currentData;
            }
          }
          // Without bumping, the stored generation equals the written one, so further writes in
          // that generation remain allowed.
          if (!_bumpUpGeneration) {
            update.setSimpleField(_dbPartition, Integer.toString(_generation));
          }
          Map<String, String> map = update.getMapField(_dbPartition);
          map.put(Integer.toString(_generation), Integer.toString(_sequence));
        }
      }

      // do purge
      Map<String, String> map = update.getMapField(_dbPartition);
      if (map != null) {
        // Keeps generations from _generation - retention + 1 upward, based on the written
        // generation, not the stored one. Generation 5 with retention 2 keeps 4 and 5. Removal
        // stops at the first kept entry, so it relies on the map being in ascending generation
        // order.
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<String, String> entry = iterator.next();
          int generation = Integer.parseInt(entry.getKey());
          if (generation >= _generation - _retention + 1) {
            break;
          }
          iterator.remove();
        }
      }

      return update;
    }

    /**
     * Read after the store update returns; FAIL makes setSequence throw SequenceStoreException.
     */
    public SequenceUpdaterResult getUpdateResult() {
      return _updateResult;
    }
  }
}
