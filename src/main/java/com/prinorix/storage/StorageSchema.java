/*
 * Holds table and column names as shared constants, so ORMLite field annotations and query
 * builders in ObjectStorage and LocalContentManagerImpl refer to identical strings.
 */
package com.prinorix.storage;

public final class StorageSchema {

    /**
     * Column names for StoredCodesObject rows; OBJECT_ID together with LIST_TYPE picks out one row
     * in ObjectStorage queries.
     */
    static final class StoredCodesObject {
        static final String TABLE_NAME = "stored_objects";
        static final String OBJECT_ID = "object_id";
        static final String OBJECT_TYPE = "object_type";
        static final String LIST_TYPE = "list_type";
        static final String CREATED_AT = "created_at";
    }

    /**
     * Table and column names for the download rows mapped by StoredContent.
     */
    static final class StoredContent {
        static final String TABLE_NAME = "stored_content";
        static final String CONTENT_ID = "content_id";
        static final String BYTES_DOWNLOADED = "bytes_downloaded";
        static final String BYTES_TOTAL = "bytes_total";
        static final String STATUS = "status";
        static final String REASON = "reason";
        static final String TIMESTAMP = "timestamp";
        static final String COMPLETED = "completed";
        static final String OBJECT_TYPE = "object_type";
        static final String DOWNLOAD_ID = "download_id";
        static final String PURPOSE = "purpose";
    }
}
