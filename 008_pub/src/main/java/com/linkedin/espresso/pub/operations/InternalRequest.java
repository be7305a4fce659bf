/*
 * Holds the method, database, table, key parts, headers, query parameters and body of one REST
 * request, and checks them before the request is used. All key parts live in one Object[]. Plain
 * values form a single-document key, nested arrays form multiget groups, and SortedMaps form map
 * keys. The same map objects are also tracked in _mapKeys, so they can be addressed by a 1-based
 * index. Typed header and query-parameter accessors route every value through ClientHeaderUtil
 * into two string maps, and ClientUriUtil builds the path from the database, table, keys and
 * parameters. The require* methods throw IllegalArgumentException when a needed part is absent;
 * requireContent also depends on the Content-Length header that setContent writes.
 */
package com.linkedin.espresso.pub.operations;

import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.Encoding;
import com.linkedin.espresso.pub.QOS;
import com.linkedin.espresso.pub.RoutingPolicy;
import com.linkedin.espresso.pub.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Data object representing the parameters of a request to Espresso via the Espresso rest interface.
 *
 */
class InternalRequest
{
    /**
     * A keyName equal to this constant makes setMapKeyValue only ensure that the map key at the
     * given index exists, and the map is left empty.
     */
    private static final String EMPTY_MAP_KEY = "";
    private String _method;
    private String _database;
    private String _table;
    /**
     * Ordered key parts. Each entry is a String, Integer, Long or Enum (other scalars passed to
     * setKeys are stored as their toString), an Object[] holding one multiget group, or a
     * SortedMap map key. A single array entry makes the whole key a multiget key.
     */
    private Object[] _keys;
    /**
     * The SortedMap instances that also sit in _keys, in their order there, so index 1 names the
     * first map key; null when there is none. Both lists hold the same objects, so entries written
     * through this list are part of the key in _keys.
     */
    private List<SortedMap<String, String>> _mapKeys;
    /**
     * Request body, held by reference; setContent keeps the Content-Length header equal to its
     * length.
     */
    private byte[] _content;

    /**
     * Set to the method by the single-argument constructor; the multi-argument constructors leave
     * it null unless setOperation is called later.
     */
    private String _operation;
    /**
     * The multi-argument constructors store the caller's maps themselves rather than copies, so
     * later changes on either side are shared.
     */
    private final Map<String, String> _headers;
    private final Map<String, String> _queryParameters;

    public void requireDatabase()
    {
        if (_database == null) {
            throw new IllegalArgumentException("database is required");
        }
    }

    public void requireTable()
    {
        if (_table == null) {
            throw new IllegalArgumentException("table is required");
        }
    }

    /**
     * Both a null key array and a zero-length key array are rejected; a key made only of map keys
     * still passes, since those maps are entries of _keys.
     */
    public void requireKey()
    {
        if ((_keys == null) || (_keys.length == 0)) {
            throw new IllegalArgumentException("key is required");
        }
    }

    /**
     * Passes only when a body, a Content-Length header and a Content-Type header are all present.
     * An empty body is accepted only when the Content-Type value starts with the Avro binary MIME
     * type; a zero-length body with any other content type throws. Calling setContent and
     * setContentType beforehand is what supplies the two headers checked here.
     */
    public void requireContent()
    {
        if ((_content == null) ||
            !_headers.containsKey("Content-Length") ||
            !_headers.containsKey("Content-Type") ||
            (_content.length == 0 &&
            !_headers.get("Content-Type").startsWith(ContentType.AVRO_BINARY.getMimeType())))
        {
            throw new IllegalArgumentException("content and content type are required");
        }
    }

    /**
     * Starts with empty, mutable header and parameter maps and uses the method name as the
     * operation; setMethod throws for anything but the five supported verbs.
     */
    public InternalRequest(String method) {
        this._headers = new HashMap<String, String>();
        this._queryParameters = new HashMap<String, String>();
        setMethod(method);
        setOperation(method);
    }

    /**
     * Copy constructor. Keys go through deepCloneKeys, headers and parameters into new HashMaps,
     * and the body through Arrays.copyOf. As a result, edits to one request's keys, map keys,
     * headers, parameters or body do not reach the other. Key parts that are not String, Integer,
     * Long or Enum become strings in the copy.
     */
    public InternalRequest(InternalRequest request) {
        this._method = request._method;
        this._database = request._database;
        this._table = request._table;
        this._keys = request.deepCloneKeys();
        this._headers = new HashMap<String, String>(request._headers);
        this._queryParameters = new HashMap<String, String>(request._queryParameters);
        this._operation = request._operation;
        // _mapKeys must reference the cloned map objects, not the source's. Each source map is
        // therefore located in request._keys by identity, and the map at the same position in the
        // cloned array is taken. This works because deepCloneKeys keeps every part at its
        // position.
        if (request._mapKeys != null) {
             _mapKeys = new ArrayList<SortedMap<String, String>>();
             for (int mapIdx = 0; mapIdx < request._mapKeys.size(); mapIdx++)
             {
                 SortedMap<String, String> map = request._mapKeys.get(mapIdx);
                 // find the index of the map, so we can cheaply populate the clone
                 for (int i = 0; i < this._keys.length; i++)
                 {
                     if (map == request._keys[i])
                     {
                         // found it
                         _mapKeys.add((SortedMap<String, String>) _keys[i]);
                     }
                 }
             }
        }
        if (request._content == null) {
            this._content = null;
        }
        else {
            this._content = Arrays.copyOf(request._content, request._content.length);
        }
    }

