package com.linkedin.espresso.pub.operations;

import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.Encoding;
import com.linkedin.espresso.pub.QOS;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Request to post multiple rows in a single transaction
 */
public class TxMultiPostRequest implements EspressoClientRequest {
    private final InternalRequest _request;
    private final List<Part> _parts;

    /**
     * The parts list is stored as given. Every caller shown passes a freshly made ArrayList, so no
     * builder keeps a handle on it.
     */
    private TxMultiPostRequest(InternalRequest request, List<Part> parts) {
        // Validation happens only here, when build() runs, not as setters are called. A builder
        // missing its database or key fails at build time through these checks.
        request.requireDatabase();
        request.requireKey();
        _request = request;
        _parts = parts;
    }

    @Override
    public Map<String, String> getHeaders() {
        return _request.getHeaders();
    }

    @Override
    public Map<String, String> getQueryParameters() {
        return _request.getQueryParameters();
    }

    @Override
    public String getUriPath() {
        return _request.getUriPath();
    }

    @Override
    public String getMethod() {
        return _request.getMethod();
    }

    /**
     * Build a tx-multi-post request. Database name must be set. The table names for the
     * records that will be inserted must be set for each part (using the part builder).
     *
     * @return A Builder instance to build a tx-multi-post request.
     */
    public static Builder builder() {
        Builder builder = new Builder();
        return builder;
    }

    /**
     * Build a tx-multi-post request. Database name must be set. The table names for the
     * records that will be inserted must be set for each part (using the part builder).
     *
     * @param requestToCopy  TxMultiPostRequest instance to copy.
     * @return A Builder instance to build a tx-multi-post request.
     */
    public static Builder builder(TxMultiPostRequest requestToCopy) {
        // The new builder starts from copies of this request's InternalRequest and list, so
        // changes made through it leave requestToCopy unchanged.
        Builder builder = new Builder(requestToCopy._request, requestToCopy._parts);
        return builder;
    }

    /**
     * Build a tx-multi-post request. All fields must be set except content type, accept type
     * and schema version. The table names for the records that will be inserted must be set
     * for each part (using the part builder).
     *
     * @param database   The name of the database that will be accessed.
     * @param key        The key of the resource that will be inserted. Good choice for
     *                   the key is an alphanumeric primary key value. In order to be able to
     *                   access the resource using alternate key or by partition, aggregation
     *                   and secondary indexes, pass any object whose string representation is
     *                   indexed.
     * @param parts      The part records that will make up this post.
     * @return A Builder instance to build a tx-multi-post request with these fields.
     */
    public static Builder builder(String database, String key, List<Part> parts) {
        Builder builder = new Builder();
        builder.setDatabase(database);
        builder.setKey(key);
        // setParts copies the list, so the caller may keep changing its own list afterwards.
        builder.setParts(parts);

        return builder;
    }

    /**
     * Returns the database name for this operation.
     *
     * @return String database name.
     */
    public String getDatabase() {
        return _request.getDatabase();
    }

    /**
     * Returns key for this operation.
     *
     * @return key object.
     */
    public String getKey() {
        // The key is kept as an array. Only its first element is the transaction's top-level key,
        // and null is returned when no key has been set.
        return _request.getKey() != null ? _request.getKey()[0] : null;
    }

    /**
     * If true the response to this request will contain the stored content. You can ask
     * for the content response in a different format than the content type by setting the
     * accept format.
     *
     * @return Returns true if the response includes the content.
     */
    public boolean isReturnContent() {
        return _request.isReturnContent();
    }

    /**
     * Returns the requested accept format for the content response if the content is
     * requested in the response. The accept format may be different from the content
     * type because the accept format can be Avro-Binary while the content type is Avro-SOE,
     * CSV or JSON.
     *
     * @return The content accept type as EnumSet.
     */
    public EnumSet<ContentType> getAcceptType() {
        return _request.getAcceptType();
    }

