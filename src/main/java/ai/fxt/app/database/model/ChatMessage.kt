/*
 * Realm entity for one chat entry. messageType plus one or more nullable sub-message links hold
 * its payload; the class is open so Realm can subclass it.
 */
package ai.fxt.app.database.model

import io.realm.RealmObject

open class ChatMessage: RealmObject() {
    var id = ""
    var from = 1
    var showDate = false
    var choiceMessage: ChoiceMessage? = null
    var createDate: String? = null
    var fileMessage: FileMessage? = null
    /**
     * Added in schema 1 by FxtMigration.
     */
    var knowledgeMessage: KnowledgeMessage? = null
    var textMessage: TextMessage? = null
    var voiceMessage: VoiceMessage? = null
    var riskMessage: RiskMessage? = null
    var messageType: Int = 0
}