    /**
     * Builds a single-document or multiget request, and giving both key and multigetKeys is
     * rejected before anything is set. When both are null, no key is set at all. The header and
     * query maps are assigned only after the setters, which works because setKey and
     * setMultigetKeys touch neither map.
     */
    public InternalRequest(String method,
                            String database,
                            String table,
                            String[] key,
                            String[][] multigetKeys,
                            Map<String, String> headers,
                            Map<String, String> queryParameters)
    {
        if (key != null && multigetKeys != null) {
            throw new IllegalArgumentException("Cannot specify both key and multigetKeys" +
                    " for the same request.");
        }

        setMethod(method);
        setDatabase(database);
        setTable(table);
        setKey(key);
        setMultigetKeys(multigetKeys);
        this._queryParameters = queryParameters;
        this._headers = headers;
    }

    /**
     * Builds a request from mixed key parts via setKeys, which throws on a null or empty array, so
     * this constructor requires at least one key part.
     */
    public InternalRequest(String method,
                            String database,
                            String table,
                            Object[] keys,
                            Map<String, String> headers,
                            Map<String, String> queryParameters)
    {
        setMethod(method);
        setDatabase(database);
        setTable(table);
        setKeys(keys);
        this._queryParameters = queryParameters;
        this._headers = headers;
    }