    /**
     * Returns the requested accept format for the response content.
     *
     * @return The requested accept encoding.
     */
    public EnumSet<Encoding> getAcceptEncoding() {
        return _request.getAcceptEncoding();
    }

    /**
     * Returns true, if the response metrics are requested with the response.
     *
     * @return true if the response metrics are requested, false otherwise.
     */
    public Boolean isResponseMetricsRequested() {
        return _request.isResponseMetricsRequested();
    }

    /**
     * Returns true, if the stats information is requested with the response.
     *
     * @return true if the response contains stats from server, false otherwise.
     *
     * @deprecated See isResponseMetricsRequested.
     */
    @Deprecated
    public Boolean isStatsRequested() {
        return _request.isStatsRequested();
    }

    /**
     * The record parts of this tx-multi-post.
     *
     * @return The record parts of this tx-multi-post.
     */
    public List<Part> getParts() {
        // This is a read-only view of this request's own list. getPart, by contrast, returns an
        // element directly.
        return Collections.unmodifiableList(_parts);
    }

    /**
     * Returns the index-th part of this tx-multi-post.
     *
     * @param i  Index of the part.
     * @return The part at the given index.
     */
    public Part getPart(int i) {
        // Throws IndexOutOfBoundsException when i is negative or not less than the number of
        // parts.
        return _parts.get(i);
    }

    /**
     * Return the timeout (in milliseconds) for the completion of this request.
     *
     * @return Timeout in milliseconds.
     */
    public Long getRequestTimeoutMillis() {
        return _request.getRequestTimeoutMillis();
    }

    /**
     * Returns the quality of service.
     *
     * @return quality of service of this request
     */
    @Override
    public QOS getQOS() {
        return _request.getQOS();
    }

    /**
     * Returns the operation for this request
     *
     * @return the operation for this request
     */
    public String getOperation() {
        return _request.getOperation();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TxMultiPost request. Database " + _request.getDatabase());
        // Top-level headers are listed first, then each part's own headers after its URI.
        Map<String, String> headers = _request.getHeaders();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            sb.append("; ").append(header.getKey()).append(": ").append(header.getValue());
        }
        sb.append("; Parts: {");
        for (Part part : _parts) {
            // Each part is rendered as a URI of database, table, top-level key, then any subkeys.
            // For example, database "db", table "t", key "k" and subkey {"a", "b"} give " URI:
            // /db/t/k/a/b".
            sb.append(" URI: ").append("/" + _request.getDatabase() + "/" + part.getTable());
            // Indexing [0] relies on the constructor having called requireKey. The request key is
            // a single-element array holding the top-level key shared by every part.
            sb.append("/" + _request.getKey()[0]);
            // A part built without setSubkey has a null key and adds no segments. A part built
            // through addPart with no subkeys has an empty array and also adds nothing.
            if (part._request.getKey() != null)
                for (String k : part._request.getKey())
                    sb.append("/" + k);
            headers = part._request.getHeaders();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                sb.append("; ").append(header.getKey()).append(": ").append(header.getValue());
            }
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        // Parts are hashed before the request. The order must match the order of the comparisons
        // in equals so equal requests hash the same.
        result = prime * result + (_parts == null ? 0 : _parts.hashCode());
        result = prime * result + (_request == null ? 0 : _request.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // getClass() equality above makes the cast safe. It also keeps equals symmetric with any
        // subclass, which would never compare equal to this class.
        TxMultiPostRequest other = (TxMultiPostRequest) obj;
        if (_parts == null) {
            if (other._parts != null) {
                return false;
            }
        } else if (!_parts.equals(other._parts)) {
            return false;
        }
        if (_request == null) {
            if (other._request != null) {
                return false;
            }
        } else if (!_request.equals(other._request)) {
            return false;
        }
        return true;
    }

    /**
     * One row to be written inside the transaction. It holds its own table, subkey, content and
     * conditional headers, while the database and top-level key come from the enclosing request.
     */
    public static final class Part {
        private InternalRequest _request;

        public Map<String, String> getHeaders() {
            return _request.getHeaders();
        }

