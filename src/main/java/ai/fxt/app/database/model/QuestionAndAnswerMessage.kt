/*
 * Realm model for one question and its answer with the answerer's details, keyed by a unique id
 * that is separate from questionId.
 */
package ai.fxt.app.database.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class QuestionAndAnswerMessage(): RealmObject() {

    @PrimaryKey
    @Required
    var id: String = ""
    var questionId: String = ""
    var avatarUrl: String = ""    // 答者头像
    var answerName: String = ""
    var title: String = ""        // 答者头衔
    var question: String = ""
    var answer: String = ""
}
