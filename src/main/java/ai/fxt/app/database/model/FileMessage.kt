/*
 * Realm entity describing an attached file for ChatMessage.fileMessage; size is stored as a
 * String.
 */
package ai.fxt.app.database.model

import io.realm.RealmObject

open class FileMessage: RealmObject() {
    var filename: String? = null
    var fileType: String? = null
    var size: String? = null
    var fileUrl: String? = null
}
