/*
 * Stands in for Realm Java (io.realm): the data is held in memory by the stand-in Realm.
 * Which store to open (directory and file name, the store's key in memory), its schema version and
 * the migration for older versions.
 */
package io.realm;

import java.io.File;

public final class RealmConfiguration {

    static final String DEFAULT_NAME = "default.realm";

    private final String path;
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        this.path = new File(builder.directory, builder.name).getAbsolutePath();
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
    }

    String getPath() {
        return path;
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    RealmMigration getMigration() {
        return migration;
    }

    public static class Builder {
        private File directory;
        private String name = DEFAULT_NAME;
        private long schemaVersion;
        private RealmMigration migration;

        /** Starts from "default.realm" in the app's files directory; needs Realm.init first. */
        public Builder() {
            this.directory = Realm.filesDir();
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.name = filename;
            return this;
        }

        public Builder directory(File directory) {
            if (directory == null) {
                throw new IllegalArgumentException("Non-null 'dir' required.");
            }
            this.directory = directory;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
