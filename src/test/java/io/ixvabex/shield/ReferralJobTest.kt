/*
 * Covers the referral screens. The first test builds a referrer with one friend whose order is
 * paid and logs in as the referrer. It checks RecommendActivity's count, reward days and uid, and
 * the share text copied to the clipboard. It then checks the QR screen's automatic save into the
 * media store as a JPEG, its Telegram link, and the opening of the referral list. The other tests
 * check three things: the Telegram tap opens nothing without a link, binding a referrer id clears
 * the new-user flag without crediting the referrer, and a visitor is sent to register while the id
 * field accepts digits only.
 */
package io.ixvabex.shield

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import io.ixvabex.shield.activity.QrLocalSaveActivity
import io.ixvabex.shield.activity.RecommendActivity
import io.ixvabex.shield.activity.RecommendListActivity
import io.ixvabex.shield.activity.UserLoginActivity
import io.ixvabex.shield.activity.VerifyReferrerIdActivity
import io.ixvabex.shield.ui.CustomDialog
import io.ixvabex.shield.util.Requests
import io.ixvabex.shield.util.Utils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream

class ReferralJobTest : AccountSteps() {

    @Test
    fun recommendShowsProfileCountsSharesTextSavesQrAndOpensList() {
        val home = startHome().get()
        val referrer = gateRpc("auth.register", account("refer001", "did-refer"))
        val friend = gateRpc("auth.register", account("friend01", "did-friend"))
        // The friend binds the referrer by uid, sent as a string, with the friend's token.
        gateRpc("user.bind_referrer", JSONObject().put("rid", referrer.getLong("uid").toString()), friend.getString("tk"))
        // The reward comes with the friend's paid order: 20 % of the 30-day plan, 144 hours, shown as days.
        val ono = gateRpc("order.create", JSONObject().put("pid", 1).put("pt", "alipay"), friend.getString("tk")).getString("ono")
        // Status 2 marks the friend's order paid, and that paid order earns the reward.
        gate.setOrderStatus(ono, 2)
        logIn(home, "refer001")
        val uid = referrer.getLong("uid").toString()

        home.findViewById<View>(R.id.drawer_recommend).performClick()
        val screen = Robolectric.buildActivity(RecommendActivity::class.java, nextStarted(RecommendActivity::class.java)).setup().get()
        // One referred friend shows as "1人", and the 144-hour reward shows as 6 days.
        waitUntil { screen.findViewById<TextView>(R.id.tv_recommended_number).text.toString() == "1人" }
        assertEquals("6天", screen.findViewById<TextView>(R.id.tv_given_days).text.toString())
        // The rules text carries the referrer's uid in parentheses.
        assertTrue(screen.findViewById<TextView>(R.id.tv_recommend_rules).text.contains("($uid)"))

        screen.findViewById<View>(R.id.btn_share_by_url).performClick()
        val share = ShadowDialog.getLatestDialog() as CustomDialog
        val text = share.findViewById<TextView>(R.id.content).text.toString()
        assertTrue(text.contains(uid))
        // The share dialog's left button copies exactly the text it shows.
        share.findViewById<View>(R.id.btn_left).performClick()
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(text, clip.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("复制成功", toastText(screen))

        screen.findViewById<View>(R.id.btn_share_by_qr_code).performClick()
        val qrIntent = nextStarted(QrLocalSaveActivity::class.java)
        // The intent asks the QR screen to save on its own when it opens.
        assertTrue(qrIntent.getBooleanExtra("autoSave", false))
        // The media store: the screen's fresh resolver answers its first insert with id 1.
        val jpeg = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), jpeg)
        val qr = Robolectric.buildActivity(QrLocalSaveActivity::class.java, qrIntent).setup().get()
        assertNotNull(qr.findViewById<ImageView>(R.id.img_qr).drawable)
        assertEquals("保存成功", toastText(qr))
        // The last insert is the saved picture, and its display name carries the app's prefix.
        val saved = shadowOf(app.contentResolver).insertStatements.last().contentValues
        assertTrue(saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("ShieldApp_QR_"))
        // The written bytes begin with FF D8, the JPEG start-of-image marker.
        assertEquals(listOf(0xFF, 0xD8), jpeg.toByteArray().take(2).map { it.toInt() and 0xFF })
        qr.findViewById<View>(R.id.img_telegram).performClick()
        // By now the link is available, so the tap opens it; in the next test, where it is not,
        // the tap opens nothing.
        assertEquals("https://t.example.com/shield", shadowOf(app).nextStartedActivity.dataString)

