// Stand-in for LeanCloud IM (com.avos.avoscloud.im.v2.AVIMClient): clients open and close in this process, and the
// backend stand-in hands them messages through deliver().
package com.avos.avoscloud.im.v2

import android.os.Handler
import android.os.Looper
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage
import java.util.concurrent.ConcurrentHashMap

class AVIMClient private constructor(val clientId: String?) {

    @Volatile
    private var opened = false

    fun open(callback: AVIMClientCallback) {
        val error = if (clientId.isNullOrEmpty()) AVIMException("clientId is empty") else null
        opened = error == null
        mainThread().post { callback.done(this, error) }
    }

    fun close(callback: AVIMClientCallback) {
        opened = false
        mainThread().post { callback.done(this, null) }
    }

    companion object {
        private fun mainThread() = Handler(Looper.getMainLooper())
        private val clients = ConcurrentHashMap<String, AVIMClient>()

        /** One client per id, as with LeanCloud. */
        @JvmStatic
        fun getInstance(clientId: String?): AVIMClient = clients.getOrPut(clientId ?: "") { AVIMClient(clientId) }

        /**
         * Hook for the backend stand-in: when the client with this id is open, [text] becomes an
         * AVIMTextMessage handed to the registered message handler on the main thread. Returns
         * whether it was delivered.
         */
        @JvmStatic
        fun deliver(clientId: String, text: String): Boolean {
            val client = clients[clientId]
            if (client == null || !client.opened) return false
            val message = AVIMTextMessage()
            message.text = text
            val conversation = AVIMConversation(clientId)
            mainThread().post { AVIMMessageManager.dispatch(message, conversation, client) }
            return true
        }
    }
}
