// Stand-in for Realm (io.realm.annotations.PrimaryKey): marks the key field of a model class.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
