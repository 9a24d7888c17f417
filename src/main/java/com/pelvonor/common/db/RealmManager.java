package com.pelvonor.common.db;

import android.content.Context;

import java.io.File;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;

/**
 * Opens the Realm database of the signed-in account. init makes the given file the default
 * configuration, so every later Realm.getDefaultInstance() works on that account's data until init
 * is called again for another account.
 */
public final class RealmManager {

    /**
     * Schema version of the databases opened here. Raise it together with a matching step in the
     * migration handed to init whenever a persisted model class changes.
     */
    public static final long SCHEMA_VERSION = 1;

    private static String databaseName;
    private static String databaseDir;

    private RealmManager() {
    }

    /**
     * @param context   any context; Realm keeps the application context
     * @param name      file name of the database, for example "chat_42.realm"
     * @param dir       directory of the file; null keeps Realm's default, the app's files directory
     * @param migration brings a database written with an older schema version up to date
     */
    public static synchronized void init(Context context, String name, String dir, RealmMigration migration) {
        Realm.init(context);
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder()
                .name(name)
                .schemaVersion(SCHEMA_VERSION);
        if (dir != null && !dir.isEmpty()) {
            builder.directory(new File(dir));
        }
        if (migration != null) {
            builder.migration(migration);
        }
        Realm.setDefaultConfiguration(builder.build());
        databaseName = name;
        databaseDir = dir;
    }

    /** File name given to the last init, or null before the first one. */
    public static synchronized String getDatabaseName() {
        return databaseName;
    }

    /** Directory given to the last init, or null before the first one or when none was given. */
    public static synchronized String getDatabaseDir() {
        return databaseDir;
    }
}
