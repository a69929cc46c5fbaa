/*
 * Realm model for one entry listed by FunctionalMessage, with id, title, subtitle, icon and action
 * as required strings.
 */
package ai.fxt.app.database.model

import io.realm.RealmObject
import io.realm.annotations.Required

open class Function(): RealmObject() {

    @Required
    var id: String = ""

    @Required
    var title: String = ""

    @Required
    var subTitle: String = ""

    @Required
    var icon: String = ""

    @Required
    var action: String = ""
}
