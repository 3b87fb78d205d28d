// Stand-in for Realm's io.realm.RealmConfiguration: the settings of the default Realm. The
// in-memory store has no file and no schema version, so no migration ever happens.
package io.realm;

/**
 * Settings given to {@link Realm#setDefaultConfiguration(RealmConfiguration)}.
 */
public class RealmConfiguration {

    private final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        this.deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    public static class Builder {

        private boolean deleteRealmIfMigrationNeeded;

        /**
         * @throws IllegalStateException if {@link Realm#init} has not run
         */
        public Builder() {
            if (!Realm.isInitialised()) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        /**
         * Drops the stored data instead of migrating it when the schema changes. The in-memory
         * store starts empty with every process, so it is only recorded.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }

    @Override
    public String toString() {
        return "RealmConfiguration{deleteRealmIfMigrationNeeded=" + deleteRealmIfMigrationNeeded + "}";
    }
}
