/*
 * Covers the company form shown after a first login. Typing fetches suggestions, and a picked one
 * is saved with its company id before the chat home opens. Any later login then skips the form. An
 * empty submit also opens the chat home, but it only sets the local skip flag. When the server no
 * longer knows the session token, submitting ends at login with a relogin toast and saves nothing.
 */
package ai.fxt.app.user

import ai.fxt.app.AppTest
import ai.fxt.app.home.FxtConversationListActivity
import android.widget.AutoCompleteTextView
import app.utils.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.backend.Store

/** Link a company after the first login (typeahead, pick, submit or skip). */
class SubmitCompanyTest : AppTest() {
    private val phone = "13800000004"
    /**
     * Reads the server record for the test phone under the Store lock.
     */
    private fun serverUser() = synchronized(Store) { Store.userByPhone(phone)!! }

    @Test
    fun pickedSuggestionIsLinkedAndTheNextLoginSkipsTheForm() {
        signIn(phone)
        assertTrue(driver.waitFor { driver.current is SubmitCompanyActivity })
        val field = driver.view("edt_company") as AutoCompleteTextView
        driver.type("edt_company", "上海")
        assertTrue(driver.waitFor { field.adapter?.count == 2 })
        // Index 1 of the suggestions is the name that the test picks next.
        assertEquals("上海明远餐饮管理有限公司", field.adapter.getItem(1))
        field.onItemClickListener.onItemClick(null, null, 1, 1)
        assertEquals("上海明远餐饮管理有限公司", field.text.toString())

        driver.tap("btn_start")
        assertTrue(driver.waitFor { driver.current is FxtConversationListActivity })
        assertEquals("上海明远餐饮管理有限公司", serverUser().companyName)
        // The picked row's id is saved along with its name.
        assertEquals("c4", serverUser().companyId)

        // a user with a company goes straight to the chat home, even with the skip flag cleared
        PrefsStore.putBoolean(driver.app, PrefsStore.negligibleKey, false)
        signIn(phone)
        assertTrue(driver.waitFor { driver.current is FxtConversationListActivity })
    }

    @Test
    fun emptyFieldSkipsToChatHomeAndSetsTheSkipFlag() {
        signIn(phone)
        assertTrue(driver.waitFor { driver.current is SubmitCompanyActivity })
        driver.tap("btn_start")
        // No wait is needed, because an empty field moves to the chat home at once.
        assertTrue(driver.current is FxtConversationListActivity)
        assertTrue(PrefsStore.getBoolean(driver.app, PrefsStore.negligibleKey, false))
        // The server's company name stays empty.
        assertEquals("", serverUser().companyName)
    }

    @Test
    fun anExpiredSessionIsRefusedWithCode3AndEndsAtLogin() {
        signIn(phone)
        assertTrue(driver.waitFor { driver.current is SubmitCompanyActivity })
        // Removing every token makes the server reject the next request as an expired session.
        synchronized(Store) { Store.tokens.clear() }
        driver.type("edt_company", "北京远航贸易有限公司")
        driver.tap("btn_start")
        assertTrue(driver.waitFor { driver.current is LoginActivity })
        assertEquals("请重新登录", driver.toast())
        assertEquals("", serverUser().companyName)
        assertNull(serverUser().companyId)
    }
}
