/*
 * Realm model grouping question strings under a required unique id; the list itself may be null.
 */
package ai.fxt.app.database.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class FAQMessage(): RealmObject() {

    @PrimaryKey
    @Required
    var id: String = ""
    var questions: RealmList<String>? = null
}
