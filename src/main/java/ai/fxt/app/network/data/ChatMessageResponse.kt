/*
 * The payload of the chat pull calls: a nullable list of database ChatMessage entities.
 */
package ai.fxt.app.network.data

import ai.fxt.app.database.model.ChatMessage

data class ChatMessageResponse(var chatMessages: List<ChatMessage>? = null)
