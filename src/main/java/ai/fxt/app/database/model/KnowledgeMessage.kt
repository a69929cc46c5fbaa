/*
 * Realm entity linked from ChatMessage; its four String fields match those FxtMigration creates.
 */
package ai.fxt.app.database.model

import io.realm.RealmObject

open class KnowledgeMessage: RealmObject() {
    var id: String? = null
    var title: String? = null
    var content: String? = null
    var pictureUrl: String? = null
}
