// Stand-in for Realm (io.realm.annotations.Required): marks a field that may not hold null.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Required
