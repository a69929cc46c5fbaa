/*
 * Entry screen that sends the user to login when no saved user exists, and to the conversation
 * list otherwise.
 */
package ai.fxt.app.service

import ai.fxt.app.session.UserSession
import ai.fxt.app.home.FxtConversationListActivity
import ai.fxt.app.user.LoginActivity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import org.jetbrains.anko.startActivity

/**
 * 入口activity
 */
class DeepLinkMeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (UserSession.loadUser() == null) {
            startActivity<LoginActivity>()
        } else {
            startActivity<FxtConversationListActivity>()
        }
        // Finishing removes this routing screen, so Back never returns to it.
        finish()
    }
}
