/*
 * Upgrades a stored Realm database from schema 0 to 1 by creating the KnowledgeMessage class and
 * linking it from ChatMessage. Other version pairs, or a null realm, change nothing.
 */
package ai.fxt.app.database

import io.realm.DynamicRealm
import io.realm.RealmMigration

class FxtMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        realm?.apply {
            val schema = this.schema
            // Schema 0 -> 1: adds KnowledgeMessage and links it from ChatMessage
            if (oldVersion == 0L && newVersion == 1L) {

                // The field names and String types must match the KnowledgeMessage model
                // properties, or Realm will not accept the migrated schema.
                val knowledge = schema
                    .create("KnowledgeMessage").apply {
                        this.addField("id", String::class.java)
                            .addField("title", String::class.java)
                            .addField("content", String::class.java)
                            .addField("pictureUrl", String::class.java)
                    }

                // If ChatMessage is absent, the safe calls skip the link. Existing rows read a
                // null knowledgeMessage after migration.
                schema.get("ChatMessage")
                    ?.addRealmObjectField("knowledgeMessage", knowledge)
                    ?.transform {  }
            }
        }
    }
}
