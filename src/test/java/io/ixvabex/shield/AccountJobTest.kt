/*
 * Account-settings tests drive the real screens from device-manager settings through change
 * password, log out and delete account, then check the UI, the stored MMKV values and the gate as
 * seen from another device. Each test builds its starting state with settingsOf, which registers
 * an account on the gate, logs this device in and opens the settings screen. Waits run the main
 * looper until the asynchronous request's result shows, and only then do the assertions read
 * toasts, started intents and stored values.
 */
package io.ixvabex.shield

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.ixvabex.shield.activity.DeviceManagerActivity
import io.ixvabex.shield.activity.HomeShellActivity
import io.ixvabex.shield.activity.PreLoginActivity
import io.ixvabex.shield.activity.accountmanager.AccountDeleteActivity
import io.ixvabex.shield.activity.accountmanager.AccountSettingActivity
import io.ixvabex.shield.activity.accountmanager.UpdatePasswordActivity
import io.ixvabex.shield.util.Utils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountJobTest : AccountSteps() {

    @Test
    fun changePasswordStoresItAndReturnsHome() {
        val settings = settingsOf("gina0001", Utils.deviceID)
        settings.findViewById<View>(R.id.frame_update_password).performClick()
        val screen = open(UpdatePasswordActivity::class.java, nextStarted(UpdatePasswordActivity::class.java))
        val sure = screen.findViewById<View>(R.id.btn_update_password_sure)
        // The confirm button stays disabled while the new-password field is empty.
        assertFalse("empty field", sure.isEnabled)
        screen.findViewById<EditText>(R.id.input_new_password).setText("newpass01")
        assertTrue(sure.isEnabled)
        sure.performClick()

        // The password change goes over the network, so the home intent only appears once the
        // reply is handled.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        // The bitwise test checks that the home intent carries the clear-top flag.
        assertTrue(nextStarted(HomeShellActivity::class.java).flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertEquals("密码修改成功", toastText(screen))
        assertEquals("newpass01", mmkv.decodeString("password"))
        // Logging in from another device id with the old password now fails with 4011, and gateRpc
        // asserts that the new password gets ec 0.
        assertEquals(4011, gateEnv("auth.login", account("gina0001", "did-other")).getInt("ec"))
        gateRpc("auth.login", account("gina0001", "did-other", "newpass01"))
    }

    @Test
    fun logOutReturnsHomeOnTheDeviceAccount() {
        val settings = settingsOf("hank0001", Utils.deviceID)
        // The token is kept from before logout so the test can show that the gate rejects it
        // afterwards with 4010.
        val token = Utils.token
        settings.findViewById<View>(R.id.frame_logout_account).performClick()
        val ask = dialog()!!
        assertEquals("退出登录", ask.text(R.id.title))
        ask.findViewById<View>(R.id.btn_right).performClick()

        waitUntil { settings.isFinishing }
        assertTrue(nextStarted(HomeShellActivity::class.java).getBooleanExtra("refresh_account", false))
        assertEquals("已退出登录", toastText(settings))
        assertFalse(Utils.loginStatus)
        assertEquals("", Utils.getUsername())
        // After logout the device is back on its visitor session, so the stored show_uid equals
        // the uid that the gate's session for this device holds.
        assertEquals(gate.session(Utils.deviceID).getLong("uid"), mmkv.decodeLong("show_uid", 0L))
        assertEquals(4010, gateEnv("user.profile", JSONObject(), token).getInt("ec"))
        // The token now held belongs to a session with an empty account name.
        assertEquals(0, gateRpc("user.profile", JSONObject(), Utils.token).getString("acc").length)
    }

    @Test
    fun deleteAccountConfirmedReturnsHomeWithAccountGone() {
        val settings = settingsOf("iris0001", Utils.deviceID)
        settings.findViewById<View>(R.id.frame_delete_account).performClick()
        val screen = open(AccountDeleteActivity::class.java, nextStarted(AccountDeleteActivity::class.java))
        val delete = screen.findViewById<View>(R.id.btn_delete_account)
        assertFalse("empty field", delete.isEnabled)
        screen.findViewById<EditText>(R.id.delete_account_tie_login_password).setText(pwd)
        delete.performClick()
        val confirm = dialog()!!
        assertEquals("注销账户", confirm.text(R.id.title))
        assertEquals("确定", confirm.text(R.id.btn_left))
        confirm.findViewById<View>(R.id.btn_left).performClick()

        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        nextStarted(HomeShellActivity::class.java)
        assertEquals("账号已注销", toastText(screen))
        assertFalse(Utils.loginStatus)
        // Deleting the account clears the stored token as well as the login flag.
        assertEquals("", Utils.token)
        assertEquals("", Utils.getUsername())
        // The account no longer exists, so logging in with its credentials fails with 4011.
        assertEquals(4011, gateEnv("auth.login", account("iris0001", Utils.deviceID)).getInt("ec"))
    }

    @Test
    fun deleteBlockedAtTwoDevices() {
        // Registering on did-other and then logging in here gives the account two devices, which
        // blocks deletion.
        val settings = settingsOf("jack0001", "did-other")
        assertEquals(2, mmkv.decodeInt("device_number"))
        assertEquals(app.getString(R.string.un_delete_account_tip), settings.text(R.id.tv_account_delete_tip))
        settings.findViewById<View>(R.id.frame_delete_account).performClick()
        val blocked = dialog()!!
        assertEquals("无法注销", blocked.text(R.id.title))
        // Only the blocking dialog appears; no delete screen is started, and closing the dialog
        // finishes settings while the user stays logged in.
        assertNull(shadowOf(app).nextStartedActivity)
        blocked.findViewById<View>(R.id.btn_right).performClick()
        assertTrue(settings.isFinishing)
        assertTrue(Utils.loginStatus)
    }

    /** Registers [acc] on [did], logs this device in and opens the account settings from the device manager. */
    private fun settingsOf(acc: String, did: String): AccountSettingActivity {
        // When did is this device's own id, the account ends up with a single device.
        gateRpc("auth.register", account(acc, did))
        logIn(open(PreLoginActivity::class.java), acc)
        val devices = open(DeviceManagerActivity::class.java)
        val refresh = devices.findViewById<SwipeRefreshLayout>(R.id.refresh_device_list)
        // Settings is opened only after the device list has refreshed, so device_number has been
        // stored by then.
        waitUntil { !refresh.isRefreshing }
        devices.findViewById<View>(R.id.img_account_setting).performClick()
        return open(AccountSettingActivity::class.java, nextStarted(AccountSettingActivity::class.java))
    }
}
