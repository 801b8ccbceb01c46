/*
 * Hosts a web portal in a full-screen WebView and adds native behaviour around it: camera access
 * for pages, printing, opening outside links in other apps, an offline fallback page, back
 * navigation and an optional biometric lock. onCreate builds the view tree and configures the
 * WebView and its clients. The lifecycle callbacks keep cookies and the lock timing in step. The
 * Kopru object, exposed to page scripts as AndroidApp, lets the page print, read the version,
 * switch the lock and reload. Lock state is shared between shared preferences under "biyometrik"
 * and two fields, kilitAcildiZamani and kilitSoruluyor, which onPause, onResume and the prompt
 * callbacks read and write in turn.
 */
package net.draritra.mobil

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var progress: ProgressBar
    private lateinit var kok: FrameLayout
    /**
     * Trimming the trailing slash keeps "$baseUrl/mobil.php" from getting a double slash.
     */
    private val baseUrl = "https://tarti-portali.example".trimEnd('/')
    private val baseHost = Uri.parse(baseUrl).host ?: ""
    private var sonGeriZamani = 0L
    /**
     * The WebView camera request waiting while the system permission dialog is open; at most one
     * is held at a time.
     */
    private var bekleyenKamera: PermissionRequest? = null
    /**
     * Time of the last unlock or of leaving while unlocked. It starts at 0, so the first resume
     * with the lock enabled always exceeds the 30-second window and prompts.
     */
    private var kilitAcildiZamani = 0L
    /**
     * True while a prompt is on screen, so onResume does not stack a second prompt and onPause
     * does not stamp an unlock time.
     */
    private var kilitSoruluyor = false
    private val prefs by lazy { getSharedPreferences("elite_kantar", MODE_PRIVATE) }
    /**
     * Accepts a weak biometric or the device PIN, pattern or password.
     */
    private val BIYO = BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. It answers the held request with video capture only, or denies it, then
     * clears it.
     */
    private val kameraIzni = registerForActivityResult(ActivityResultContracts.RequestPermission()) { verildi ->
        bekleyenKamera?.let { istek -> if (verildi) istek.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else istek.deny() }
        bekleyenKamera = null
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        kok = FrameLayout(this)
        web = WebView(this)
        // A 6-pixel bar added after the WebView, so the FrameLayout draws it on top of the page.
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 6)
        }
        kok.addView(web, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        kok.addView(progress)
        setContentView(kok)

        // Keep content above the on-screen keyboard
        ViewCompat.setOnApplyWindowInsetsListener(kok) { v, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Only the bottom padding follows the keyboard height; the insets are passed on
            // unconsumed.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, ime.bottom)
            insets
        }

        val ayar = web.settings
        ayar.javaScriptEnabled = true
        ayar.domStorageEnabled = true
        ayar.databaseEnabled = true
        ayar.cacheMode = WebSettings.LOAD_DEFAULT
        // Lets pages start media, such as a camera stream, without a tap.
        ayar.mediaPlaybackRequiresUserGesture = false
        ayar.setSupportZoom(false)
        ayar.builtInZoomControls = false
        ayar.javaScriptCanOpenWindowsAutomatically = true
        ayar.setSupportMultipleWindows(false)
        // Appends a marker to the default user agent that the server side can match on.
        ayar.userAgentString = ayar.userAgentString + " KantarAndroid/${BuildConfig.VERSION_NAME}"

        val cerez = CookieManager.getInstance()
        cerez.setAcceptCookie(true)
        cerez.setAcceptThirdPartyCookies(web, false)

        // The print override injected by the WebViewClient calls AndroidApp.yazdir, so this name
        // must match it.
        web.addJavascriptInterface(Kopru(), "AndroidApp")

        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(istek: PermissionRequest) {
                // Moves the grant, the deny and the permission launch onto the main thread.
                runOnUiThread {
                    val kaynak = istek.origin
                    val kaynakHost = kaynak?.host ?: ""
                    // Camera access only for HTTPS pages on the app's own host or its subdomains
                    val guvenli = kaynak?.scheme == "https" && (kaynakHost == baseHost || kaynakHost.endsWith(".$baseHost"))
                    if (!guvenli) { istek.deny(); return@runOnUiThread }
                    // Only video capture is ever granted. A request for video and audio gets video
                    // alone, and a request for the microphone alone is denied.
                    if (istek.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            istek.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        } else {
                            // An older pending request is denied before it is replaced, so every
                            // request gets exactly one answer.
                            bekleyenKamera?.deny()
                            bekleyenKamera = istek
                            kameraIzni.launch(Manifest.permission.CAMERA)
                        }
                    } else istek.deny()
                }
            }
            override fun onProgressChanged(v: WebView, yuzde: Int) {
                progress.progress = yuzde
                // The bar shows only mid-load; 0 and 100 both hide it.
                progress.visibility = if (yuzde in 1..99) View.VISIBLE else View.GONE
            }
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, istek: WebResourceRequest): Boolean {
                val u = istek.url
                val host = u.host ?: ""
                // A subdomain of baseHost over https loads inside the app. The same host over
                // http, or any other host, is handed to the system.
                val icte = u.scheme == "https" && (host == baseHost || host.endsWith(".$baseHost"))
                if (icte) return false
                // Other links open in an external app
                try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                return true
            }
            // Route the page's print calls to the native print dialog
            override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) {
                // The override is injected at start and again at finish, so it is in place even if
                // the page's own scripts reassign window.print while loading.
                v.evaluateJavascript("window.print=function(){AndroidApp.yazdir();};", null)
            }
            override fun onPageFinished(v: WebView, url: String?) {
                v.evaluateJavascript("window.print=function(){AndroidApp.yazdir();};", null)
                CookieManager.getInstance().flush()
            }
            override fun onReceivedError(v: WebView, istek: WebResourceRequest, hata: WebResourceError) {
                // Only a failed main document switches to the bundled offline page; failed images
                // or scripts leave the page as it is.
                if (istek.isForMainFrame) v.loadUrl("file:///android_asset/offline.html")
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val url = web.url ?: ""
                // A file: page, such as the offline page, is not stepped back from. Back there
                // goes straight to the exit logic.
                if (web.canGoBack() && !url.startsWith("file:")) { web.goBack(); return }
                // Second back press within two seconds closes the app
                val simdi = System.currentTimeMillis()
                // Example: presses at 1000 and 2500 ms are 1500 ms apart, so the activity
                // finishes. A 2500 ms gap shows the toast again and restarts the window.
                if (simdi - sonGeriZamani < 2000) finish()
                else { sonGeriZamani = simdi; Toast.makeText(this@MainActivity, R.string.cikis_uyari, Toast.LENGTH_SHORT).show() }
            }
        })

        // After recreation, the saved back-forward history is restored instead of loading the
        // start page again.
        if (savedInstanceState != null) web.restoreState(savedInstanceState) else web.loadUrl("$baseUrl/mobil.php")
        Guncelleme.kontrol(this, zorla = true)
    }

    /**
     * Example: leaving at t and returning at t+20 s gives no prompt; returning at t+45 s prompts.
     */
    private fun kilitGerekli(): Boolean {
        if (!prefs.getBoolean("biyometrik", false)) return false
        val gecen = System.currentTimeMillis() - kilitAcildiZamani
        return gecen > 30_000L
    }

    private fun kilitSor() {
        if (kilitSoruluyor || !kilitGerekli()) return
        val bm = BiometricManager.from(this)
        // If the device can no longer authenticate, the setting is switched off and the content
        // shown, so the user is not locked out.
        if (bm.canAuthenticate(BIYO) != BiometricManager.BIOMETRIC_SUCCESS) {
            prefs.edit().putBoolean("biyometrik", false).apply()
            kok.visibility = View.VISIBLE
            return
        }
        kilitSoruluyor = true
        // Hides the page while the prompt is up; it is shown again only on success.
        kok.visibility = View.INVISIBLE
        val istem = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
                    kilitSoruluyor = false
                    kilitAcildiZamani = System.currentTimeMillis()
                    kok.visibility = View.VISIBLE
                }
                // Any error, including a cancel, closes the activity without showing the content.
                override fun onAuthenticationError(kod: Int, m: CharSequence) { kilitSoruluyor = false; finish() }
            })
        istem.authenticate(BiometricPrompt.PromptInfo.Builder()
            .setTitle("Demo Tarti").setSubtitle("Uygulamayı açmak için kimliğinizi doğrulayın")
            .setAllowedAuthenticators(BIYO).build())
    }

    /**
     * Writes the WebView history into the same bundle that onCreate restores from.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }
    /**
     * The lock is checked after the WebView resumes and before Guncelleme.kontrol.
     */
    override fun onResume() { super.onResume(); web.onResume(); kilitSor(); Guncelleme.kontrol(this) }
    override fun onPause() {
        // Leaving while unlocked restarts the 30-second window from the moment of leaving. This is
        // skipped while a prompt is open or the page is hidden, so an unfinished prompt never
        // counts as an unlock.
        if (!kilitSoruluyor && kok.visibility == View.VISIBLE && prefs.getBoolean("biyometrik", false))
            kilitAcildiZamani = System.currentTimeMillis()
        CookieManager.getInstance().flush(); web.onPause(); super.onPause()
    }
    override fun onDestroy() { web.destroy(); super.onDestroy() }

    /**
     * Methods marked JavascriptInterface run off the main thread, so those that touch views or
     * start dialogs post to runOnUiThread.
     */
    inner class Kopru {
        @JavascriptInterface fun yazdir() {
            runOnUiThread {
                val pm = getSystemService(PRINT_SERVICE) as PrintManager
                // Prints whatever page the WebView currently shows, under the given job name.
                pm.print("Tartim_Fisi", web.createPrintDocumentAdapter("Tartim_Fisi"), PrintAttributes.Builder().build())
            }
        }
        @JavascriptInterface fun surum(): String = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
        @JavascriptInterface fun guncellemeKontrol() { runOnUiThread { Guncelleme.kontrol(this@MainActivity, zorla = true, elle = true) } }
        /**
         * Returns "yok" when the device cannot authenticate; otherwise returns "acik" or "kapali"
         * from the stored setting.
         */
        @JavascriptInterface fun biyometrikDurum(): String {
            val bm = BiometricManager.from(this@MainActivity)
            if (bm.canAuthenticate(BIYO) != BiometricManager.BIOMETRIC_SUCCESS) return "yok"
            return if (prefs.getBoolean("biyometrik", false)) "acik" else "kapali"
        }
        @JavascriptInterface fun biyometrikAyarla(acik: Boolean) {
            prefs.edit().putBoolean("biyometrik", acik).apply()
            // Stamping the time on enable keeps a resume within 30 seconds from locking at once.
            if (acik) kilitAcildiZamani = System.currentTimeMillis()
        }
        /**
         * Loads the start page rather than the current URL, so it also leaves the offline page.
         */
        @JavascriptInterface fun yenile() { runOnUiThread { web.loadUrl("$baseUrl/mobil.php") } }
    }
}
