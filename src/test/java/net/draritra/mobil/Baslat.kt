/*
 * The start, outside the test run (README): launches the activity of the manifest's launcher
 * entry under Robolectric, as the host does, beside the update stand-in serving a release newer
 * than this one, and prints what the screen then holds.
 */
package net.draritra.mobil

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowAlertDialog
import stubs.GuncellemeSunucusu

fun Activity.kok() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
fun Activity.web() = kok().getChildAt(0) as WebView

/** Runs the main looper until [kosul] holds, for at most 10 s of work on other threads. */
fun bekle(kosul: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (kosul()) return
        Thread.sleep(50)
    }
    throw AssertionError("beklenen olmadı")
}

/**
 * Moves the time stamp in field [alan] of [sahip] back by [ms], as if that time had passed: the app
 * reads System.currentTimeMillis(), which Robolectric's clock does not drive.
 */
fun zamanGecir(sahip: Any, alan: String, ms: Long) {
    val alani = sahip.javaClass.getDeclaredField(alan).apply { isAccessible = true }
    alani.setLong(sahip, alani.getLong(sahip) - ms)
}

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class Baslat {
    @Test
    fun baslat() {
        val apk = File.createTempFile("surum", ".apk").apply { writeBytes(ByteArray(256 * 1024)); deleteOnExit() }
        val sunucu = GuncellemeSunucusu(apk, 5, "1.4", "Yeni sürüm yayınlandı.", false)
        try {
            val uygulama = RuntimeEnvironment.getApplication()
            val giris = uygulama.packageManager.getLaunchIntentForPackage(uygulama.packageName)!!
            val sinif = Class.forName(giris.component!!.className).asSubclass(Activity::class.java)
            val ekran = Robolectric.buildActivity(sinif, giris).setup().get()
            println("Sayfa: " + shadowOf(ekran.web()).lastLoadedUrl)
            bekle { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            println("Pencere: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        } finally {
            sunucu.durdur()
        }
    }
}
