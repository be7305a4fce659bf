/*
 * Parses a database schema from JSON bytes into a bean, checks it against the resource key, and
 * derives a partition manager from its partition type. Every constructor path ends in the main
 * constructor, which parses with the shared static Jackson mapper and then calls
 * finalizeConstruction. The static factories read a file or reuse a resource. switchDbName and
 * setNumBuckets copy the bean, change one field, reserialize it and build a fresh instance rather
 * than altering this one. Equality and hashing depend only on the parsed bean, so timestamp and
 * etag do not affect them.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionManager;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.hash.FnvHashFunction;
import com.linkedin.espresso.common.impl.RangeBasedPartitionManagerImpl;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.EspressoSchema;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class DBSchemaImpl extends EspressoSchema implements DBSchema
{

  /**
   * One mapper serves both parsing in the constructor and reserialization in switchDbName and
   * setNumBuckets.
   */
  private static ObjectMapper mapper = new ObjectMapper();
  /**
   * Parsed schema content, fixed once construction succeeds and the sole input to equals and
   * hashCode.
   */
  protected final EspressoDBSchemaBean _espressoDBSchemaBean;
  /**
   * Set only by finalizeConstruction, from the bean's partition type and bucket count.
   */
  private PartitionManager _partitionManager;

  /**
   * Reads the whole file and takes its CRC as etag and its last-modified time as timestamp, always
   * with schema version 1. A read failure becomes a parse exception naming the absolute path.
   */
  public static DBSchemaImpl fromFile(PartitionUnawareResourceKey key,
                                      File fileName) throws EspressoSchemaParseException
  {
    byte[] schemaBytes = null;
    try
    {
      schemaBytes = FileUtils.readFileToByteArray(fileName);
    }
    catch (IOException e1)
    {
      throw new EspressoSchemaParseException("Failed to Read file "
              + fileName.getAbsolutePath() + " to byte array ", e1);
    }
    String etag = BlobUtils.getCRC(schemaBytes);
    return new DBSchemaImpl(key, schemaBytes, fileName.lastModified(), etag, 1);
  }

  /**
   * Wraps a partition-unaware key in a PartitionAwareResourceKey with fixed extra arguments and
   * delegates to the main constructor.
   */
  public DBSchemaImpl(PartitionUnawareResourceKey key,
                      byte[] value,
                      long timestamp,
                      String etag,
                      int schemaVersion) throws EspressoSchemaParseException
  {
    this(new PartitionAwareResourceKey(key,
                                       2,
                                       0),
         value,
         timestamp,
         etag,
         schemaVersion);
  }

  /**
   * Main constructor: hands the raw fields to EspressoSchema, deserializes value with Jackson,
   * then validates. Any deserialization error, malformed JSON included, is wrapped in
   * EspressoSchemaParseException with the cause attached.
   */
  public DBSchemaImpl(PartitionAwareResourceKey key,
                      byte[] value,
                      long timestamp,
                      String etag,
                      int schemaVersion) throws EspressoSchemaParseException
  {
    super(key, value, timestamp, etag, schemaVersion);

    try
    {
      _espressoDBSchemaBean =
          mapper.readValue(value, 0, value.length, EspressoDBSchemaBean.class);
    }
    catch (Exception e)
    {
      throw new EspressoSchemaParseException("Failed to parse db schema: "
              + e.getMessage(),
                                             e);
    }

    // Must run after the bean is assigned, since every check reads it.
    finalizeConstruction();
  }

  /**
   * Copies key, value, timestamp, etag and schema version out of a generic Resource.
   */
  public DBSchemaImpl(Resource dbSchemaResource) throws EspressoSchemaParseException
  {
    this(dbSchemaResource.getKey(),
         dbSchemaResource.getValue(),
         dbSchemaResource.getTimestamp(),
         dbSchemaResource.getEtag(),
         dbSchemaResource.getSchemaVersion());
  }

  /**
   * Validates the bean in a fixed order and fails on the first problem found: partition type,
   * bucket count present and positive, name present and equal to key part 0, then version present
   * and equal to key part 1 parsed as an int. Because it runs inside the constructor, a subclass
   * override sees its own fields still uninitialized.
   */
  protected void finalizeConstruction() throws EspressoSchemaParseException
  {
    if (_espressoDBSchemaBean.getPartitionType() == null)
    {
      throw new EspressoSchemaParseException("Missing partition type");
    }

    if (_espressoDBSchemaBean.getNumBuckets() == null)
    {
      throw new EspressoSchemaParseException("Missing num buckets");
    }
    if (_espressoDBSchemaBean.getNumBuckets() <= 0)
    {
      throw new EspressoSchemaParseException("Num Buckets should be greater than 0 :"
              + _espressoDBSchemaBean.getNumBuckets());
    }
    if (_espressoDBSchemaBean.getName() == null)
    {
      throw new EspressoSchemaParseException("Missing db schema name");
    }
    // Key: /MyDB/2

    if (!_espressoDBSchemaBean.getName().equals(getKey().getKeyParts()[0]))
    {
      // Reached when the bean name differs from key part 0, e.g. a bean named OtherDB posted under
      // key parts [MyDB, 2].
      throw new EspressoSchemaParseException("Database schema name posted to is not the same as database in the schema:"
              + getKey().getKeyParts()[0]
              + " versus "
              + _espressoDBSchemaBean.getName());
    }
    if (_espressoDBSchemaBean.getVersion() == null)
    {
      throw new EspressoSchemaParseException("Schema version missing");
    }
    int postedVersion = 0;
    // Any failure here, such as a non-numeric part or a key with fewer than two parts, becomes a
    // parse exception.
    try
    {
      postedVersion = Integer.parseInt(getKey().getKeyParts()[1]);
    }
    catch (Exception e)
    {
      throw new EspressoSchemaParseException("Failed to parse posted Integer in key"
              + getKey().toString());
    }

    // The bean's Integer version is unboxed, so this compares values: key part "2" with bean
    // version 2 passes, bean version 3 fails.
    if (_espressoDBSchemaBean.getVersion() != postedVersion)
    {
      throw new EspressoSchemaParseException("Version posted to is not the same as version in the schema:"
              + postedVersion
              + " versus "
              + _espressoDBSchemaBean.getVersion());
    }
    if (_espressoDBSchemaBean.getPartitionType() == null)
    {
      throw new EspressoSchemaParseException("Missing partition type");
    }
    // HASH passes numBuckets and an FNV hash function to the hash-based manager; RANGE passes
    // rangeSize and numBuckets to the range-based one.
    switch (_espressoDBSchemaBean.getPartitionType())
    {
    case HASH:
      // TODO add a config for hashing function
      _partitionManager =
          new HashBasedPartitionManagerImpl(_espressoDBSchemaBean.getNumBuckets(),
                                            new FnvHashFunction());
      break;
    case RANGE:
      _partitionManager =
          new RangeBasedPartitionManagerImpl(_espressoDBSchemaBean.getRangeSize(),
                                             _espressoDBSchemaBean.getNumBuckets());
      break;
    default:
      throw new EspressoSchemaParseException("No implementation for partition type: "
              + _espressoDBSchemaBean.getPartitionType());
    }
  }

  @Override
  public String getName()
  {
    return _espressoDBSchemaBean.getName();
  }

  public Integer getNumBuckets()
  {
    return _espressoDBSchemaBean.getNumBuckets();
  }

  @Override
  public PartitionManager getPartitionManager()
  {
    return _partitionManager;
  }

  @Override
  public int getVersion()
  {
    return _espressoDBSchemaBean.getVersion();
  }

  /**
   * A flag absent from the schema JSON reads as enabled, matching how the bean's equals treats
   * null.
   */
  public boolean getEnableDataConsistencyCheck()
  {
    if (_espressoDBSchemaBean.getEnableDataConsistencyCheck() == null)
    {
      return true;
    }

    return _espressoDBSchemaBean.getEnableDataConsistencyCheck();
  }

  /**
   * Returns the argument itself if it is already a DBSchemaImpl, parses it when it carries a
   * value, and returns null when its value is null.
   */
  public static DBSchemaImpl fromResource(Resource dbSchemaResource) throws EspressoSchemaParseException
  {
    if (dbSchemaResource instanceof DBSchemaImpl)
    {
      DBSchemaImpl dbSchema = (DBSchemaImpl) dbSchemaResource;
      return dbSchema;
    }
    else if (dbSchemaResource.getValue() != null)
    {
      DBSchemaImpl dbSchema = new DBSchemaImpl(dbSchemaResource);
      return dbSchema;
    }
    else
      return null;
  }

  /**
   * Uses only the bean's hash so it agrees with equals, which also ignores timestamp and etag.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result =
        prime * result
            + ((_espressoDBSchemaBean == null) ? 0 : _espressoDBSchemaBean.hashCode());
    return result;
  }

  /**
   * Two instances parsed from identical JSON with different timestamps or etags compare equal.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof DBSchemaImpl))
      return false;
    DBSchemaImpl other = (DBSchemaImpl) obj;
    if (_espressoDBSchemaBean == null)
    {
      if (other._espressoDBSchemaBean != null)
        return false;
    }
    else if (!_espressoDBSchemaBean.equals(other._espressoDBSchemaBean))
      return false;
    return true;
  }

  /**
   * Builds a copy under a new database name. Key part 0 and the bean name both become newDbName,
   * so the name check in finalizeConstruction passes, while key part 1 and the old key's db and
   * table names are kept. The copy gets a fresh CRC etag, the current time and schema version 1.
   * Serialization or parse failures surface as RuntimeException.
   */
  public DBSchemaImpl switchDbName(String newDbName) throws EspressoSchemaParseException
  {
    PartitionUnawareResourceKey oldKey = getKey();
    PartitionUnawareResourceKey newKey =
        PartitionUnawareResourceKey.builder()
                                   .setDbName(oldKey.getDbName())
                                   .setTableName(oldKey.getTableName())
                                   .setKey_0(newDbName)
                                   .setKey_1(oldKey.getKeyParts()[1])
                                   .build();

    // Copying first leaves this instance's bean untouched.
    EspressoDBSchemaBean dbSchemaValue =
        new EspressoDBSchemaBean(_espressoDBSchemaBean);
    dbSchemaValue.setName(newDbName);
    String value;
    try
    {
      value = mapper.writeValueAsString(dbSchemaValue);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    byte[] valueBytes = value.getBytes();
    String etag = BlobUtils.getCRC(valueBytes);

    try
    {
      return new DBSchemaImpl(newKey, valueBytes, System.currentTimeMillis(), etag, 1);
    }
    catch (EspressoSchemaParseException e)
    {
      throw new RuntimeException("Unexpected schema parse exception", e);
    }

  }

  /**
   * Returns a new instance with the bucket count replaced and everything else copied, keeping this
   * key. A count of zero or less fails finalizeConstruction in the new instance and arrives as
   * RuntimeException rather than the declared checked exception.
   */
  public DBSchemaImpl setNumBuckets(int numBuckets) throws EspressoSchemaParseException
  {
    EspressoDBSchemaBean dbSchemaValue =
        new EspressoDBSchemaBean(_espressoDBSchemaBean);
    dbSchemaValue.setNumBuckets(numBuckets);
    String value;
    try
    {
      value = mapper.writeValueAsString(dbSchemaValue);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    byte[] valueBytes = value.getBytes();
    String etag = BlobUtils.getCRC(valueBytes);

    try
    {
      return new DBSchemaImpl(getKey(),
                              valueBytes,
                              System.currentTimeMillis(),
                              etag,
                              1);
    }
    catch (EspressoSchemaParseException e)
    {
      throw new RuntimeException("Unexpected schema parse exception", e);
    }

  }

  /**
   * Jackson-bound schema fields, exposed in the JSON under getter and setter names such as
   * numBuckets and partitionType.
   */
  protected static class EspressoDBSchemaBean
  {
    private EspressoSchemaType _schemaType;

    // required
    private String _name;
    private PartitionType _partitionType;
    private Integer _numBuckets;
    private Integer _rangeSize;
    private String _doc;
    private Integer _version;
    // optional
    private Boolean _enableDataConsistencyCheck;

    public EspressoDBSchemaBean()
    {
    }

    /**
     * Copy constructor used before editing a field. It requires name and version to be non-null;
     * finalizeConstruction ensures both for any bean held by a constructed DBSchemaImpl.
     */
    public EspressoDBSchemaBean(EspressoDBSchemaBean schemaBean)
    {
      _schemaType = schemaBean._schemaType;
      _name = new String(schemaBean._name);
      _partitionType = schemaBean._partitionType;
      _numBuckets =
          schemaBean._numBuckets != null ? new Integer(schemaBean._numBuckets) : null;
      _rangeSize =
          schemaBean._rangeSize != null ? new Integer(schemaBean._rangeSize) : null;
      _doc = schemaBean._doc != null ? new String(schemaBean._doc) : null;
      _version = new Integer(schemaBean._version);
      _enableDataConsistencyCheck =
          schemaBean._enableDataConsistencyCheck != null ? new Boolean(schemaBean._enableDataConsistencyCheck)
                                                        : null;
    }

    public void setSchemaType(EspressoSchemaType schemaType)
    {
      _schemaType = schemaType;
    }

    public EspressoSchemaType getSchemaType()
    {
      return _schemaType;
    }

    public void setName(String name)
    {
      _name = name;
    }

    public String getName()
    {
      return _name;
    }

    public PartitionType getPartitionType()
    {
      return _partitionType;
    }

    public void setPartitionType(PartitionType partitionType)
    {
      _partitionType = partitionType;
    }

    public Integer getNumBuckets()
    {
      return _numBuckets;
    }

    public void setNumBuckets(Integer numBuckets)
    {
      _numBuckets = numBuckets;
    }

    public Integer getRangeSize()
    {
      return _rangeSize;
    }

    public void setRangeSize(Integer rangeSize)
    {
      _rangeSize = rangeSize;
    }

    public void setDoc(String doc)
    {
      _doc = doc;
    }

    public String getDoc()
    {
      return _doc;
    }

    public void setVersion(Integer version)
    {
      _version = version;
    }

    public Integer getVersion()
    {
      return _version;
    }

    public Boolean getEnableDataConsistencyCheck()
    {
      return _enableDataConsistencyCheck;
    }

    public void setEnableDataConsistencyCheck(Boolean enableDataConsistencyCheck)
    {
      _enableDataConsistencyCheck = enableDataConsistencyCheck;
    }

    /**
     * Leaves out the consistency-check flag because equals treats null and TRUE as equal, and
     * hashing the flag would give such equal beans different hashes.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((_doc == null) ? 0 : _doc.hashCode());
      result = prime * result + ((_name == null) ? 0 : _name.hashCode());
      result = prime * result + ((_numBuckets == null) ? 0 : _numBuckets.hashCode());
      result =
          prime * result + ((_partitionType == null) ? 0 : _partitionType.hashCode());
      result = prime * result + ((_rangeSize == null) ? 0 : _rangeSize.hashCode());
      result = prime * result + ((_schemaType == null) ? 0 : _schemaType.hashCode());
      result = prime * result + ((_version == null) ? 0 : _version.hashCode());
      return result;
    }

    /**
     * Compares every field by value, with null equal only to null, except the consistency-check
     * flag.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (!(obj instanceof EspressoDBSchemaBean))
        return false;
      EspressoDBSchemaBean other = (EspressoDBSchemaBean) obj;
      if (_doc == null)
      {
        if (other._doc != null)
          return false;
      }
      else if (!_doc.equals(other._doc))
        return false;
      if (_name == null)
      {
        if (other._name != null)
          return false;
      }
      else if (!_name.equals(other._name))
        return false;
      if (_numBuckets == null)
      {
        if (other._numBuckets != null)
          return false;
      }
      else if (!_numBuckets.equals(other._numBuckets))
        return false;
      if (_partitionType == null)
      {
        if (other._partitionType != null)
          return false;
      }
      else if (!_partitionType.equals(other._partitionType))
        return false;
      if (_rangeSize == null)
      {
        if (other._rangeSize != null)
          return false;
      }
      else if (!_rangeSize.equals(other._rangeSize))
        return false;
      if (_schemaType == null)
      {
        if (other._schemaType != null)
          return false;
      }
      else if (!_schemaType.equals(other._schemaType))
        return false;
      if (_version == null)
      {
        if (other._version != null)
          return false;
      }
      else if (!_version.equals(other._version))
        return false;
      // a missing flag counts as enabled
      if (_enableDataConsistencyCheck != null
          || other._enableDataConsistencyCheck != null)
      {
        // Example: null against TRUE passes, null against FALSE fails, and FALSE against FALSE
        // passes through the final equals.
        if (_enableDataConsistencyCheck == null)
        {
          if (!other._enableDataConsistencyCheck)
            return false;
        }
        else if (other._enableDataConsistencyCheck == null)
        {
          if (!_enableDataConsistencyCheck)
            return false;
        }
        else if (!_enableDataConsistencyCheck.equals(other._enableDataConsistencyCheck))
          return false;
      }
      return true;
    }
  }

  /**
   * Jackson matches the JSON partition type text to these constant names.
   */
  protected static enum PartitionType {
    HASH, RANGE
  }
}
