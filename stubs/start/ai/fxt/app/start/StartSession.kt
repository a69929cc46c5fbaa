// Host harness: the start command. Boots the backend stand-in and the app in Robolectric from its manifest,
// then follows steps read from standard input: tap <id or text>, type <id or hint> <text>, back, start <Activity> [k=v], screen.
package ai.fxt.app.start

import android.content.pm.PackageManager
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.Backend
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
open class StartSession {
    open val pngs = false

    @Test
    fun run() {
        Backend.start()
        val driver = AppDriver()
        // The person at the keyboard accepts the permission prompts, as on a device.
        val app = driver.app
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        driver.launch()
        var n = 0
        fun show() {
            print(driver.screen())
            val file = File("target/screens/%03d.png".format(n++))
            if (pngs && runCatching { driver.png(file) }.getOrDefault(false)) println("png: $file") else println("png: skipped")
            System.out.flush()
        }
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val parts = line.split(" ", limit = 3)
            println("> $line")
            try {
                when (parts[0]) {
                    "tap" -> driver.tap(parts[1])
                    "type" -> driver.type(parts[1], parts.getOrElse(2) { "" })
                    "back" -> driver.back()
                    "start" -> driver.start(parts[1], line.split(" ").drop(2).associate { it.substringBefore('=') to it.substringAfter('=') })
                    "screen" -> driver.settle()
                    else -> println("unknown step")
                }
            } catch (e: Throwable) {
                println("error: $e")
            }
            show()
        }
        Backend.stop()
    }
}

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSessionNative : StartSession() {
    override val pngs = true
}

object StartMain {
    @JvmStatic
    fun main(args: Array<String>) {
        // Robolectric's native graphics library ships for x86_64 here; elsewhere the screen is printed only.
        val native = System.getProperty("os.arch") in setOf("amd64", "x86_64")
        val result = JUnitCore.runClasses(if (native) StartSessionNative::class.java else StartSession::class.java)
        result.failures.forEach { println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}
