/*
 * Runs the purchase flow against the gate. Plans from the stored vip_list fill PurchaseActivity's
 * list, and a plan opens PayChannelActivity with its type and price. Confirming creates an order
 * at the gate, shows the order dialog and opens the pay link. The dialog's right button asks the
 * gate for the order's status: paid (2) shows success and stores the new expiry, unpaid (0) shows
 * nothing more, and processing (1) shows a waiting dialog. Paying while logged out asks for login
 * first, and the login returns to the pay screen. plansOf and payAndAnswer wrap the list wait and
 * the order steps.
 */
package io.ixvabex.shield

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import io.ixvabex.shield.activity.HomeShellActivity
import io.ixvabex.shield.activity.PayChannelActivity
import io.ixvabex.shield.activity.PreLoginActivity
import io.ixvabex.shield.activity.PurchaseActivity
import io.ixvabex.shield.activity.UserLoginActivity
import io.ixvabex.shield.util.Utils
import kotlinx.coroutines.job
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PurchaseJobTest : AccountSteps() {

    @Test
    fun planOpensPayChannelOrderOpensPayLinkAndPaidOrderCredits() {
        val home = startHome().get()
        gateRpc("auth.register", account("kate0001", Utils.deviceID))
        logIn(home, "kate0001")
        home.findViewById<View>(R.id.drawer_purchase).performClick()
        val plans = plansOf(open(PurchaseActivity::class.java, nextStarted(PurchaseActivity::class.java)))
        // Each row's per-day price is the price divided by the plan's days, to two places: 18/30 =
        // 0.60, 48/90 ≈ 0.53, 168/365 ≈ 0.46.
        assertEquals(listOf("月卡|¥18.0|0.60元/天", "季卡|¥48.0|0.53元/天", "年卡|¥168.0|0.46元/天"),
            plans.map { "${it.text(R.id.tv_service_type)}|${it.text(R.id.tv_service_price)}|${it.text(R.id.tv_average)}" })
        assertEquals("下单即送7天", plans[1].text(R.id.tv_service_item_flag))
        // The third plan, the year card, opens the channel screen with that plan's title and
        // price.
        plans[2].performClick()

        val pay = open(PayChannelActivity::class.java, nextStarted(PayChannelActivity::class.java))
        assertEquals("白金会员-年卡", pay.text(R.id.text_pay_type))
        assertEquals("¥168.0", pay.text(R.id.text_pay_price))
        pay.findViewById<View>(R.id.btn_confirm_pay).performClick()
        val order = shownDialog("支付订单")
        // The order number is read back from the gate and must appear as ono in the pay link that
        // the confirm started.
        val ono = gate.lastOrderNumber()!!
        assertEquals("https://pay.example.com/cashier?ono=$ono", nextStarted(Intent.ACTION_VIEW).dataString)

        // Status 2 marks the order paid, so the next query reports success.
        gate.setOrderStatus(ono, 2)
        order.findViewById<View>(R.id.btn_right).performClick()
        val done = shownDialog("购买成功")
        val paid = gate.session("kate0001")
        // The expiry stored in mmkv must come to equal the gate session's exp_ts after the credit.
        waitUntil { mmkv.decodeLong("exp_ts", 0L) == paid.getLong("exp_ts") }
        assertEquals(1, mmkv.decodeInt("vip_grade", 0))
        done.findViewById<View>(R.id.btn_right).performClick()
        nextStarted(HomeShellActivity::class.java)
    }

    @Test
    fun unpaidOrderShowsNothingAndProcessingOrderWaits() {
        gateRpc("auth.register", account("liam0001", Utils.deviceID))
        logIn(open(PreLoginActivity::class.java), "liam0001")
        // Opened directly with the extras a tap on the first plan passes.
        val pay = open(PayChannelActivity::class.java, Intent(app, PayChannelActivity::class.java)
            .putExtra("itemIndex", 1).putExtra("PayType", "月卡").putExtra("PayPrice", "¥18.0").putExtra("isSuperVip", false))
        // Status 0: the query ends with no dialog beyond the order's own.
        payAndAnswer(pay, 0)
        // Waits for the screen's coroutines to finish, so that the absence of a second dialog is
        // not checked too early.
        waitUntil { pay.lifecycleScope.coroutineContext.job.children.none() }
        assertEquals(listOf("支付订单"), dialogs().map { it.text(R.id.title) })

        payAndAnswer(pay, 1)
        val waiting = shownDialog("正在查询")
        // Dialogs accumulate across both orders: two order dialogs, then the waiting one.
        assertEquals(listOf("支付订单", "支付订单", "正在查询"), dialogs().map { it.text(R.id.title) })
        // A processing order credits nothing yet.
        assertEquals(0, gate.session("liam0001").getLong("exp_ts"))
        waiting.findViewById<View>(R.id.btn_left).performClick()
        nextStarted(HomeShellActivity::class.java)
    }

    @Test
    fun payWhileLoggedOutAsksToLogInAndLoginReturnsToPay() {
        gateRpc("auth.register", account("mona0001", "did-other"))
        val plans = plansOf(open(PurchaseActivity::class.java))
        plans[0].performClick()
        val pay = open(PayChannelActivity::class.java, nextStarted(PayChannelActivity::class.java))
        pay.findViewById<View>(R.id.btn_confirm_pay).performClick()
        val prompt = dialog()!!
        assertEquals("请先登录账号后再购买，以免丢失账户！", prompt.text(R.id.content))
        // The prompt comes before any order is created.
        assertNull(gate.lastOrderNumber())
        prompt.findViewById<View>(R.id.btn_right).performClick()

        val intent = nextStarted(UserLoginActivity::class.java)
        // The login screen gets action "pay", and after login it finishes without starting another
        // screen.
        assertEquals("pay", intent.getStringExtra("action"))
        val login = open(UserLoginActivity::class.java, intent)
        login.findViewById<EditText>(R.id.tie_login_username).setText("mona0001")
        login.findViewById<EditText>(R.id.tie_login_password).setText(pwd)
        login.findViewById<View>(R.id.btn_login).performClick()
        waitUntil { login.isFinishing }
        // After login no dialog is open and no activity was started, so the user is back on the
        // same pay screen.
        assertNull(dialogs().firstOrNull { it.isShowing })
        assertNull(shadowOf(app).nextStartedActivity)

        // The same pay screen now creates an order.
        pay.findViewById<View>(R.id.btn_confirm_pay).performClick()
        shownDialog("支付订单")
        assertTrue(gate.lastOrderNumber() != null)
    }

    @Test
    fun plansStoredFromBootKeepTheirFields() {
        val plans = plansOf(open(PurchaseActivity::class.java))
        val stored = JSONArray(mmkv.decodeString("vip_list"))
        // itemIndex is 1-based: the list's second row (position 1) passes itemIndex 2.
        assertEquals(listOf(1, 2, 3), (0 until stored.length()).map { stored.getJSONObject(it).getInt("itemIndex") })
        assertEquals(listOf("", "9折", "7折"), (0 until 3).map { stored.getJSONObject(it).getString("discount") })
        assertEquals(listOf(false, false, true), (0 until 3).map { stored.getJSONObject(it).getBoolean("isSuperVip") })
        // The first plan, whose discount is empty, shows neither the flag nor the corner view; the
        // other two show both.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), plans.map { it.findViewById<View>(R.id.tv_service_item_flag).visibility })
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), plans.map { it.findViewById<View>(R.id.linear_left_top).visibility })
        plans[1].performClick()
        val intent = nextStarted(PayChannelActivity::class.java)
        assertEquals(2, intent.getIntExtra("itemIndex", -1))
        assertEquals(false, intent.getBooleanExtra("isSuperVip", true))
    }

    /**
     * Waits until the adapter holds all three stored plans, then returns their row views in list
     * order.
     */
    private fun plansOf(screen: PurchaseActivity): List<View> {
        val list = screen.findViewById<RecyclerView>(R.id.recycler_purchase_list)
        waitUntil { (list.adapter?.itemCount ?: 0) == 3 }
        return rows(list)
    }

    /** Confirms the pay button's order, sets its status at the gate, and taps "已支付". */
    private fun payAndAnswer(pay: PayChannelActivity, status: Int) {
        // Confirming again must create a new order rather than reuse the last one, so the order
        // number before the tap is kept for comparison.
        val before = gate.lastOrderNumber()
        pay.findViewById<View>(R.id.btn_confirm_pay).performClick()
        val order = shownDialog("支付订单")
        assertTrue(gate.lastOrderNumber() != before)
        // The status is set after the order exists and before the query, so the query sees exactly
        // this status.
        gate.setOrderStatus(gate.lastOrderNumber()!!, status)
        order.findViewById<View>(R.id.btn_right).performClick()
    }

    /**
     * Matches by intent action. The assertion fails when nothing was started, so a null intent is
     * never returned.
     */
    private fun nextStarted(action: String): Intent {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(action, intent?.action)
        return intent
    }
}
