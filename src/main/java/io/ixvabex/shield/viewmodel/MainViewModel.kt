/*
 * Turns the VPN service manager's state reports and a logout event into LiveData for screens, and
 * copies .dat assets into app storage on an IO coroutine. startListenBroadcast puts this model's
 * listener into the manager's single stateListener slot. onCleared empties that slot only if it
 * still holds this listener, so a listener installed later by another model stays in place. The
 * EventBus registration made at construction is undone in onCleared.
 */
package io.ixvabex.shield.viewmodel

import android.app.Application
import android.content.res.AssetManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import io.ixvabex.shield.handler.V2RayServiceManager
import io.ixvabex.shield.util.LogoutEvent
import io.ixvabex.shield.util.OgLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val isRunning = MutableLiveData(false)
    val startFailedAction = MutableLiveData<Unit>()
    private val loggedOut = MutableLiveData<Boolean>()

    /**
     * Any state other than running reads as not running; a start failure also fires
     * startFailedAction as a one-shot signal. Setting a LiveData value must happen on the main
     * thread.
     */
    private val stateListener = V2RayServiceManager.StateListener { state ->
        isRunning.value = state == V2RayServiceManager.STATE_RUNNING
        if (state == V2RayServiceManager.STATE_START_FAILED) startFailedAction.value = Unit
    }

    init {
        EventBus.getDefault().register(this)
    }

    fun getIsLoggedOut(): LiveData<Boolean>? = loggedOut

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogoutEvent(event: LogoutEvent) {
        loggedOut.value = true
    }

    /** Follows the VPN service's reports from now on, starting from the core's current state. */
    fun startListenBroadcast() {
        V2RayServiceManager.stateListener = stateListener
        // Reading the core's state right away covers a change that happened before the listener
        // was attached.
        isRunning.value = V2RayServiceManager.isRunning()
    }

    /** Copies the routing data files shipped in assets (*.dat) to the app's files, where a core reads them. */
    fun initAssets(assets: AssetManager) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val dir = File(getApplication<Application>().filesDir, "assets").apply { mkdirs() }
                // Only top-level asset names are listed, and existing copies are overwritten each
                // time. One failed copy stops the remaining ones and is only logged.
                assets.list("")?.filter { it.endsWith(".dat") }?.forEach { name ->
                    assets.open(name).use { input -> File(dir, name).outputStream().use { input.copyTo(it) } }
                }
            } catch (e: Exception) {
                OgLog.w("initAssets: ${e.message}")
            }
        }
    }

    override fun onCleared() {
        EventBus.getDefault().unregister(this)
        // The identity check keeps a listener from a newer model attached.
        if (V2RayServiceManager.stateListener === stateListener) V2RayServiceManager.stateListener = null
        super.onCleared()
    }
}
