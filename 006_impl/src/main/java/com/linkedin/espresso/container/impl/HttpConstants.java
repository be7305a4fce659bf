/*
 * Collects header names and values shared by the server's HTTP code: Espresso request, response,
 * error and statistics headers, the standard HTTP headers the code reads or writes, and markers
 * for multipart responses. As interface fields they are implicitly public, static and final, so
 * any class can refer to them directly.
 */
package com.linkedin.espresso.container.impl;

public interface HttpConstants
{
    // ESPRESSO custom headers
    public static final String ESPRESSO_RESPONSE_STATS_MYSQL_LATENCY_HEADER = "x-espresso-stats-mysql";
    public static final String ESPRESSO_RESPONSE_STATS_LUCENE_LATENCY_HEADER = "x-espresso-stats-lucene";

    /**
     * These error header names are lower-case; HTTP header names are case-insensitive, so they
     * match the "X-ESPRESSO-Error" and "X-ESPRESSO-Error-Message" names that HttpResponseFactory
     * sets as literals.
     */
    public static final String ESPRESSO_ERROR_CLASS_HEADER = "x-espresso-error";
    public static final String ESPRESSO_ERROR_MESSAGE_HEADER = "x-espresso-error-message";
    public static final String ESPRESSO_ERROR_CAUSE_CLASS_HEADER = "x-espresso-error-cause";
    public static final String ESPRESSO_ERROR_CAUSE_MESSAGE_HEADER = "x-espresso-error-cause-message";

    public static final String ESPRESSO_REQUEST_ID_HEADER = "x-espresso-req-id";
    public static final String ESPRESSO_REQUEST_LATENCY_HEADER = "x-espresso-req-latency";
    public static final String ESPRESSO_REQUEST_SEQUENCE_HEADER_NAME = "x-espresso-sequence-num";
    /**
     * The request and response sequence constants hold the same string, so both directions use one
     * header.
     */
    public static final String ESPRESSO_RESPONSE_SEQUENCE_HEADER_NAME = "x-espresso-sequence-num";
    public static final String ESPRESSO_RESPONSE_TYPE_HEADER = "x-espresso-response-type";
    public static final String ESPRESSO_SCHEMA_LOCATION_HEADER_NAME = "x-espresso-schema-location";
    public static final String X_ESPRESSO_PARTITION = "x-espresso-partition";
    public static final String X_ESPRESSO_SERVED_BY = "x-espresso-served-by";
    // Custom for query response on total hits available
    public static final String X_TOTAL_HITS_HEADER = "X-Total-Hits";

    public static final String X_RETURN_CONTENT = "X-Return-Content";
    
    // Common headers.
    public static final String CONTENT_LENGTH_HEADER = "Content-Length";
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String CONTENT_TYPE_FIELD_SEPARATOR = ";";
    public static final String CONTENT_LOCATION_HEADER = "Content-Location";
    public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    public static final String ETAG_HEADER = "ETag";
    public static final String DATE_HEADER = "Date";
    public static final String LAST_MODIFIED_HEADER = "Last-Modified";
    public static final String USER_AGENT_HEADER = "User-Agent";
    public static final String ACCEPT_HEADER = "Accept";
    public static final String EMPTY_HEADER  = "*/*";

    // Constants for multipart/mime media type
    public static final String MULTIPART_PREFIX = "multipart";
    public static final String MULTIPART_CONTENT_STATUS= "X-Content-Status";



}
