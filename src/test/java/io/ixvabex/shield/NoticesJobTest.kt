/*
 * Covers the notices flow. The first test starts home, waits for the drawer's unread badge to show
 * 2, opens NotifyActivity from the drawer and finds both rows marked unread. Tapping the second
 * row clears its mark and opens a CustomDialog whose right button starts a VIEW intent for the
 * notice's link. The tap also stores the row's id as read and lowers the stored unread count,
 * which the badge shows after a pause and resume. The second test calls Requests.persistMessages
 * directly to check how unread counts and the stored list follow from the kept read ids.
 */
package io.ixvabex.shield

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.ixvabex.shield.activity.NotifyActivity
import io.ixvabex.shield.ui.CustomDialog
import io.ixvabex.shield.util.Requests
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class NoticesJobTest : AppTest() {

    @Test
    fun noticesListWithUnreadMarksAndTapMarksReadAndOpensDialog() {
        val controller = startHome()
        val home = controller.get()
        val count = home.findViewById<TextView>(R.id.drawer_unread_count)
        waitUntil { count.visibility == View.VISIBLE }
        assertEquals("2", count.text.toString())

        home.findViewById<View>(R.id.drawer_notify).performClick()
        // Taken from home's shadow: the drawer started NotifyActivity, which is then built by hand
        // from that intent.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(NotifyActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(NotifyActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerview_notify)
        assertEquals(2, list.adapter!!.itemCount)
        // A row's holder exists only after layout, so the test waits before reading it.
        waitUntil { list.findViewHolderForAdapterPosition(1) != null }
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("线路更新", row.findViewById<TextView>(R.id.tv_notify_type).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.img_is_read).visibility)
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.img_is_read).visibility)

        row.performClick()
        // The mark clears at the tap itself, before the dialog is dismissed.
        assertEquals(View.GONE, row.findViewById<View>(R.id.img_is_read).visibility)
        val dialog = ShadowDialog.getLatestDialog() as CustomDialog
        assertEquals("新加坡线路已上线，欢迎体验。", dialog.findViewById<TextView>(R.id.content).text.toString())
        dialog.findViewById<TextView>(R.id.btn_right).apply { assertEquals("去看看", text.toString()) }.performClick()
        val link = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://www.example.com/news", link.dataString)
        // The tapped row's id is 2, so the read ids now hold just "2" and the unread count drops
        // from 2 to 1.
        assertEquals(setOf("2"), mmkv.decodeStringSet("readMessageIds"))
        assertEquals(1, mmkv.decodeInt("unreadMessageCount", -1))

        // The badge changes only after the pause and resume, not at the tap.
        controller.pause().resume()
        assertEquals("1", count.text.toString())
    }

    @Test
    fun persistMessagesCountsUnreadAgainstKeptReadIds() {
        // Ids 1 and 9 are already read, though 9 is in no list yet.
        mmkv.encode("readMessageIds", setOf("1", "9"))
        val items = JSONArray()
            .put(JSONObject().put("id", "1").put("tt", "a").put("ct", "x"))
            .put(JSONObject().put("id", "2").put("tt", "b").put("ct", "y").put("btn", "去看看"))
            .put(JSONObject().put("id", "3").put("tt", "c").put("ct", "z"))
        Requests.persistMessages(items)
        // Of items 1, 2 and 3 only 1 is read, so two are unread.
        assertEquals(2, mmkv.decodeInt("unreadMessageCount", -1))
        val list = JSONArray(mmkv.decodeString("messageList"))
        assertEquals(listOf(true, false, false), (0 until 3).map { list.getJSONObject(it).getBoolean("is_read") })
        // Items without btn get the default label, while item 2 keeps its own.
        assertEquals(listOf("知道了", "去看看", "知道了"), (0 until 3).map { list.getJSONObject(it).getString("top_button_text") })
        // persistMessages keeps read ids that are absent from the new list, such as 9.
        assertEquals(setOf("1", "9"), mmkv.decodeStringSet("readMessageIds"))

        // The next boot's messages are counted against the same kept read ids.
        Requests.persistMessages(JSONArray().put(JSONObject().put("id", "9")).put(JSONObject().put("id", "4")))
        // 9 is read and 4 is not, so one is unread.
        assertEquals(1, mmkv.decodeInt("unreadMessageCount", -1))
    }
}
