/*
 * Shows a single-choice list of lines, with AUTO_LINE always first followed by the countries
 * stored in MMKV under server_name, and checks the line stored under select_server. Picking a
 * country first asks Requests.checkCountryNodes, and the line is stored only when that answers ok;
 * otherwise its message is shown as a toast and the old choice stays.
 */
package io.ixvabex.shield.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.tencent.mmkv.MMKV
import io.ixvabex.shield.R
import io.ixvabex.shield.base.BaseActivity
import io.ixvabex.shield.util.Requests
import io.ixvabex.shield.util.RestartConnect
import io.ixvabex.shield.util.Utils
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject

/**
 * The auto line plus the countries stored from boot (server_name). A choice is stored as
 * select_server and MainFragment reconnects through the sticky RestartConnect event.
 */
class SelectLineActivity : BaseActivity() {

    private val mmkv = MMKV.defaultMMKV()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_line)
        setLightStatus()
        ActivityCompat.requireViewById<Toolbar>(this, R.id.select_line_toolbar).setNavigationOnClickListener { finish() }

        val lines = mutableListOf(AUTO_LINE)
        // Expects {data: [{language: ...}, ...]}; a missing key or data array leaves only the auto
        // line.
        val countries = JSONObject(mmkv.decodeString("server_name") ?: "{}").optJSONArray("data") ?: JSONArray()
        for (i in 0 until countries.length()) {
            lines.add(countries.getJSONObject(i).optString("language"))
        }
        val list = ActivityCompat.requireViewById<ListView>(this, R.id.select_line_list)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, lines)
        // indexOf gives -1 for a stored line no longer in the list, and coerceAtLeast(0) then
        // checks the auto line instead.
        list.setItemChecked(lines.indexOf(mmkv.decodeString("select_server") ?: AUTO_LINE).coerceAtLeast(0), true)
        list.setOnItemClickListener { _, _, position, _ -> chooseLine(lines[position]) }
    }

    private fun chooseLine(line: String) {
        if (line == AUTO_LINE) {
            // The auto line needs no node check.
            selectLine(line)
            return
        }
        Requests.checkCountryNodes(this, line) { ok, msg ->
            if (ok) selectLine(line) else Utils.showCustomToast(this, msg)
        }
    }

    private fun selectLine(line: String) {
        mmkv.encode("select_server", line)
        // Sticky, so a subscriber that registers after this activity finishes still receives the
        // reconnect request.
        EventBus.getDefault().postSticky(RestartConnect())
        finish()
    }

    companion object {
        /**
         * This exact text serves both as the list label and as the stored select_server value.
         */
        const val AUTO_LINE = "自动匹配最快网络"
    }
}
