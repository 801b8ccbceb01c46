/*
 * Tests MainActivity's WebView screen: the start page and its settings, the progress bar, link
 * routing, printing, the offline page, camera permission, back navigation, version reporting, and
 * state and insets across recreation. Each test gets a fresh activity and calls the WebViewClient
 * and WebChromeClient callbacks directly through Robolectric shadows. WebResourceRequest objects
 * come from a dynamic proxy, and PermissionRequest objects from Istek. YaziciGolgesi takes the
 * place of PrintManager only in the print test, to capture the job name. ac writes each loaded URL
 * into the shadow's history, so back navigation has entries to work with.
 */
package net.draritra.mobil

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.ProgressBar
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast

/** Robolectric's PrintManager only logs that printing is unavailable; this one keeps the job name. */
@Implements(PrintManager::class)
class YaziciGolgesi {
    /**
     * Stays null until print is called. The test reads it through Shadow.extract on the
     * PrintManager.
     */
    var isAdi: String? = null
    /**
     * Takes the place of PrintManager.print: it records ad and prints nothing.
     */
    @Implementation
    fun print(ad: String, adaptor: PrintDocumentAdapter?, ozellik: PrintAttributes?): PrintJob? { isAdi = ad; return null }
}

/** A page's camera request as WebView hands it on. */
class Istek(kaynak: String, private vararg val kaynaklar: String) : PermissionRequest() {
    /**
     * The tests vary only the origin: https against http, and the portal against other hosts.
     */
    private val adres = Uri.parse(kaynak)
    /**
     * Stays null until grant is called, while reddedildi records deny, so a test can tell which of
     * the two, if either, was called.
     */
    var verilen: List<String>? = null
    var reddedildi = false
    override fun getOrigin(): Uri = adres
    override fun getResources(): Array<out String> = kaynaklar
    override fun grant(r: Array<out String>) { verilen = r.toList() }
    override fun deny() { reddedildi = true }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val denetim = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = denetim.get()
    private val web = activity.web()
    private val kopru = shadowOf(web).getJavascriptInterface("AndroidApp") as MainActivity.Kopru
    private val baslangic = "https://tarti-portali.example/mobil.php"
    private val yazdirma = "window.print=function(){AndroidApp.yazdir();};"