        /**
         * Return the table for this object
         *
         * @return Table name of the resource associated with this request
         */
        public String getTable() {
            return _request.getTable();
        }

        /**
         * Get sub key (after the previous key) for this object
         *
         * @return  Sub key (after the previous key)
         */
        public String[] getSubkey() {
            // These are the key segments appended after the request's top-level key, as shown in
            // the URI that toString prints.
            return _request.getKey();
        }

        public Object[] deepCloneKeys() {
            return _request.deepCloneKeys();
        }

        /**
        *Return the content for this object
        *
        *@return Entity Body for the POST request
        */
        public byte[] getContent() {
            return _request.getContent();
        }

        public ContentType getContentType() {
            return _request.getContentType();
        }

        public int getContentSchemaVersion() {
            return _request.getContentSchemaVersion();
        }

        public Date getIfModifiedSince() {
            return _request.getIfModifiedSince();
        }

        public Date getIfNotModifiedSince() {
            return _request.getIfNotModifiedSince();
        }

        /**
         * If present, only write the row if the etag of this If-Match tag matches
         * the format of etag passed in.
         * @return    The if-match HTTP header, correspond to etag
         */
        public String getIfMatchEtag() {
            return _request.getIfMatchEtag();
        }

        /**
         * If present, only write the row if the etag of this If-None-Match tag doesn't match
         * the format of etag passed in.
         * @return    The if-none-match HTTP header, correspond to etag
         */
        public List<String> getIfNoneMatchEtag() {
            return _request.getIfNoneMatchEtag();
        }

        public Date getExpires() {
            return _request.getExpires();
        }

        /**
         * Returns a builder to build a Part.
         *
         * @return A Builder instance to build a Part.
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * Returns a builder with table name, key and content of post set.
         *
         * @param table       The table name that will be accessed.
         * @param subkey      The key of the resource that will be inserted or updated. Good choice for
         *                    the key is an alphanumeric primary key value. In order to be able to
         *                    access the resource using alternate key or by partition, aggregation
         *                    and secondary indexes, pass any object whose string representation is
         *                    indexed.
         * @param contentType The content type for this part.
         * @param content     String representation of the object for single part in this transaction.
         * @return A Builder instance.
         */
        public static Builder builder(String table, String subkey, ContentType contentType, String content) {
            // The subkey is passed as a single element, so the part gets a one-segment subkey.
            return new Builder().setTable(table).setSubkey(subkey).setContent(contentType, content);
        }

        /**
         * Returns a builder with table name and content of post set.
         *
         * @param table       The table name that will be accessed.
         * @param contentType The content type for this part.
         * @param content     String representation of the object for single part in this transaction.
         * @return A Builder instance.
         */
        public static Builder builder(String table, ContentType contentType, String content) {
            // No subkey is set, so the part's key stays null and the part adds no subkey segments.
            return new Builder().setTable(table).setContent(contentType, content);
        }

        /**
         * Checks run when Part.Builder.build() or addPart() is called. A part without a table or
         * content is therefore rejected when it is created, before it joins any transaction.
         */
        private Part(InternalRequest request) {
            request.requireTable();
            request.requireContent();
            _request = request;
        }

        @Override
        public boolean equals(Object other) {
           // Equality and hashCode both depend only on the wrapped InternalRequest, so two Parts
           // built from equal requests are equal.
           return other != null &&
                  getClass().equals(other.getClass()) &&
                  _request.equals(((Part) other)._request);
        }

        @Override
        public int hashCode() {
            return _request.hashCode();
        }

        @Override
        public String toString() {
            return _request.toString();
        }

        public static class Builder {
            private InternalRequest _request;

            public Builder() {
                // Every part is a POST, matching the enclosing request's method.
                _request = new InternalRequest("POST");
            }

            /**
             * Sets the table name that will be accessed.
             *
             * @param table The table name that will be accessed.
             * @return This Builder.
             */
            public Builder setTable(String table) {
                _request.setTable(table);
                return this;
            }

