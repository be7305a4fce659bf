/*
 * Groups every version of one named document schema. The map holds each version by number, and the
 * latest fields track the highest version added so far.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.schema.api.DocumentSchema;

import java.util.concurrent.ConcurrentHashMap;

public class DocumentSchemaCollection
{
  private final String _name;
  private int _latestVersion;
  private DocumentSchema _latestDocumentSchema;
  private final ConcurrentHashMap<Integer, DocumentSchemaImpl> _documentSchemaMap;

  public DocumentSchemaCollection(DocumentSchemaImpl docSchema)

  {
    _name = docSchema.getName();
    _latestDocumentSchema = docSchema;
    _latestVersion = docSchema.getVersion();
    _documentSchemaMap = new ConcurrentHashMap<Integer, DocumentSchemaImpl>();
    _documentSchemaMap.put(_latestVersion, docSchema);
  }

  public String getName()
  {
    return _name;
  }

  public int getLatestVersionNumber()
  {
    return _latestVersion;
  }

  public DocumentSchema getLatestVersion()

  {
    return _latestDocumentSchema;
  }

  public DocumentSchema getDocumentSchemaByVersion(int version)

  {
    return _documentSchemaMap.get(version);
  }

  /**
   * Returns false without change for a schema of another name. A repeated version replaces its map
   * entry, but the latest fields move only on a strictly higher version, so re-adding the current
   * top version leaves getLatestVersion on the earlier object.
   */
  public synchronized boolean addDocumentSchema(DocumentSchemaImpl docSchema)
  {
    if (!docSchema.getName().equals(_name))
    {
      return false;
    }

    _documentSchemaMap.put(docSchema.getVersion(), docSchema);
    if (docSchema.getVersion() > _latestVersion)
    {
      _latestVersion = docSchema.getVersion();
      _latestDocumentSchema = docSchema;
    }

    return true;
  }
}
