// Host harness: drives the app inside Robolectric as a user would (launch, taps, typing, back), following the
// activities it starts and finishes. Used by the start command and by the tests.
package ai.fxt.app.start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

class AppDriver {
    val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    val current: Activity? get() = stack.lastOrNull()?.get()

    /** Starts the manifest's launcher activity, as the home screen does. */
    fun launch(): Activity? {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        if (intent.component == null) {
            val info = app.packageManager.queryIntentActivities(intent, 0).first().activityInfo
            intent.setClassName(info.packageName, info.name)
        }
        return start(intent)
    }

    /** Starts an activity by its simple or full class name, with string extras. */
    fun start(name: String, extras: Map<String, String> = emptyMap()): Activity? {
        val intent = Intent().setClassName(app, activityClass(name))
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        return start(intent)
    }

    fun start(intent: Intent): Activity? {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        current?.let { if (!it.isFinishing) stack.last().pause() }
        // setup() stops short of the window focus that the window manager gives a new top window.
        stack.add(Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true))
        settle()
        return current
    }

    /** Destroys the activities still open, as the end of the process would. */
    fun close() {
        stack.asReversed().forEach { if (!it.get().isDestroyed) it.destroy() }
        stack.clear()
    }

    fun activityClass(name: String): String {
        val activities = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities
        return activities!!.map { it.name }.first { it == name || it.endsWith(".$name") }
    }

    /** Runs the main looper until background work (network, timers up to [millis]) has settled. */
    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        do {
            tick()
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        followActivities()
    }

    /** Waits up to [millis] for [cond], running the main looper meanwhile. */
    fun waitFor(millis: Long = 10000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            tick()
            if (cond()) return true
        }
        return cond()
    }

    /** Lets the main looper's clock follow real time, so timers and delayed posts run as on a device. */
    private fun tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        followActivities()
        Thread.sleep(20)
    }

    private fun followActivities() {
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            val component = next.component ?: next.resolveActivity(app.packageManager)
            if (component == null || component.packageName != app.packageName) { started.add(next); continue }
            next.component = component
            current?.let { if (!it.isFinishing) stack.last().pause() }
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(component.className) as Class<out Activity>
            stack.add(Robolectric.buildActivity(cls, next).setup().windowFocusChanged(true))
        }
        var top = stack.lastOrNull()
        while (top != null && (top.get().isFinishing || top.get().isDestroyed)) {
            stack.removeAt(stack.size - 1)
            if (!top.get().isDestroyed) top.pause().stop().destroy()
            top = stack.lastOrNull()
            top?.get()?.let { if (!it.isFinishing) stack.last().resume() }
        }
    }

    /** Intents the app sent outside itself (market, dialer, share...). */
    val started = ArrayList<Intent>()

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun popup(): PopupWindow? = shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }

    /** The windows a tap can reach, the one on top first. */
    private fun roots() = listOfNotNull(dialog()?.window?.decorView, popup()?.contentView?.rootView, current?.window?.decorView)

    /** A view by an id of the app or of `android` (`button1`), in the dialog, the popup, then the activity. */
    fun view(idName: String): View {
        val id = idOf(idName)
        require(id != null) { "no id $idName" }
        return roots().firstNotNullOfOrNull { it.findViewById<View>(id) } ?: error("view $idName not on screen")
    }

    /** The first showing view, topmost first, that [match] accepts: in the dialog, the popup, then the activity. */
    private fun find(match: (View) -> Boolean): View? {
        fun walk(v: View): View? {
            if (!v.isShown) return null
            if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) walk(v.getChildAt(i))?.let { return it }
            return v.takeIf(match)
        }
        return roots().firstNotNullOfOrNull { walk(it) }
    }

    private fun idOf(name: String) = listOf(app.packageName, "android").map { app.resources.getIdentifier(name, "id", it) }.firstOrNull { it != 0 }

    private fun byIdOrElse(name: String, match: (View) -> Boolean): View =
        if (idOf(name) != null) view(name) else find(match) ?: error("nothing showing is $name")

    private fun linkSpan(v: View, text: String) = ((v as? TextView)?.text as? Spanned)?.let { s ->
        s.getSpans(0, s.length, ClickableSpan::class.java).firstOrNull { s.subSequence(s.getSpanStart(it), s.getSpanEnd(it)).toString() == text }
    }

    /** Taps a view by id, else by its text (or one line of it) or a link inside it, as a finger would. */
    fun tap(name: String) {
        val v = byIdOrElse(name) { it is TextView && (it.text.toString() == name || name in it.text.lines() || linkSpan(it, name) != null) }
        val link = linkSpan(v, name)
        if (link != null) link.onClick(v) else click(v)
        settle()
    }

    /** The view's own click, or its nearest clickable ancestor's; a list row's tap is its AdapterView's item click. */
    private fun click(v: View) {
        var row = v
        var p: View? = v
        while (p != null) {
            if (p is AdapterView<*>) {
                val position = p.getPositionForView(row)
                p.performItemClick(row, position, p.getItemIdAtPosition(position))
                return
            }
            if (p.isClickable) { p.performClick(); return }
            row = p
            p = p.parent as? View
        }
        v.performClick()
    }

    /** Types into an EditText found by id or by its hint, focused first as a finger does. */
    fun type(name: String, text: String) {
        (byIdOrElse(name) { it is EditText && it.hint?.toString() == name } as EditText).apply { requestFocus() }.setText(text)
        settle(300)
    }

    /** Back goes to the focused window: a focusable popup first, then a showing dialog, else the activity. */
    fun back() {
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        val up = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
        val popup = popup()
        if (popup != null && popup.isFocusable) popup.dismiss()
        else (dialog() ?: current as Window.Callback?)?.let { it.dispatchKeyEvent(down); it.dispatchKeyEvent(up) }
        settle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun texts(root: View?): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) {
                val name = if (v.id > 0) runCatching { app.resources.getResourceEntryName(v.id) }.getOrNull() else null
                out.add((if (name != null) "[$name] " else "") + v.text.toString().replace('\n', ' '))
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        root?.let { walk(it) }
        return out
    }

    fun screen(): String {
        val sb = StringBuilder("screen: ${current?.javaClass?.simpleName}\n")
        texts(current?.window?.decorView).forEach { sb.append("  ").append(it).append('\n') }
        dialog()?.let { d -> sb.append("dialog:\n"); texts(d.window?.decorView).forEach { sb.append("  ").append(it).append('\n') } }
        popup()?.let { p -> sb.append("popup:\n"); texts(p.contentView).forEach { sb.append("  ").append(it).append('\n') } }
        toast()?.let { sb.append("toast: ").append(it).append('\n') }
        return sb.toString()
    }

    /** Saves the current screen as PNG; only meaningful under native graphics. */
    fun png(file: File): Boolean {
        val v = current?.window?.decorView ?: return false
        if (v.width == 0 || v.height == 0) return false
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.parentFile.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return true
    }
}
