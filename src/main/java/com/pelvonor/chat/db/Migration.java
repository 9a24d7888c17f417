package com.pelvonor.chat.db;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

/**
 * Schema migration of the chat database, handed to RealmManager.init. Realm calls it when a
 * database file written with an older schema version is opened with RealmManager.SCHEMA_VERSION.
 * <p>
 * Version 1 is the layout of the classes in db.models (Message, LKChatMessage, SearchHistory,
 * UploadFile) as they are now; data from before the Realm database comes over through
 * MigrateDBFromSqlite instead. So there is no older Realm layout to convert yet: a change to one
 * of those classes raises SCHEMA_VERSION and adds its step here, applied when oldVersion is below
 * the version that introduced it.
 */
public class Migration implements RealmMigration {

    public Migration() {
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // Version 1 is the first Realm layout; no step is needed to reach it.
    }
}
