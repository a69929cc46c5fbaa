/*
 * Opens a knowledge card by cardId as a signed-in non-member and checks that its title, content
 * and solution lines load with the lock mask and banner shown. Both the banner and the unlock
 * button open the buy screen and finish the card. After membership is granted, a reopened card has
 * both hidden.
 */
package ai.fxt.app.home.card

import ai.fxt.app.AppTest
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.backend.Backend

/** A knowledge card, locked with a banner for a non-member, open for a member; banner and unlock lead to buying. */
class KnowledgeCardTest : AppTest() {
    /**
     * Starts the card and waits until its title is filled in, since the card loads asynchronously;
     * the activity is returned so its finishing state can be checked later.
     */
    private fun open(): android.app.Activity {
        driver.start("KnowledgeCardActivity", mapOf("cardId" to "1"))
        driver.waitFor { (driver.view("txt_title") as TextView).text.isNotEmpty() }
        return driver.current!!
    }

    @Test
    fun lockedWithBannerUntilMemberBuyEntriesCloseTheCard() {
        signIn()
        val card = open()
        assertEquals("被辞退如何获得经济补偿", (driver.view("txt_title") as TextView).text.toString())
        assertEquals("用人单位无故解除劳动合同的，劳动者可以要求支付经济补偿。", (driver.view("content") as TextView).text.toString())
        assertEquals("按工作年限每满一年支付一个月工资。\n先与单位协商，协商不成可申请劳动仲裁。",
            (driver.view("txt_solution") as TextView).text.toString())
        assertEquals(View.VISIBLE, driver.view("lock_mask").visibility)
        assertEquals(View.VISIBLE, driver.view("banner").visibility)

        driver.tap("banner")
        assertEquals("BuyProductActivity", driver.current?.javaClass?.simpleName)
        assertTrue(card.isFinishing)
        driver.back()
        val again = open()
        driver.tap("btn_unlock")
        assertEquals("BuyProductActivity", driver.current?.javaClass?.simpleName)
        assertTrue(again.isFinishing)

        // Membership is granted while the buy screen is open, so the card opened after going back
        // is loaded for a member.
        Backend.grantMembership("13800000001")
        driver.back()
        open()
        assertEquals(View.GONE, driver.view("lock_mask").visibility)
        assertEquals(View.GONE, driver.view("banner").visibility)
    }
}
