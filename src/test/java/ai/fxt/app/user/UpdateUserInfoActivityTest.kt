/*
 * Checks the edit-profile page. It opens prefilled from the server user and refuses to save when
 * both name and company are blank. Otherwise it saves both fields, updates the saved session and
 * closes. A picked suggestion is saved with its company id, while a typed name alone is saved as
 * the company name.
 */
package ai.fxt.app.user

import ai.fxt.app.AppTest
import ai.fxt.app.session.UserSession
import android.widget.AutoCompleteTextView
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import stubs.backend.Store

/** Name and company are prefilled, need one of them, and are saved before the page closes. */
class UpdateUserInfoActivityTest : AppTest() {
    private val phone = "13800000001"
    private fun user() = synchronized(Store) { Store.userByPhone(phone)!! }
    private fun text(id: String) = (driver.view(id) as TextView).text.toString()

    @Test
    fun savesNameAndPickedCompanyOrCompanyAlone() {
        // Seeds the name and company on the server record before sign-in, so the page has values
        // to prefill.
        synchronized(Store) { Store.userFor(phone).apply { realName = "张三"; companyName = "旧公司" } }
        signIn(phone)
        val page = driver.start("UpdateUserInfoActivity")!!
        assertEquals(listOf("张三", "旧公司"), listOf(text("userName"), text("edtCompanyName")))
        // A name made of a single space counts as blank.
        driver.type("userName", " ")
        driver.type("edtCompanyName", "")
        driver.tap("txt_customer_services")
        // The save action sits on the txt_customer_services view.
        assertEquals("请填写公司或姓名", driver.toast())

        val company = driver.view("edtCompanyName") as AutoCompleteTextView
        driver.type("edtCompanyName", "上海")
        assertTrue(driver.waitFor { company.adapter?.count == 2 })
        company.onItemClickListener.onItemClick(null, null, 1, 1)
        driver.type("userName", "李四")
        driver.tap("txt_customer_services")
        assertTrue(driver.waitFor { page.isFinishing })
        assertEquals("修改信息成功", driver.toast())
        assertEquals(listOf("李四", "上海明远餐饮管理有限公司"), listOf(user().realName, user().companyName))
        // The stored id must be the one the Store lists for the picked name.
        assertEquals(Store.companies.first { it.name == "上海明远餐饮管理有限公司" }.id, user().companyId)
        assertEquals("李四", UserSession.loadUser()!!.realName)

        val again = driver.start("UpdateUserInfoActivity")!!
        // An empty name is allowed when a company is given, and the stored name is left unchanged.
        driver.type("userName", "")
        driver.type("edtCompanyName", "某某公司")
        driver.tap("txt_customer_services")
        assertTrue(driver.waitFor { again.isFinishing })
        assertEquals(listOf("李四", "某某公司"), listOf(user().realName, user().companyName))
    }
}