            /**
             * Sets the key of the resource that will be accessed. Good choice for
             * the key is an alphanumeric primary key value. In order to be able to
             * access the resource using partition, alternate key, aggregation and
             * secondary indexes, pass any object whose string representation is
             * indexed.
             *
             * @param subkey        The sub key (after previous key) for this operation.
             * @return This Builder.
             */
            public Builder setSubkey(String ... subkey) {
                _request.setKey(subkey);
                return this;
            }

            /**
             * Sets the key of the first map if the parent column has map type
             *
             * @param keyColumnName    The name of subkey of the map column
             * @param keyValue         The value of key of the subkey selected
             * @return This Builder.
             * @deprecated Use the variant taking a map index.
             */
            @Deprecated
            public Builder setMapKeyValue(String keyColumnName, String keyValue) {
                // Map indexes count from 1, so this deprecated form always targets the first map.
                _request.setMapKeyValue(1, keyColumnName, keyValue);
                return this;
            }

            /**
             * Sets the key-values of the first map if the parent column has map type
             *
             * @param values        The key-values
             * @return This Builder.
             * @deprecated Use the variant taking a map index.
             */
            @Deprecated
            public Builder setMapKeyValues(Map<String,String> values) {
                // Like setMapKeyValue, this uses map index 1, the first map.
                _request.setMapKeyValues(1, values);
                return this;
            }

            /**
             * mapIdx follows the same numbering as the deprecated variants, where 1 is the first
             * map.
             */
            public Builder setMapKeyValues(int mapIdx, Map<String,String> values) {
                _request.setMapKeyValues(mapIdx, values);
                return this;
            }

            public Builder setMapKeyValue(int mapIdx, String keyColumnName, String keyValue) {
                _request.setMapKeyValue(mapIdx, keyColumnName, keyValue);
                return this;
            }

            /**
             * Set the content of this request.
             *
             * @param contentType    The content type of this request. In this case, raw bytes.
             * @param content        Content of the request. Raw bytes.
             * @return This Builder.
             */
            public Builder setContent(ContentType contentType, byte[] content) {
                _request.setContent(content);
                _request.setContentType(contentType);
                return this;
            }

            /**
             * Set the content of this request.
             *
             * @param contentType    The content type of this request. In this case, string.
             * @param content        Content of the request. String.
             * @return This Builder.
             */
            public Builder setContent(ContentType contentType, String content) {
                // Strings are always encoded as UTF-8, whatever the platform default charset. A
                // null content string throws a NullPointerException here before anything is set.
                _request.setContent(content.getBytes(Charset.forName("UTF-8")));
                _request.setContentType(contentType);
                return this;
            }

            /**
             * Set the content of this request.
             *
             * @param contentType      The content type of this request. In this case, raw bytes.
             * @param schemaVersion    Version for the given schema of the content.
             * @param content          Content of the request. Raw bytes.
             * @return This Builder.
             */
            public Builder setContent(ContentType contentType, int schemaVersion, byte[] content) {
                _request.setContent(content);
                _request.setContentType(contentType, schemaVersion);
                return this;
            }

            /**
             * Set the content of this request.
             *
             * @param contentType      The content type of this request. In this case, string.
             * @param schemaVersion    Version for the given schema of the content.
             * @param content          Content of the request. String.
             * @return This Builder.
             */
            public Builder setContent(ContentType contentType, int schemaVersion, String content) {
                // Same UTF-8 rule as the two-argument String variant. The schema version is passed
                // along with the content type.
                _request.setContent(content.getBytes(Charset.forName("UTF-8")));
                _request.setContentType(contentType, schemaVersion);
                return this;
            }

            /**
             * Returns the content type for the content of this resource.
             *
             * @return The content type for the content of this resource.
             */
            public ContentType getContentType() {
                return _request.getContentType();
            }

            /**
             * Returns the schema version of the content of this resource.
             *
             * @return The schema version of the content of this resource.
             */
            public int getContentSchemaVersion() {
                return _request.getContentSchemaVersion();
            }

