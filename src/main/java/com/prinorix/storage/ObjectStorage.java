/*
 * Stores CODESObjects for several list types in one ORMLite table, where a row is identified by
 * its list type plus object id. Adds, replacements and playlist updates run inside transactions.
 * Any SQLException is logged and not rethrown, and a failed sorted query yields an empty list, so
 * callers never see storage errors.
 */
package com.prinorix.storage;

import static com.prinorix.storage.PersistentList.PLAYLISTS;
import static com.prinorix.storage.StorageSchema.StoredCodesObject.CREATED_AT;
import static com.prinorix.storage.StorageSchema.StoredCodesObject.LIST_TYPE;
import static com.prinorix.storage.StorageSchema.StoredCodesObject.OBJECT_ID;

import com.prinorix.entity.CODESObject;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import java8.util.stream.StreamSupport;

import timber.log.Timber;

public class ObjectStorage {

    /**
     * RuntimeExceptionDao wraps ORMLite's checked SQLException in unchecked exceptions. The
     * builder statements below still throw SQLException, which is caught locally.
     */
    private final RuntimeExceptionDao<StoredCodesObject, Integer> objectDao;
    private final DatabaseHelper dbHelper;

    public ObjectStorage(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.objectDao = dbHelper.getStoredObjectDao();
    }

    List<StoredCodesObject> getStoredList(PersistentList listType) {
        // No ordering is applied here; rows come back in database order.
        return objectDao.queryForEq(LIST_TYPE, listType);
    }

    List<StoredCodesObject> getStoredListSortedByTimestamp(PersistentList listType, boolean ascending) {
        List<StoredCodesObject> result;
        QueryBuilder<StoredCodesObject, Integer> queryBuilder = objectDao.queryBuilder();

        try {
            queryBuilder.where().eq(LIST_TYPE, listType);
            queryBuilder.orderBy(CREATED_AT, ascending);
            result = queryBuilder.query();
        } catch (SQLException e) {
            Timber.e(e);
            // On failure callers get an immutable empty list, so adding to the result would throw.
            result = Collections.emptyList();
        }

        return result;
    }

    void addToList(PersistentList listType, CODESObject object) {
        // The object's own id is the key; favorites use the three-argument form with a primary id
        // instead.
        addToList(listType, object, object.getId());
    }

    void addToList(PersistentList listType, CODESObject object, String objectId) {
        // The row is built before the transaction, so its createdAt is the time of this call.
        StoredCodesObject codesObject = new StoredCodesObject(object, objectId, listType);
        try {
            TransactionManager.callInTransaction(dbHelper.getConnectionSource(), () -> {
                // Deletes by objectId within this list type only, so other lists keep their rows.
                deleteObject(listType, objectId);
                // Deleting first keeps re-adding from duplicating a row; the new row gets a new
                // generated id and the current timestamp.
                objectDao.create(codesObject);
                return null;
            });
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    void updatePlayList(CODESObject object) {
        try {
            TransactionManager.callInTransaction(dbHelper.getConnectionSource(), () -> {
                StoredCodesObject codesObject = new StoredCodesObject(object, PLAYLISTS);
                UpdateBuilder<StoredCodesObject, Integer> updateBuilder = objectDao.updateBuilder();
                // The update changes only the JSON column, leaving createdAt and list position as
                // they were; the logged count is zero when nothing matched.
                updateBuilder.where().eq(OBJECT_ID, codesObject.getObjectId());
                // serializedObject has no columnName, so ORMLite names its column after the field,
                // which is why this literal matches.
                updateBuilder.updateColumnValue("serializedObject", codesObject.getSerializedString());
                int count = updateBuilder.update();
                Timber.d ("Count updated: %s",count);
                return null;
            });
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    /**
     * Replaces Playlists and Favorites with a fresh content
     */
    void replaceList(PersistentList listType, Collection<? extends CODESObject> newContent) {
        try {
            TransactionManager.callInTransaction(dbHelper.getConnectionSource(), () -> {
                // Clearing and re-creating in one transaction means readers do not see the list
                // half replaced. Creation order decides the createdAt order.
                clearList(listType);

                StreamSupport.stream(newContent)
                        .map(object -> new StoredCodesObject(object, listType))
                        .forEach(objectDao::create);
                return null;
            });
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    void deleteObject(PersistentList listType, String objectId) {
        DeleteBuilder<StoredCodesObject, Integer> delete = objectDao.deleteBuilder();
        try {
            // Both conditions are required, so the same object stored in another list keeps its
            // row.
            delete.where().eq(LIST_TYPE, listType).and().eq(OBJECT_ID, objectId);
            delete.delete();
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    void clearList(PersistentList listType) {
        DeleteBuilder<StoredCodesObject, Integer> delete = objectDao.deleteBuilder();

        try {
            // Every row of this list type is removed, whatever its object id.
            delete.where().eq(LIST_TYPE, listType);
            delete.delete();
        } catch (SQLException e) {
            Timber.e(e);
        }
    }
}
