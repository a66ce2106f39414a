/*
 * Device-manager tests for an account used on several devices. The gate is prepared directly with
 * register and login calls under other device ids, and then the screen's rows are read. Each row
 * is flattened by shown into "name|id|removable", and the test waits until the list matches.
 * Removal goes through the screen's confirm dialog, and the gate shows its effect: the removed
 * session's token is rejected, or this device's removal logs it out back to a visitor session.
 */
package io.ixvabex.shield

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.ixvabex.shield.activity.DeviceManagerActivity
import io.ixvabex.shield.activity.HomeShellActivity
import io.ixvabex.shield.activity.PreLoginActivity
import io.ixvabex.shield.util.Utils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DevicesJobTest : AccountSteps() {

    @Test
    fun listsThisDeviceOthersAndEmptySlotsShowsPasswordRemovesAnother() {
        val home = startHome().get()
        gateRpc("auth.register", account("erin0001", Utils.deviceID))
        // Read before this device logs in; this uid is the id that the row for this device shows.
        val duid = gate.session(Utils.deviceID).getLong("uid")
        // The tablet's token is kept to show later that removing the tablet revokes it with 4010.
        val other = gateRpc("auth.login", account("erin0001", "did-tablet")).getString("tk")
        logIn(home, "erin0001")
        home.findViewById<View>(R.id.drawer_login).performClick()
        val screen = open(DeviceManagerActivity::class.java, nextStarted(DeviceManagerActivity::class.java))
        // The list always has four slots. This device comes first and shows its id but no remove
        // button, other devices can be removed, and free slots read as not added.
        waitUntil { shown(screen) == listOf("设备：本机|$duid|false", "设备：did-tablet||true", "设备：未添加设备||false", "设备：未添加设备||false") }
        assertEquals("erin0001", screen.text(R.id.tv_user_name))
        assertEquals(2, mmkv.decodeInt("device_number"))

        val eye = screen.findViewById<View>(R.id.im_pw_show_hide_icon)
        // The password is masked as six asterisks, and each tap on the eye toggles between the
        // mask and the real password.
        assertEquals("******", screen.text(R.id.tv_password_show))
        eye.performClick()
        assertEquals(pwd, screen.text(R.id.tv_password_show))
        eye.performClick()
        assertEquals("******", screen.text(R.id.tv_password_show))

        // Row 1 is the tablet.
        remove(screen, 1)
        waitUntil { shown(screen) == listOf("设备：本机|$duid|false", "设备：未添加设备||false", "设备：未添加设备||false", "设备：未添加设备||false") }
        assertEquals("已移除该设备", toastText(screen))
        assertEquals(4010, gateEnv("user.profile", JSONObject(), other).getInt("ec"))
        assertTrue(Utils.loginStatus)
    }

    @Test
    fun thisDeviceFirstEvenWhenJoinedLastAndRemovingItLogsOut() {
        gateRpc("auth.register", account("fred0001", "did-phone"))
        gateRpc("auth.login", account("fred0001", "did-tablet"))
        logIn(open(PreLoginActivity::class.java), "fred0001")
        val token = Utils.token
        val screen = open(DeviceManagerActivity::class.java)
        // This device joined last but is still listed first.
        waitUntil { shown(screen).map { it.substringBefore('|') } == listOf("设备：本机", "设备：did-phone", "设备：did-tablet", "设备：未添加设备") }

        assertFalse("this device has no remove button", shown(screen)[0].endsWith("true"))
        // Called directly, since this device's row has no remove button.
        screen.remove(Utils.deviceID)
        waitUntil { screen.isFinishing }
        val back = nextStarted(HomeShellActivity::class.java)
        assertTrue(back.getBooleanExtra("refresh_account", false))
        assertFalse(Utils.loginStatus)
        // Removing this device ends its login, and it holds a new visitor token.
        assertNotEquals(token, Utils.token)
        assertEquals(gate.session(Utils.deviceID).getLong("uid"), mmkv.decodeLong("show_uid", 0L))
        // Checked from did-phone's own login, only the other two devices remain.
        assertEquals(listOf("did-phone", "did-tablet"), devicesOf("fred0001"))
    }

    /** Each row as "name|shown id|remove button visible". */
    private fun shown(screen: DeviceManagerActivity): List<String> =
        rows(screen.findViewById<RecyclerView>(R.id.recycler_view_device_list)).map { row ->
            val gid = row.findViewById<View>(R.id.tv_gid)
            "${row.text(R.id.tv_device_name)}|${if (gid.visibility == View.VISIBLE) row.text(R.id.tv_gid) else ""}|" +
                (row.findViewById<View>(R.id.tv_remove_device).visibility == View.VISIBLE)
        }

    private fun remove(screen: DeviceManagerActivity, row: Int) {
        // The dialog's left button, "确定", is the confirm.
        rows(screen.findViewById(R.id.recycler_view_device_list))[row].findViewById<View>(R.id.tv_remove_device).performClick()
        val confirm = dialog()!!
        assertEquals("确定", confirm.text(R.id.btn_left))
        confirm.findViewById<View>(R.id.btn_left).performClick()
    }

    private fun devicesOf(acc: String): List<String> {
        val tk = gateRpc("auth.login", account(acc, "did-phone")).getString("tk")
        val items = gateRpc("user.devices", JSONObject(), tk).getJSONArray("items")
        return (0 until items.length()).map { items.getJSONObject(it).getString("did") }
    }
}
