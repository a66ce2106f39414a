/*
 * Test steps shared by the account, device, purchase and trial tests. gateEnv and gateRpc call the
 * gate's HTTP endpoint directly, the way another device would. The remaining helpers open
 * activities, log this device in, and read back the toasts, dialogs, started intents and list rows
 * the user would see. Every check that has to wait goes through waitUntil, so the main looper
 * keeps running while background requests finish.
 */
package io.ixvabex.shield

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import io.ixvabex.shield.util.Requests
import io.ixvabex.shield.util.Utils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** What the account, device, purchase and trial tests share: the gate as another device calls it, logging in, what the user sees. */
abstract class AccountSteps : AppTest() {

    protected val pwd = "pass0001"

    /** The gate's envelope for an op over its HTTP /rpc, as another device would call it. */
    protected fun gateEnv(op: String, p: JSONObject, tk: String = ""): JSONObject {
        val c = URL(System.getProperty("shield.gate")!!.replaceFirst("ws", "http") + "/rpc").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(JSONObject().put("op", op).put("p", p).put("tk", tk).toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /**
     * Fails the test on any nonzero ec, using the whole envelope as the message, and returns only
     * the "d" payload.
     */
    protected fun gateRpc(op: String, p: JSONObject, tk: String = ""): JSONObject {
        val env = gateEnv(op, p, tk)
        assertEquals(env.toString(), 0, env.getInt("ec"))
        return env.getJSONObject("d")
    }

    protected fun account(acc: String, did: String, pass: String = pwd) = JSONObject().put("acc", acc).put("pwd", pass).put("did", did)

    /** Logs this device in through Requests.login, as the login screen does. */
    protected fun logIn(owner: LifecycleOwner, acc: String) {
        // The reply stays empty until the callback runs, and waitUntil pumps the main looper so
        // the callback can be delivered. A code of 1000 means success.
        var reply = ""
        Requests.login(owner, acc, pwd, Utils.deviceID) { reply = it!! }
        waitUntil { reply.isNotEmpty() }
        assertEquals(reply, 1000, JSONObject(reply).getInt("code"))
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are ready to use.
     */
    protected fun <T : Activity> open(screen: Class<T>, intent: Intent = Intent(app, screen)): T =
        Robolectric.buildActivity(screen, intent).setup().get()

    /**
     * The intent is taken off the queue of started activities, so each call checks the next one in
     * order. A null intent fails on the class-name assertion.
     */
    protected fun nextStarted(screen: Class<*>): Intent {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(screen.name, intent?.component?.className)
        return intent
    }

    /**
     * The custom toast is found by its tag inside the content view, and the result is null when no
     * toast is shown.
     */
    protected fun toastText(activity: Activity): String? =
        activity.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<View>("shield_custom_toast")
            ?.findViewById<TextView>(R.id.message_text_view)?.text?.toString()

    /** The screen's own dialogs, oldest first; the plain Dialog of the progress spinner left out. */
    protected fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.javaClass != Dialog::class.java }

    protected fun dialog(): Dialog? = dialogs().lastOrNull()

    /** Waits for a dialog titled [title] to show, and answers it. */
    protected fun shownDialog(title: String): Dialog {
        // The lambda is evaluated again on every poll, and it picks the newest showing dialog that
        // has the given title.
        val showing = { dialogs().lastOrNull { it.isShowing && it.findViewById<TextView>(R.id.title)?.text?.toString() == title } }
        waitUntil { showing() != null }
        return showing()!!
    }

    protected fun Dialog.text(id: Int): String = findViewById<TextView>(id).text.toString()

    protected fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    protected fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** The rows a list shows, laid out at a phone's size. */
    protected fun rows(list: RecyclerView): List<View> {
        // Width is fixed at 1080 and height capped at 8000 so the RecyclerView lays out its rows.
        // Only children that were laid out are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}
