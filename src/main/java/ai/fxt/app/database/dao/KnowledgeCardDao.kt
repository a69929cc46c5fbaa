/*
 * Tracks which knowledge cards are read in Realm: a card counts as read as soon as a
 * KnowledgeCardReadStatus row with its id exists.
 */
package ai.fxt.app.database.dao

import ai.fxt.app.database.model.KnowledgeCardReadStatus
import io.realm.Realm

class KnowledgeCardDao (
    var realm: Realm
) {
    fun isRead(cardId: String): Boolean {
        // A null anywhere in the query chain counts as zero matches, so the card reads as unread.
        return (realm
            .where(KnowledgeCardReadStatus::class.java)
            ?.equalTo("cardId", cardId)
            ?.findAll()
            ?.size ?: 0) > 0
    }

    fun setKnowledgeCardRead(cardId: String) {
        // The check keeps the primary-key insert to unseen ids; the row's isRead field stays
        // false.
        if (!isRead(cardId)) {
            realm.executeTransaction {
                realm.createObject(KnowledgeCardReadStatus::class.java, cardId)
            }
        }
    }
}
