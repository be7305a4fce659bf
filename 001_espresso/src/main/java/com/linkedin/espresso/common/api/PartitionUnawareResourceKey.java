/*
 * Names a resource by database, table and optional key parts, and builds its URI once in the
 * constructor: URL-encoded segments, each preceded by a slash. Equality and hash code use only
 * that URI string. fromURI parses such a string back into a key, and the nested Builder fills up
 * to ten key parts by position. The key-parts array is stored and returned as given, so changing
 * it later leaves the cached URI, equality and hash as they were.
 */
package com.linkedin.espresso.common.api;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is a partition unaware URI of a resource, which is a database name, a collection name
 * and a document name.
 */

public class PartitionUnawareResourceKey {
  private static final String UTF_8 = "UTF-8";
  public static final String MODULE = PartitionUnawareResourceKey.class.getName();
  public static final Logger LOG = Logger.getLogger(MODULE);
  public static final String KEYPART_SEPARATOR = "/";
  private final String _dbName;
  private final String _tableName;
  private final String[] _keyParts;
  /**
   * Cached URI, read by toURI, toString, equals and hashCode.
   */
  private final String _uri;
 
  public PartitionUnawareResourceKey(String dbName, String tableName, String[] keyParts) {
    this._dbName = dbName;
    this._tableName = tableName;
    this._keyParts = keyParts;
    // Checking both names here, before computeFullUri runs, means the encoder never receives a
    // null database or table name.
    if (this._dbName == null || this._tableName == null) {
      throw new IllegalArgumentException("DbName or TableName cannot be null, (_dbName == null)" + (_dbName == null) +
              " (tableName==null):" + (_tableName == null));
    }
    _uri = computeFullUri();
  }

  /**
   * Example: database "a b", table "t", parts ["k1"] gives "/a+b/t/k1", since URLEncoder turns a
   * space into "+". A null key part throws NullPointerException from the encoder.
   */
  private String computeFullUri() {
    StringBuilder uri = new StringBuilder(128);
    try {
      uri.append(KEYPART_SEPARATOR)
              .append(URLEncoder.encode(_dbName, UTF_8))
              .append(KEYPART_SEPARATOR)
              .append(URLEncoder.encode(_tableName, UTF_8));
      if (this._keyParts != null) {
        for (String s : this._keyParts)
          uri.append(KEYPART_SEPARATOR)
                  .append(URLEncoder.encode(s, UTF_8));
      }
      return uri.toString();
    } catch (UnsupportedEncodingException e) {
      LOG.error("UTF-8 encoding not supported!!"); // shouldn't happen
    }
    return null;
  }

  /**
   * Get all keyParts of this URI.
   *
   * Will return null if the are no keyParts available, such as in the case of a collection URI
   */
  public String[] getKeyParts() {
    return this._keyParts;
  }

  /**
   * Copies the parts into an array one slot longer and puts keyPart last; null parts give a
   * one-element array. ["a"] plus "b" gives ["a","b"], and this key is left unchanged.
   */
  public PartitionUnawareResourceKey cloneWithAppendedKeyPart(String keyPart) {
    String[] keyParts = this._keyParts == null ? new String[1] : Arrays.copyOf(this._keyParts, this._keyParts.length+1);
    keyParts[keyParts.length - 1] = keyPart;
    return new PartitionUnawareResourceKey(this._dbName, this._tableName, keyParts);
  }

  /**
   * Returns the partition key portion of this key. You generally shouldn't need to use this.
   *
   * Will return null if the partition key item does not exist.
   */
  public String getPartitionKey() {
    // Null comes back both when there are no parts and when the array is empty.
    if (this._keyParts != null && this._keyParts.length > 0) {
      return _keyParts[0];
    }
    return null;
  }

  public String getDbName() {
    return _dbName;
  }

  public String getTableName() {
    return _tableName;
  }

  public String toString() {
    return toURI();
  }

  /**
   * Returns the URI representation of the resource
   */
  public String toURI() {
    return _uri;
  }