            /**
             * Sets If-Modified-Since HTTP header. See HTTP 1.1 specification
             * for details.
             *
             * @param ifModifiedSince    If-Modified-Since HTTP header value.
             * @return This Builder.
             */
            public Builder setIfModifiedSince(Date ifModifiedSince) {
                _request.setIfModifiedSince(ifModifiedSince);
                return this;
            }

            /**
             * Sets If-Not-Modified-Since HTTP header.
             *
             * @param ifNotModifiedSince    If-Not-Modified-Since HTTP header value.
             * @return This Builder.
             */
            public Builder setIfNotModifiedSince(Date ifNotModifiedSince) {
                _request.setIfNotModifiedSince(ifNotModifiedSince);
                return this;
            }

            /**
             * Sets an If-Match ETAG. Only write the row if the etag of this If-Match tag matches
             * the format of etag passed in.
             */
            public Builder setIfMatchEtag(String ifMatchEtag) {
                _request.setIfMatchEtag(ifMatchEtag);
                return this;
            }

            /**
             * Sets an If-None-Match ETAG. Only write the row if the etag of this If-None-Match tag doesn't
             * match the format of etag passed in.
             */
            public Builder addIfNoneMatchEtag(String ifNoneMatchEtag) {
                _request.setIfNoneMatchEtag(ifNoneMatchEtag);
                return this;
            }

            /**
             * Adds a String valued HTTP header.
             *
             * @param name    HTTP header name
             * @param value   String valued HTTP header value
             * @return This Builder.
             */
            public Builder setHeader(String name, String value) {
                _request.setHeader(name, value);
                return this;
            }

            /**
             * Adds a Date valued HTTP header.
             *
             * @param name    HTTP header name
             * @param value   Date valued HTTP header value
             * @return This Builder.
             */
            public Builder setHeader(String name, Date value) {
                _request.setHeader(name, value);
                return this;
            }

            /**
             * This is used to indicate when the row should be expired by the server.
             *
             * @param expirationDate date when this row should be automatically deleted
             * @return This Builder.
             */
            public Builder setExpires(Date expirationDate) {
                _request.setExpires(expirationDate);
                return this;
            }

            public Date getExpires() {
                return _request.getExpires();
            }

            public Part build() {
                // The request is copied so later changes to this Part.Builder do not alter Parts
                // already built. The same builder can then be reused as a template for several
                // parts.
                return new Part(new InternalRequest(_request));
            }
        }
    }

    /**
     * Builds the enclosing request. The database and top-level key are set here, and each part
     * supplies its table and content.
     */
    public static class Builder {
        private InternalRequest _request;
        private List<Part> _parts;

        public Builder() {
            // Starts with an empty parts list. Building with no parts is not rejected by any check
            // shown here.
            _request = new InternalRequest("POST");
            _parts = new ArrayList<>();
        }

        /**
         * Creates a builder holding copies of the given request and parts.
         *
         * @param requestToCopy   InternalRequest copied into this Builder.
         * @param partsToCopy     Parts copied into this Builder.
         */
        private Builder(InternalRequest requestToCopy, List<Part> partsToCopy) {
            // Copying the request means later setters on this builder do not reach back into the
            // TxMultiPostRequest it was created from.
            _request = new InternalRequest(requestToCopy);
            _parts = new ArrayList<>(partsToCopy.size());
            for (Part part : partsToCopy) {
                // A new Part wrapper is made, but it holds the same InternalRequest as the source
                // part, not a copy. The Part constructor runs again, so requireTable and
                // requireContent are checked again for every copied part.
                _parts.add(new Part(part._request));
            }
        }

        /**
         * Returns the database name for this operation.
         *
         * @return String database name.
         */
        public String getDatabase() {
            return _request.getDatabase();
        }

        /**
         * Sets the database name for this operation.
         *
         * @param database Name of the database
         * @return This Builder.
         */
        public Builder setDatabase(String database) {
            _request.setDatabase(database);
            return this;
        }

