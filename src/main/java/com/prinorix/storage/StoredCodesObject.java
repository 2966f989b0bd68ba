/*
 * Wraps any CODESObject as one ORMLite row: Gson JSON plus its id, type, list type and creation
 * time. ObjectStorage builds these rows to write and sorts them by createdAt to read, and
 * getSerializedObject turns a row back into an entity.
 */
package com.prinorix.storage;

import static com.prinorix.storage.StorageSchema.StoredCodesObject.CREATED_AT;
import static com.prinorix.storage.StorageSchema.StoredCodesObject.LIST_TYPE;
import static com.prinorix.storage.StorageSchema.StoredCodesObject.OBJECT_ID;
import static com.prinorix.storage.StorageSchema.StoredCodesObject.OBJECT_TYPE;
import static com.prinorix.storage.StorageSchema.StoredCodesObject.TABLE_NAME;

import com.prinorix.entity.CODESObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.network.parser.GsonFactory;
import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Generic {@link com.prinorix.entity.CODESObject} wrapper for ORMlite
 */
@DatabaseTable(tableName = TABLE_NAME)
public class StoredCodesObject {

    /**
     * The same Gson instance writes and reads the JSON, so both directions share one
     * configuration.
     */
    private static final Gson GSON = GsonFactory.createGson();

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = OBJECT_ID, canBeNull = false)
    private String objectId;

    @DatabaseField(columnName = OBJECT_TYPE, canBeNull = false)
    private ObjectType objectType;

    @DatabaseField(canBeNull = false)
    private String serializedObject;

    /**
     * The RECENTS default only matters for the no-argument constructor; ORMLite overwrites it with
     * the stored value on load.
     */
    @DatabaseField(columnName = LIST_TYPE, canBeNull = false)
    private PersistentList listType = PersistentList.RECENTS;

    /**
     * Stamped when the object is built and replaced by the stored value on load; this is the sort
     * key for list order.
     */
    @DatabaseField(columnName = CREATED_AT, canBeNull = false)
    private long createdAt = System.currentTimeMillis();

    /**
     * ORMLite needs a no-argument constructor to create instances when reading rows.
     */
    StoredCodesObject() {}

    /**
     * objectId may differ from object.getId(); favorites, for example, pass a primary id here.
     */
    StoredCodesObject(CODESObject object, String objectId, PersistentList listType) {
        this.objectId = objectId;
        this.objectType = object.getType();
        this.serializedObject = GSON.toJson(object);
        this.listType = listType;
    }

    StoredCodesObject(CODESObject object, PersistentList listType) {
        this(object, object.getId(), listType);
    }

    public String getObjectId() {
        return objectId;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public String getSerializedString() {
        return serializedObject;
    }

    public CODESObject getSerializedObject() {
        // Parses the JSON on every call, returning a new instance typed as CODESObject.
        return GSON.fromJson(serializedObject, CODESObject.class);
    }
}
