/*
 * Opened from a push link: it logs every query parameter of the intent's data URI, including
 * articleId, then always opens the conversation list and closes itself.
 */
package ai.fxt.app.service

import ai.fxt.app.home.FxtConversationListActivity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import org.jetbrains.anko.startActivity

class PushActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent?.data
        val articleId = uri?.getQueryParameter("articleId")

        // With no data URI, the safe calls skip the logging and only navigation happens.
        uri?.queryParameterNames?.forEach {
            Log.d("MiPush", "$it=${uri?.getQueryParameter(it)}")
        }
        Log.d("MiPush", "articleId=$articleId")
        startActivity<FxtConversationListActivity>()
        finish()
    }
}
