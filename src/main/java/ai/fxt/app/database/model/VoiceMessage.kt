/*
 * Realm entity holding a voice recording URL, its length kept as text, and its content.
 */
package ai.fxt.app.database.model

import io.realm.RealmObject

open class VoiceMessage: RealmObject() {
    var voiceUrl: String? = null
    var voiceLength: String? = null
    var content: String? = null
}
