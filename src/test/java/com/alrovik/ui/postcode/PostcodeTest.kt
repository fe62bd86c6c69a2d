/*
 * Robolectric tests of the postcode screen reached after sign-in. They drive its bound views and
 * check the toast, dialog, saved postcode and navigation destination that follow. startPostcode
 * sets the welcomed flag and signs in before launching, then settles on the postcode destination,
 * so each test starts on that screen. The location test adds a Geocoder shadow that answers with
 * one fixed address, so the postcode it expects comes from that shadow.
 */
package com.alrovik.ui.postcode

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import com.alrovik.R
import com.alrovik.ui.home.HomeTestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PostcodeTest : HomeTestSupport() {

    private fun startPostcode(): EnterPostcode {
        prefs.setWelcomed(true)
        signIn()
        activity = launch().get()
        settle { destination() == R.id.postcode }
        return screen() as EnterPostcode
    }

    @Test
    fun aKnownPostcodeIsSavedAndOpensHomeAnUnknownOneShowsTheDialog() {
        val b = startPostcode().viewDataBinding!!
        assertEquals(3, b.viewPager.adapter!!.count)
        assertFalse(b.btnConfirm.isEnabled)
        // Too short to enable Confirm, so the search icon answers with the validation toast
        // instead.
        b.etPostcode.setText("S W")
        assertFalse(b.btnConfirm.isEnabled)
        b.ivSearch.performClick()
        assertEquals("Please valid postcode", ShadowToast.getTextOfLatestToast())
        // Well formed but unknown, so Confirm is enabled yet leads to the Invalid Postcode dialog,
        // and the screen stays put.
        b.etPostcode.setText("ZZ9 9ZZ")
        assertTrue(b.btnConfirm.isEnabled)
        b.btnConfirm.performClick()
        settle { latestDialogTitle() == "Invalid Postcode" }
        assertEquals(R.id.postcode, destination())
        b.etPostcode.setText("sw1a 1aa")
        b.btnConfirm.performClick()
        settle { destination() == R.id.home }
        // The entered sw1a 1aa is stored upper-cased with its space removed, as SW1A1AA.
        assertEquals("SW1A1AA", prefs.currentPostcode.post_code)
    }

    @Test
    fun skipGoesHomeWithTheRestaurantAndUserKnown() {
        startPostcode().viewDataBinding!!.tvSkip.performClick()
        settle { destination() == R.id.home }
        assertTrue(prefs.isPostcodeSkipped)
    }

    /** The host's geocoder, answering one address. */
    @Implements(Geocoder::class)
    class HostGeocoder {
        /**
         * Ignores the coordinates and the limit, so any location resolves to the single address E1
         * 1BB.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, max: Int): List<Address> =
            listOf(Address(Locale.UK).apply { postalCode = "E1 1BB" })
    }

    @Test
    @Config(shadows = [HostGeocoder::class])
    fun theCurrentLocationFillsThePostcode() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // With the permission granted and GPS enabled, this fix, stamped with the current time,
        // becomes the provider's last known location.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.52; longitude = -0.07; time = System.currentTimeMillis()
        })
        startPostcode().viewDataBinding!!.tvCurrentLocation.performClick()
        settle { destination() == R.id.home }
        // The shadow geocoder's E1 1BB is saved without its space.
        assertEquals("E11BB", prefs.currentPostcode.post_code)
    }
}
