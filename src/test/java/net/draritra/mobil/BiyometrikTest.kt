/*
 * Tests the app's biometric lock through the JavaScript bridge and Robolectric's biometric
 * shadows. Each test builds and starts a fresh MainActivity, takes the bridge registered as
 * AndroidApp and the shadow of the system BiometricManager, and turns the lock on with
 * biyometrikAyarla. Leaving and returning is done by pausing, moving the activity's
 * kilitAcildiZamani field back in time, and resuming. The root view's visibility shows whether the
 * page is hidden behind the prompt. A 31 s absence asks for authentication; success shows the
 * page, and an error or cancel finishes the activity.
 */
package net.draritra.mobil

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiyometrikTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity, and
     * each field below is derived from it.
     */
    private val denetim = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = denetim.get()
    private val kopru = shadowOf(activity.web()).getJavascriptInterface("AndroidApp") as MainActivity.Kopru
    /**
     * Its shadow lets a test make the device report that it cannot authenticate, which both
     * biyometrikDurum and the lock react to.
     */
    private val cihaz = Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))

    /** Leaves the app, lets [saniye] seconds pass and comes back. */
    private fun donus(saniye: Long) {
        // The pause has to come first. The 30-second test shows that leaving resets the unlock
        // time, so moving the time back before the pause would be overwritten.
        denetim.pause()
        zamanGecir(activity, "kilitAcildiZamani", saniye * 1000)
        denetim.resume()
        // Runs the main-thread work that resume posted, so the prompt, if there is one, is already
        // up when the assertions run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun gorunum() = activity.kok().visibility

    @Test
    fun kilitUzunAradanSonraSorarVeDogrulamaSayfayiAcar() {
        kopru.biyometrikAyarla(true)
        donus(31)
        // INVISIBLE rather than VISIBLE means the page is hidden while the prompt waits.
        assertEquals(View.INVISIBLE, gorunum())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, gorunum())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun durumAyaraVeCihazaGoreBildirilir() {
        // With the setting off it reports kapali, with it on acik, and yok when the device can't
        // authenticate, even though the setting is still on.
        assertEquals("kapali", kopru.biyometrikDurum())
        kopru.biyometrikAyarla(true)
        assertEquals("acik", kopru.biyometrikDurum())
        cihaz.setCanAuthenticate(false)
        assertEquals("yok", kopru.biyometrikDurum())
    }

    @Test
    fun otuzSaniyeIcindekiDonusSormaz() {
        kopru.biyometrikAyarla(true)
        // A minute in the app, then out and back within 30 s: leaving restarts the window.
        zamanGecir(activity, "kilitAcildiZamani", 60_000)
        donus(20)
        assertEquals(View.VISIBLE, gorunum())
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun hataVeyaIptalUygulamayiKapatir() {
        kopru.biyometrikAyarla(true)
        donus(31)
        // A user cancel is enough to finish the activity, and the page stays hidden while it
        // closes.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "iptal")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(View.INVISIBLE, gorunum())
    }

    @Test
    fun dogrulayamayanCihazdaKilitKapanir() {
        kopru.biyometrikAyarla(true)
        cihaz.setCanAuthenticate(false)
        donus(31)
        assertEquals(View.VISIBLE, gorunum())
        // The default of true would make the assertion fail if the key were absent, so passing
        // proves that false was written.
        assertFalse(activity.getSharedPreferences("elite_kantar", 0).getBoolean("biyometrik", true))
    }
}
