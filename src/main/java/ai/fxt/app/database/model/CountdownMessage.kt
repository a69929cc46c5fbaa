/*
 * Realm model for a countdown message tied to a question id, with required label and title.
 */
package ai.fxt.app.database.model

import io.realm.RealmObject
import io.realm.annotations.Required

open class CountdownMessage(): RealmObject() {

    @Required
    var questionId: String = ""

    @Required
    var label: String = ""


    @Required
    var title: String = ""

    var countDown: Int = 0
}
