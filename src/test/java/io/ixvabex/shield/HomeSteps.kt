/*
 * Shares the home screen's setup among the tests that derive from it. startVisitor starts
 * HomeShellActivity and keeps it in home, and only after that do fragment and running work, since
 * both read through home. connect builds on tapCentre and the started VPN service's intent, and
 * returns the JSON config that intent carried once the view model reports running.
 */
package io.ixvabex.shield

import io.ixvabex.shield.activity.HomeShellActivity
import io.ixvabex.shield.service.ShieldVpnService
import io.ixvabex.shield.util.Utils
import org.json.JSONObject
import org.robolectric.android.controller.ActivityController

/** What the home screen's tests share: the app's start as a visitor and the centre button. */
abstract class HomeSteps : AccountSteps() {

    protected lateinit var home: HomeShellActivity
    /**
     * Read anew on each access; the !! throws if MainFragment isn't attached yet.
     */
    protected val fragment get() = mainFragment(home)!!
    /**
     * True only when the LiveData holds true; a null value counts as not running.
     */
    protected val running get() = fragment.mainViewModel.isRunning.value == true

    /** The app's start as a visitor, once the device account's membership is stored. */
    protected fun startVisitor(): ActivityController<HomeShellActivity> {
        val controller = startHome()
        home = controller.get()
        // Returns only once the membership is stored, so tests begin from a known visitor state.
        waitUntil { Utils.isMembershipActive() }
        return controller
    }

    protected fun tapCentre() = fragment.binding.includeCenterButton.rlDisConn.performClick()

    /** Taps the centre button and plays the system's part; answers the config the service runs. */
    protected fun connect(): JSONObject {
        tapCentre()
        // The VPN start intent must carry EXTRA_CONFIG; without it the test throws here rather
        // than at a later check.
        val config = JSONObject(runStartedVpnService().getStringExtra(ShieldVpnService.EXTRA_CONFIG)!!)
        // Returns only after the view model reports running, so callers can assert on a connected
        // state.
        waitUntil { running }
        return config
    }
}
