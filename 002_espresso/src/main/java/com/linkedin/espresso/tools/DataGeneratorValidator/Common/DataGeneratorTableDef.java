/*
 * Loads a table's Espresso schemata and turns them into a model of its resource key parts and
 * top-level Avro fields, which is later rendered as a JSON document of generated values.
 * readSchemata fetches the database schema, the table schema and the latest document schema from
 * Globals.schemataPath. buildObjectModel then builds a fresh definition, applies any per-table
 * JSON override, and stores the definition in Globals.tableObjectModel under its table name.
 * getAvroData is called on a stored definition with the key parts of one record.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Common;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.schema.FileBasedSchemaRetriever;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.espresso.schema.api.IndexGranularity;
import com.linkedin.espresso.schema.api.KeyPartType;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.espresso.schema.impl.TableSchemaImpl;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;

public class DataGeneratorTableDef {
	public String databaseName = null;
	public String tableName = null;
	public int versionNumber = 0;
	public ArrayList<ResourceKey> resourceKeys = new ArrayList<ResourceKey>();
	public ArrayList<TableField> fields = new ArrayList<TableField>();

    /**
     * This is static and every buildObjectModel call overwrites it, so it holds the full name of
     * the document schema read most recently.
     */
    public static String _topSchemaFullName = null;
    private IndexGranularity _indexGranularity;
	
	/**
	 * The tableName parameter shadows the field. The result goes into Globals.tableObjectModel,
	 * not into this instance.
	 */
	public void readSchemata(String tableName) throws EspressoSchemaParseException, EspressoException, JsonParseException, IOException{
		File schemaPathFile = new File(Globals.schemataPath);
		FileBasedSchemaRetriever.StaticConfig staticConfig = new FileBasedSchemaRetriever.StaticConfig(schemaPathFile, 100);
		FileBasedSchemaRetriever schemaRetreiver = new FileBasedSchemaRetriever(staticConfig);	
		DBSchemaImpl dbSchema = schemaRetreiver.getDBSchema(Globals.databaseName);	
		TableSchemaImpl tableSchema = schemaRetreiver.getTableSchema(dbSchema.getName(), tableName);	
		DocumentSchemaImpl documentSchema = schemaRetreiver.getLatestDocumentSchema(dbSchema.getName(), tableSchema.getDocumentSchemaName());
		buildObjectModel(dbSchema, tableSchema, documentSchema);
	}

	private void buildObjectModel(DBSchemaImpl dbSchema, TableSchemaImpl tableSchema, DocumentSchemaImpl documentSchema) throws JsonParseException, IOException
	{
		// The map is created on first use. A later table with the same name replaces the earlier
		// entry.
		if (Globals.tableObjectModel==null){Globals.tableObjectModel = new HashMap<String, DataGeneratorTableDef>();}
		DataGeneratorTableDef tableDef = new DataGeneratorTableDef();
		tableDef.databaseName = dbSchema.getName();
		tableDef.tableName = tableSchema.getName();
		tableDef._indexGranularity = tableSchema.getIndexGranularity();
		List<KeyPartType> keyNamesAndTypes = tableSchema.getKeyPartTypes();
		for (KeyPartType keyPartType : keyNamesAndTypes){
			ResourceKey keyPart = new ResourceKey(keyPartType.getName());
			tableDef.resourceKeys.add(keyPart);
		}
		DataGeneratorTableDef._topSchemaFullName = documentSchema.getAvroSchema().getFullName();
		List<Schema.Field> avroFields = documentSchema.getAvroSchema().getFields();
		for (Schema.Field fieldType : avroFields){
			TableField field = TableField.create(fieldType);
			tableDef.fields.add(field);
		}
		
		// An override is applied only when customSchemaPath is non-null and non-empty, and its
		// default is the empty string.
		if (Globals.customSchemaPath != null && !Globals.customSchemaPath.isEmpty()){
			tableDef.readSchemaOverride();
		}
		Globals.tableObjectModel.put(tableDef.tableName, tableDef);
	}
	
	/**
	 * Reads customSchemaPath/databaseName/tableName.json and adds the slash if it is missing, so
	 * "/cfg" with database "db" and table "t" gives "/cfg/db/t.json". If the file is missing, the
	 * defaults stay. The file must hold a "fields" array of objects.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void readSchemaOverride() throws JsonParseException, IOException{
		String schemaPath = Globals.customSchemaPath;
		if (schemaPath.endsWith("/") != true){
			schemaPath = schemaPath + "/";
		}
		schemaPath = schemaPath + Globals.databaseName + "/" + tableName + ".json";
		File jsonFile = new File(schemaPath);
		if (!jsonFile.exists())
			return;
		ObjectMapper mapper = new ObjectMapper();
		Map<String,Object> fieldData = mapper.readValue(jsonFile, Map.class);
		Object[] fields =  ((ArrayList<Object>)fieldData.get("fields")).toArray();
		for (Object o : fields){
			LinkedHashMap<String,Object> fieldMap =(LinkedHashMap<String, Object>) o;
			ParseFields(fieldMap);
		}
	}
	
	/**
	 * Applies min, max and alias to the top-level field with the same name, and ignores names that
	 * match no field. Values go through toString, so both 5 and "5" parse as 5.
	 */
	@SuppressWarnings("rawtypes")
	private void ParseFields(LinkedHashMap<String,Object> field){
		String fieldName = field.get("name").toString();
		TableField tableField = findTableFieldByName(fieldName);
		if (tableField != null){
			if (field.containsKey("min"))
				tableField.min = Integer.valueOf(field.get("min").toString());
			if (field.containsKey("max"))
				tableField.max = Integer.valueOf(field.get("max").toString());
			if (field.containsKey("alias"))
				tableField.alias = field.get("alias").toString();
			
		}
	}
	
	/**
	 * Does a linear search by exact name. It returns the first match, or null when no field
	 * matches.
	 */
	private TableField findTableFieldByName(String fieldName){
		for(TableField field : fields){
			if (field.getName().equals(fieldName))
				return field;
		}
		return null;
	}

	/**
	 * Writes one JSON object holding every top-level field in schema order, with each value seeded
	 * by resourceKeys. It returns the text collected in the StringWriter.
	 */
	public String getAvroData(RandomValueGenerator dataGenerator, String[] resourceKeys) throws JsonGenerationException, IOException
	{
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGenerator = null;
		try
		{
			jsonGenerator = new JsonFactory().createJsonGenerator(writer);
		}
		catch (IOException e){
			e.printStackTrace();
		}
		jsonGenerator.writeStartObject();
		for (TableField field : fields)
		{
			field.writeJson(jsonGenerator, dataGenerator, resourceKeys);
		}
		jsonGenerator.writeEndObject();
		jsonGenerator.close();
		return jsonGenerator.getOutputTarget().toString();
	}

    public IndexGranularity getIndexGranularity() {
	return _indexGranularity;
    }
}