    /**
     * True as soon as any key part is an array; this is what separates a multiget key from a
     * single-document key throughout the class.
     */
    private boolean hasMultiKeys() {
        if (_keys != null)
        {
            for(Object o : _keys)
            {
                if(o.getClass().isArray())
                {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Keeps String, Integer, Long and Enum values as they are and replaces any other value with
     * its toString. For example, a Double 1.5 is stored as the string "1.5".
     */
    private static Object immutable(Object obj)
    {
        if(obj instanceof String || obj instanceof Integer || obj instanceof Long || obj instanceof Enum)
        {
            return obj;
        }
        else
        {
            return (obj.toString());
        }
    }
    /**
     * Copies _keys one level down. Each array part gets a new array whose elements pass through
     * immutable, each SortedMap becomes a new TreeMap with the same entries, and scalar parts pass
     * through immutable. Positions are kept, which the copy constructor relies on to match map
     * keys. Returns null when no key is set.
     */
    public Object[] deepCloneKeys()
    {
        if(_keys == null)
        {
            return null;
        }
        else
        {
            Object[] object_key = _keys.clone();
            for(int i=0; i<object_key.length; i++)
            {
                if(object_key[i].getClass().isArray())
                {
                    Object[] sub_key = ((Object[])object_key[i]).clone();
                    for(int j=0; j<sub_key.length; j++)
                    {
                        sub_key[j]=immutable(sub_key[j]);
                    }
                    object_key[i] = sub_key;
                }
                else
                {
                    if(object_key[i] instanceof SortedMap)
                    {
                        object_key[i] = new TreeMap< String, String>((SortedMap<String, String>)object_key[i]);
                    }
                    else
                    {
                        object_key[i] = immutable(object_key[i]);
                    }
                }
            }
            return object_key;
        }
    }
    /**
     * Read-only view of the live header map; later header changes on this request are visible
     * through it.
     */
    public Map<String, String> getHeaders()
    {
        return Collections.unmodifiableMap(_headers);
    }

    /**
     * Adds or replaces each given header directly, without any ClientHeaderUtil formatting.
     */
    public void putAllHeaders(Map<String, String> headers)
    {
        this._headers.putAll(headers);
    }

    public Map<String, String> getQueryParameters()
    {
        return Collections.unmodifiableMap(_queryParameters);
    }

    public void putAllQueryParameters(Map<String, String> queryParameters)
    {
        this._queryParameters.putAll(queryParameters);
    }

    /**
     * Hands the database, table, all key parts including map keys, and the query parameters to
     * ClientUriUtil.buildPath. Unlike toString, a null database is passed through as null.
     */
    public String getUriPath()
    {
        return ClientUriUtil.buildPath(_database, _table, _keys, _queryParameters);
    }

    /**
     * @return database name (may be {@code null})
     */
    public String getDatabase()
    {
        return _database;
    }

    /**
     * Set database name in the request.
     * @param database database name
     * @see #requireDatabase
     */
    public void setDatabase(String database)
    {
        _database = database;
    }

    /**
     * @return document collection/schema name (may be {@code null})
     */
    public String getTable()
    {
        return _table;
    }

    /**
     * Set document collection/schema name in the request.
     * @param table table name
     * @see #requireTable
     */
    public void setTable(String table)
    {
        _table = table;
    }

    /**
     * URL unescaped key parts.
     * @return key parts (may be {@code null})
     */
    public String[] getKey()
    {
        // A multiget key has no single-document form, so null is returned rather than a partial
        // key.
        if (_keys == null || hasMultiKeys()){
            return null;
        }
        else{
            // Trailing map keys are not part of the returned key.
            int length = _keys.length;
            while(length >0 && _keys[length-1] instanceof Map<?,?>){
                --length;
            }
            // For example, parts ["a", 7, {x=1}] yield ["a", "7"]. A map key placed before a plain
            // part would instead be rendered here with its toString.
            String[] key = new String[length];
            for(int i=0;i < length; i++){
                key[i] = _keys[i].toString();
            }
            return key;
        }
    }

    /**
     * Set document key in the request.
     * @param key document key parts, each part cannot be {@code null}
     * @see #requireKey
     */
    public void setKey(String... key)
    {
        Object[] keys = null;
        // A zero-length array, or an array holding just one null, is treated the same as passing
        // null.
        if (key != null && key.length == 0)
        {
            key = null;
        }
        if (key != null && key.length == 1 && key[0] == null)
        {
            key = null;
        }
        if (key == null)
        {
            // Clearing the key leaves an existing multiget key in place; only a single-document
            // key is dropped.
            if ( hasMultiKeys() )
            {
                return;
            }
            else
            {               
                keys = null;
            }
        }
        else
        {
            keys = new Object[key.length];

            for (int i = 0; i < key.length; ++i) {
                String k = key[i];
                // A null among several parts is an error, unlike the lone null handled above.
                if (k == null) {
                    throw new IllegalArgumentException("Key cannot have null parts.");
                }
                keys[i] = k;
            }
        }
        
        _keys = keys;
        // The new key array has no map keys, so each old map key is appended again after the new
        // parts, in the same order, as a fresh TreeMap holding the old entries. For example, old
        // parts ["a", {x=1}] with setKey("b", "c") give ["b", "c", {x=1}]. Entries are copied as
        // stored, already escaped, so they are not escaped a second time.
        if(_mapKeys != null)
        {
            List<SortedMap<String, String>> oldMap = _mapKeys;
            _mapKeys = null;
            for (int i=0; i<oldMap.size(); i++)
            {
                // Reset the mapKeys list in keys[]
                addMapKeyIfNotExist(i+1);
                _mapKeys.get(i).putAll(oldMap.get(i));
            }

        }
    }

    /**
     * Replaces every key part at once, and here map keys may sit at any position. Arrays are
     * copied one level with immutable elements. Maps are copied into new TreeMaps with keys and
     * values taken by toString, without the escaping setMapKeyValue applies. Other parts go
     * through immutable. _mapKeys is rebuilt from the maps found, in order.
     */
    public void setKeys(Object[] key)
    {
        if(key == null || key.length == 0)
        {
                throw new IllegalArgumentException("key cannot be an empty array");
        }
        Object[] keys = new Object[key.length];
        List<SortedMap<String, String>> keyMaps = new ArrayList<SortedMap<String, String>>();
        for(int i=0; i<keys.length ; i++)
        {
            if(key[i].getClass().isArray())
            {
                Object[] sourceKey = (Object[])key[i];
                Object[] targetKey = new Object[sourceKey.length];
                for(int j=0;j<sourceKey.length;j++)
                {
                    targetKey[j] = immutable(sourceKey[j]);
                }
                keys[i] = targetKey;
            }
            else if(key[i] instanceof Map)
            {
                SortedMap<String, String> keyMap = new TreeMap<String, String>();
                for(Map.Entry<?, ?> entry: ((Map<?,?>)key[i]).entrySet())
                {
                    keyMap.put(entry.getKey().toString(), entry.getValue().toString());
                }
                keys[i] = keyMap;
                keyMaps.add(keyMap);
            }
            else
            {
                keys[i] = immutable(key[i]);
            }
        }
        _keys = keys;
        // Stored as null when no map was found, which equals and hashCode distinguish from an
        // empty list.
        _mapKeys = keyMaps.size() > 0 ? keyMaps : null;
    }

    /**
     * Makes sure a map key exists at the 1-based mapIdx. Indexes already present are left alone,
     * and only the next index can be added. With two map keys, mapIdx 3 appends a new empty
     * TreeMap to both _keys and _mapKeys, while mapIdx 4 throws. The new map always goes after
     * every existing key part.
     */
    private void addMapKeyIfNotExist(int mapIdx)
    {
        if (_mapKeys == null) {
            _mapKeys = new ArrayList<SortedMap<String, String>>();
        }

        if (_mapKeys.size() >= mapIdx) {
            // There is already a map key at mapIdx.
            return;
        }

        if (_mapKeys.size() + 1 != mapIdx) {
            // something very wrong
            throw new IllegalArgumentException("Cannot add map key index " + mapIdx
                    + ". Currently only have " + _mapKeys.size() + " keys");
        }

        // add a new map key
        _keys = Arrays.copyOf(_keys, _keys.length + 1);
        SortedMap<String, String> mapKey = new TreeMap<String, String>();
        _keys[_keys.length-1] = mapKey;
        _mapKeys.add(mapKey);
    }

    /**
     * Adds one entry to the 1-based map key mapIdx, creating that map if mapIdx is the next index.
     * Name and value are escaped for ':', ';' and ',' before being stored, so entries added here
     * are kept in escaped form.
     */
    public void setMapKeyValue(int mapIdx, String keyName, String keyValue)
    {
        if (keyName == null || keyValue == null)
        {
            throw new IllegalArgumentException("keyName and keyValue must not be null");
        }
        // The empty name adds no entry; it only creates the map, which is how an empty map key is
        // expressed.
        if (keyName.equals(EMPTY_MAP_KEY))
        {
            addMapKeyIfNotExist(mapIdx);
            return;
        }
        // Names must begin with a character that may start a Java identifier, so "1a" or "-x" is
        // rejected. The length test cannot fail here because the empty name has already returned
        // above.
        if (keyName.length() <= 0 ||
            !Character.isJavaIdentifierStart(keyName.charAt(0)))
        {
            throw new IllegalArgumentException("Invalid keyName: " + keyName);
        }

        // Escaper for the three listed characters; an IOException while escaping is reported as
        // IllegalArgumentException.
        StringUtil stringUtil = new StringUtil(":;,");

        String escapedKeyName = null;
        String escapedKeyValue = null;

        try
        {
            escapedKeyName = stringUtil.escape(keyName);
            escapedKeyValue = stringUtil.escape(keyValue);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Invalid keyName or keyValue: " + keyName + " " + keyValue);
        }

        // The map is created only after validation and escaping succeed, so a rejected entry adds
        // no map key.
        addMapKeyIfNotExist(mapIdx);

        _mapKeys.get(mapIdx - 1).put(escapedKeyName, escapedKeyValue);
    }

    /**
     * Replaces the whole contents of map key mapIdx. The map is created if needed and cleared,
     * then each entry goes through setMapKeyValue for validation and escaping. If one entry is
     * rejected, the entries added before it stay and the rest are missing. An empty values map
     * leaves an empty map key.
     */
    public void setMapKeyValues(int mapIdx, Map<String, String> values)
    {
        if (values == null)
        {
            throw new IllegalArgumentException("Tried to set null map key at index " + mapIdx);
        }

        addMapKeyIfNotExist(mapIdx);
 
        _mapKeys.get(mapIdx-1).clear();
        for(Map.Entry<String, String> entry : values.entrySet())
        {
            setMapKeyValue(mapIdx, entry.getKey(), entry.getValue());
        }
        
    }

    /**
     * Returns a read-only view of the 1-based map key idx; names and values set through
     * setMapKeyValue appear in escaped form.
     */
    public SortedMap<String, String> getMapKey(int idx)
    {
        if (idx < 1)
        {
            throw new IllegalArgumentException("Index [" + idx + "] cant be < 1");
        }

        if (idx > _mapKeys.size())
        {
            throw new IllegalArgumentException("Cant fetch mapkey index [" + idx + "]. Number of mapkeys set is " + _mapKeys.size());
        }

        return Collections.unmodifiableSortedMap(_mapKeys.get(idx-1));
    }

    /**
     * URL unescaped key parts.
     * If the _keys are single dimentional, this will return a 2 dimentional array, but the inner dimension will
     * only have one element.
     * @return multiget key parts (may be {@code null})
     */
    public String[][] getMultigetKeys()
    {
        // Only keys with at least one array part count as multiget keys; a plain single-document
        // key gives null here.
        if (_keys == null || !hasMultiKeys()){
            return null;
        }
        else{
            // Trailing map keys are not part of the returned keys.
            int length = _keys.length;
            while(length >0 && _keys[length-1] instanceof Map<?,?>){
                --length;
            }
            
            // Array parts become String[] via the toString of each element, and plain parts become
            // one-element arrays. For example, [["a", "b"], "c", {x=1}] gives [["a", "b"], ["c"]].
            String[][] key = new String[length][];
            for(int i=0;i < length; i++){
                if(_keys[i].getClass().isArray()){
                    Object[] subKey = (Object[])_keys[i];
                    key[i] = new String[((Object[])_keys[i]).length];
                    for(int j = 0; j<subKey.length; j++)
                    {
                        key[i][j] = subKey[j].toString();
                    }
                }
                else{
                    key[i] = new String[1];
                    key[i][0] = _keys[i].toString();
                }
            }
            return key;
        }
    }

    /**
     * Set document multi key in the request.
     * @param multigetKeys  multi key parts, each part cannot be {@code null}
     */
    public void setMultigetKeys(String[] ... multigetKeys)
    {
        // A single null group and a zero-length argument both mean no multiget key.
        if (multigetKeys != null && multigetKeys.length == 1 && multigetKeys[0] == null)
        {
            multigetKeys = null;
        }
        if (multigetKeys != null && multigetKeys.length == 0)
        {
            multigetKeys = null;
        }
        Object[] keys = null;
        if (multigetKeys != null)
        {
            keys = new Object[multigetKeys.length];
            for (int i = 0; i < keys.length; ++i) {
                String[] mk = multigetKeys[i];
                if (mk == null) {
                    throw new IllegalArgumentException("multigetKeys cannot have null elements");
                }
                for(String k : mk)
                {
                    if (k == null) {
                        throw new IllegalArgumentException("multigetKeys cannot have null elements");
                    }
                }
                // The caller's inner array is stored as is, not copied.
                keys[i] = mk;
            }
        }
        // A null argument clears the key only when it is currently a multiget key, and a
        // single-document key is left as it is. When the key is replaced, existing map keys are
        // appended again after the new groups, as in setKey.
        if(hasMultiKeys() || keys != null)
        {
            _keys = keys;
            if(_mapKeys != null)
            {
            List<SortedMap<String, String>> oldMap = _mapKeys;
            _mapKeys = null;
                for (int i = 0; i < oldMap.size(); i++)
                {
                    // Reset the mapKeys list;
                    addMapKeyIfNotExist(i + 1);
                    _mapKeys.get(i).putAll(oldMap.get(i));
                }
            }
        }
    }

    /**
     * Set the preferred content format for the response.
     *
     * @param acceptType
     * @param schemaVersion optional
     */
    public void setAcceptType(EnumSet<ContentType> acceptType, int schemaVersion)
    {
        // Yields a suffix such as ";schema_version=2", which is passed to ClientHeaderUtil along
        // with the type set.
        String versionSuffix = ";schema_version=" + schemaVersion;
        ClientHeaderUtil.setParameter(_headers, "Accept", acceptType , versionSuffix);
    }

    /**
     * Set the preferred content format for the response.
     *
     * @param acceptType
     */
    public void setAcceptType(EnumSet<ContentType> acceptType)
    {
        ClientHeaderUtil.setParameter(_headers, "Accept", acceptType);
    }

    /**
     * Set an acceptable preferred content format for the response.
     *
     * @param acceptType
     * @param schemaVersion optional
     */
    public void setAcceptType(ContentType acceptType, int schemaVersion)
    {
        // Builds a single value of the form "<content type>;schema_version=<version>" from the
        // enum's toString.
        String acceptParameter = acceptType + ";schema_version=" + schemaVersion;
        ClientHeaderUtil.setParameter(_headers, "Accept", acceptParameter);
    }

    /**
     * Set an acceptable preferred content format for the response.
     *
     * @param acceptType
     */
    public void setAcceptType(ContentType acceptType)
    {
        ClientHeaderUtil.setParameter(_headers, "Accept", EnumSet.of(acceptType));
    }

    /**
     * Reads the schema version from the first Accept value only. Returns -1 when there is no
     * Accept value or that value has no schema_version parameter.
     */
    public int getAcceptSchemaVersion()
    {
        List<String> hdrVal = ClientHeaderUtil.readParameterStrings(_headers, "Accept");
        if (hdrVal.isEmpty())
        {
            return -1;
        }
        String val = hdrVal.get(0);
        return getSchemaVersion(val);
    }

    /**
     * Get the list of preferred content formats for the response
     */
    public EnumSet<ContentType> getAcceptType()
    {
        // Each value's parameters are cut off before it is mapped to a ContentType, so a version
        // suffix does not change the result, and duplicates collapse in the set.
        List<String> vals = ClientHeaderUtil.readParameterStrings(_headers, "Accept");
        EnumSet<ContentType> set = EnumSet.noneOf(ContentType.class);
        for (String s : vals)
        {
            set.add(getContentType(s));
        }
        return set;
    }

    /**
     * Add an acceptable preferred content format.
     *
     * @param acceptType
     * @deprecated
     */
    @Deprecated
    public void addAcceptType(ContentType acceptType)
    {
        // The current Accept types are read, the new one is added, and the header is rewritten
        // from the resulting type set, which carries no schema_version parameters.
        EnumSet<ContentType> v = getAcceptType();
        v.add(acceptType);
        ClientHeaderUtil.setParameter(_headers, "Accept", v);
    }

    public void setAcceptEncoding(EnumSet<Encoding> acceptEncoding)
    {
        ClientHeaderUtil.setParameter(_headers, "Accept-Encoding", acceptEncoding);
    }

    public void setAcceptEncoding(Encoding acceptEncoding)
    {
        ClientHeaderUtil.setParameter(_headers, "Accept-Encoding", EnumSet.of(acceptEncoding));
    }

    public EnumSet<Encoding> getAcceptEncoding()
    {
        // Each listed value is mapped through Encoding.forType, and repeated encodings collapse in
        // the set.
        List<String> vals = ClientHeaderUtil.readParameterStrings(_headers, "Accept-Encoding");
        EnumSet<Encoding> set = EnumSet.noneOf(Encoding.class);
        for (String s : vals)
        {
            set.add(Encoding.forType(s));
        }
        return set;
    }

    @Deprecated
    public void addAcceptEncoding(Encoding acceptEncoding)
    {
        // Merges the new encoding into the current set and writes the whole set back.
        EnumSet<Encoding> v = getAcceptEncoding();
        v.add(acceptEncoding);
        ClientHeaderUtil.setParameter(_headers, "Accept-Encoding", v);
    }

    public void setIfModifiedSince(Date ifModifiedSince)
    {
        ClientHeaderUtil.setParameter(_headers, "If-Modified-Since", ifModifiedSince);
    }

    public Date getIfModifiedSince()
    {
        return ClientHeaderUtil.readParameterDate(_headers, "If-Modified-Since");
    }

    public void setIfNotModifiedSince(Date ifNotModifiedSince)
    {
        ClientHeaderUtil.setParameter(_headers, "If-Unmodified-Since", ifNotModifiedSince);
    }

    public Date getIfNotModifiedSince()
    {
        return ClientHeaderUtil.readParameterDate(_headers, "If-Unmodified-Since");
    }

    public void setIfNoneMatchEtag(List<String> ifNoneMatchEtag)
    {
        ClientHeaderUtil.setParameter(_headers, "If-None-Match", ifNoneMatchEtag);
    }

    public void setIfNoneMatchEtag(String ifNoneMatchEtag)
    {
        ClientHeaderUtil.setParameter(_headers, "If-None-Match", ifNoneMatchEtag);
    }

    @Deprecated
    public void addIfNoneMatchEtag(String ifNoneMatchEtag)
    {
        // Reads the current If-None-Match values, appends the new etag and writes the full list
        // back, so earlier etags are kept.
        List<String> v = ClientHeaderUtil.readParameterStrings(_headers, "If-None-Match");
        v.add(ifNoneMatchEtag);
        ClientHeaderUtil.setParameter(_headers, "If-None-Match", v);
    }

    public List<String> getIfNoneMatchEtag()
    {
        return ClientHeaderUtil.readParameterStrings(_headers, "If-None-Match");
    }

    public void setIfMatchEtag(String ifMatchEtag)
    {
        ClientHeaderUtil.setParameter(_headers, "If-Match", ifMatchEtag);
    }

    public String getIfMatchEtag()
    {
        return ClientHeaderUtil.readParameterString(_headers, "If-Match");
    }

    public void setResponseMetricsRequested(Boolean responseMetricsRequested)
    {
        ClientHeaderUtil.setParameter(_headers, "X-ESPRESSO-Return-Metrics", responseMetricsRequested);
    }

    public boolean isResponseMetricsRequested()
    {
        // A missing header reads as false; otherwise Boolean.valueOf gives true only for "true" in
        // any letter case.
        String s = ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-Return-Metrics");
        return s != null ? Boolean.valueOf(s) : false;
    }

    public void setReturnContent(Boolean returnContent)
    {
        ClientHeaderUtil.setParameter(_headers, "X-ESPRESSO-Return-Content", returnContent);
    }

    public boolean isReturnContent()
    {
        String s = ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-Return-Content");
        return s != null ? Boolean.valueOf(s) : false;
    }

    public void setRequestTimeoutMillis(int timeoutMillis)
    {
        // Stored from an Integer; the getter reads it back as a Long.
        ClientHeaderUtil.setParameter(_headers, "X-ESPRESSO-Request-Timeout", Integer.valueOf(timeoutMillis));
    }

    public Long getRequestTimeoutMillis()
    {
        return ClientHeaderUtil.readParameterLong(_headers, "X-ESPRESSO-Request-Timeout");
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void setStatsRequested(Boolean statsRequested)
    {
        ClientHeaderUtil.setParameter(_headers, "X-ESPRESSO-Return-Stats", statsRequested);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public boolean isStatsRequested()
    {
        String s = ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-Return-Stats");
        return s != null ? Boolean.valueOf(s) : false;
    }

    // Query Parameter helper methods

    public void setQuery(String query)
    {
        ClientHeaderUtil.setParameter(_queryParameters, "query", query);
    }

    public String getQuery()
    {
        return ClientHeaderUtil.readParameterString(_queryParameters, "query");
    }

    public void setCount(Integer count)
    {
        ClientHeaderUtil.setParameter(_queryParameters, "count", count);
    }

    public Integer getCount()
    {
        // Absent gives null. A stored value that is not a decimal integer makes Integer.valueOf
        // throw NumberFormatException, and getStart works the same way.
        String value = ClientHeaderUtil.readParameterString(_queryParameters, "count");
        return value != null ? Integer.valueOf(value) : null;
    }

    public void setStart(Integer start)
    {
        ClientHeaderUtil.setParameter(_queryParameters, "start", start);
    }

    public Integer getStart()
    {
        String value = ClientHeaderUtil.readParameterString(_queryParameters, "start");
        return value != null ? Integer.valueOf(value) : null;
    }

    public void setSort(String sort)
    {
        ClientHeaderUtil.setParameter(_queryParameters, "sort", sort);
    }

    public String getSort()
    {
        return ClientHeaderUtil.readParameterString(_queryParameters, "sort");
    }

    public void setQueryProcessor(String queryProcessor)
    {
        ClientHeaderUtil.setParameter(_queryParameters, "queryProcessor", queryProcessor);
    }

    public String getQueryProcessor()
    {
        return ClientHeaderUtil.readParameterString(_queryParameters, "queryProcessor");
    }

    // Content helper methods


    public void setContentType(ContentType contentType, int schemaVersion)
    {
        // A null contentType passes null to ClientHeaderUtil instead of a value. Otherwise the
        // value carries a schema_version parameter that getContentSchemaVersion reads back.
        String s = null;
        if (contentType != null)
        {
            s = contentType.toString() + ";schema_version=" + schemaVersion;
        }
        ClientHeaderUtil.setParameter(_headers, "Content-Type", s);
    }

    public void setContentType(ContentType contentType)
    {
        String s = null;
        if (contentType != null)
        {
            s = contentType.toString();
        }
        ClientHeaderUtil.setParameter(_headers, "Content-Type", s);
    }

    public ContentType getContentType()
    {
        // Parameters after ';' are dropped before the type lookup.
        String hdrVal = ClientHeaderUtil.readParameterString(_headers, "Content-Type");
        if (hdrVal == null) return null;
        return getContentType(hdrVal);
    }

    public int getContentSchemaVersion()
    {
        String hdrVal = ClientHeaderUtil.readParameterString(_headers, "Content-Type");
        // Gives -1 when there is no Content-Type value or it has no schema_version parameter.
        if (hdrVal == null) return -1;
        return getSchemaVersion(hdrVal);
    }

    /**
     * The array is kept by reference, not copied, and Content-Length is kept in step with it:
     * removed for null, otherwise set to the length (for example "0" for an empty array).
     * requireContent looks for this header.
     */
    public void setContent(byte[] content)
    {
        _content = content;
        if (content == null)
        {
            _headers.remove("Content-Length");
        }
        else
        {
            _headers.put("Content-Length", "" + content.length);
        }
    }

    public byte[] getContent()
    {
        // Returns the stored array itself, so changing its bytes alters the body while
        // Content-Length stays as it was.
        return _content;
    }

    public void setHeader(String name, String value)
    {
        ClientHeaderUtil.setParameter(_headers, name, value);
    }

    public void setHeader(String name, Date value)
    {
        ClientHeaderUtil.setParameter(_headers, name, value);
    }

    public void setExpires(Date expirationDate)
    {
        ClientHeaderUtil.setParameter(_headers, "Expires", expirationDate);
    }

    public Date getExpires()
    {
        return ClientHeaderUtil.readParameterDate(_headers, "Expires");
    }

    public QOS getQOS()
    {
        // Reads back the enum name stored by setQOS. A value that is not a QOS constant name makes
        // QOS.valueOf throw IllegalArgumentException.
        String s = ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-QOS");
        return s != null ? QOS.valueOf(s) : null;
    }

    public void setQOS(QOS qos)
    {
        ClientHeaderUtil.setParameter(_headers, "X-ESPRESSO-QOS", qos == null ? null : qos.name());
    }

    public String getMethod()
    {
        return _method;
    }

    public void setMethod(String method)
    {
        // Accepts exactly GET, PUT, POST, DELETE and HEAD, compared case-sensitively, so both null
        // and "get" are rejected.
        if(!"GET".equals(method) &&
           !"PUT".equals(method) &&
           !"POST".equals(method) &&
           !"DELETE".equals(method) &&
           !"HEAD".equals(method))
        {
            throw new IllegalArgumentException("Invalid method (" + method +")");
        }

        this._method = method;
    }

    public void setRoutingPolicy(RoutingPolicy routingPolicy)
    {
        ClientHeaderUtil.setParameter(_headers, "X-ESPRESSO-Routing-Policy",
                routingPolicy != null ? routingPolicy.name() : null);
    }

    public RoutingPolicy getRoutingPolicy()
    {
        String routingPolicy =
                ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-Routing-Policy");
        // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
        // RoutingPolicy constant.
        return routingPolicy != null ? RoutingPolicy.valueOf(routingPolicy) : null;
    }

    public void setRequestId(String requestId)
    {
        ClientHeaderUtil.setParameter(_headers, "X-ESPRESSO-Request-Id", requestId);
    }

    public String getRequestId()
    {
        return ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-Request-Id");
    }

    public void setOperation(String operation) {
        // Rejects null, so this setter never leaves the operation null.
        if (operation == null) {
            throw new IllegalArgumentException("Operation must be non-null.");
        }
        this._operation = operation;
    }

    public String getOperation() {
        return this._operation;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(_method).append(" request.");
        // A null database is shown as "*" in the printed path, and headers follow as "; name:
        // value" pairs in HashMap order.
        sb.append(" URI: ").append(
                ClientUriUtil.buildPath(_database != null ? _database : "*",
                                      _table,
                                      _keys,
                                      _queryParameters));

        for (Map.Entry<String, String> header : _headers.entrySet())
        {
            sb.append("; ").append(header.getKey()).append(": ").append(header.getValue());
        }

        return sb.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same fields as equals. Content is hashed by value and keys deeply, so nested
        // arrays and map keys contribute their contents.
        result = prime * result + Arrays.hashCode(_content);
        result = prime * result + ((_database == null) ? 0 : _database.hashCode());
        result = prime * result + ((_headers == null) ? 0 : _headers.hashCode());
        result = prime * result + Arrays.deepHashCode(_keys);
        result = prime * result + ((_mapKeys == null) ? 0 : _mapKeys.hashCode());
        result = prime * result + ((_method == null) ? 0 : _method.hashCode());
        result =
                prime * result + ((_queryParameters == null) ? 0 : _queryParameters.hashCode());
        result =
                prime * result + ((_table == null) ? 0 : _table.hashCode());
        result =
                prime * result + ((_operation == null) ? 0 : _operation.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the same fields hashCode uses. Content and key parts are compared by contents,
        // so two requests built separately from equal arrays are equal.
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        InternalRequest other = (InternalRequest) obj;
        if (!Arrays.equals(_content, other._content)) return false;
        if (_database == null) {
            if (other._database != null) return false;
        }
        else if (!_database.equals(other._database)) return false;
        if (_headers == null) {
            if (other._headers != null) return false;
        }
        else if (!_headers.equals(other._headers)) return false;
        if (!Arrays.deepEquals(_keys, other._keys)) return false;
        if (_mapKeys == null) {
            if (other._mapKeys != null) return false;
        }
        else if (!_mapKeys.equals(other._mapKeys)) return false;
        if (_method == null) {
            if (other._method != null) return false;
        }
        else if (!_method.equals(other._method)) return false;
        if (_queryParameters == null) {
            if (other._queryParameters != null) return false;
        }
        else if (!_queryParameters.equals(other._queryParameters)) return false;
        if (_table == null) {
            if (other._table != null) return false;
        }
        else if (!_table.equals(other._table)) return false;
        if (_operation == null) {
            if (other._operation != null) return false;
        }
        else if (!_operation.equals(other._operation)) return false;
        return true;
    }

    /**
     * Takes the part before the first ';' as the media type; for example, "type;schema_version=3"
     * is looked up as "type".
     */
    private static ContentType getContentType(String hdrVal)
    {
        String typeStr;
        if (hdrVal.contains(";"))
        {
            String[] splits = hdrVal.split(";");
            typeStr = splits[0];
        }
        else
        {
            typeStr = hdrVal;
        }
        return ContentType.forType(typeStr);
    }

    /**
     * Scans the ';'-separated parts for the first that splits on '=' into exactly two pieces named
     * schema_version, trimming spaces around name and value; "type; schema_version = 4" gives 4. A
     * value without ';' gives -1, and a non-numeric version makes Integer.parseInt throw
     * NumberFormatException.
     */
    private static int getSchemaVersion(String hdrVal)
    {
        if (hdrVal.contains(";"))
        {
            String[] typeParams = hdrVal.split(";");
            for (String typeParam : typeParams)
            {
                String[] kv = typeParam.split("=");
                if (kv.length == 2)
                {
                    String k = kv[0].trim();
                    String v = kv[1].trim();
                    if (k.equals("schema_version"))
                    {
                        return Integer.parseInt(v);
                    }
                }
            }
        }
        return -1;
    }

}
