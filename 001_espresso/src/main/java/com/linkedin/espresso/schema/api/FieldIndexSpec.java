/*
 * Describes how one document field is indexed in Lucene: the Field.Index mode and whether term
 * frequencies and positions are omitted. A spec comes from the constructor, from fromIndexType,
 * which hands out one of two shared presets by type name, or from fromString, which parses a
 * "key=value;key=value" string through stringToMap. toString writes the same form, so a spec whose
 * mode is one of the four that fromString accepts parses back to an equal object.
 */
package com.linkedin.espresso.schema.api;

import com.google.common.base.Joiner;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.lucene.document.Field;

public class FieldIndexSpec 
{
  // Predefined types
  public static final String ATTRIBUTE_TYPE = "attribute";
  /**
   * Type names accepted by fromIndexType; each one keys a preset in _fisMap.
   */
  public static final String TEXT_TYPE = "text";
  
  // Properties separator
  private static final String PROP_SEPARATOR = ";";
  /**
   * Together with PROP_SEPARATOR this sets the syntax written by toString and read by stringToMap,
   * e.g. "index=ANALYZED;omitTermFreqAndPositions=false".
   */
  private static final String KEY_VALUE_SEPARATOR="=";
  // Supported properties
  private static final String INDEX = "index";
  private static final String OMIT_TERM_FREQ_AND_POSITIONS = "omitTermFreqAndPositions";
  
  private final Field.Index _index;
  private final boolean _omitTermFreqAndPositions;
  
  /**
   * Filled once in the static block and wrapped read-only, so fromIndexType returns the same
   * shared instance on every call.
   */
  private static final Map<String, FieldIndexSpec> _fisMap;
  static 
  {
    Map<String,FieldIndexSpec> tmpMap = new HashMap<String, FieldIndexSpec>();
    // "text" is analyzed and keeps term frequencies and positions; "attribute" is indexed
    // unanalyzed and omits them.
    tmpMap.put(TEXT_TYPE, new FieldIndexSpec(Field.Index.ANALYZED_NO_NORMS, false));
    tmpMap.put(ATTRIBUTE_TYPE, new FieldIndexSpec(Field.Index.NOT_ANALYZED_NO_NORMS, true));
    // This map is to be used internally by class so lets make it unmodifiable 
    Map<String, FieldIndexSpec> umMap = UnmodifiableMap.decorate(tmpMap);
    _fisMap = umMap;
  }
     
  public FieldIndexSpec(Field.Index index, boolean omitTermFreqAndPositions)
  {
    // A null mode is rejected because equals, hashCode and toString all dereference _index.
    if(index==null)
    {
      throw new IllegalArgumentException("Unexpected null parameter value");
    }
    _index = index;
    _omitTermFreqAndPositions = omitTermFreqAndPositions;
  }
  
  public Field.Index getIndex()
  {
    return _index;
  }
  
  public boolean getOmitTermFreqAndPositions()
  {
    return _omitTermFreqAndPositions;
  }
  
  @Override
  public boolean equals(Object obj) 
  {
    if(obj==this)
    {
      return true;
    }
    if(!(obj instanceof FieldIndexSpec)) 
    {
      return false;
    }
    FieldIndexSpec fis = (FieldIndexSpec) obj;
    return _index.equals(fis.getIndex()) && _omitTermFreqAndPositions == fis.getOmitTermFreqAndPositions();
  }
  
  @Override
  public int hashCode()
  {
    int hash = 1;
    hash = hash * 31 + _index.hashCode();
    hash = hash * 31 + Boolean.valueOf(_omitTermFreqAndPositions).hashCode();
    return hash;
  }
  
  @Override
  public String toString()
  {
    List<String> props = new LinkedList<String>();
    // For the text preset this yields "index=ANALYZED_NO_NORMS;omitTermFreqAndPositions=false".
    props.add(INDEX + KEY_VALUE_SEPARATOR + _index);
    props.add(OMIT_TERM_FREQ_AND_POSITIONS + KEY_VALUE_SEPARATOR + Boolean.valueOf(_omitTermFreqAndPositions));
    return Joiner.on(PROP_SEPARATOR).join(props);
  }
  
