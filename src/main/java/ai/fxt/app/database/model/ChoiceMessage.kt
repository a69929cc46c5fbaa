/*
 * Realm entity holding a question and its list of choice strings, linked from
 * ChatMessage.choiceMessage.
 */
package ai.fxt.app.database.model

import io.realm.RealmList
import io.realm.RealmObject

open class ChoiceMessage: RealmObject() {
    var question: String? = null
    var choice: RealmList<String>? = null
    var questionNumber: Int? = null
    var riskId: Int? = null
}