        /**
         * Returns key for this operation.
         *
         * @return key object.
         */
        public String getKey() {
            // Same rule as TxMultiPostRequest.getKey: the first array element, or null when the
            // key is unset.
            return _request.getKey() != null ? _request.getKey()[0] : null;
        }

        /**
         * Sets the key for this operation.
         *
         * @param key key object.
         * @return This Builder.
         */
        public Builder setKey(String key) {
            _request.setKey(key);
            return this;
        }

        /**
         * If true the response to this request will contain the stored content. You can ask
         * for the content response in a different format than the content type by setting the
         * accept format.
         *
         * @return Returns true if the response includes the content.
         */
        public boolean isReturnContent() {
            return _request.isReturnContent();
        }

        /**
         * If true the response to this request will contain the stored content. You can ask
         * for the content response in a different format than the content type by setting the
         * accept format.
         *
         * @param returnContent  Whether the response should include the content.
         * @return This Builder.
         */
        public Builder setReturnContent(Boolean returnContent) {
            _request.setReturnContent(returnContent);
            return this;
        }

        /**
         * Returns the requested accept format for the content response if the content is
         * requested in the response. The accept format may be different from the content
         * type because the accept format can be Avro-Binary while the content type is Avro-SOE,
         * CSV or JSON.
         *
         * @return The content accept types.
         */
        public EnumSet<ContentType> getAcceptType() {
            return _request.getAcceptType();
        }

        /**
         * Returns the schema version for the accept type.
         *
         * @return schema version
         */
        public int getAcceptSchemaVersion() {
            return _request.getAcceptSchemaVersion();
        }

        /**
         * Sets the requested accept format for the content response if the content is
         * requested in the response. The accept format may be different from the content
         * type because the accept format can be Avro-Binary while the content type is Avro-SOE,
         * CSV or JSON.
         *
         * @param acceptType      Content accept types.
         * @param schemaVersion   Schema version of the accepted content.
         * @return This Builder.
         */
        public Builder setAcceptType(EnumSet<ContentType> acceptType,int schemaVersion) {
            _request.setAcceptType(acceptType, schemaVersion);
            return this;
        }

        /**
         * Sets the requested accept format for the content response if the content is
         * requested in the response. The accept format may be different from the content
         * type because the accept format can be Avro-Binary while the content type is Avro-SOE,
         * CSV or JSON.
         *
         * @param acceptType   Content accept types.
         * @return This Builder.
         */
        public Builder setAcceptType(EnumSet<ContentType> acceptType) {
            _request.setAcceptType(acceptType);
            return this;
        }

        /**
         * Sets the requested accept format for the content response if the content is
         * requested in the response. The accept format may be different from the content
         * type because the accept format can be Avro-Binary while the content type is Avro-SOE,
         * CSV or JSON.
         *
         * @param acceptType      Content accept type.
         * @param schemaVersion   Schema version; not passed on to the request.
         * @return This Builder.
         */
        public Builder setAcceptType(ContentType acceptType, int schemaVersion) {
            _request.setAcceptType(acceptType);
            return this;
        }

        /**
         * Sets the requested accept format for the content response if the content is
         * requested in the response. The accept format may be different from the content
         * type because the accept format can be Avro-Binary while the content type is Avro-SOE,
         * CSV or JSON.
         *
         * @param acceptType   Content accept type.
         * @return This Builder.
         */
        public Builder setAcceptType(ContentType acceptType) {
            _request.setAcceptType(acceptType);
            return this;
        }

        /**
         * Sets an additional requested accept format for the content response if the content is
         * requested in the response.
         *
         * @param acceptType   Content accept type to be added.
         * @return This Builder.
         * @deprecated Use the setAcceptType methods.
         */
        @Deprecated
        public Builder addAcceptType(ContentType acceptType) {
            _request.addAcceptType(acceptType);
            return this;
        }

        /**
         * Returns the requested accept format for the response content.
         *
         * @return The requested accept encoding.
         */
        public EnumSet<Encoding> getAcceptEncoding() {
            return _request.getAcceptEncoding();
        }

