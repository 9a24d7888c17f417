/*
 * Stands in for Realm Java (io.realm): the data is held in memory by the stand-in Realm.
 * Brings a store written with an older schema version up to the version of the configuration.
 */
package io.realm;

public interface RealmMigration {

    /**
     * Called when a store whose schema version is oldVersion is opened with a configuration of
     * the higher version newVersion.
     */
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