        screen.findViewById<View>(R.id.card_recommend_list).performClick()
        Robolectric.buildActivity(RecommendListActivity::class.java, nextStarted(RecommendListActivity::class.java)).setup()
    }

    @Test
    fun telegramTapBeforeTheLinkIsCachedOpensNothing() {
        // Opened without home's start, so no link has been loaded.
        val qr = Robolectric.buildActivity(QrLocalSaveActivity::class.java).setup().get()
        qr.findViewById<View>(R.id.img_telegram).performClick()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun verifyBindsDigitsIdForLoggedInUser() {
        val home = startHome().get()
        val referrer = gateRpc("auth.register", account("refer001", "did-refer"))
        var reply = ""
        // Registered through the app's own Requests with this device's id, so the login that
        // follows marks the account as a new user.
        Requests.register(home, "friend01", pwd, Utils.deviceID) { reply = it!! }
        waitUntil { reply.isNotEmpty() }
        logIn(home, "friend01")
        // newUser becomes 1 after login, and the binding below must reset it to 0.
        waitUntil { mmkv.decodeInt("newUser", 0) == 1 }

        home.findViewById<View>(R.id.drawer_input_referrerID).performClick()
        val screen = Robolectric.buildActivity(VerifyReferrerIdActivity::class.java, nextStarted(VerifyReferrerIdActivity::class.java)).setup().get()
        screen.findViewById<EditText>(R.id.edit_text_input_id).setText(referrer.getLong("uid").toString())
        screen.findViewById<Button>(R.id.btn_verify_input_text).performClick()
        waitUntil { (ShadowDialog.getLatestDialog() as? CustomDialog)?.findViewById<TextView>(R.id.title)?.text == "绑定成功" }
        val dialog = ShadowDialog.getLatestDialog() as CustomDialog
        assertEquals("推荐绑定成功", dialog.findViewById<TextView>(R.id.content).text.toString())
        assertEquals("binding alone gives the referrer no time", 0L, gate.session("refer001").getLong("exp_ts"))
        assertEquals(0, mmkv.decodeInt("newUser", -1))
        dialog.findViewById<View>(R.id.btn_right).performClick()
        // Confirming the success dialog closes the screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun verifyRefusesNonDigitIdAndAsksVisitorToRegister() {
        // With no login, the screen shows its prompt as soon as it opens.
        val screen = Robolectric.buildActivity(VerifyReferrerIdActivity::class.java).setup().get()
        val prompt = ShadowDialog.getLatestDialog() as CustomDialog
        assertEquals("请先注册账号后再填写推荐人 ID", prompt.findViewById<TextView>(R.id.content).text.toString())
        val input = screen.findViewById<EditText>(R.id.edit_text_input_id)
        val verify = screen.findViewById<Button>(R.id.btn_verify_input_text)
        input.setText("100001")
        assertTrue(verify.isEnabled)
        // Letters, a minus sign and an empty field each disable the button, and the message names
        // the failing input.
        for (bad in listOf("10a001", "-1", "")) {
            input.setText(bad)
            assertFalse(bad, verify.isEnabled)
        }
        prompt.findViewById<View>(R.id.btn_right).performClick()
        val login = nextStarted(UserLoginActivity::class.java)
        assertEquals("register", login.getStringExtra("action"))
        // The prompt's right button opens the register form and closes this screen.
        assertTrue(screen.isFinishing)
    }
}
