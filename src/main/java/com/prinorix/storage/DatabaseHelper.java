/*
 * Opens the SQLite database for stored content through OrmLite and manages its schema. Every
 * registered model class gets a table on create. On upgrade, ALTER TABLE steps are chained from
 * the old version, and the tables are dropped and rebuilt when no step applies. The two DAOs are
 * created lazily and shared.
 */
package com.prinorix.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DB_NAME = "storage.db";
    private static final int DB_VERSION = 4;

    /**
     * Filled once by the static block. Since it is a HashSet, tables are created and dropped in no
     * fixed order.
     */
    private static Set<Class<?>> MODEL_CLASSES = new HashSet<>();
    static {
        registerDataModel(StoredContent.class);
        registerDataModel(StoredCodesObject.class);
    }

    private RuntimeExceptionDao<StoredContent, Integer> storedContentDao;
    private RuntimeExceptionDao<StoredCodesObject, Integer> storedObjectDao;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronizing on the helper means that concurrent first calls build a single DAO instance.
     */
    RuntimeExceptionDao<StoredContent, Integer> getStoredContentDao() {
        synchronized (this) {
            if (storedContentDao == null) {
                storedContentDao = getRuntimeExceptionDao(StoredContent.class);
            }
            return storedContentDao;
        }
    }

    RuntimeExceptionDao<StoredCodesObject, Integer> getStoredObjectDao() {
        synchronized (this) {
            if (storedObjectDao == null) {
                storedObjectDao = getRuntimeExceptionDao(StoredCodesObject.class);
            }
            return storedObjectDao;
        }
    }

    private static void registerDataModel(Class<?> clazz) {
        MODEL_CLASSES.add(clazz);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        Timber.i("creating DB schema version #%1$d", DB_VERSION);

        try {
            // A SQLException is logged and not rethrown, so a table that fails to be created
            // leaves the schema partly built.
            for (Class<?> cls : MODEL_CLASSES) {
                TableUtils.createTable(connectionSource, cls);
            }
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource source, int oldVersion, int newVersion) {
        Timber.i("updating DB schema from version %1$d to %2$d", oldVersion, newVersion);

        try {
            // Steps run as a chain. From version 2, both steps run and version ends at 4. From
            // version 3, only the purpose column is added. From version 1, neither step runs,
            // version still equals oldVersion, and the tables are rebuilt.
            int version = oldVersion;
            if (version == 2) {
                upgradeFromVersion2();
                version++;
            }
            if (version == 3) {
                upgradeFromVersion3();
                version++;
            }
            // no migration step applied: rebuild the schema from scratch
            if (version == oldVersion) {
                recreateTables(db, source);
            }
        } catch (SQLException e) {
            Timber.e(e);
        }
    }

    private void recreateTables(SQLiteDatabase db, ConnectionSource source) throws SQLException {
        for (Class<?> cls : MODEL_CLASSES) {
            // Passing true ignores errors for tables that do not exist, so the rebuild still
            // reaches onCreate.
            TableUtils.dropTable(source, cls, true);
        }
        onCreate(db, source);
    }

    private void upgradeFromVersion2() {
        // Existing rows get NULL in the new column, which the download queries treat like a watch
        // download.
        getStoredContentDao().executeRaw("ALTER TABLE 'stored_content' ADD COLUMN object_type STRING;");
    }

    private void upgradeFromVersion3() {
        getStoredContentDao().executeRaw("ALTER TABLE 'stored_content' ADD COLUMN purpose STRING;");
    }
}
