/*
 * Realm entity for ChatMessage.riskMessage describing a risk, its category and its solution. score
 * is stored as a String, while riskId and categoryId are Ints.
 */
package ai.fxt.app.database.model

import io.realm.RealmObject

open class RiskMessage: RealmObject() {
    var description: String? = null
    var title: String? = null
    var solution: String? = null
    var riskId: Int? = null
    var score: String? = null
    var categoryId: Int? = null
    var categoryName: String? = null
}
