package ai.fxt.app.base

import ai.fxt.app.database.FxtMigration
import ai.fxt.app.service.ChatMessageHandler
import android.app.Application
import com.avos.avoscloud.im.v2.AVIMMessageManager
import io.realm.Realm
import io.realm.RealmConfiguration

class App : Application() {

    companion object {
        private lateinit var app: App

        fun instance(): App {
            return app
        }
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        // Schema version 1 is the one FxtMigration upgrades to.
        Realm.init(this)
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().schemaVersion(1).migration(FxtMigration()).build())
        // Incoming IM messages are stored and announced by ChatMessageHandler.
        AVIMMessageManager.registerDefaultMessageHandler(ChatMessageHandler())
    }
}