  /**
   * Construct a ResourceKey out of a string URI
   */
  @SuppressWarnings("boxing")
  public static PartitionUnawareResourceKey fromURI(String uri) throws Exception, URISyntaxException {

    if (uri == null || uri.length()<1 || (uri.charAt(0) != '/'))
      throw new URISyntaxException(uri, String.format("Badly formed espresso resource URI '%s'.", uri));
    // StringUtils.split drops empty tokens, so "//db//t/" splits into ["db","t"], the same as
    // "/db/t".
    final String[] uriSplit = StringUtils.split(uri, '/');
    if (uriSplit.length < 2) {
      throw new URISyntaxException(uri, String.format("URI '%s' needs to have at least 2 parts, got %d", uri, uriSplit.length));
    }

    // The first two segments go on as split, and only key parts pass through URLDecoder:
    // "/db/t/a%2Fb" gives the part "a/b". "/db/t" gives an empty array, not null, but since the
    // URI is the same it still equals a key built with null parts.
    String[] decodedKeyParts = new String[uriSplit.length-2];
    for (int i=2; i<uriSplit.length; i++)
      decodedKeyParts[i-2] = URLDecoder.decode(uriSplit[i], UTF_8);

    return new PartitionUnawareResourceKey(uriSplit[0], uriSplit[1], decodedKeyParts);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_uri == null) ? 0 : _uri.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PartitionUnawareResourceKey other = (PartitionUnawareResourceKey) obj;
    if (_uri == null) {
      if (other._uri != null)
        return false;
    } else if (!_uri.equals(other._uri))
      return false;
    return true;
  }

  /**
   * Goes through the Builder, which copies the parts into its own array; null parts become empty,
   * which gives the same URI. More than ten parts throws IllegalArgumentException here.
   */
  public PartitionUnawareResourceKey deepCopy() {
    return PartitionUnawareResourceKey.builder()
            .setDbName(_dbName)
            .setTableName(_tableName)
            .setKeyParts(_keyParts == null ? new String[0] : _keyParts)
            .build();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private final static int MAX_KEYS = 10;
    private String _dbName;
    private String _tableName;
    private String[] _keyParts;
    /**
     * Number of leading slots that build copies; setKey raises it to the highest set position plus
     * one.
     */
    private int _validKeyPartsLength = 0;

    public Builder setDbName(String dbName) {
      _dbName = dbName;
      return this;
    }

    public Builder setTableName(String tableName) {
      _tableName = tableName;
      return this;
    }

    /**
     * Sets the length to exactly this array's size, so it can shrink what earlier setKey calls
     * gave; slots past that length are not copied.
     */
    public Builder setKeyParts(String... keyParts) {
      if (keyParts.length > MAX_KEYS) {
        throw new IllegalArgumentException("Cannot support more than " + MAX_KEYS + " keys");
      }
      _validKeyPartsLength = Math.min(MAX_KEYS, keyParts.length);
      for (int i = 0; i < _validKeyPartsLength; ++i) {
        _keyParts[i] = keyParts[i];
      }
      return this;
    }

    public Builder setKey_0(String key) {
      return setKey(key, 0);
    }

    public Builder setKey_1(String key) {
      return setKey(key, 1);
    }

    public Builder setKey_2(String key) {
      return setKey(key, 2);
    }

    /**
     * Positions may be set in any order, and gaps stay null: setKey_0 then setKey(x, 2) builds
     * three parts with a null middle, which then throws in URL encoding. A negative position fails
     * on the array index.
     */
    public Builder setKey(String key, int position) {
      if (position >= MAX_KEYS) {
        throw new IllegalArgumentException("Cannot support more than " + MAX_KEYS + " keys," +
                " trying to set at position " + position);
      }
      _keyParts[position] = key;
      if (_validKeyPartsLength <= position) {
        _validKeyPartsLength = position + 1;
      }
      return this;
    }

    private Builder() {
      _keyParts = new String[MAX_KEYS];
    }

    /**
     * Copies only the valid prefix; the database and table must have been set, or the constructor
     * throws IllegalArgumentException.
     */
    public PartitionUnawareResourceKey build() {
      return new PartitionUnawareResourceKey(_dbName, _tableName, Arrays.copyOf(_keyParts, _validKeyPartsLength));
    }
  }
}
