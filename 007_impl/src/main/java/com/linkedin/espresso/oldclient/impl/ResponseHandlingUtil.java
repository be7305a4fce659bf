package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.api.BlobInspector;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.impl.BlobParsingException;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.SchemaRetriever;

import org.apache.log4j.Logger;

/**
 * Static helpers that render an EspressoResponse as readable text. Not instantiable.
 */
public final class ResponseHandlingUtil
{
    public static String MODULE = ResponseHandlingUtil.class.getName();
    public static Logger LOG = Logger.getLogger(MODULE);

  private ResponseHandlingUtil()
  {
  }

  /**
   * get a pretty string representation of a response object
   *
   * @param response          response to print
   * @param schemaRetriever   schema retriever for pretty printing avro bytes
   * @return pretty print of response object
   */
  public static String getPrettyStringFromResponse(EspressoResponse response, SchemaRetriever schemaRetriever)
  {

    StringBuilder sb = new StringBuilder();
    getPrettyStringFromResponse(response, schemaRetriever, sb);
    return sb.toString();
  }

  /**
   * given an espresso response object as output from the espresso client API, renders
   * the content of the response as a string, converting avro binary content to json
   * @param response espresso response object
   * @param schemaRetriever SchemaRetriever
   * @return string form of the response content
   */
  private static String getPrettyStringFromResponseContent(EspressoResponse response, SchemaRetriever schemaRetriever)
  {
    // Only AVRO_BINARY content is decoded through a document schema. Any other encoding is printed
    // as raw bytes.
    ContentType responseEncodingType = response.getResponseEncodingType();
    String clientResponse = null;

    if (response.hasClientResponseContent())
    {
      if (responseEncodingType == ContentType.AVRO_BINARY)
      {
        DocumentSchema docSchema = null;
        try
        {
          // get the document schema which pertains to the document schema for this call
          PartitionUnawareResourceKey baseKey =
              PartitionUnawareResourceKey.fromURI(response.getSchemaURI());
          // The assertion is checked only when assertions are enabled. Otherwise a short key fails
          // on the index below and is caught as an unresolved schema.
          assert baseKey.getKeyParts().length == 3; // see that we actually have
          // <db>/<docschema-name>/<version>  since we cannot recover if not
          String dbName = baseKey.getKeyParts()[0];
          String documentSchemaName = baseKey.getKeyParts()[1];
          // A non-numeric version throws NumberFormatException, which the catch below treats as an
          // unresolved schema.
          int version = Integer.parseInt(baseKey.getKeyParts()[2]);
          docSchema = schemaRetriever.getDocumentSchemaByVersion(dbName,
              documentSchemaName, version);
        }
        catch (EspressoException e)
        {
          // Lookup failures are only logged here. The null check below turns them into an error.
          LOG.warn("Could not resolve document schema " + response.getSchemaURI());
        }
        catch (Exception e)
        {
          LOG.warn("Could not resolve document schema " + response.getSchemaURI());
        }

        if (docSchema == null)
        { // not much we can do
          // Avro binary cannot be rendered without its schema, so this throws instead of printing
          // bytes.
          throw new RuntimeException("Response has content, but document schema is null!");
        }
        try
        {
          // array() passes the whole backing array, ignoring the buffer's position and limit.
          byte[] convertedBytes = BlobInspector.convert(responseEncodingType,
              ContentType.APPLICATION_JSON,
              response.getResponseContent().array(),
              docSchema, docSchema);
          clientResponse = new String(convertedBytes);
        }
        catch (BlobParsingException e)
        {
          // A parse failure becomes a marker string instead of propagating, so the rest of the
          // output still prints.
          clientResponse = "AvroConversionException";
        }

      }
      else
      {
        clientResponse = new String(response.getResponseContent().array());
      }
    }
    else
    {
      clientResponse = "No Response";
    }
    return clientResponse;
  }




  /**
   * get a pretty string representation of a response object
   *
   * @param response                     response to print
   * @param schemaRetriever              schema retriever for pretty printing avro bytes
   * @param sb                           string-builder to append response to
   */
  private static void getPrettyStringFromResponse(EspressoResponse response, SchemaRetriever schemaRetriever,
                                                  StringBuilder sb)
  {

    // The status line is omitted when the response has no status.
    if (response.getResponseStatus() != null)
    {
      sb.append("Http Status:").append(response.getResponseStatus()).append("\n");
    }
    // ERROR, CONDITION_NOT_MET and SINGLE_MUTATION_RESULT print only a label, with no body.
    switch (response.getType())
    {
      case ERROR:
      {
        sb.append("Error: ");
        break;
      }
      case CONDITION_NOT_MET:
      {
        sb.append("ConditionNotMet: ");
        break;
      }
      case SINGLE_RESOURCE:
      {
        if (null != response.getResourceLocation())
        {
          sb.append("Content-Location: ").append(response.getResourceLocation()).append("\n");
        }
        sb.append(getPrettyStringFromResponseContent(response, schemaRetriever)).append("\n");
        break;
      }
      case MULTIPLE_RESOURCE:
      {
        sb.append("MultipleResource: \n");
        // Sub-responses recurse into the same builder, so they append in order, each with its own
        // status line.
        for (EspressoResponse subResponse : response.getContainedResponses())
        {
          getPrettyStringFromResponse(subResponse, schemaRetriever, sb);
        }
        break;
      }
      case SINGLE_MUTATION_RESULT:
      {
        sb.append("SingleResourceModified: ");
        break;
      }
      case MULTIPLE_MUTATION_RESULT:
      {
        sb.append("MultipleResourcesModified: \n");
        for (EspressoResponse subResponse : response.getContainedResponses())
        {
          getPrettyStringFromResponse(subResponse, schemaRetriever, sb);
        }
        break;
      }
      case RESOURCE_NOT_FOUND:
      {
        sb.append("Resource Not Found: \n");
        break;
      }
      case SINGLE_DELETION_RESULT:
      {
        sb.append("SingleResourceDeleted: ").append("Content-Location: ").append(response.getResourceLocation())
          .append("\n");
        break;
      }
      default:
        // Any unlisted response type fails the whole rendering.
        throw new RuntimeException("ResponseHandler cannot handle response type " + response.getType());
    }
  }
}
