/*
 * Static checks run before schema writes. Each check compares a proposed database, table or
 * document schema with what is already stored, throws on a conflicting proposal, and otherwise
 * returns whether the proposal still needs to be written. Identifiers must start with a letter
 * followed by letters, digits or underscores. The reserved checksum_esp table and document must
 * equal the built-in checksum schemas for their database. Document schema upgrades are checked for
 * backward compatibility against the latest stored version, and a property on the proposed Avro
 * schema can relax how compatibility messages are enforced.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.KeyPartType;
import com.linkedin.espresso.schema.api.SchemaAlreadyExistsException;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.SchemaValidationException;
import com.linkedin.espresso.schema.api.TableSchema;

import java.util.Arrays;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SchemaValidator
{
  /**
   * Version a brand-new document schema must carry, and the version assumed for a document schema
   * key that has no third part.
   */
  private static final int SCHEMA_MIN_VERSION = 1;

  /**
   * Anchored pattern: a letter followed by any letters, digits or underscores, so "member_1"
   * passes while "1member" and "my-db" fail.
   */
  private static final String IDENTIFIER_PATTERN_REGEX = "^[A-Za-z][A-Za-z0-9_]*$";
  /**
   * Names ending in this suffix are reserved; validateTableSchema rejects them except for the
   * exact name CHECKSUM_RESOURCE.
   */
  private static final String TABLE_SUFFIX = "_esp";
  private static final String CHECKSUM_RESOURCE = "checksum_esp";

  private static Logger    LOG                = Logger.getLogger(SchemaValidator.class);

  /**
   * How strictly compatibility messages are enforced during a document schema upgrade: STRICT
   * fails on warnings and errors, IGNORE_WARNINGS fails only on errors, IGNORE_ERRORS fails on
   * neither.
   */
  private static enum EvolutionSafetyMode
  {
    STRICT, IGNORE_WARNINGS, IGNORE_ERRORS;
  }

  /**
   * Validates the proposed name first, then returns true when no DB schema exists and false when
   * an equal one exists. It throws SchemaAlreadyExistsException when a different one exists, since
   * DB schemas cannot be evolved.
   */
  public static boolean checkCreateDBSchema(DBSchema currentDBSchema,
                                                    DBSchema proposedDBSchema) throws SchemaAlreadyExistsException, SchemaValidationException {
    if (!proposedDBSchema.getName().matches(IDENTIFIER_PATTERN_REGEX)) {
      throw new SchemaValidationException("DB name"
          + proposedDBSchema.getName() + " does not match regular expression "
          + IDENTIFIER_PATTERN_REGEX);
    }

    if (currentDBSchema != null) {
      if (!currentDBSchema.equals(proposedDBSchema)) {
        throw new SchemaAlreadyExistsException(
                                               "Cannot evolve existing db schema. db: "
                                                   + currentDBSchema.getName());
      } else {
        LOG.error("There is no need to create this DB Schema "
            + proposedDBSchema.toString());
        return false;
      }
    } else {
      return true;
    }
  }

  /**
   * Throws SchemaValidationException on the first failed rule. A null schemaRetriever skips only
   * the final check that the referenced document schema exists.
   */
  private static void validateTableSchema(TableSchema tableSchema, SchemaRetriever schemaRetriever)
      throws SchemaValidationException {

    // check the table Name
    if (!tableSchema.getName().matches(IDENTIFIER_PATTERN_REGEX)) {
      throw new SchemaValidationException("Table name"
          + tableSchema.getName() + " does not match regular expression "
          + IDENTIFIER_PATTERN_REGEX);
    }
    if (tableSchema.getName().endsWith(TABLE_SUFFIX)
        && !tableSchema.getName().equals(CHECKSUM_RESOURCE))
    {
      throw new SchemaValidationException("Table name"
          + tableSchema.getName() + " ends with internal table suffix"
          + TABLE_SUFFIX);
    }

    // The reserved checksum table must match, by TableSchemaImpl.equals, a freshly built
    // ChecksumTableSchemaImpl for the same database; failure to build that reference schema is
    // also reported as a validation error.
    if (tableSchema.getName().equals(CHECKSUM_RESOURCE))
    {
      TableSchemaImpl ckTableSchema = null;
      try
      {
        ckTableSchema = new ChecksumTableSchemaImpl(tableSchema.getDBName());
      } catch (EspressoException e)
      {
        throw new SchemaValidationException("Could not parse internal schema definition for " + CHECKSUM_RESOURCE);
      }
      if (!tableSchema.equals(ckTableSchema))
      {
        throw new SchemaValidationException("Invalid table schema for " + CHECKSUM_RESOURCE);
      }
    }
    // check if the keyparts are in proper schema
    for (KeyPartType keyPartType : tableSchema.getKeyPartTypes()) {
      if (!keyPartType.getName().matches(IDENTIFIER_PATTERN_REGEX)) {
        throw new SchemaValidationException("Key name "
            + keyPartType.getName() + " does not match regular expression "
            + IDENTIFIER_PATTERN_REGEX);
      }
    }

    // check the document Schema exists.
    if (schemaRetriever != null) {
      // The first two key parts are passed through as they are. A third part, if present, is
      // parsed as an integer version, and a non-numeric one throws NumberFormatException. With
      // only two parts the lookup uses version 1.
      String[] keyParts = tableSchema.getDocumentSchemaKey().getKeyParts();
      if (!schemaRetriever.documentSchemaExists(keyParts[0],
                                                keyParts[1],
                                                (keyParts.length > 2) ? Integer.parseInt(keyParts[2])
                                                    : SCHEMA_MIN_VERSION)) {
        throw new SchemaValidationException("Referenced document schema does not exist: "
            + Arrays.toString(keyParts));
      }
    }
  }

  /**
   * Runs validateTableSchema first, so an invalid proposal fails even when an equal schema is
   * already stored. It then returns true if no table schema exists and false if an equal one
   * exists, and throws if the two differ.
   */
  public static boolean checkCreateTableSchema(TableSchema currentTableSchema,
                                                    TableSchema proposedTableSchema,
                                                    SchemaRetriever schemaRetriever) throws SchemaAlreadyExistsException,
      SchemaValidationException
  {

    // validate the table schema
    validateTableSchema(proposedTableSchema, schemaRetriever);

    if (currentTableSchema != null)
    {
      // if a table Schema exists, evolution not allowed yet.
      if (!currentTableSchema.equals(proposedTableSchema))
      {
        throw new SchemaAlreadyExistsException(
                                               "Cannot evolve existing non-equal table schema. table: "
                                                   + currentTableSchema.getName()
                                                   + ", db:"
                                                   + currentTableSchema.getDBName());
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Decides a document schema upgrade from three inputs: the stored schema at the proposed
   * version, the latest stored schema, and the proposal. Returns false only when an equal schema
   * is already stored at that version; every other accepted case returns true.
   */
  public static boolean checkUpgradeDocumentSchema(DocumentSchema versionDocumentSchema,
                                                       DocumentSchema latestDocumentSchema,
                                                       DocumentSchema proposedDocumentSchema) throws SchemaValidationException
  {

    // With nothing stored, only version 1 is accepted; versionDocumentSchema is not consulted on
    // this path.
    if (latestDocumentSchema == null)
    {
      // no schema exists, insert new schema with minimum version
      if (proposedDocumentSchema.getVersion() != SCHEMA_MIN_VERSION)
      {
        throw new SchemaValidationException("Current Document Schema is null, Proposed Document Schema must have version 1 but is version "
            + proposedDocumentSchema.getVersion());
      }
    } else if (versionDocumentSchema != null)
    {
      // a schema with the proposed version already exists, so it must be equal

      if (!versionDocumentSchema.equals(proposedDocumentSchema))
      {
        throw new SchemaValidationException(
                                            "Cannot update existing document schema with a different schema. doc: "
                                                + versionDocumentSchema.getName()
                                                + ", db: "
                                                + versionDocumentSchema.getDbName());
      } else
      {
        return false;
      }
    } else
    {
      // A proposal equal to the latest stored schema goes to the else branch and returns true
      // without any compatibility check.
      if (!proposedDocumentSchema.equals(latestDocumentSchema))
      {
        // new schema evolution case
        // check that the version is exactly one higher
        if (proposedDocumentSchema.getVersion() != latestDocumentSchema.getVersion() + 1)
        {
          throw new SchemaValidationException("Proposed Document Schema version:"
              + proposedDocumentSchema.getVersion()
              + " is not one plus current Document Schema Version"
              + latestDocumentSchema.getVersion());
        }

        // validate against the latest version only
        Schema oldSchema = latestDocumentSchema.getAvroSchema();
        Schema newSchema = proposedDocumentSchema.getAvroSchema();

        EvolutionSafetyMode evolutionSafetyMode;
        try
        {
          // The mode comes from the proposed Avro schema's "evolutionSafetyMode" property. A
          // missing property, or a value that is not one of the enum names, makes valueOf throw,
          // and the catch falls back to STRICT.
          evolutionSafetyMode = EvolutionSafetyMode.valueOf(
              newSchema.getProp("evolutionSafetyMode")
          );
        }
        catch (Exception ex)
        {
          evolutionSafetyMode = EvolutionSafetyMode.STRICT;
        }

        boolean failureSuppressed = false;
        // Every returned message is logged at its own level; messages below WARN are only logged
        // and never fail the upgrade.
        List<SchemaEvolutionValidator.Message> messages = SchemaEvolutionValidator.checkBackwardCompatability(oldSchema, newSchema, latestDocumentSchema.getName());
        SchemaValidationException ex = null;
        for (SchemaEvolutionValidator.Message message : messages) {
          LOG.log(message.getLevel(),"Validating document schema migration for " + proposedDocumentSchema.getName() + " to version " + proposedDocumentSchema.getVersion() + ": " + message.getMessage());
          // ERROR and above is suppressed only under IGNORE_ERRORS, while WARN-level messages are
          // suppressed under either IGNORE_WARNINGS or IGNORE_ERRORS.
          if (message.getLevel().isGreaterOrEqual(Level.ERROR)) {
            if (evolutionSafetyMode == EvolutionSafetyMode.IGNORE_ERRORS) {
              failureSuppressed = true;
            }
            else {
              // Don't stop processing incompatibilities - we want a full report.
              // If multiple problems are found, the last one that is unsuppressed will be reported as the
              // reason upgrading failed.
              ex = new SchemaValidationException(
                  "Proposed document schema version " + proposedDocumentSchema.getVersion() +
                  " is not backward compatible with the existing schema version " + latestDocumentSchema.getVersion() +
                  ". " + message.getMessage());
            }
          }
          else if (message.getLevel().isGreaterOrEqual(Level.WARN)) {
            if (evolutionSafetyMode == EvolutionSafetyMode.IGNORE_WARNINGS ||
                evolutionSafetyMode == EvolutionSafetyMode.IGNORE_ERRORS) {
              failureSuppressed = true;
            }
            else {
              ex = new SchemaValidationException(
                  "Proposed document schema version " + proposedDocumentSchema.getVersion() +
                  " is not backward compatible with the existing schema version " + latestDocumentSchema.getVersion() +
                  ". " + message.getMessage());
            }
          }
        }

        // This warning is logged before the throw below, so under IGNORE_WARNINGS it can appear
        // alongside an error that still fails the upgrade.
        if (failureSuppressed) {
          LOG.warn("One or more backward compatibility problems were found migrating " + proposedDocumentSchema.getName() +
              " to version " + proposedDocumentSchema.getVersion() + "." +
              " These problems are suppressed by the evolutionSafetyMode for this schema (" + evolutionSafetyMode + ")." +
              " The schema will be uploaded to the schema registry even though it may not be backward compatible.");
        }
        if (ex != null) {
          throw ex;
        }

        return true;
      } else
      {
        // same schema as the latest one
        return true;
      }
    }
    return true;
  }
  
  /**
   * Checks that the proposal's name and version match the ones it is being stored under. A
   * checksum_esp document must also equal the built-in ChecksumDocumentSchemaImpl for its
   * database.
   */
  public static void validateDocumentSchema(String documentSchemaName,
                                      int documentSchemaVersion,
                                      DocumentSchema proposedDocumentSchema) throws SchemaValidationException
  {
    if (!documentSchemaName.equals(proposedDocumentSchema.getName()))
      throw new SchemaValidationException("Name mismatch");
    if (documentSchemaVersion != proposedDocumentSchema.getVersion())
      throw new SchemaValidationException("Version mismatch");
    if (documentSchemaName.equals(CHECKSUM_RESOURCE))
    {
      DocumentSchemaImpl ckDocSchema = null; 
      try
      {
        ckDocSchema = new ChecksumDocumentSchemaImpl(proposedDocumentSchema.getDbName());
      } catch (EspressoException e)
      {
        throw new SchemaValidationException("Error constructing internal checksum document schema");
      }
      if (!proposedDocumentSchema.equals(ckDocSchema))
      {
        throw new SchemaValidationException("Invalid document schema for " + CHECKSUM_RESOURCE);
      }
    }
  }

}
