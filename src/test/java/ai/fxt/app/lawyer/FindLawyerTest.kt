/*
 * Fills in the find-lawyer form and checks that each send reports only the first missing or
 * invalid field, in a fixed order: region, contact name, phone, phone format, requirement. The
 * region comes from a two-list popup of provinces and cities, loaded into UserSession when the
 * screen starts. A valid send disables the button, closes the screen and stores the request with
 * the picked ids and names. A send the server rejects re-enables the button and keeps the screen
 * open.
 */
package ai.fxt.app.lawyer

import ai.fxt.app.AppTest
import ai.fxt.app.session.UserSession
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend
import stubs.backend.Store

/** Region picker, the form's checks in order, submit. */
class FindLawyerTest : AppTest() {
    /**
     * Only a popup that is still showing counts, so null also means the last popup was closed.
     */
    private fun popup() = shadowOf(driver.app).latestPopupWindow?.takeIf { it.isShowing }

    /**
     * Clicks a province by position in the first list, then a city in the second; the settle lets
     * the popup close.
     */
    private fun pick(province: Int, city: Int) {
        val lists = popup()!!.contentView as LinearLayout
        (lists.getChildAt(0) as ListView).performItemClick(null, province, province.toLong())
        (lists.getChildAt(1) as ListView).performItemClick(null, city, city.toLong())
        driver.settle(300)
    }

    private fun send(): String? { driver.tap("btn_send"); return driver.toast() }

    @Test
    fun checksEachFieldInOrderThenSubmits() {
        signIn()
        // Clearing the cached provinces before start shows that opening the screen loads them
        // again, four from the stub.
        UserSession.provinces = null
        driver.start("FindLawyerActivity")
        assertEquals(4, UserSession.provinces?.size)

        assertEquals("请选择地域", send())
        driver.tap("txt_region")
        pick(1, 1)
        assertNull(popup())
        assertEquals("上海市 浦东新区", (driver.view("txt_region") as TextView).text.toString())
        assertEquals("请填写联系人", send())
        // The name is typed with spaces and later stored as 张三, so it is trimmed.
        driver.type("edt_name", " 张三 ")
        assertEquals("请填写联系电话", send())
        // Ten digits are rejected as a phone number.
        driver.type("edt_phone", "2380000000")
        assertEquals("请输入正确的手机号", send())
        driver.type("edt_phone", "13900000009")
        assertEquals("请填写需求", send())
        driver.type("edt_content", "合同纠纷")

        val activity = driver.current!!
        val button = driver.view("btn_send") as Button
        button.performClick()
        assertFalse(button.isEnabled)
        driver.waitFor { activity.isFinishing }
        assertEquals("提交成功", driver.toast())
        val r = synchronized(Store) { Store.users.values.single().lawyerOrders.single().req }
        // Positions (1, 1) map to province id 2 and city id 202 in the stub's list.
        assertEquals(listOf("合同纠纷", "13900000009", "张三", "2", "202", "上海市", "浦东新区"),
            listOf(r.content, r.contactPhone, r.contactName, r.provinceId, r.cityId, r.provinceName, r.cityName))
    }

    @Test
    fun regionWaitsForProvincesAndErrorReenablesSend() {
        signIn()
        driver.start("FindLawyerActivity")
        // With the provinces cleared after start, tapping the region opens no popup.
        UserSession.provinces = null
        driver.tap("txt_region")
        assertNull(popup())

        driver.back()
        driver.start("FindLawyerActivity")
        driver.tap("txt_region")
        pick(0, 2)
        driver.type("edt_name", "张三")
        driver.type("edt_phone", "13900000009")
        driver.type("edt_content", "劳动纠纷")
        // Resetting the backend drops the session, so the submit fails with the login message.
        Backend.reset()
        val activity = driver.current!!
        assertEquals("登录已失效，请重新登录", send())
        assertTrue((driver.view("btn_send") as Button).isEnabled)
        assertFalse(activity.isFinishing)
    }
}
