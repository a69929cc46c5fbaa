// Stand-in for Realm (io.realm.DynamicRealm): the store seen by class name, as a migration sees it.
package io.realm

class DynamicRealm internal constructor() {
    val schema = RealmSchema()
}