    /**
     * Only getUrl and isForMainFrame are answered, and every other method of the proxy returns
     * null.
     */
    private fun istek(url: String, anaCerceve: Boolean = true) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            when (m.name) { "getUrl" -> Uri.parse(url); "isForMainFrame" -> anaCerceve; else -> null }
        } as WebResourceRequest

    /** Loads [url] as the page would, into the WebView's history behind the start page. */
    private fun ac(url: String) {
        // The start page is added first, so the loaded URL sits behind it and canGoBack holds.
        if (web.copyBackForwardList().size == 0) shadowOf(web).pushEntryToHistory(baslangic)
        web.loadUrl(url)
        shadowOf(web).pushEntryToHistory(url)
    }

    private fun geri() { activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun baslangicSayfasiYuklenir() {
        assertEquals(baslangic, shadowOf(web).lastLoadedUrl)
        // The app appends its own marker and version to the user agent string.
        assertTrue(web.settings.userAgentString.endsWith(" KantarAndroid/1.3"))
        assertNotNull(kopru)
        // The keep-screen-on window flag is set when the activity starts, and cookies are
        // accepted.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun yuklemeCubuguYalnizcaYuklenirkenGorunur() {
        val cubuk = activity.kok().getChildAt(1) as ProgressBar
        // The pairs cover both ends: at 1 and 99 the page is still loading, while at 0 and 100 it
        // is not, so the bar is hidden at 0 rather than shown empty.
        for ((yuzde, gorunum) in listOf(1 to View.VISIBLE, 0 to View.GONE, 99 to View.VISIBLE, 100 to View.GONE)) {
            shadowOf(web).webChromeClient!!.onProgressChanged(web, yuzde)
            assertEquals(gorunum, cubuk.visibility)
        }
    }

    @Test
    fun portalDisiBaglantilarBaskaUygulamadaAcilir() {
        val istemci = shadowOf(web).webViewClient
        // Returning false keeps https portal URLs, subdomains included, inside the WebView, and no
        // other app is started.
        assertFalse(istemci.shouldOverrideUrlLoading(web, istek("https://tarti-portali.example/fis.php")))
        assertFalse(istemci.shouldOverrideUrlLoading(web, istek("https://alt.tarti-portali.example/")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Plain http, a different host, and a host that only ends in the portal name after a
        // hyphen all leave the WebView as ACTION_VIEW intents.
        for (disari in listOf("http://tarti-portali.example/", "https://baska.example/", "https://sahte-tarti-portali.example/")) {
            assertTrue(istemci.shouldOverrideUrlLoading(web, istek(disari)))
            val acilan = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, acilan.action)
            assertEquals(disari, acilan.dataString)
        }
        // With this check on, startActivity throws when no app can handle the intent. The client
        // must still return true, keeping the URL out of the WebView.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(istemci.shouldOverrideUrlLoading(web, istek("https://baska.example/")))
    }

    @Test
    @Config(shadows = [YaziciGolgesi::class])
    fun yazdirmaFisiYaziciyaGonderir() {
        val istemci = shadowOf(web).webViewClient
        // The window.print override is injected both when a page starts and when it finishes, so
        // clearing window.print in between is undone.
        istemci.onPageStarted(web, baslangic, null)
        assertEquals(yazdirma, shadowOf(web).lastEvaluatedJavascript)
        web.evaluateJavascript("window.print=null;", null)
        istemci.onPageFinished(web, baslangic)
        assertEquals(yazdirma, shadowOf(web).lastEvaluatedJavascript)
        // The bridge call is what the injected window.print runs. It sends a job named Tartim_Fisi
        // to PrintManager.
        kopru.yazdir()
        val yazici = activity.getSystemService(android.content.Context.PRINT_SERVICE) as PrintManager
        assertEquals("Tartim_Fisi", Shadow.extract<YaziciGolgesi>(yazici).isAdi)
    }

    @Test
    fun yuklemeHatasindaCevrimdisiSayfaGosterilir() {
        val istemci = shadowOf(web).webViewClient
        val hata = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed subresource, which is not the main frame, is ignored, and the page is not
        // replaced.
        istemci.onReceivedError(web, istek("https://tarti-portali.example/logo.png", anaCerceve = false), hata)
        assertEquals(baslangic, shadowOf(web).lastLoadedUrl)
        // A main-frame failure loads the bundled offline page. Its retry calls AndroidApp.yenile,
        // which loads the start page again.
        istemci.onReceivedError(web, istek(baslangic), hata)
        assertEquals("file:///android_asset/offline.html", shadowOf(web).lastLoadedUrl)
        assertTrue(activity.assets.open("offline.html").bufferedReader().readText().contains("AndroidApp.yenile()"))
        kopru.yenile()
        assertEquals(baslangic, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun kameraYalnizcaPortalSayfalarinaVerilir() {
        val istemci = shadowOf(web).webChromeClient!!
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val ses = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        fun cevapla(verildi: Boolean) {
            // The permission request goes out as an intent started for a result. Sending back
            // names and results plays the part of the system dialog.
            val soru = shadowOf(activity).nextStartedActivityForResult.intent
            val sonuc = if (verildi) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            shadowOf(activity).receiveResult(soru, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.CAMERA))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(sonuc)))
        }

        // Other hosts and plain http are denied without asking the user.
        for (yabanci in listOf(Istek("https://baska.example", video), Istek("http://tarti-portali.example", video))) {
            istemci.onPermissionRequest(yabanci)
            assertTrue(yabanci.reddedildi)
        }
        val ilk = Istek("https://tarti-portali.example", video)
        istemci.onPermissionRequest(ilk)
        // A second request while the first is still waiting causes the first to be denied before
        // any answer arrives.
        istemci.onPermissionRequest(Istek("https://tarti-portali.example", video))
        assertTrue(ilk.reddedildi)
        cevapla(false)
        val ikinci = Istek("https://alt.tarti-portali.example", video, ses)
        // Only CAMERA is requested even though audio is also asked for, and on grant only the
        // video resource is passed on.
        istemci.onPermissionRequest(ikinci)
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        cevapla(true)
        assertEquals(listOf(video), ikinci.verilen)
        val ucuncu = Istek("https://tarti-portali.example", video)
        istemci.onPermissionRequest(ucuncu)
        cevapla(false)
        assertTrue(ucuncu.reddedildi)

        // Once CAMERA is already held, video is granted without a prompt, and a request for audio
        // alone is denied.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val izinli = Istek("https://tarti-portali.example", video, ses)
        istemci.onPermissionRequest(izinli)
        assertEquals(listOf(video), izinli.verilen)
        val mikrofon = Istek("https://tarti-portali.example", ses)
        istemci.onPermissionRequest(mikrofon)
        assertTrue(mikrofon.reddedildi)
    }

    @Test
    fun geriTusuGecmisteDonerSonraIkiBasistaKapatir() {
        // Back first steps through the WebView history, here to the start page.
        ac("https://tarti-portali.example/fis.php")
        geri()
        assertEquals(baslangic, web.url)
        // On the offline page, back does not step back through the history behind it; it shows the
        // cikis_uyari warning instead.
        ac("file:///android_asset/offline.html")
        geri()
        assertEquals("file:///android_asset/offline.html", web.url)
        assertEquals(activity.getString(R.string.cikis_uyari), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        ShadowToast.reset()
        // Moving sonGeriZamani 2.5 s into the past lets the first warning expire, so the next
        // press warns again instead of finishing.
        zamanGecir(activity, "sonGeriZamani", 2500)
        geri()
        assertEquals(activity.getString(R.string.cikis_uyari), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // A press soon after a warning finishes the activity.
        geri()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun surumBildirilir() {
        // This reports the installed name and code, and code 4 is what the update tests compare
        // releases 4 and 5 against.
        assertEquals("1.3 (4)", kopru.surum())
    }

    @Test
    fun durumKorunurVeKlavyeyeGoreBoslukBirakilir() {
        ac("https://tarti-portali.example/fis.php")
        // recreate goes through saved instance state, and both the URL and the back history come
        // back in the new WebView.
        val yeni = denetim.recreate().get()
        assertEquals("https://tarti-portali.example/fis.php", yeni.web().url)
        assertTrue(yeni.web().canGoBack())
        // A 300 px bottom IME inset becomes 300 px of bottom padding on the root view, which keeps
        // the content above the keyboard.
        val klavye = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build()
        ViewCompat.dispatchApplyWindowInsets(yeni.kok(), klavye)
        assertEquals(300, yeni.kok().paddingBottom)
    }
}
