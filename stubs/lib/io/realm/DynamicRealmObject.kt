// Stand-in for Realm (io.realm.DynamicRealmObject): one stored object handed to a migration transform.
package io.realm

class DynamicRealmObject internal constructor(val target: Any)
