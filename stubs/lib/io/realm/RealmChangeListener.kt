// Stand-in for Realm (io.realm.RealmChangeListener): called after a commit changed the store.
package io.realm

fun interface RealmChangeListener<T> {
    fun onChange(t: T)
}
