/*
 * Realm entity linked from TextMessage.recommendAction, holding a URL, content and a nullable
 * integer action.
 */
package ai.fxt.app.database.model

import io.realm.RealmObject

open class RecommentAction: RealmObject() {
    var url: String? = null
    var action: Int? = null
    var content: String? = null
}
