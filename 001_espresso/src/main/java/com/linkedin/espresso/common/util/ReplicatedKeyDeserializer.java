/*
 * Splits a serialized composite key into one string per key part, using the table schema's key
 * part types to know each field's width. getKeyParts returns null unless setTableSchema found a
 * width for every part, which isValid reports.
 */
package com.linkedin.espresso.common.util;

import com.linkedin.espresso.schema.api.KeyPartType;
import com.linkedin.espresso.schema.api.TableSchema;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/* key schema code */
public class ReplicatedKeyDeserializer
{
  private TableSchema _tbl;
  private List<KeyPartType> _keyPartTypes;
  private int[] _fieldLens;
  private boolean valid = false;

  private static final Logger LOG=Logger.getLogger(ReplicatedKeyDeserializer.class.getName());

  public ReplicatedKeyDeserializer(TableSchema tbl) {
    setTableSchema(tbl);
  }

  public void setTableSchema(TableSchema tbl)
  {
    // valid is cleared first so that an unsupported type, which makes getFieldLen throw, leaves
    // the object invalid with later widths unset.
    valid = false;
    _tbl = tbl;
    _keyPartTypes = tbl.getKeyPartTypes();
    _fieldLens = new int[_keyPartTypes.size()];

    for(int i=0;i<_fieldLens.length;i++)
    {
      try
      {
        KeyPartType t = _keyPartTypes.get(i);
        _fieldLens[i] = getFieldLen(t);
      }
      catch (Exception e)
      {
        return;
      }
    }
    valid = true;
  }

  public boolean isValid()
  {
    return valid;
  }

  public int getFieldLen(KeyPartType t)
  {
    switch(t.getType())
    {
      // 0 marks a variable-length string whose length is read from the key itself.
      case STRING:
        return 0;
      case INT:
        return 4;
      case LONG:
        return 8;
      default:
        throw new RuntimeException("Don't know how to handle type " + t.getType());
    }
  }

  /*
   * Order is little-endian for int/longs, strings have a one-byte length prefix
   * followed by the string (latin1)
   */
  public String[] getKeyParts(byte [] serializedKey)
  {
    if (_fieldLens.length == 0 || !valid)
    {
      LOG.error("Attempt to get key parts from an invalid object");
      return null;
    }
    String [] res = new String[_fieldLens.length];
    int fieldInd;
    int byteInd;

    // The loop stops when all fields are filled or the bytes run out; extra bytes after the last
    // field are ignored.
    for(fieldInd=0, byteInd=0;fieldInd<_fieldLens.length && byteInd<serializedKey.length; fieldInd++)
    {
      int len;
      if ((len = _fieldLens[fieldInd]) == 0) //string
      {
        // unsigned byte read
        len = serializedKey[byteInd] & 0xff;
        byteInd++;
        try {
          // With a length byte of 3, the next 3 bytes become the string, one character per byte
          // under latin1.
          res[fieldInd] = new String(serializedKey, byteInd, len, "latin1");
          byteInd += len;
        }
        catch(UnsupportedEncodingException e) {
          LOG.error("Caught unsupported encoding exception: " + Arrays.toString(e.getStackTrace()));
          return null;
        }
      } else { // integer type - 4 or 8 bytes.
        // Replicated key code always writes in little endian order.
        int startPos = byteInd;
        int endPos = byteInd + len;
        long val = 0;
        long mul = 1;
        for(int i=startPos;i<endPos;i++)
        {
          // Each byte is weighted by 256 raised to its position, least significant first: bytes 01
          // 02 00 00 give 1 + 2*256 = 513.
          val += (serializedKey[i] & 0xff) * mul;
          mul <<= 8;
        }
        // For 4-byte fields the int cast restores the sign, so ff ff ff ff prints as -1 rather
        // than 4294967295; the ternary widens it back to long without changing the value.
        res[fieldInd] = String.valueOf(len == 4 ? (int) val : val);
        byteInd += len;
      }
    }
    // Running out of bytes before every field is read means a truncated key, which is reported as
    // null.
    if (fieldInd != _fieldLens.length) {
      LOG.error("Invalid key: fieldInd=" + fieldInd + ", number of fields: " + _fieldLens.length);
      return null;
    }
    return res;
  }

}
