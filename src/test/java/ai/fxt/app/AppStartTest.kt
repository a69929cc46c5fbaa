package ai.fxt.app

import org.junit.Assert.assertEquals
import org.junit.Test

/** The launcher routes to login without a stored user and to the chat home with one. */
class AppStartTest : AppTest() {
    @Test
    fun launcherRoutesToLoginWithoutUserAndToChatHomeWithOne() {
        driver.launch()
        assertEquals("LoginActivity", driver.current?.javaClass?.simpleName)

        signIn(member = true)
        driver.launch()
        assertEquals("FxtConversationListActivity", driver.current?.javaClass?.simpleName)
    }
}
