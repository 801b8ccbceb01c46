/*
 * Tests the Guncelleme update flow against GuncellemeSunucusu, a local HTTPS server for
 * update.example that answers the release check and serves the APK. Each test publishes a release
 * with yayinla, then lets the lazy activity start so that its automatic check runs. Dialogs,
 * toasts and started intents come from background threads, so the test waits for them in bekle
 * loops. Guncelleme is an object whose sonKontrol, pencereAcik and indirmeSuruyor fields outlive a
 * test, so sifirla resets them by reflection before each one.
 */
package net.draritra.mobil

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.GuncellemeSunucusu

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class GuncellemeTest {

    /**
     * The annotation goes on the getter so that JUnit applies the rule. The folder exists only
     * once the rule has run, which is why apk is lazy.
     */
    @get:Rule val klasor = TemporaryFolder()
    /**
     * The bytes repeat 0 to 255 and wrap around, so a byte-for-byte comparison catches both
     * truncation and reordering.
     */
    private val apk by lazy { klasor.newFile("surum.apk").apply { writeBytes(ByteArray(100_000) { it.toByte() }) } }
    private var sunucu: GuncellemeSunucusu? = null
    /**
     * It is lazy so that the server can be started before the activity, since starting the
     * activity triggers the automatic update check.
     */
    private val denetim by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { denetim.get() }

    /** Guncelleme's state outlives an activity, and so a test. */
    @Before
    fun sifirla() {
        // Setting sonKontrol to 0 makes the last check look long past, so the first check goes
        // through. It also clears the open-dialog and download flags that an earlier test may have
        // left set.
        for ((alan, deger) in listOf("sonKontrol" to 0L, "pencereAcik" to false, "indirmeSuruyor" to false))
            Guncelleme::class.java.getDeclaredField(alan).apply { isAccessible = true }.set(Guncelleme, deger)
    }

    @After
    fun durdur() { sunucu?.durdur() }

    private fun yayinla(kod: Int, zorunlu: Boolean = false) {
        // Only one server can bind port 443, so the old one is stopped before a new release is
        // published.
        sunucu?.durdur()
        sunucu = GuncellemeSunucusu(apk, kod, "1.4", "Hatalar giderildi", zorunlu)
    }

    /** The next dialog that opens after [eski]; the app starts here at the latest. */
    private fun pencere(eski: AlertDialog? = null): AlertDialog {
        // Reading the lazy activity starts it, and so starts the check, unless an earlier step
        // already has.
        activity
        // getLatestAlertDialog keeps returning the last dialog shown, so the identity check
        // against eski skips one that has already been seen.
        bekle { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== eski && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun toast(metin: String) = bekle { ShadowToast.getTextOfLatestToast() == metin }

    private fun acilan(): Intent {
        var acilan: Intent? = null
        // nextStartedActivity removes the intent as it returns it, so the intent is kept in a
        // local as soon as it appears.
        bekle { acilan = shadowOf(activity).nextStartedActivity; acilan != null }
        return acilan!!
    }

    @Test
    fun yeniSurumIndirilipKurulur() {
        yayinla(5)
        // With install permission granted, the positive button downloads and launches the
        // installer instead of opening settings.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val pencere = pencere()
        assertEquals("Güncelleme var: 1.4", shadowOf(pencere).title)
        assertTrue(shadowOf(pencere).message.startsWith("Hatalar giderildi"))
        pencere.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val kurulum = acilan()
        assertEquals(Intent.ACTION_VIEW, kurulum.action)
        // The APK is written to cacheDir/apk/EliteKantar.apk and handed to the installer through
        // the FileProvider content URI.
        assertEquals("content://net.draritra.mobil.fileprovider/apk/EliteKantar.apk", kurulum.dataString)
        assertArrayEquals(apk.readBytes(), File(activity.cacheDir, "apk/EliteKantar.apk").readBytes())
    }

    @Test
    fun elleKontrolSonucuBildirilir() {
        val kopru = shadowOf(activity.web()).getJavascriptInterface("AndroidApp") as MainActivity.Kopru
        // With no server running, the check fails. Code 4 matches the installed build, which the
        // bridge reports as 1.3 (4), so the app is up to date. Code 5 opens a dialog, and while
        // that dialog is open a further check is refused.
        kopru.guncellemeKontrol()
        toast("Kontrol edilemedi. İnternet bağlantınızı kontrol edin.")
        yayinla(4)
        kopru.guncellemeKontrol()
        toast("Uygulama güncel (1.3)")
        yayinla(5)
        kopru.guncellemeKontrol()
        pencere()
        kopru.guncellemeKontrol()
        toast("Güncelleme zaten sürüyor")
    }

    @Test
    fun istegeBagliSurumErtelenirZorunluErtelenmez() {
        yayinla(5)
        val istege = pencere()
        // An optional release can be cancelled, and its negative button postpones it.
        assertTrue(shadowOf(istege).isCancelable)
        istege.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        yayinla(5, zorunlu = true)
        // zorla forces a check even though one ran moments ago.
        Guncelleme.kontrol(activity, zorla = true)
        val zorunlu = pencere(istege)
        assertFalse(shadowOf(zorunlu).isCancelable)
        // The mandatory dialog offers no visible way to postpone.
        assertNotEquals(View.VISIBLE, zorunlu.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun eksikIndirmeSilinirVeZorunluysaYenidenSorulur() {
        yayinla(5, zorunlu = true)
        // The stand-in's APK cut short: its Content-Length promises more than is sent.
        sunucu!!.sunucu.removeContext("/indir/surum.apk")
        sunucu!!.sunucu.createContext("/indir/surum.apk") {
            it.sendResponseHeaders(200, 1000)
            it.responseBody.write(ByteArray(10))
            it.close()
        }
        // Because the release is mandatory, the failed download is followed by the same dialog
        // again, which pencere(ilk) waits for.
        val ilk = pencere()
        ilk.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast("Güncelleme indirilemedi. İnternet bağlantınızı kontrol edip tekrar deneyin.")
        // The partial file is deleted rather than kept for a later install.
        assertFalse(File(activity.cacheDir, "apk/EliteKantar.apk").exists())
        assertEquals("Güncelleme var: 1.4", shadowOf(pencere(ilk)).title)
    }

    @Test
    fun kurulumIzniYoksaAyarlarAcilirDonusteTekrarSorulur() {
        yayinla(5)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        val ilk = pencere()
        ilk.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val ayar = acilan()
        // Without install permission, the app opens this package's unknown-sources setting instead
        // of downloading.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ayar.action)
        assertEquals("package:net.draritra.mobil", ayar.dataString)
        // Whatever dialog is latest now is remembered, so only a dialog opened after the return
        // counts.
        val indirme = ShadowAlertDialog.getLatestAlertDialog()
        // Coming back from settings is a pause and then a resume, and the resume asks again.
        denetim.pause().resume()
        assertEquals("Güncelleme var: 1.4", shadowOf(pencere(indirme)).title)
    }

    @Test
    fun arkaPlanKontroluOnBesDakikaBekler() {
        yayinla(5)
        val ilk = pencere()
        ilk.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // 14 minutes is inside the 15-minute window, so resume must not check. The one-second
        // sleep gives a background check time to show a dialog if one did run.
        zamanGecir(Guncelleme, "sonKontrol", 14 * 60_000L)
        denetim.pause().resume()
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(ilk, ShadowAlertDialog.getLatestAlertDialog())
        // Two more minutes make 16 in total, past the window, so the next resume opens a new
        // dialog.
        zamanGecir(Guncelleme, "sonKontrol", 2 * 60_000L)
        denetim.pause().resume()
        pencere(ilk)
    }
}
