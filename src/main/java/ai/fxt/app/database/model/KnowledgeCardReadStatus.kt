/*
 * Realm row keyed by cardId; KnowledgeCardDao treats its mere existence as read, not the isRead
 * field.
 */
package ai.fxt.app.database.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class KnowledgeCardReadStatus (): RealmObject() {

    @PrimaryKey
    @Required
    var cardId: String? = null

    var isRead: Boolean = false
}