        /**
         * Sets the requested accept format for the response content.
         *
         * @param acceptEncoding    the requested accept encodings.
         * @return This Builder.
         *
         * @deprecated Accept encoding should no longer be set.
         */
        @Deprecated
        public Builder setAcceptEncoding(EnumSet<Encoding> acceptEncoding) {
            _request.setAcceptEncoding(acceptEncoding);
            return this;
        }

        /**
         * Sets the requested accept format for the response content.
         *
         * @param acceptEncoding    the requested accept encoding.
         * @return This Builder.
         *
         * @deprecated Accept encoding should no longer be set.
         */
        @Deprecated
        public Builder setAcceptEncoding(Encoding acceptEncoding) {
            _request.setAcceptEncoding(acceptEncoding);
            return this;
        }

        /**
         * Adds an additional requested accept format for the response content.
         *
         * @param acceptEncoding  A value of the supported accept encoding is passed.
         * @return This Builder.
         *
         * @deprecated Accept encoding should no longer be set.
         */
        @Deprecated
        public Builder addAcceptEncoding(Encoding acceptEncoding) {
            _request.addAcceptEncoding(acceptEncoding);
            return this;
        }

        /**
         * Returns true, if the response metrics are requested with the response.
         *
         * @return True if the response metrics are requested with the response
         */
        public Boolean isResponseMetricsRequested() {
            return _request.isResponseMetricsRequested();
        }

        /**
         * Sets or clears the response metrics flag for this request.
         *
         * @param responseMetricsRequested    flag to turn on/off response metrics
         * @return This Builder.
         */
        public Builder setResponseMetricsRequested(Boolean responseMetricsRequested) {
            _request.setResponseMetricsRequested(responseMetricsRequested);
            return this;
        }

        /**
         * Returns true, if the stats information is requested with the response.
         *
         * @return True if the stats information is requested with the response
         *
         * @deprecated See isResponseMetricsRequested.
         */
        @Deprecated
        public Boolean isStatsRequested() {
            return  _request.isStatsRequested();
        }

        /**
         * Sets or clears the collect stats flag for this request.
         *
         * @param statsRequested  The statsRequested flag
         * @return This Builder.
         *
         * @deprecated See setResponseMetricsRequested.
         */
        @Deprecated
        public Builder setStatsRequested(Boolean statsRequested) {
            _request.setStatsRequested(statsRequested);
            return this;
        }

        public List<Part> getParts() {
            // Returns the builder's live list, so adding to or removing from it changes what the
            // next build() includes.
            return _parts;
        }

        /**
         * Sets the list of records that should be posted in this transaction.
         *
         * @param parts    Part records that should be posted transactionally.
         * @return This Builder.
         */
        public Builder setParts(List<Part> parts) {
            // The given list is copied, so later changes to the caller's list do not affect this
            // builder. A null list throws a NullPointerException from the ArrayList constructor.
            _parts = new ArrayList<>(parts);
            return this;
        }

        /**
         * Adds an object to the list of records that should be posted in this transaction.
         *
         * @param table       The table name that will be accessed.
         * @param contentType The content type for this part.
         * @param content     String representation of the object for single part in this transaction.
         * @param subkey      The sub key of the resource that will be accessed. Good choice for
         *                    the key is an alphanumeric primary key value. In order to be able to
         *                    access the resource using alternate key or by partition, aggregation
         *                    and secondary indexes, pass any object whose string representation is
         *                    indexed.
         * @return This Builder.
         */
        public Builder addPart(String table, ContentType contentType, String content, String ... subkey) {
            // The part is built at once, so a missing table or content throws here, at addPart,
            // rather than at build(). With no subkey arguments, setSubkey receives an empty array.
            Part part = Part.builder().setTable(table).setSubkey(subkey).setContent(contentType, content).build();
            _parts.add(part);
            return this;
        }