  public static FieldIndexSpec fromString(String indexSpec) throws EspressoSchemaParseException
  {
    if(indexSpec == null)
    {
      throw new IllegalArgumentException("Index spec cannot be null");
    }
    // Without an index key the mode stays NO and the method returns null; without an omit key the
    // flag is false.
    Field.Index index = Field.Index.NO;
    boolean omitTfAndPositions = false;
    
    // Unknown keys are ignored
    Map<String, String> propMap = stringToMap(indexSpec);
    for(Map.Entry<String,String> entry : propMap.entrySet())
    {
       String key = entry.getKey();
       String value = entry.getValue();
       if(key.equals(INDEX))
       {
         // Matching is exact and case-sensitive against the enum names, and only these four modes
         // are accepted.
         if(value.equals(Field.Index.NOT_ANALYZED_NO_NORMS.toString()))
         {
           index = Field.Index.NOT_ANALYZED_NO_NORMS;
         }
         else if(value.equals(Field.Index.ANALYZED.toString()))
         {
           index = Field.Index.ANALYZED;
         }
         else if(value.equals(Field.Index.ANALYZED_NO_NORMS.toString()))
         {
           index = Field.Index.ANALYZED_NO_NORMS;
         }
         else if(value.equals(Field.Index.NOT_ANALYZED.toString()))
         {
           index = Field.Index.NOT_ANALYZED;
         }
         else
         {
           throw new EspressoSchemaParseException("Unknown value \"" + value + "\" for " + "\"" + key + "\"");
         }
       }
       else if(key.equals(OMIT_TERM_FREQ_AND_POSITIONS))
       {
         if(value.equals(Boolean.TRUE.toString()))
         {
           omitTfAndPositions = true;
         }
         else if(value.equals(Boolean.FALSE.toString()))
         {
           omitTfAndPositions = false;
         }
         else
         {
           throw new EspressoSchemaParseException("Unknown value \"" + value + "\" for " + "\"" + key + "\"");
         }
       }
    }
    // Example: "index=ANALYZED; omitTermFreqAndPositions=true" yields ANALYZED with omission on,
    // while "omitTermFreqAndPositions=true" alone yields null.
    return (index.equals(Field.Index.NO)) ? null : new FieldIndexSpec(index, omitTfAndPositions);
  }
  
  public static FieldIndexSpec fromIndexType(String indexType)
  {
    if(indexType==null)
    {
      throw new IllegalArgumentException("Index type cannot be null");
    }
    // Returns the shared preset, not a copy; an unknown name fails with IllegalArgumentException,
    // not a parse exception.
    FieldIndexSpec result = _fisMap.get(indexType);
    if(result != null)
    {
      return result;
    }
    throw new IllegalArgumentException("Unknown index type: " + indexType);
  }
  
  private static Map<String, String> stringToMap(String str) throws EspressoSchemaParseException
  {
    Map<String, String> properties = new HashMap<String, String>();
    // String.split drops trailing empty pieces, so a trailing ";" is tolerated, but empty input or
    // ";;" in the middle gives an empty entry that fails the pair check.
    String[] entries = str.split(PROP_SEPARATOR);
    for(String entry: entries)
    {
      String[] pair = entry.split(KEY_VALUE_SEPARATOR);
      // "a=b=c" fails with three parts, and "a=" fails with one because split drops the empty
      // value.
      if(pair.length != 2)
      {
        throw new EspressoSchemaParseException("Invalid property in: " + str + ". Meta properties should be specified in the form " + 
            "\"<prop1>" + KEY_VALUE_SEPARATOR + "<val1>" + PROP_SEPARATOR + "<prop2>" + KEY_VALUE_SEPARATOR +
            "<val2>" + PROP_SEPARATOR + "<prop3>" + KEY_VALUE_SEPARATOR + "<val3>" + "\"");  
      }
      // Keys and values are trimmed, and a repeated key keeps its last value.
      properties.put(pair[0].trim(), pair[1].trim());
    }
    return properties;
  }
}
