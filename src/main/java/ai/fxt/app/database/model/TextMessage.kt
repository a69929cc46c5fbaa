/*
 * Realm entity holding text content, an optional countDown and a linked RecommentAction.
 */
package ai.fxt.app.database.model

import io.realm.RealmObject

open class TextMessage: RealmObject() {
    var content: String? = null
    var countDown: Int? = null
    var recommendAction: RecommentAction? = null
}
