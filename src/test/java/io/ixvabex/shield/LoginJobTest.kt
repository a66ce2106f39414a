/*
 * Exercises the account screens end to end against the gate. The first test goes from the drawer
 * through PreLoginActivity to UserLoginActivity in register mode, and checks that a short password
 * keeps the button off. It then registers and expects DeviceManagerActivity, then home with
 * CLEAR_TOP, a toast, and the uid, name, password and token stored. The second test registers an
 * account on another device and walks the login button through its input rules. It then logs in
 * with a wrong password and expects an error toast, no login and no started screen.
 */
package io.ixvabex.shield

import android.content.Intent
import android.view.View
import android.widget.EditText
import io.ixvabex.shield.activity.DeviceManagerActivity
import io.ixvabex.shield.activity.HomeShellActivity
import io.ixvabex.shield.activity.PreLoginActivity
import io.ixvabex.shield.activity.UserLoginActivity
import io.ixvabex.shield.util.Utils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginJobTest : AccountSteps() {

    @Test
    fun registerThenLogInStoresSessionAndOpensHomeAndDevices() {
        val home = startHome().get()
        home.findViewById<View>(R.id.drawer_login).performClick()
        open(PreLoginActivity::class.java, nextStarted(PreLoginActivity::class.java))
            .findViewById<View>(R.id.pre_login_btn_register).performClick()
        val intent = nextStarted(UserLoginActivity::class.java)
        // The register choice reaches UserLoginActivity only as the "action" extra, which makes it
        // show the register form and hide the login form.
        assertEquals("register", intent.getStringExtra("action"))
        val login = open(UserLoginActivity::class.java, intent)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.include_user_register).visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.include_user_login).visibility)
        val button = login.findViewById<View>(R.id.btn_register)
        login.findViewById<EditText>(R.id.tie_register_username).setText("alice001")
        // A three-letter password leaves the button off, while pwd turns it on.
        login.findViewById<EditText>(R.id.tie_register_password).setText("abc")
        assertFalse(button.isEnabled)
        login.findViewById<EditText>(R.id.tie_register_password).setText(pwd)
        assertTrue(button.isEnabled)
        button.performClick()

        // Waits until both the next screen and the login flag are set, since the checks below read
        // both.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null && Utils.loginStatus }
        nextStarted(DeviceManagerActivity::class.java)
        // DeviceManagerActivity is started before home, and home carries CLEAR_TOP so that an
        // existing home comes forward with the screens above it closed.
        val back = nextStarted(HomeShellActivity::class.java)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertEquals("登录成功", toastText(login))
        val sess = gate.session("alice001")
        // The gate's session for the new account is bound to this device's id, and its uid is the
        // one stored for display.
        assertEquals(Utils.deviceID, sess.getString("did"))
        assertEquals(sess.getLong("uid"), mmkv.decodeLong("show_uid", 0L))
        assertEquals("alice001", mmkv.decodeString("username"))
        assertEquals(pwd, mmkv.decodeString("password"))
        // The stored token is a live session: the gate's profile call made with it answers the
        // registered name.
        assertEquals("alice001", gateRpc("user.profile", JSONObject(), mmkv.decodeString("token")!!).getString("acc"))
    }

    @Test
    fun loginButtonFollowsInputRulesAndWrongPasswordKeepsVisitor() {
        // The account belongs to another device id, so logging in here is a login from a second
        // device.
        gateRpc("auth.register", account("bob00001", "did-other"))
        val login = open(UserLoginActivity::class.java, Intent(app, UserLoginActivity::class.java).putExtra("action", "login"))
        val name = login.findViewById<EditText>(R.id.tie_login_username)
        val pass = login.findViewById<EditText>(R.id.tie_login_password)
        val button = login.findViewById<View>(R.id.btn_login)
        // Each step below changes one field, and the message names the rule that must keep the
        // button off.
        assertFalse("both fields empty", button.isEnabled)
        name.setText("bob00001")
        assertFalse("password empty", button.isEnabled)
        // A space inside the password disables the button even with both fields filled.
        pass.setText("pass 0001")
        assertFalse("space in password", button.isEnabled)
        pass.setText("wrong0001")
        assertTrue(button.isEnabled)
        name.setText("")
        assertFalse("name cleared", button.isEnabled)
        name.setText("bob00001")
        // The name is restored first, so the click is made with an enabled button and a wrong
        // password.
        button.performClick()

        waitUntil { toastText(login) != null }
        assertEquals("账号或密码错误", toastText(login))
        assertFalse(Utils.loginStatus)
        // A failed login starts no activity, not even home.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
