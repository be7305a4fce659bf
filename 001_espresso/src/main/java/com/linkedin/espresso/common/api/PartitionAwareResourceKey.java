package com.linkedin.espresso.common.api;

import java.util.Arrays;

public class PartitionAwareResourceKey {
  private final PartitionUnawareResourceKey _partitionUnawareKey;
  private final int _maxKeyParts;
  private final int _partitionId;

  /**
   * Rejects more key parts than maxKeyParts. Null keyParts are allowed and count as zero.
   */
  public PartitionAwareResourceKey(String dbName, String tableName, String[] keyParts,
      int maxKeyParts, int partitionId) {
    this._partitionUnawareKey = new PartitionUnawareResourceKey(dbName, tableName, keyParts);
    this._maxKeyParts = maxKeyParts;
    this._partitionId = partitionId;
    if (keyParts != null && keyParts.length > this._maxKeyParts) {
      throw new IllegalArgumentException("PartitionUnawareResourceKey constructed with keyParts length > maxKeyPartsLength: " + keyParts.length + " > " + this._maxKeyParts + " : " + Arrays.toString(keyParts));
    }
  }

  /**
   * Does no length check, so this key may hold more than maxKeyParts parts.
   */
  public PartitionAwareResourceKey(PartitionUnawareResourceKey baseKey, int maxKeyParts, int partitionId) {
    this._partitionUnawareKey = baseKey;
    this._maxKeyParts = maxKeyParts;
    this._partitionId = partitionId;
  }

  public String getDbName() {
    return _partitionUnawareKey.getDbName();
  }

  public String getTableName() {
    return _partitionUnawareKey.getTableName();
  }

  /**
   * Returns the partition key portion of this key. You generally shouldn't need to use this.
   *
   * Will return null if the partition key item does not exist.
   */
  public String getPartitionKey() {
    if (_partitionUnawareKey.getKeyParts() != null && _partitionUnawareKey.getKeyParts().length > 0)
      return _partitionUnawareKey.getKeyParts()[0];
    return null;
  }

  /**
   * Get all keyParts of this URI.
   *
   * Will return null if the are no keyParts available, such as in the case of a collection URI
   */
  public String[] getKeyParts() {
    return _partitionUnawareKey.getKeyParts();
  }

  /**
   * Returns the partition for the partition key portion of the URI. You generally shouldn't
   * need to use this.
   */
  public int getPartitionId() {
    return _partitionId;
  }

  public PartitionUnawareResourceKey getPartitionUnawareKey() {
    return _partitionUnawareKey;
  }

  public int getMaxKeyParts() {
    return _maxKeyParts;
  }

  /**
   * Creates a new PartitionAwareResourceKey by taking the current one and adding a keyPart to the end of it
   */
  public PartitionAwareResourceKey cloneWithAppendedKeyPart(String keyPart) {
    // Goes through the unchecked constructor, so appending can go past maxKeyParts. The partition
    // id is copied, not recomputed.
    PartitionAwareResourceKey newKey = new PartitionAwareResourceKey(this._partitionUnawareKey.cloneWithAppendedKeyPart(keyPart), this._maxKeyParts, this._partitionId);
    return newKey;
  }


  /**
   * Example: with maxKeyParts 3 and one part, 2 are missing. The result is negative when the key
   * holds more parts than maxKeyParts.
   */
  public int getNumKeyPartsMissing() {
    int currentKeyParts = this._partitionUnawareKey.getKeyParts() != null ? this._partitionUnawareKey.getKeyParts().length : 0;
    return this._maxKeyParts - currentKeyParts;
  }

  /**
   * Any count below maxKeyParts is a collection. Equal or more parts is a fully specified
   * resource.
   */
  public ResourceType getResourceType() {
    int currentKeyParts = this._partitionUnawareKey.getKeyParts() != null ? this._partitionUnawareKey.getKeyParts().length : 0;
    if (currentKeyParts < this._maxKeyParts) {
      return ResourceType.COLLECTION;
    }
    return ResourceType.FULLY_SPECIFIED_RESOURCE;
  }

  /**
   * Returns the URI representation of the resource
   */
  public String toUri() {
    return this._partitionUnawareKey.toURI();
  }

  public String toString() {
    return _partitionUnawareKey.toString();
  }

  /**
   * Only the partition id and the unaware key are hashed. maxKeyParts is left out, so keys
   * differing only in it collide.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + _partitionId;
    result = prime * result + ((_partitionUnawareKey == null) ? 0 : _partitionUnawareKey.hashCode());
    return result;
  } 

  /**
   * Matches hashCode: maxKeyParts is not compared, so such keys are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PartitionAwareResourceKey other = (PartitionAwareResourceKey) obj;
    if (_partitionId != other._partitionId)
      return false;
    if (_partitionUnawareKey == null) {
      if (other._partitionUnawareKey != null)
        return false;
    } else if (!_partitionUnawareKey.equals(other._partitionUnawareKey))
      return false;
      return true;
    }
  }
