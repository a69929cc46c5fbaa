/*
 * Realm model holding an optional list of Function entries.
 */
package ai.fxt.app.database.model

import io.realm.RealmList
import io.realm.RealmObject

open class FunctionalMessage(): RealmObject() {
    var functions: RealmList<Function>? = null
}
