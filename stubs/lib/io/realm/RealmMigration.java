// Stand-in for Realm (io.realm.RealmMigration): the schema migration callback.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
