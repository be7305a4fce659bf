/*
 * Provides static helpers that build local development configurations and contexts for a storage
 * node. The storage node config combines a file-mode schema registry, a Lucene-style search index
 * setting and a static cluster manager on localhost. The schema root is found by walking up from
 * the working directory. Each getDevStorageNodeContext overload ends in the one that takes a
 * StorageEngine, so every context it returns has been through validate(). The
 * prefix-and-Properties overload builds the engine from startup properties and then strips the
 * keys it used.
 */
package com.linkedin.espresso.storagenode.config;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.schema.SchemaRegistry;
import com.linkedin.espresso.storagenode.StorageNode;
import com.linkedin.espresso.storagenode.StorageNodeContext;
import com.linkedin.espresso.store.MySqlStorageEngine;
import com.linkedin.espresso.store.StorageEngine;
import com.linkedin.espresso.store.index.SearchIndexManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

public class ConfigHelper {
  /**
   * Wires a static cluster-manager admin on localhost, an index pool of 100 under the relative
   * path "lucene-indexes", and the file-based schema registry from getDevSchemaRegistryConfig.
   */
  public static StorageNode.Config getDevStorageNodeConfig() throws IOException,
      InvalidConfigException {
    SchemaRegistry.Config schemaRegConfig = getDevSchemaRegistryConfig();

    SearchIndexManager.Config searchIndexConfig =
        new SearchIndexManager.Config();
    searchIndexConfig.getSearchIndexFileSystemPartition().setIndexPoolSize(100);
    searchIndexConfig.getSearchIndexFileSystemPartition().setIndexRootPath(
        "lucene-indexes");

    StorageNode.Config config = new StorageNode.Config();
    config.getClusterManagerAdmin().setHostName("localhost");
    config.getClusterManagerAdmin().setMode("static");
    config.getLocalIndexedStore().setSearchIndex(searchIndexConfig);
    config.setSchemaRegistry(schemaRegConfig);

    return config;
  }

  private static String detectSchemaRootDirectory() {
    String prefix = getPrefix();
    // When getPrefix gives up and returns an empty prefix, this resolves to "/schemas_registry/"
    // at the filesystem root.
    String schemaRegistry = prefix + "/schemas_registry/";

    return schemaRegistry;
  }

  // Walks up parent directories until "espresso-storage-node" is found
  private static String getPrefix() {
    StringBuilder prefixBuilder = new StringBuilder("");
    String prefix = "";
    String filepath = "espresso-storage-node";
	File integrationScriptDir = new File(filepath);
	
	// Each pass adds one "../", so the search looks at the working directory and then up to ten
	// parents. At eleven levels the prefix is 33 characters, over the limit of 30, so it returns
	// "" without checking that level. When found, the prefix becomes an absolute path with a
	// trailing "/".
	while(!integrationScriptDir.exists()){
		prefixBuilder.append("../");
		prefix = prefixBuilder.toString();
		integrationScriptDir = new File(prefix+filepath);
		//Limit the search depth
		if (prefix.length() > 30)
			return "";
	}
	return new File(prefix).getAbsolutePath()+"/";

  }

  public static SchemaRegistry.Config getDevSchemaRegistryConfig() {
    String schemaRootDirectory = detectSchemaRootDirectory();

    SchemaRegistry.Config schemaRegConfig = new SchemaRegistry.Config();
    schemaRegConfig.setMode("file");
    schemaRegConfig.setRootSchemaNamespace(schemaRootDirectory);

    return schemaRegConfig;
  }

  public static MySqlStorageEngine.Config getDevStorageEngineConfig()
      throws IOException {
    MySqlStorageEngine.Config seConfig =
        new MySqlStorageEngine.Config();

    return seConfig;
  }

  public static StorageNodeContext getDevStorageNodeContext()
      throws IOException, InvalidConfigException, EspressoException {
    MySqlStorageEngine.Config storageEngineConfig =
        getDevStorageEngineConfig();
    StorageEngine mysqlStorageEngine =
        new MySqlStorageEngine(storageEngineConfig.build());
    

    return getDevStorageNodeContext(mysqlStorageEngine);
  }

  /**
   * Matches any key that contains the prefix anywhere, not only at its start. Keys are collected
   * first and removed afterwards so the enumeration is not changed while it runs. A non-String key
   * would fail the cast.
   */
  public static void removeUsedProps(String prefix, Properties props) {
    ArrayList<String> usedKeys = new ArrayList<String>();
    Enumeration<Object> e = props.keys();
    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      if(key.indexOf(prefix)!=-1){
    	usedKeys.add(key);
      }
    }
    
    for (String key : usedKeys)
      props.remove(key);
  }

  /**
   * With prefix "sn." the engine reads keys starting with "sn.localIndexedStore.storageEngine.".
   * Those keys are then removed so later consumers see only the rest. Empty properties fall back
   * to the default MySQL engine config.
   */
  public static StorageNodeContext getDevStorageNodeContext(
      String prefix, Properties startupProps) throws Exception {

    StorageNodeContext ctx;
    if (!startupProps.isEmpty()) {
      String tempPrefix = prefix + "localIndexedStore.storageEngine.";
      MySqlStorageEngine mysqlStorageEngine =
          new MySqlStorageEngine(tempPrefix, startupProps);

      // Storage engine config is consumed, so remove it from props
      removeUsedProps(tempPrefix, startupProps);

      ctx = getDevStorageNodeContext(mysqlStorageEngine);

    } else {
      ctx = getDevStorageNodeContext();
    }
    return ctx;
  }

  /**
   * Validation errors surface as EspressoException to every caller of the overloads above.
   */
  public static StorageNodeContext getDevStorageNodeContext(
      StorageEngine storageEngine) throws EspressoException {
    StorageNodeContext ctx = new StorageNodeContext(storageEngine);

    ctx.validate();

    return ctx;
  }
}
