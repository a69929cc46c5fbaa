/*
 * Handles incoming instant messages for the app; only text messages are processed, and all other
 * message kinds pass through the base handler untouched. A text message's body is parsed as JSON
 * into a ChatMessage and saved in Realm inside a transaction. After that, an UPDATECONVERSATION
 * event carrying the message id is posted on EventBus so subscribers can refresh. Delivery
 * receipts are ignored.
 */
package ai.fxt.app.service

import ai.fxt.app.data.RxBusUpdateResult
import ai.fxt.app.database.model.ChatMessage
import android.util.Log
import com.avos.avoscloud.im.v2.AVIMClient
import com.avos.avoscloud.im.v2.AVIMConversation
import com.avos.avoscloud.im.v2.AVIMMessage
import com.avos.avoscloud.im.v2.AVIMMessageHandler
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage
import com.google.gson.Gson
import io.realm.Realm
import org.greenrobot.eventbus.EventBus

class ChatMessageHandler : AVIMMessageHandler() {
    override fun onMessage(message: AVIMMessage?, conversation: AVIMConversation?, client: AVIMClient?) {
        super.onMessage(message, conversation, client)
        if (message is AVIMTextMessage) {
            Log.d("Tom & Jerry", message.text)
            val realm = Realm.getDefaultInstance()
            // If the text is not valid JSON for ChatMessage, Gson throws here, so nothing is saved
            // and no event is posted.
            val chatMessage: ChatMessage = Gson().fromJson(message.text, ChatMessage::class.java)


            // executeTransaction commits the copy, or cancels it if copyToRealm throws.
            realm.executeTransaction(MessageSaveTransaction(realm, chatMessage))
            realm.close()


            // Posted only after the write has been committed, so a subscriber that queries Realm
            // for this id can find it.
            EventBus.getDefault().post(RxBusUpdateResult(RxBusUpdateResult.UPDATECONVERSATION, chatMessage.id))
        }
    }

    override fun onMessageReceipt(message: AVIMMessage?, conversation: AVIMConversation?, client: AVIMClient?) {
    }

    /**
     * Writes through the Realm instance passed to its constructor, which is the same instance that
     * runs the transaction.
     */
    private class MessageSaveTransaction(val realm: Realm, val chatMessage: ChatMessage) : Realm.Transaction {
        override fun execute(realm: Realm?) {
            this.realm.copyToRealm(chatMessage)
        }

    }
}
