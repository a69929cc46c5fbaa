// Stand-in for Realm (io.realm.RealmSchema): the classes a migration creates or changes, by name.
package io.realm

class RealmSchema internal constructor() {
    private val classes = HashMap<String, RealmObjectSchema>()

    fun create(className: String): RealmObjectSchema = RealmObjectSchema(className).also { classes[className] = it }

    fun get(className: String): RealmObjectSchema? = classes[className]
}