        /**
         * Adds an object to the list of records that should be posted in this transaction.
         *
         * @param table       The table name that will be accessed.
         * @param contentType The content type for this part.
         * @param content     Byte array representation of the object for single part in this transaction.
         * @param subkey      The sub key of the resource that will be accessed. Good choice for
         *                    the key is an alphanumeric primary key value. In order to be able to
         *                    access the resource using alternate key or by partition, aggregation
         *                    and secondary indexes, pass any object whose string representation is
         *                    indexed.
         * @return This Builder.
         */
        public Builder addPart(String table, ContentType contentType, byte[] content, String ... subkey) {
            // Same as the String variant, except the bytes are stored as given and are not
            // re-encoded.
            Part part = Part.builder().setTable(table).setSubkey(subkey).setContent(contentType, content).build();
            _parts.add(part);
            return this;
        }

        /**
         * Adds a record to the list of records that should be posted in this transaction.
         *
         * @param part    Part representing one resource that should be part of this transaction.
         * @return This Builder.
         */
        public Builder addPart(Part part) {
            // The part is added as given, with no copy. Adding the same Part twice gives two
            // entries in the transaction.
            _parts.add(part);
            return this;
        }

        /**
         * Sets the time till which the client is willing to wait for final
         * response.
         *
         * @param timeoutMillis  timeout in milliseconds
         * @return This Builder.
         */
        public Builder setRequestTimeoutMillis(int timeoutMillis) {
            // The timeout is taken as an int but read back as a Long.
            _request.setRequestTimeoutMillis(timeoutMillis);
            return this;
        }

        /**
         * Return the timeout (in milliseconds) for the completion of this request.
         *
         * @return Timeout in milliseconds.
         */
        public Long getRequestTimeoutMillis() {
            return _request.getRequestTimeoutMillis();
        }

        /**
         * Adds a String valued HTTP header.
         *
         * @param name HTTP header name
         * @param value String valued HTTP header value
         * @return This Builder.
         */
        public Builder setHeader(String name, String value) {
            _request.setHeader(name, value);
            return this;
        }

        /**
         * Adds a Date valued HTTP header.
         *
         * @param name     HTTP header name
         * @param value    Date valued HTTP header value
         * @return This Builder.
         */
        public Builder setHeader(String name, Date value) {
            _request.setHeader(name, value);
            return this;
        }

        /**
         * Gets the allowed quality of service.
         *
         * @return quality of service
         */
        public QOS getQOS() {
            return _request.getQOS();
        }

        /**
         * Sets the allowed quality of service for this query.
         *
         * @param qos quality of service
         */
        public void setQOS(QOS qos) {
            // Unlike the other setters, this returns nothing and cannot be chained.
            _request.setQOS(qos);
        }

        /**
         * Sets an identifier for the request.
         *
         * @param requestId    request identifier
         * @return This Builder.
         */
        public Builder setRequestId(String requestId) {
            _request.setRequestId(requestId);
            return this;
        }

        /**
         * Returns the request identifier
         *
         * @return the request identifier
         */
        public String getRequestId() {
            return _request.getRequestId();
        }

        /**
         * Sets the operation information.
         *
         * @param operation  the operation
         * @return This Builder.
         */
        public Builder setOperation(String operation) {
            _request.setOperation(operation);
            return this;
        }

        /**
         * returns the operation if any
         *
         * @return the operation
         */
        public String getOperation() {
            return _request.getOperation();
        }

        /**
         * Builds a tx-multi-post request using the values set in this builder. Database name must
         * be set. The table names for the records that will be posted must be set for each part
         * (using the part builder).
         *
         * @return TxMultiPostRequest with the values set in builder.
         */
        public TxMultiPostRequest build() {
            // The builder's parts list and request are both copied here, so a builder can be
            // reused or changed after build() without changing requests it already built. The Part
            // objects themselves are shared between the builder and the built request.
            ArrayList<Part> newparts = new ArrayList<Part>(_parts);
            return new TxMultiPostRequest(new InternalRequest(_request), newparts);
        }
    }
}
