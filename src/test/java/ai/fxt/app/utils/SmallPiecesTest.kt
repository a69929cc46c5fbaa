/*
 * Unit checks for small utilities and the guide pages. WheelTextView sizes text in sp and tracks a
 * dirty flag, and RandomStrings returns alphanumerics of the requested length. DateUtils parses
 * ISO times and formats relative ages, and HuaweiRomChecker looks only at the EMUI build property.
 * The last guide page's OK button routes by whether a user is saved. Each test sets any global
 * state it needs (font scale, time zone, system property, saved user) itself, and the default time
 * zone is restored in finally.
 */
package ai.fxt.app.utils

import ai.fxt.app.AppTest
import ai.fxt.app.R
import ai.fxt.app.data.UserInfo
import ai.fxt.app.guidepage.GuidePageAdapter
import ai.fxt.app.guidepage.PageFragment
import ai.fxt.app.session.UserSession
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.util.TypedValue
import android.view.View
import app.utils.DateUtils
import app.utils.DateUtils.formatTimeAgo
import app.utils.DateUtils.parseIsoDate
import app.utils.HuaweiRomChecker
import app.utils.RandomStrings
import com.quavoria.widget.WheelTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/** WheelTextView, RandomStrings, DateUtils, HuaweiRomChecker and the guide pages. */
class SmallPiecesTest : AppTest() {

    @Test
    fun wheelTextViewScalesBySpAndRedrawsOnlyOnChange() {
        // A 1.5 font scale makes sp and dp sizes differ, so the two assertions below can tell them
        // apart.
        RuntimeEnvironment.setFontScale(1.5f)
        val view = WheelTextView(driver.app).apply { text = "北京" }
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 300, 80)
        view.draw(Canvas())
        val dm = view.resources.displayMetrics
        view.setTextSize(16f)
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, dm), view.paint.textSize, 0.01f)
        assertNotEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, dm), view.paint.textSize, 0.01f)
        assertTrue(view.isDirty)
        // Drawing clears the dirty flag. Only a real change sets it again, so setting the same
        // size after a draw leaves it clear.
        view.draw(Canvas())
        view.setTextSize(16f)
        assertFalse(view.isDirty)
    }

    @Test
    fun randomStringHasTheLengthAndOnlyAlphanumerics() {
        assertEquals("", RandomStrings.randomString(0))
        repeat(50) {
            val s = RandomStrings.randomString(16)
            assertEquals(16, s.length)
            // Passing s as the message shows the offending string if any character falls outside
            // 0-9, a-z or A-Z.
            assertTrue(s, s.all { it in '0'..'9' || it in 'a'..'z' || it in 'A'..'Z' })
        }
    }

    @Test
    fun dateUtilsParsesIsoAndFormatsRelativeTimesAndDays() {
        val zone = TimeZone.getDefault()
        // Pinning the zone to UTC+8 makes the day output fixed. The original zone is restored in
        // finally so other tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            // The +0000 offset is honoured, so the result is that UTC instant in epoch
            // milliseconds, whatever the default zone.
            assertEquals(1525217400000L, "2018-05-01T23:30:00.000+0000".parseIsoDate()!!.time)
            // Text without the T separator and offset parses to null rather than throwing.
            assertNull("2018-05-01 23:30".parseIsoDate())
            // 23:30 UTC is 07:30 the next morning in UTC+8, so the formatted day moves forward by
            // one.
            assertEquals("2018-05-02", DateUtils.formatIsoToDay("2018-05-01T23:30:00.000+0000"))

            val now = System.currentTimeMillis()
            assertEquals("刚刚", Date(now).formatTimeAgo())
            assertEquals("30秒前", Date(now - 30_000).formatTimeAgo())
            assertEquals("5分钟前", Date(now - 5 * 60_000 - 500).formatTimeAgo())
            // A time three hours ahead also reads as 3小时前, so the format depends on the size of
            // the difference, not its sign. The 500 ms margins keep each age inside its step while
            // the clock moves on.
            assertEquals("3小时前", Date(now + 3 * 3_600_000 + 500).formatTimeAgo())
            val old = Date(now - 2 * 86_400_000L)
            // An age of two days is past every relative step, so it is printed as a full date and
            // time in the default zone.
            assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm").format(old), old.formatTimeAgo())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun emuiIsDetectedOnlyFromItsBuildProperty() {
        assertFalse(HuaweiRomChecker.isEmuiRom())
        // Setting this one property switches detection on; without it the check is false.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_8.0.0")
        assertTrue(HuaweiRomChecker.isEmuiRom())
    }

    @Test
    fun lastGuidePageOpensLoginWithoutUserElseChatHome() {
        for ((user, next) in listOf(null to "ai.fxt.app.user.LoginActivity",
                UserInfo(userId = "u1") to "ai.fxt.app.home.FxtConversationListActivity")) {
            // Saving null clears the session, so the first pass runs with no user.
            UserSession.saveUser(user)
            val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            val pages = ArrayList((0..2).map { i ->
                PageFragment().apply { arguments = Bundle().apply { putInt("index", i); putInt("layoutId", R.layout.guide_page); putInt("count", 3) } }
            })
            val pager = ViewPager(host).apply { id = View.generateViewId() }
            host.setContentView(pager)
            pager.adapter = GuidePageAdapter(host.supportFragmentManager, pages)
            pager.currentItem = 2
            // After the last of three pages becomes current, idling the main looper lets the
            // fragments attach their views.
            shadowOf(Looper.getMainLooper()).idle()
            pager.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))

            // performClick returns false when no listener is set, so page 1's OK button does
            // nothing and the host keeps running.
            assertFalse(pages[1].view!!.findViewById<View>(R.id.id_ok).performClick())
            assertFalse(host.isFinishing)
            assertTrue(pages[2].view!!.findViewById<View>(R.id.id_ok).performClick())
            // The started activity depends on the saved user: LoginActivity without one, the
            // conversation list with one. The host finishes in both cases.
            assertEquals(next, shadowOf(host).nextStartedActivity.component!!.className)
            assertTrue(host.isFinishing)
        }
    }
}
