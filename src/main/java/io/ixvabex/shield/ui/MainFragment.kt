/*
 * Runs the home screen of a VPN client. It starts or stops the tunnel, shows the connecting
 * animation and countdown, and keeps the membership, profile, event and ad views current. A tap on
 * connect goes through VPN consent to startService, which fetches a node list and pings up to five
 * nodes. The first node to answer with a positive delay is connected, either directly or through a
 * relay fetched by startTransfer. If no ping answers within three seconds, the first node is used
 * instead. The view model's isRunning LiveData drives the visuals and, while connected, a watchdog
 * runnable and an expiry timer on the shared main-looper handler. Profile and visitor refreshes
 * write membership fields into MMKV, and the routing preset, status bar and expiry timer read
 * those fields back.
 */
package io.ixvabex.shield.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.tencent.mmkv.MMKV
import io.ixvabex.shield.R
import io.ixvabex.shield.activity.DeviceManagerActivity
import io.ixvabex.shield.activity.HomeShellActivity
import io.ixvabex.shield.activity.PurchaseActivity
import io.ixvabex.shield.databinding.FragmentMainBinding
import io.ixvabex.shield.dto.ProfileItem
import io.ixvabex.shield.handler.MmkvManager
import io.ixvabex.shield.handler.PingCallBack
import io.ixvabex.shield.handler.PostCallback
import io.ixvabex.shield.handler.SettingsManager
import io.ixvabex.shield.handler.SpeedtestManager
import io.ixvabex.shield.handler.V2RayServiceManager
import io.ixvabex.shield.handler.V2rayConfigManager
import io.ixvabex.shield.util.AdManager
import io.ixvabex.shield.util.ImageCacheManager
import io.ixvabex.shield.util.OgLog
import io.ixvabex.shield.util.PaymentSuccessEvent
import io.ixvabex.shield.util.Requests
import io.ixvabex.shield.util.RestartConnect
import io.ixvabex.shield.util.Utils
import io.ixvabex.shield.viewmodel.MainViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Several views are looked up on the host activity rather than in this layout: account_profile,
 * tv_expired_date, user_gid, user_account_name and drawer_input_referrerID. The fragment therefore
 * needs a host whose layout holds those ids.
 */
class MainFragment : Fragment(){


    /**
     * The binding is created on first access and kept for the fragment's whole life, so every
     * onCreateView returns the same root view instead of inflating a new one.
     */
    internal val binding by lazy { FragmentMainBinding.inflate(layoutInflater) }
    /**
     * Receives the result of the system VPN consent screen. RESULT_OK goes straight to
     * startService. Any other result shows the re-authorization dialog, which can launch this same
     * request again.
     */
    private val requestVpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            startService() //授权成功，开始连接VPN
        } else {
            noVpnPermissionDialog()
        }
    }

    /**
     * Rings 1 to 3 spin at separate speeds through changeHomeImageSpeed. Ring 4 is the centre
     * image, and only its drawable changes between the connected and disconnected looks.
     */
    private lateinit var homeImageView1: HomeImageView
    private lateinit var homeImageView2: HomeImageView
    private lateinit var homeImageView3: HomeImageView
    private lateinit var homeImageView4: HomeImageView

    /**
     * This view lives in the host activity's layout and is looked up in onViewCreated.
     * changeProfileView sets its state text, colour and level image.
     */
    private lateinit var accountProfile: UserProfileView //帐户染色


    /**
     * Shared key-value store for this screen. It holds vip_grade, expire_state, select_server,
     * is_running, the ad keys and the new-user flags.
     */
    val mmkv = MMKV.defaultMMKV()
    /**
     * Scoped to the activity, so the connection state and the broadcast listener are shared with
     * anything else that asks the same activity for MainViewModel.
     */
    val mainViewModel: MainViewModel by viewModels({ requireActivity() })
    private lateinit var tvVpnState: TextView
    private lateinit var tvConnCount: TextView

    private lateinit var toolbar: Toolbar
    /**
     * The pending expiry check posted on handler by scheduleExpireWatch. It is null when no check
     * is pending, and cancelExpireWatch removes it before any new one is posted.
     */
    private var expireWatchTask: Runnable? = null

    /** 本轮点击「连接」后，未收到 running 成功则视为启动失败 */
    private var connectAttemptActive = false
    /**
     * Keeps showConnectFailRestartDialog from stacking a second copy. It is reset by either button
     * of the dialog.
     */
    private var showingBlockHintDialog = false
    /**
     * Keeps repeated expiry detections from opening several expiry dialogs. It is cleared only
     * when the dialog's confirm button opens the purchase page.
     */
    private var showingExpireDialog = false


    /**
     * Bottom status line showing the grade and remaining membership time. showAccountInfo fills
     * it, and a tap opens the purchase page.
     */
    private lateinit var userAccountInfo : TextView

    /**
     * Returns the root that the lazy binding created, so the views are already inflated before
     * onViewCreated looks them up.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 默认开启测速
        MmkvManager.encodeSettings("pref_speed_enabled", true)
        // Global routing (preset 2) is kept only for an active membership with vip_grade 1. For
        // example, preset 2 with grade 1 and expire_state true stays 2, while preset 2 with grade
        // 2 or an expired membership is applied as 0. Other presets are applied unchanged.
        val preset = SettingsManager.getRoutingRulesetsPreset()
        // 月卡/未开通不能使用全球代理（preset=2），改用 preset=0
        val vipGrade = mmkv.decodeInt("vip_grade", 0)
        val membershipValid = mmkv.decodeBool("expire_state", false)
        val vipOk = membershipValid && vipGrade == 1
        val effectivePreset = if (preset == 2 && !vipOk)
            0 else preset
        // Only the effective preset is passed here. onReturnToMain later reapplies the stored
        // preset without this membership check.
        SettingsManager.resetRoutingRulesetsFromPresets(requireContext(), effectivePreset)


        toolbar = binding.mainToolbar
        homeImageView1 = binding.includeCenterButton.iv1
        homeImageView2 = binding.includeCenterButton.iv2
        homeImageView3 = binding.includeCenterButton.iv3
        homeImageView4 = binding.includeCenterButton.iv4
        tvVpnState = binding.includeCenterButton.tvShowVpnState
        tvConnCount = binding.includeCenterButton.tvVpnConnCount

        // Fetched from the activity, not from the binding. The host layout must contain
        // account_profile before this fragment's view is created.
        accountProfile = requireActivity().findViewById(R.id.account_profile)

        userAccountInfo = binding.clBottom.userAccountInfo

        // The whole centre button area is the tap target. toggleConnection decides between
        // stopping and starting from the view model's current isRunning value.
        binding.includeCenterButton.rlDisConn.setOnClickListener {
            toggleConnection()
        }

        // 节点探针已停用：按钮与文本隐藏
        binding.btnNetProbe.visibility = View.GONE
        binding.tvNetProbe.visibility = View.GONE

        // The drawer opens only when the host is HomeShellActivity. In any other host the tap does
        // nothing.
        toolbar.setNavigationOnClickListener {
            (activity as? HomeShellActivity)?.openDrawer()
        }

        binding.clBottom.goPurchase.setOnClickListener {
            openVipPage()
        }
        userAccountInfo.setOnClickListener {
            openVipPage()
        }

        binding.currentLine.setOnClickListener {
            startActivity(Intent(requireContext(), SelectLineActivity::class.java))
        }

        // A tap opens the purchase page and swaps back to the normal top layout. This undoes the
        // swap that showActiveNewEvent makes when is_new_event is true.
        binding.mainTopEventLayout.setOnClickListener {
            openVipPage()
            binding.mainTopFl.visibility = View.VISIBLE
            binding.mainTopEventLayout.visibility = View.GONE
        }

        // Observers are attached before the network-driven setup below. The ring sizes are set
        // here, before the first layout pass uses the layout params.
        setupViewModel()
        initScreenWidth()
        showActiveEvent()
        showActiveNewEvent()
        initAdImg() // 预拉广告图

        // 首页两张栏目条：未开启则隐藏，开启则下载图并点击跳转
        bindHomeBanners()
        // Each change to the ad config rebinds the two banners. The listener is removed in
        // onDestroyView, so a destroyed view is no longer rebound.
        AdManager.addConfigListener(adConfigListener)

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Older versions
        // need no request here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
                // requestPermissionLauncher is declared further down, but property initializers
                // run at construction. It is therefore registered before onViewCreated can launch
                // it.
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Main-looper handler shared by the membership watchdog and the expiry timer. removeCallbacks
     * only finds runnables posted on this same instance.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Requests a node list and connects to one node. Every failure branch returns the button to
     * its disconnected look and either shows a message or offers a restart.
     */
    private fun startService() {
        // 会员未激活：给点击连接时的「连接中」反馈，再提示到期/开通（避免点击后无任何反应）
        if (!Utils.isMembershipActive()) {
            // When the membership is inactive, the connecting animation still plays. After 600 ms
            // the button is reset and the expiry dialog appears. connectAttemptActive is not set,
            // so the countdown and the failure observer stay quiet.
            startCountdown()
            changeHomeImageSpeed(1300, 1800, 2000)
            Handler(Looper.getMainLooper()).postDelayed({
                serviceNoConnect()
                Utils.showDialog(
                    requireContext(), "会员已到期", "请前往开通/续费后继续使用", "开通会员"
                ) { openVipPage() }
            }, 600)
            return
        }
        // Set before the request, so the countdown end and startFailedAction can tell that this
        // attempt is still pending. The isRunning observer clears it on success, and branches that
        // show their own message clear it too.
        connectAttemptActive = true
        startCountdown()
        changeHomeImageSpeed(1300, 1800, 2000)
        // Updated to the chosen node's language. It is the language passed on when a ping result
        // picks the node.
        var countryGroup = ""

        Requests.prepareService(this, object : PostCallback {
            override fun onPostComplete(result: String?) {
                OgLog.d("节点结果: ${summarizeNodeResult(result)}")
                // A null, empty or "-1" response is treated as a failed fetch and goes straight to
                // the restart dialog.
                if (result.isNullOrEmpty() || result == "-1") {
                    OgLog.d("onPostComplete: 获取失败")
                    serviceNoConnect()
                    showConnectFailRestartDialog()
                    return
                }

                try {
                    val responseJson = JSONObject(result)
                    // 检查是否返回了错误信息
                    val errorMsg = responseJson.optString("msg", responseJson.optString("em", ""))
                    if (errorMsg.isNotEmpty() && !responseJson.has("data")) {
                        serviceNoConnect()
                        // The branches are tested in order. A message matching none of them falls
                        // to showConnectFailRestartDialog, which clears connectAttemptActive
                        // itself.
                        when {
                            // 服务端要求切换账号：切换到设备对应账号并刷新用户信息，提示重新连接
                            errorMsg.contains("auth required") || errorMsg.contains("未绑定") -> {
                                connectAttemptActive = false
                                Utils.showCustomToast(requireActivity(), "登录状态已切换，请重试连接")
                                Requests.switchToDeviceAccountAsync(requireContext()) {
                                    updateUserData()
                                }
                            }
                            // Expiry reported by the server shows the same purchase dialog as the
                            // local membership check at the top of startService.
                            errorMsg.contains("过期") -> {
                                connectAttemptActive = false
                                Utils.showDialog(
                                    requireContext(), "会员已到期", "请前往开通/续费后继续使用", "开通会员"
                                ) { openVipPage() }
                            }
                            // The server's own text is shown as a toast, and the attempt ends
                            // without the restart dialog.
                            errorMsg.contains("暂无") -> {
                                connectAttemptActive = false
                                Utils.showCustomToast(requireActivity(), errorMsg)
                            }
                            else -> showConnectFailRestartDialog()
                        }
                        return
                    }

                    // 测速回调是否已选定节点 / 超时兜底是否已执行
                    var pinged = false
                    // A fresh handler for each request. The timeout posted on it is never removed;
                    // the pinged and timedOut flags turn it into a no-op once a ping has won.
                    val handler = Handler(Looper.getMainLooper())
                    var timedOut = false

                    // The nodes sit at data.data. A missing level throws here and is handled by
                    // the catch below.
                    val dataObject = responseJson.getJSONObject("data")
                    val nodeArray = dataObject.getJSONArray("data")

                    // 会员无节点时提示
                    if (nodeArray.length() == 0) {
                        // With no nodes the attempt ends here. The toast text depends on the line
                        // choice: a specific country selection suggests switching country, while
                        // AUTO_LINE or an unset value reports that no nodes are available.
                        connectAttemptActive = false
                        serviceNoConnect()
                        val currentSelect = mmkv.decodeString("select_server", SelectLineActivity.AUTO_LINE)
                        val msg = if (currentSelect != null && currentSelect != SelectLineActivity.AUTO_LINE) {
                            "当前国家暂无节点，请切换别的国家"
                        } else {
                            "暂无可用节点"
                        }
                        Utils.showCustomToast(requireActivity(), msg)
                        return
                    }

                    // 第一个节点：测速超时时兜底
                    val firstNode = nodeArray.getJSONObject(0)
                    // getString throws when the first node has no content, which sends control to
                    // the catch block.
                    val content = firstNode.getString("content")
                    val porxy = firstNode.optString("porxy")
                    val host = firstNode.optString("host")
                    val language = firstNode.optString("language")
                    // A missing nid reads as 0. connectDirectNode and startTransfer store
                    // current_nid only when it is greater than 0.
                    val nid = firstNode.optInt("nid", 0)
                    // The first node's host is recorded now. The node that finally connects
                    // overwrites it.
                    this@MainFragment.host = host
                    countryGroup = language

                    // 是否有节点携带 porxy（中转）
                    var anyProxy = false
                    // The scan covers every node, not only the five pinged. For example, if only
                    // the third node has a porxy, the fallback still goes through startTransfer,
                    // but with the first node's empty porxy.
                    for (i in 0 until nodeArray.length()) {
                        val px = nodeArray.getJSONObject(i).optString("porxy")
                        if (px.isNotBlank()) { anyProxy = true; break }
                    }

                    // 3 秒内测速无结果：用第一个节点兜底连接
                    val timeoutRunnable = object : Runnable {
                        override fun run() {
                            // The two flags make the fallback and the ping callbacks exclude each
                            // other. Whichever sets its flag first connects, and any later path
                            // returns.
                            if (timedOut || pinged) return
                            timedOut = true
                            if (anyProxy) {
                                startTransfer(content, language, porxy, host, nid)
                            } else {
                                connectDirectNode(content, language, porxy, host, nid)
                            }
                        }
                    }
                    // Three seconds after the request succeeds, the first node is used if no ping
                    // has produced a positive delay.
                    handler.postDelayed(timeoutRunnable, 3000)

                    // 对前 5 个节点测速，最先返回有效延迟的节点用于连接
                    val loopLen = nodeArray.length().coerceAtMost(5)
                    for (i in 0 until loopLen) {
                        // getString throws when content, host or language is missing on any of
                        // the first five nodes. That ends the loop and moves to the catch below.
                        // A missing porxy is a direct node, as for the fallback above.
                        val node = nodeArray.getJSONObject(i)
                        val nodeContent = node.getString("content")
                        val nodePorxy = node.optString("porxy")
                        val nodeHost = node.getString("host")
                        val nodeLanguage = node.getString("language")
                        val nodeNid = node.optInt("nid", 0)
                        // A delay of 0 or less counts as a failed ping and is ignored.
                        // startRealPing returns -1 when the speed-test config cannot be built.
                        realPingTest(nodeContent, object : PingCallBack {
                            override fun onPingResult(delay: Long) {
                                if (pinged || timedOut || delay <= 0L) return
                                pinged = true
                                countryGroup = nodeLanguage
                                // Here each pinged node decides for itself between relay and
                                // direct, by its own porxy. The fallback instead uses the
                                // list-wide anyProxy.
                                if (nodePorxy.isNotBlank()) {
                                    startTransfer(nodeContent, countryGroup, nodePorxy, nodeHost, nodeNid)
                                } else {
                                    connectDirectNode(nodeContent, countryGroup, nodePorxy, nodeHost, nodeNid)
                                }
                            }
                        })
                    }
                } catch (e: Exception) {
                    // Any parse failure, including a missing field on the first five nodes, ends
                    // up here. A timeout that was already posted stays queued.
                    OgLog.d("解析节点json失败: ${e.message}")
                    // The reset to disconnected is posted 100 ms later instead of being called
                    // directly.
                    Handler(Looper.getMainLooper()).postDelayed({ serviceNoConnect() }, 100)
                    // 解析异常，尝试检查原始响应中是否有错误信息
                    try {
                        // The raw response is parsed again only to find an expiry message. Every
                        // other outcome, including a second parse failure, offers the restart
                        // dialog.
                        val responseJson = JSONObject(result)
                        val errorMsg = responseJson.optString("msg", responseJson.optString("em", ""))
                        if (errorMsg.contains("过期")) {
                            connectAttemptActive = false
                            Utils.showDialog(
                                requireContext(), "会员已到期", "请前往开通/续费后继续使用", "开通会员"
                            ) { openVipPage() }
                        } else {
                            // 节点获取/解析失败：提示重启 app
                            showConnectFailRestartDialog()
                        }
                    } catch (e2: Exception) {
                        // 原始响应也无法解析：同样提示重启
                        showConnectFailRestartDialog()
                    }
                }
            }
        })
    }



    /**
     * Attaches the observers to viewLifecycleOwner, so they stop with the view. It then starts the
     * view model's broadcast listener and passes it the activity's assets.
     */
    private fun setupViewModel() {
        // 监听VPN连接状态
        mainViewModel.isRunning.observe(viewLifecycleOwner) {
            // The latest running state is stored in is_running, and the line label switches
            // between the auto-online and auto-offline texts.
            mmkv.encode("is_running", it)
            currentLineState(it)
            if (it) {
                connectAttemptActive = false
                serviceIsConnect()
                // Any earlier watchdog is removed before the new one is posted. Repeated true
                // values therefore never leave two copies running on handler.
                uploadTask?.let { task ->
                    handler.removeCallbacks(task)
                }
                // Posted without delay on the shared handler. The false branch and onDestroyView
                // remove it by the reference kept in uploadTask.
                uploadTask = MembershipWatchdog(this)
                handler.post(uploadTask!!)

                // The expiry timer and the ad dialog both start only on a transition to running.
                // The ad dialog therefore appears on each successful connect.
                scheduleExpireWatch()
                //连上VPN后检查广告
                showAdDialog()

            } else {
                // On disconnect the watchdog and the expiry timer are removed, so neither fires
                // while the tunnel is down.
                serviceNoConnect()
                uploadTask?.let { task->
                    handler.removeCallbacks(task)
                    uploadTask = null
                }
                cancelExpireWatch()
            }
        }

        // Bound to the view's lifecycle like the observers around it, so a recreated view does
        // not add a second one.
        mainViewModel.getIsLoggedOut()?.observe(viewLifecycleOwner) { isLoggedOut ->
            if (isLoggedOut == true) {
                // A logout forces a profile refresh. With loginStatus now false, updateUserData
                // takes the visitor path.
                updateUserData(true)
            }
        }
        /** 连接失败 → 立刻取消转圈并提示重启 app */
        mainViewModel.startFailedAction.observe(viewLifecycleOwner) {
            // A start failure only matters while this screen's attempt is pending. A failure after
            // the attempt has already ended shows nothing.
            if (connectAttemptActive) {
                serviceNoConnect()
                showConnectFailRestartDialog()
            }
        }
        // 设置广播接收器
        mainViewModel.startListenBroadcast()
        // Initialisation happens each time the view is created, using the activity's asset
        // manager.
        mainViewModel.initAssets(requireActivity().assets)
    }


    /**
     * 测试网络延迟（Ping）
     * 基于指定服务器配置发起一次真实延迟测试，回调至 [pingCallBack]。
     */
    private fun realPingTest(nodeContent: String, pingCallBack: PingCallBack){
        // Runs the three-argument realPingTest on Dispatchers.IO inside lifecycleScope, so a
        // pending ping is cancelled when the fragment is destroyed.
        lifecycleScope.launch (Dispatchers.IO){
            realPingTest(nodeContent, this@MainFragment, pingCallBack)
        }
    }

    /**
     * 按服务器配置生成测试配置并执行单次延迟测试（由 [realPingTest] 在 IO 协程中调用）。
     */
    internal fun startRealPing(config: ProfileItem): Long {
        // Builds a speed-test config from the profile. A false status returns -1 without pinging;
        // otherwise the delay comes from SpeedtestManager.realPing.
        val configResult = V2rayConfigManager.getV2rayConfig4Speedtest(requireContext(), config)
        if (!configResult.status) return -1L
        return SpeedtestManager.realPing(configResult.content)
    }

    /** 直连指定节点（不走中转）。 */
    internal fun connectDirectNode(content: String, language: String, porxy: String, host: String, nid: Int) {
        // An empty config does nothing, so the spinner keeps going until the countdown reports
        // failure.
        if (content.isEmpty()) return
        this.host = host
        if (nid > 0) mmkv.encode("current_nid", nid)
        // An empty relay server and false select the direct path. startTransfer passes the relay
        // server and true instead.
        V2RayServiceManager.startVService(requireContext(), content, language, porxy, "", false)
        // Read by currentLineState to name the connected country when AUTO_LINE is selected.
        autoCountry = language
    }


    /**
     * Fetches relay data and connects through the first relay. Every failure, whether an empty
     * list, a blank server or a parse error, falls back to connecting the same node directly.
     */
    internal fun startTransfer(content: String, language: String, porxy: String, host: String, nid: Int){
        if(content == "") return
        OgLog.d("onPostComplete: 执行中转")
        //初始化中转
        Requests.prepareTransfer(this, object : PostCallback {
            //中转完成进行判断
            override fun onPostComplete(result: String?) {
                try {
                    // A null result is parsed as an empty object. getJSONArray then throws, and
                    // the catch falls back to a direct connection.
                    val transferJson = JSONObject(result ?: "{}").getJSONArray("data")
                    OgLog.d("中转数据: $transferJson")

                    //只取第一条
                    val len = transferJson.length().coerceAtMost(1)
                    if(len == 0){
                        // 中转列表空 → 降级直连
                        OgLog.d("中转列表为空，改为直连人数最少节点")
                        connectDirectNode(content, language, porxy, host, nid)
                        return
                    }
                    //将转换节点连接网络
                    for(i in 0 until len){
                        val relay = transferJson.getJSONObject(i)
                        val server = relay.optString("server")
                        // A relay entry without a server is treated the same as an empty relay
                        // list.
                        if (server.isBlank()) {
                            // 中转 host 为空 → 降级直连
                            OgLog.d("中转 host 为空，改为直连人数最少节点")
                            connectDirectNode(content, language, porxy, host, nid)
                            return
                        }
                        //当前选中的节点
                        if (nid > 0) mmkv.encode("current_nid", nid)
                        this@MainFragment.host = host
                        // The relay server and true are passed instead of the empty server and
                        // false that connectDirectNode uses.
                        V2RayServiceManager.startVService(requireContext(), content, language, porxy, server, true)
                        autoCountry = language
                    }
                }catch (e:Exception){
                    OgLog.d("onPostComplete: 中转解析json失败")
                    e.printStackTrace()
                    // 中转请求/解析异常 → 也降级直连
                    connectDirectNode(content, language, porxy, host, nid)
                }
            }
        })
    }


    /**
     * Refreshes everything that can change while the screen is away: the line label, the drawer
     * badge, the status bar, the profile (through a network call) and the banners.
     */
    override fun onResume() {
        super.onResume()
        currentLineState(mainViewModel.isRunning.value == true)
        toolbarReadState()
        refreshMembershipBar()
        updateUserData()
        bindHomeBanners()
    }

    /** 刷新会员状态栏（等级、剩余时间）。 */
    internal fun refreshMembershipBar() {
        // Both values are read from Utils, which is fed by Utils.persistExpire and the stored
        // vip_grade after each profile refresh.
        showAccountInfo(Utils.getExpireTime(), Utils.getVipGrade())
    }

    /**
     * The isRegistered check keeps repeated onStart calls from registering twice, which EventBus
     * rejects. Registration lasts through onStop and is removed in onDestroyView.
     */
    override fun onStart() {
        super.onStart()
        //注册eventbus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroyView() {
        // The ad listener is removed first, so a config change arriving during teardown cannot
        // rebind banners on a view that is going away.
        AdManager.removeConfigListener(adConfigListener)
        super.onDestroyView()
        //卸载eventbus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }

        // The watchdog and the expiry timer are removed from handler, so neither can run against
        // this view once it is gone.
        uploadTask?.let { task ->
            handler.removeCallbacks(task)
            uploadTask = null
        }
        cancelExpireWatch()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaymentSuccessEvent(event: PaymentSuccessEvent) {
        // A payment forces a profile refresh. If the tunnel is up, the membership is checked at
        // once: still active reschedules the expiry timer, inactive disconnects.
        updateUserData(true)

        // 到期时间变化（续费/开通），到期定时器重置到新的截止点
        if (mainViewModel.isRunning.value == true) {
            if (Utils.isMembershipActive()) scheduleExpireWatch() else onMembershipExpiredWhileConnected()
        }
    }

    /** 连接中用定时器在到期瞬间踢下线 */
    private fun scheduleExpireWatch() {
        // Cancelling first keeps at most one expiry check pending.
        cancelExpireWatch()
        val remaining = Utils.remainingSeconds()
        // With no time left, a running tunnel is cut at once and nothing is scheduled.
        if (remaining <= 0) {
            if (mainViewModel.isRunning.value == true) onMembershipExpiredWhileConnected()
            return
        }
        // 多等 300ms，避免整秒边界漏判；最长 6 小时后重新检查
        val delayMs = (remaining * 1000L + 300L).coerceAtMost(6 * 60 * 60 * 1000L)
        expireWatchTask = Runnable {
            // The check is skipped once the fragment is detached. It reschedules itself while the
            // membership is active, which follows a renewal that moved the expiry.
            if (isAdded) {
                if (Utils.isMembershipActive()) {
                    // 续费后 expire 变了，重排定时
                    scheduleExpireWatch()
                } else if (mainViewModel.isRunning.value == true) {
                    onMembershipExpiredWhileConnected()
                }
            }
        }
        handler.postDelayed(expireWatchTask!!, delayMs)
    }

    private fun cancelExpireWatch() {
        expireWatchTask?.let { handler.removeCallbacks(it) }
        expireWatchTask = null
    }

    /** VPN 连着时发现会员已到期：断开 VPN + 提示开通 */
    internal fun onMembershipExpiredWhileConnected() {
        // 立刻标记会员失效
        mmkv.encode("expire_state", false)
        // The watchdog and the expiry timer are removed before the stop. The stop then turns
        // isRunning false, and the observer repeats these removals harmlessly.
        cancelExpireWatch()
        uploadTask?.let { handler.removeCallbacks(it); uploadTask = null }
        // Stops the service when either the view model or the service manager reports it running,
        // so a stale value on one side still leads to a stop.
        if (mainViewModel.isRunning.value == true || V2RayServiceManager.isRunning()) {
            V2RayServiceManager.stopVService(requireContext())
        }
        refreshMembershipBar()
        // At most one expiry dialog at a time. The flag is cleared only by the confirm button.
        if (isAdded && !showingExpireDialog) {
            showingExpireDialog = true
            Utils.showDialog(
                requireContext(), "会员已到期", "请前往开通/续费后继续使用", "开通会员"
            ) {
                showingExpireDialog = false
                openVipPage()
            }
        }
    }

    /** 跳转会员开通页 */
    private fun openVipPage() {
        // Opened from the status bar, the purchase button, the top event layout, the event dialogs
        // and the expiry dialogs.
        startActivity(Intent(requireActivity(), PurchaseActivity::class.java))
    }


    // 刷新用户资料；forceRefreshUserInfo 为 true 时强制拉取
    fun updateUserData(forceRefreshUserInfo: Boolean = false) {
        // Both views are looked up on the host activity before any request is made. The callbacks
        // later write into these references.
        val tvExpiredDate = requireActivity().findViewById<TextView>(R.id.tv_expired_date)
        val userId = requireActivity().findViewById<TextView>(R.id.user_gid)
        // Logged-in users refresh through refreshProfile. A logged-out user, or a failed refresh,
        // goes to refreshAsVisitor instead.
        if (Utils.loginStatus) {

            Requests.refreshProfile(this, object : PostCallback {
                override fun onPostComplete(result: String?) {
                    try {
                        val responseJson = JSONObject(result ?: "{}")
                        // Only code 1000 counts as success. A missing code throws, and the catch
                        // below only logs, leaving the screen as it was.
                        val code = responseJson.getInt("code")
                        if (code != 1000) {
                            // 拉取失败：设备数上限时提示去设备管理，然后按游客刷新
                            val msg = responseJson.optString("msg", "")
                            // A message about the device limit shows a dialog leading to device
                            // management. Whether or not it matched, login is dropped and the
                            // visitor refresh runs.
                            if (msg.contains("上限") || msg.contains("设备")) {
                                Utils.showDialog(requireContext(), "无法登录", msg.ifEmpty { "设备数量已达上限，请先移除设备" }, "去设备管理") {
                                    startActivity(Intent(requireActivity(), DeviceManagerActivity::class.java))
                                }
                            }
                            Utils.loginStatus = false
                            refreshAsVisitor(tvExpiredDate, userId)
                            return
                        }

                        // 用户数据在 data_plain 或 d 字段
                        val d: JSONObject = when {
                            // User data is read from data_plain first, then d. With neither key
                            // present, an empty object makes every later opt call return its
                            // default.
                            responseJson.has("data_plain") -> responseJson.getJSONObject("data_plain")
                            responseJson.has("d") -> responseJson.getJSONObject("d")
                            else -> JSONObject()
                        }
                        OgLog.d("用户: uid=${d.optLong("uid")} vip=${d.optInt("vip")} logged=${d.optBoolean("logged")}")

                        val userDevicesJsonArray = d.optJSONArray("devices") ?: JSONArray()
                        // Key pairs such as token/tk, package_type/vip and name/acc read the first
                        // key and fall back to the second.
                        val tokenString = d.optString("token", d.optString("tk"))
                        // 会员类型优先取 package_type，缺省回退 vip
                        val vipType = d.optInt("package_type", d.optInt("vip"))
                        // Utils.jsonExpire reads the expiry from expired_time or exp.
                        val expiredTime = Utils.jsonExpire(d, "expired_time", "exp")
                        val username = d.optString("name", d.optString("acc"))
                        // 推荐数据存 mmkv
                        val recommendSum = d.optString("recommend_sum", "0")
                        val recommendHours = d.optString("recommend_hours", "0")
                        // 推广文案
                        val recommendText = d.optString("recommend_text", "")
                        val phase = d.optString("phase")


                        // An empty expiry is displayed as not activated, via the ifEmpty text.
                        tvExpiredDate.text = getString(
                            R.string.user_expired_date,
                            expiredTime.ifEmpty { "未开通" }
                        )
                        // 服务端剩余时间（缺省按本地到期时间计算）
                        val hasServerTimeLeft = d.optInt("excess_time", Utils.remainingSeconds(expiredTime)) > 0
                        // The org.json optString call returns the text "null" for a JSON null, so
                        // that text is not stored as a username.
                        if (username.isNotEmpty() && !username.equals("null", ignoreCase = true)) {
                            mmkv.encode("username", username)
                        }

                        mmkv.encode("vip_grade", vipType)

                        // exp_ts is passed along with the expiry text and defaults to 0 when
                        // missing.
                        Utils.persistExpire(expiredTime, d.optLong("exp_ts", 0L))
                        // 服务端剩余时间 > 0 或本地仍在有效期内即视为会员有效
                        val membershipActive = hasServerTimeLeft || Utils.isMembershipActive()
                        // For example, excess_time 0 while the stored expiry still lies ahead
                        // gives true. A missing excess_time falls back to the seconds left until
                        // expiredTime.
                        mmkv.encode("expire_state", membershipActive)
                        mmkv.encode("recommend_sum", recommendSum)
                        mmkv.encode("recommend_hours", recommendHours)
                        mmkv.encode("recommend_text", recommendText)

                        // Stores the number of entries in devices, which is 0 when the array is
                        // missing.
                        mmkv.encode("device_number", userDevicesJsonArray.length())

                        // 缓存展示用户 id（uid，缺省取 show_id）
                        val showId = d.optLong("uid", d.optLong("show_id", 0L))
                        // Only positive ids are cached, so a response without uid or show_id keeps
                        // the previous show_uid.
                        if (showId > 0L) mmkv.encode("show_uid", showId)

                        // 缓存设备账号 id（duid，缺省取 device_uid）
                        val deviceUid = d.optLong("duid", d.optLong("device_uid", 0L))
                        // Only a positive device account id replaces the stored one.
                        if (deviceUid > 0L) mmkv.encode("device_account_uid", deviceUid)

                        // 缓存 phase
                        if (phase != "null") mmkv.encode("phase", phase)


                        /* ---------- 写“登录成功”到本地 ---------- */
                        Utils.loginStatus = true

                        // An empty token leaves the current Utils.token in place.
                        if (tokenString.isNotEmpty()) {
                            Utils.token = tokenString
                        }

                        userId.text = Utils.showUserId

                        // The safe call leaves the name unset if the host activity has no
                        // user_account_name view.
                        requireActivity().findViewById<TextView>(R.id.user_account_name)?.text = Utils.getUsername()

                        //改变背景及字体颜色，是否到期、用时、颜色(按过期、白金、黄金来设)
                        changeProfileView(membershipActive, vipType)
                        //刷新会员状态栏
                        refreshMembershipBar()
                        // Runs only after a successful refresh, once every field above has been
                        // stored.
                        Requests.getUrl(requireActivity())
                    } catch (e: Exception) {
                        // A field that throws partway leaves whatever was already written to MMKV
                        // and the views in place.
                        OgLog.d("用户资料刷新报错: ${e.message}")
                    }
                }
            }, forceRefreshUserInfo)

        } else {
            //未登录，用游客身份获取数据
            refreshAsVisitor(tvExpiredDate, userId)
        }
    }

    /**
     * 未登录（游客）或登录失败时，用游客身份拉取会员数据并刷新界面。
     */
    private fun refreshAsVisitor(tvExpiredDate: TextView, userId: TextView) {
        // Mirrors the logged-in refresh for a visitor. The same fields are stored, and
        // membershipActive here depends only on the remaining time.
        Requests.initVisitor(this, requireContext(), object : PostCallback {
            override fun onPostComplete(result: String?) {
                try {
                    val responseJson = JSONObject(result ?: "{}")
                    val d: JSONObject = when {
                        responseJson.has("data_plain") -> responseJson.getJSONObject("data_plain")
                        responseJson.has("d") -> responseJson.getJSONObject("d")
                        else -> JSONObject()
                    }

                    val vip = d.optInt("package_type", d.optInt("vip"))
                    val expiredTime = Utils.jsonExpire(d, "expired_time", "exp")

                    // 与正式登录刷新口径一致：剩余时间 > 0 即会员有效
                    val membershipActive = d.optInt("excess_time", Utils.remainingSeconds(expiredTime)) > 0

                    // The same keys as the logged-in path, so the preset check, status bar and
                    // expiry timer read the same values either way.
                    mmkv.encode("vip_grade", vip)
                    Utils.persistExpire(expiredTime, d.optLong("exp_ts", 0L))
                    mmkv.encode("expire_state", membershipActive)
                    mmkv.encode("recommend_sum", d.optString("recommend_sum", "0"))
                    mmkv.encode("recommend_hours", d.optString("recommend_hours", "0"))
                    mmkv.encode("recommend_text", d.optString("recommend_text", ""))
                    val tokenString = d.optString("token", d.optString("tk"))
                    if (tokenString.isNotEmpty()) Utils.token = tokenString
                    val phase = d.optString("phase")
                    if (phase != "null") mmkv.encode("phase", phase)

                    tvExpiredDate.text = getString(
                        R.string.user_expired_date,
                        expiredTime.ifEmpty { "未开通" }
                    )
                    userId.text = Utils.showUserId
                    // Only this visitor path runs the install tip. A missing new_user counts as 0,
                    // meaning a returning user.
                    userInstallTip(d.optInt("new_user", 0))
                    // Repaints the profile, then fetches messages and trial data as part of
                    // changeProfileView.
                    changeProfileView(membershipActive, vip)
                    refreshMembershipBar()
                } catch (e: Exception) {
                    OgLog.d("游客刷新报错: ${e.message}")
                }
            }
        })
    }

    // 服务器已连接，修改界面为已连接状态
    private fun serviceIsConnect() {
        // Cancelling the countdown before restyling keeps a pending tick from turning the button
        // back to the counter or reporting a failure.
        cancelCountdown()
        hideCountdown()
        homeImageView1.setImageResource(R.drawable.speed_success_one)
        homeImageView2.setImageResource(R.drawable.speed_success_two)
        homeImageView3.setImageResource(R.drawable.speed_success_three)
        homeImageView4.setImageResource(R.drawable.is_speeding_blue)
        tvVpnState.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.vector_vpn_conn, 0, 0)
        tvVpnState.text = getString(R.string.main_btn_stop)
        // The connected and idle states spin the rings slowly (3000/6000/9000 ms). Connecting and
        // disconnecting use the faster 1300/1800/2000 ms.
        changeHomeImageSpeed(3000, 6000, 9000)

        TextViewCompat.setCompoundDrawableTintList(tvVpnState, ContextCompat.getColorStateList(requireContext(), R.color.vpn_stop_select))
        tvVpnState.setTextColor(ContextCompat.getColorStateList(requireContext(), R.color.vpn_stop_select))
    }

    // 服务器没有连接，修改为红色按钮
    private fun serviceNoConnect() {
        // Resets to the idle look. This runs on every failure path, on the isRunning false edge
        // and after the countdown runs out.
        hideCountdown()
        changeHomeImageRed()
        changeHomeImageSpeed(3000, 6000, 9000)

        TextViewCompat.setCompoundDrawableTintList(tvVpnState, ContextCompat.getColorStateList(requireContext(), R.color.vpn_start_select))
        tvVpnState.setTextColor(ContextCompat.getColorStateList(requireContext(), R.color.vpn_start_select))

        // Called after the restyle, so any countdown tick still pending is removed as well.
        cancelCountdown()
    }

    /** 节点结果日志摘要：只记条数/首节点信息，不打印全文 */
    private fun summarizeNodeResult(result: String?): String {
        // Logs only the item count and the first node's nid and host. If the text is not JSON, it
        // logs the length and the first 80 characters instead.
        if (result.isNullOrEmpty()) return "empty"
        return try {
            val data = JSONObject(result).optJSONObject("data")
            val list = data?.optJSONArray("data")
            val n = list?.length() ?: 0
            // n is above 0 only when list was non-null, so the assertion here cannot fail.
            val first = if (n > 0) list!!.optJSONObject(0) else null
            val nid = first?.optInt("nid", -1)
            val host = first?.optString("host")
            "items=$n nid=$nid host=$host bytes=${result.length}"
        } catch (_: Exception) {
            "len=${result.length} prefix=${result.take(80)}"
        }
    }

    /** 连接失败：弹窗提示重启 app（"我知道了"直接关闭，不重启）。 */
    private fun showConnectFailRestartDialog() {
        // The attempt is ended even when the dialog is already up, so a later countdown end or
        // start failure shows no second copy.
        connectAttemptActive = false
        // Not shown after the fragment is detached, or while a copy is still open.
        if (!isAdded || showingBlockHintDialog) return
        showingBlockHintDialog = true
        Utils.showDialog(
            requireContext(),
            getString(R.string.Tips),
            "当前封锁力度强大，建议您重启app成功率更高！",
            "我知道了",
            "重启",
            { showingBlockHintDialog = false },
            { showingBlockHintDialog = false; restartApp() }
        )
    }

    /** 重启 app：先停 VPN，再清任务栈重新启动并结束当前进程。 */
    private fun restartApp() {
        // Returns quietly if the fragment is already detached.
        val act = activity ?: return
        try {
            // A failing stop is swallowed, so the restart still runs.
            if (V2RayServiceManager.isRunning()) V2RayServiceManager.stopVService(act)
        } catch (_: Exception) {}
        val launch = act.packageManager.getLaunchIntentForPackage(act.packageName)
        if (launch != null) {
            // NEW_TASK together with CLEAR_TASK starts the launcher activity in a fresh task.
            // finishAffinity then closes this task, and the process ends itself.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            act.startActivity(launch)
            act.finishAffinity()
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    /**
     * The idle look: red ring images, the close icon and the start label. serviceNoConnect and the
     * disconnect tap both use it.
     */
    private fun changeHomeImageRed() {
        homeImageView1.setImageResource(R.drawable.un_speed_one)
        homeImageView2.setImageResource(R.drawable.un_speed_two)
        homeImageView3.setImageResource(R.drawable.un_speed_three)
        homeImageView4.setImageResource(R.drawable.un_speed_red)
        tvVpnState.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.vector_vpn_close, 0, 0)
        tvVpnState.text = getString(R.string.main_btn_start)
    }

    /** 速度动画控制 */
    private fun changeHomeImageSpeed(duration1: Long, duration2 : Long,duration3 :Long){
        homeImageView1.startRotation(duration1)
        homeImageView2.startRotation(duration2)
        homeImageView3.startRotation(duration3)
    }
    // 连接倒计时
    private var countdownHandler: Handler? = null
    private var countdownRunnable: Runnable? = null

    /**
     * The counter runs 3, 2, 1, then resets once to 10 with a toast and counts down to 0, about 13
     * s in all. If the tunnel is still not running and the attempt is pending, it reports failure.
     */
    private fun startCountdown() {
        cancelCountdown()

        tvVpnState.visibility = View.GONE
        tvConnCount.visibility = View.VISIBLE
        var countdown = 3
        var toastShown = false
        tvConnCount.text = countdown.toString()

        // 使用主线程 Handler 驱动倒计时
        countdownHandler = Handler(Looper.getMainLooper())
        countdownRunnable = object : Runnable {
            override fun run() {
                // If VPN is running, cancel the connecting countdown
                if (mainViewModel.isRunning.value == true) {
                    hideCountdown()
                    cleanupCountdown()
                    return
                }

                countdown -= 1
                tvConnCount.text = countdown.toString()

                if (countdown > 0) {
                    countdownHandler?.postDelayed(this, 1000)
                } else if (!toastShown) {
                    toastShown = true
                    countdown = 10
                    tvConnCount.text = countdown.toString()
                    try {
                        Utils.showCustomToast(requireActivity(), "封锁严格快连为您加速链接中", 3000)
                    } catch (_: Exception) {}
                    countdownHandler?.postDelayed(this, 1000)
                } else {
                    tvConnCount.text = "0"
                    hideCountdown()
                    cleanupCountdown()
                    // 倒计时结束仍未连上 → 判启动失败，提示重启
                    if (connectAttemptActive && mainViewModel.isRunning.value != true) {
                        serviceNoConnect()
                        showConnectFailRestartDialog()
                    }
                }
            }
        }
        // The first tick is one second after the initial 3 is shown.
        countdownHandler?.postDelayed(countdownRunnable!!, 1000)
    }

    /** 取消倒计时 */
    private fun cancelCountdown() {
        // The pending tick is removed before both references are cleared. cleanupCountdown alone
        // would leave a tick still queued.
        countdownRunnable?.let { countdownHandler?.removeCallbacks(it) }
        cleanupCountdown()
    }

    /** 清理倒计时资源 */
    private fun cleanupCountdown() {
        countdownRunnable = null
        countdownHandler = null
    }

    private fun hideCountdown() {
        tvVpnState.visibility = View.VISIBLE
        tvConnCount.visibility = View.GONE
    }

    /** 修改用户资料界面，根据有无登录、有无到期、等级 */
    internal fun changeProfileView(isActive:Boolean, vip:Int) {

        // Inactive always wins. Grade 1 is platinum, and grade 2 or any other value shows the
        // standard text and colour.
        val (levelText, color) = when {
            !isActive -> "已过期" to R.color.defaultColor
            vip == 1 -> getString(R.string.user_lvl_platinum) to R.color.platinum
            vip == 2 -> getString(R.string.user_lvl_standard) to R.color.dialog_button_color
            else -> getString(R.string.user_lvl_standard) to R.color.dialog_button_color
        }


        // For example, a logged-in active grade 1 shows login_platinum, while a logged-out active
        // grade 1 shows unlogin_bronze, since the logged-out case ignores grade.
        val resId = if (Utils.loginStatus){
            if (!isActive) R.drawable.login_expired
            else if (vip == 1) R.drawable.login_platinum
            else R.drawable.login_bronze
        } else{
            if (!isActive) R.drawable.unlogin_expired
            else R.drawable.unlogin_bronze
        }

        //页面染色、等级图标
        val avatarColor = ContextCompat.getColor(accountProfile.context, color)
        val levelImage = ContextCompat.getDrawable(accountProfile.context, resId)
        accountProfile.setAccountState(levelText)
        accountProfile.setAccountStateColor(avatarColor)
        accountProfile.setAccountLevelImage(levelImage)

        //拉取消息，刷新通知角标
        Requests.getMessage(requireActivity(), object : PostCallback {
            override fun onPostComplete(result: String?) {
                (activity as? HomeShellActivity)?.initNotifyUI()
                toolbarReadState()
            }
        })

        Requests.getFreeTrialData(requireActivity())
    }

    //初始化屏幕宽度 方便动画控制
    private fun initScreenWidth(){
        // The width is converted to dp, scaled and truncated, then converted back to px. For
        // example, 1080 px at density 3 gives 360 dp, then 252 dp, so rings 1 to 3 are 756 px
        // square.
        var screenWidth = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toDouble()
        screenWidth = screenWidth * 0.7
        val imageWidth = screenWidth.toInt()
        homeImageView1.layoutParams.width = (imageWidth * resources.displayMetrics.density).toInt()
        homeImageView1.layoutParams.height = (imageWidth * resources.displayMetrics.density).toInt()
        homeImageView2.layoutParams.width = (imageWidth * resources.displayMetrics.density).toInt()
        homeImageView2.layoutParams.height = (imageWidth * resources.displayMetrics.density).toInt()
        homeImageView3.layoutParams.width = (imageWidth * resources.displayMetrics.density).toInt()
        homeImageView3.layoutParams.height = (imageWidth * resources.displayMetrics.density).toInt()

        screenWidth = (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toDouble()
        // With the same 1080 px screen, 360 × 0.673 = 242.28 dp truncates to 242 dp, so ring 4 is
        // 726 px square.
        screenWidth = screenWidth * 0.673
        val imageWidth2 = screenWidth.toInt()
        homeImageView4.layoutParams.width = (imageWidth2 * resources.displayMetrics.density).toInt()
        homeImageView4.layoutParams.height = (imageWidth2 * resources.displayMetrics.density).toInt()

    }

    /** 首页会员状态：剩余数值按等级着色并放大；已过期单色 */
    private fun showAccountInfo(expireTime: String, vipGrade: Int) {
        // When the value equals the expired sentinel text, only the expired label is shown.
        // Otherwise the grade, value and unit fill the main_user_status template.
        val times = Utils.calculateRemainingTime(expireTime)
        if (times.value == "会员已过期") {
            userAccountInfo.text = getString(R.string.user_lvl_expired)
            return
        }
        val grade = if (vipGrade == 1) getString(R.string.user_lvl_platinum)
        else getString(R.string.user_lvl_standard)
        val num = times.value
        val gradeColor = if (vipGrade == 1) R.color.platinum else R.color.dialog_button_color
        val formatted = SpannableString(getString(R.string.main_user_status, grade, times.value, times.unit))
        // The span covers the first occurrence of the value in the formatted text. If it is not
        // found, the text stays plain.
        val start = formatted.indexOf(num)
        if (start >= 0) {
            formatted.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), gradeColor)),
                start, start + num.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The value is drawn 1.6 times larger in the grade colour. For example, with value 12
            // only the digits 12 are enlarged.
            formatted.setSpan(RelativeSizeSpan(1.6f), start, start + num.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        userAccountInfo.text = formatted
    }

    /** 左上角抽屉图标状态：全部已读显示普通图标，否则显示带红点图标 */
    private fun toolbarReadState() {
        //当前用户游玩角标未确认
        val userPlay = mmkv.decodeInt("remindRed")
        //当前用户游玩证
        val userPlayBool = mmkv.decodeInt("userPlayTipIcon")
        //防丢失证是否确认
        val antiLostRemindRed = mmkv.decodeInt("antiLostRemindRed")
        //消息未读数
        val unreadCount = Utils.getUnreadMessageCount()
        // 已全部读：各提示均已确认，且消息无未读
        val allRead = userPlay==1 && userPlayBool==1 && antiLostRemindRed==1 && unreadCount == 0
        // Missing keys decode as 0, so the badge icon shows until all three flags are 1 and no
        // message is unread.
        if (!allRead) {
            toolbar.setNavigationIcon(R.drawable.drawer_top_notify)
        } else {
            toolbar.setNavigationIcon(R.drawable.drawer_top)
        }
    }

    private fun currentLineState(isConnect: Boolean){
        // A missing selection counts as AUTO_LINE.
        val currentLineGet = mmkv.decodeString("select_server") ?: SelectLineActivity.AUTO_LINE
        if(currentLineGet ==  SelectLineActivity.AUTO_LINE){
            if(isConnect){
                // 连接成功：显示实际连上的节点国家
                binding.currentLine.text = getString(R.string.main_node_template, getString(R.string.main_node_auto_online, autoCountry))
            }else{
                // 未连接时不显示上次连上的 autoCountry
                binding.currentLine.text = getString(R.string.main_node_template, getString(R.string.main_node_auto_offline))
            }
        }else {
            // A specific selection is shown whether or not the tunnel is up.
            binding.currentLine.text = getString(R.string.main_node_template, currentLineGet)
        }
    }

    /** 本机 App 首次安装时间 */
    private fun appFirstInstallTime(): Long {
        // The install time identifies this installation. A lookup failure returns 0, which
        // userInstallTip never counts as already shown.
        return try {
            val pi = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
            pi.firstInstallTime
        } catch (e: Exception) {
            0L
        }
    }

    /** 新用户首次安装弹窗 + 控制「输入推荐人」按钮显示（每次安装只提示一次；newUser 跨启动持久化）*/
    internal fun userInstallTip(newUser: Int) {
        // The referrer button lives in the host activity's drawer. Its visibility follows the
        // stored newUser flag.
        val drawerEdit = requireActivity().findViewById<Button>(R.id.drawer_input_referrerID)
        val installTime = appFirstInstallTime()
        // Defaults to -1 when no tip has been recorded, which never matches a real install time.
        val tippedInstallTime = mmkv.decodeLong("welcome_tip_install", -1L)
        // 同一次安装只提示一次
        val alreadyTipped = tippedInstallTime == installTime && installTime > 0L

        // For example, a stored value equal to this install's time means the tip was shown
        // already. Only the button is updated from newUser, and no dialog or toast appears.
        if (alreadyTipped) {
            // 已提示过：按钮可见性跟新用户标记走（newUser 跨启动持久化）
            drawerEdit.visibility = if (mmkv.decodeInt("newUser", 0) == 1) View.VISIBLE else View.GONE
            return
        }

        // 挂起的新用户标记也按新用户处理
        val pendingNewUser = mmkv.decodeBool("pending_new_user_welcome", false)
        // A pending welcome flag counts as new even when new_user is 0. It is cleared right after,
        // so it counts only once.
        val isNewInstall = newUser == 1 || pendingNewUser
        mmkv.encode("pending_new_user_welcome", false)

        if (isNewInstall) {
            // 真正全新用户
            mmkv.encode("newUser", 1)
            drawerEdit.visibility = View.VISIBLE
            Utils.showDialog(
                requireContext(),
                "恭喜获得免费会员",
                "欢迎来到快连 加速器，免费会员已到账，快去享受自由的互联网吧!",
                "快快收下"
            ){}
            // The current time is stored under install_time, next to the package's own install
            // time that is kept under welcome_tip_install.
            mmkv.putLong("install_time", System.currentTimeMillis())
        } else {
            // 老用户：欢迎回来提示
            mmkv.encode("newUser", 0)
            drawerEdit.visibility = View.GONE
            // The welcome-back toast waits 1.5 s, with a detach check first, so the main screen
            // appears before it.
            view?.postDelayed({
                if (!isAdded) return@postDelayed
                try {
                    Utils.showCustomToast(requireActivity(),"尊敬的老用户，欢迎回来。",3000, 100F)
                } catch (e: Exception) {
                }
            }, 1500) // 延迟1.5秒显示，让用户先看到主界面
        }
        // Storing the install time makes later calls hit alreadyTipped. With an install time of 0,
        // the tip repeats on every call.
        mmkv.encode("welcome_tip_install", installTime)
        mmkv.encode("newUserBool", true)
    }

    /** 获取自后台 热门活动弹窗 */
    private fun showActiveEvent(){
        // Each event whose start and end window covers the current time opens its own dialog, so
        // several active events stack. A dialog's button opens the purchase page.
        Requests.getActiveEvent(requireActivity(), object :PostCallback{
            override fun onPostComplete(result: String?) {
                try {
                    // A blank or "-1" response shows nothing.
                    if (result.isNullOrBlank() || result == "-1") return
                    val responseJson = JSONObject(result)
                    // Here d is checked before data_plain, the reverse of the profile parsers.
                    val eventArray = when {
                        responseJson.has("d") -> responseJson.optJSONArray("d")
                        responseJson.has("data_plain") -> responseJson.optJSONArray("data_plain")
                        else -> null
                    }
                    if (eventArray != null) {
                        for (i in 0 until eventArray.length()) {
                            val eventObj = eventArray.getJSONObject(i)

                            val anTitle = eventObj.optString("title")
                            val anContent = eventObj.optString("message")
                            val anStart = eventObj.optString("start")
                            val anEnd = eventObj.optString("end")

                            if(Utils.isCurrentTimeBetween( anStart,  anEnd )){ //检查当前时间是否在活动时间段内
                                Utils.showEventDialog(requireContext(), anTitle, anContent, "知道了"){
                                    openVipPage()
                                }
                            }

                        }
                    }

                } catch (e: Exception) {
                    OgLog.d("获取活动事件报错: ${e.message}")
                }
            }
        })

    }

    /** 获取自后台 新折扣活动弹窗 */
    private fun showActiveNewEvent(){
        // Fetches the discount event. It swaps the top area to the event layout only when
        // is_new_event is true, and it stores the flag and page message in either case.
        Requests.getActiveNewEvent(requireActivity(), object :PostCallback{
            override fun onPostComplete(result: String?) {
                try {
                    if (result.isNullOrBlank() || result == "-1") return
                    val responseJson = JSONObject(result)
                    val eventObject = when {
                        responseJson.has("d") -> responseJson.optJSONObject("d")
                        responseJson.has("data_plain") -> responseJson.optJSONObject("data_plain")
                        else -> null
                    }

                    if(eventObject != null) {
                        OgLog.d("showActiveNewEvent: $eventObject")
                        val isNewEvent     = eventObject.optBoolean("is_new_event")
                        val eventMessage   = eventObject.optString("message")
                        val pageMessage    = eventObject.optString("page_message")

                        // 只有 is_new_event 为 true 时才显示折扣 UI
                        if (isNewEvent) {
                            // The normal top area is hidden while the event layout shows, until a
                            // tap on the event layout swaps them back.
                            binding.mainTopFl.visibility = View.GONE
                            binding.mainTopEventLayout.visibility = View.VISIBLE
                            binding.eventTv.text = eventMessage
                        }

                        // 存到 mmkv
                        mmkv.encode("is_new_event", isNewEvent)
                        // page_message is stored under new_event_message for reading elsewhere,
                        // separate from the banner text shown here.
                        mmkv.encode("new_event_message", pageMessage)
                    }

                } catch (e: Exception) {
                    OgLog.d("获取折扣活动事件报错: ${e.message}")
                }
            }
        })
    }

    /**
     * The MembershipWatchdog posted on handler while connected. It is null when no watchdog runs.
     */
    private var uploadTask: Runnable? = null


    /** 广告开始弹窗 */
    private fun showAdDialog(){
        // Shown only when at least one ad is enabled, ad_show is not 0 and ad_start is true.
        // Missing keys decode as 0 and false, so the default is no dialog.
        if ( !AdManager.anyEnabled() || mmkv.decodeInt("ad_show") == 0 ||
            !mmkv.decodeBool("ad_start")) return

        val adDialog = Dialog(requireContext())
        adDialog.setContentView(R.layout.ad_dialog)
        //左上角关闭
        val closeImageView = adDialog.findViewById<ImageView>(R.id.closeImageView)
        //广告图片显示
        val imageView = adDialog.findViewById<ImageView>(R.id.qr_save_img)
        //当前播放的节点状态是否正常，按照状态显示广告
        val vpnRunning = Utils.getCurrentState()
        // vpnRunning is read once, so the clicked link always matches the image that was loaded.
        if(vpnRunning){
            // The running state selects ad_url and ad_intent_url. Otherwise the pair ad_url_2 and
            // ad_intent_url_2 is used.
            val adUrl = mmkv.decodeString("ad_url") ?: ""
            loadImage(adUrl, imageView)
        }else{
            val adUrl2 = mmkv.decodeString("ad_url_2") ?: ""
            loadImage(adUrl2, imageView)
        }
        //关闭
        closeImageView.setOnClickListener {
            adDialog.dismiss()
        }

        //点击图片后的浏览器跳转
        imageView.setOnClickListener{
            val intent = Intent(Intent.ACTION_VIEW)
            //先检查当前播放节点状态是否正常
            if(vpnRunning){
                intent.data = Uri.parse(mmkv.decodeString("ad_intent_url"))
            }else{
                intent.data = Uri.parse(mmkv.decodeString("ad_intent_url_2"))
            }
            startActivity(intent)
            adDialog.dismiss()
        }
        //禁止返回键关闭对话框
        adDialog.setCancelable(false)
        // Back and outside taps are both disabled, so the close icon or a tap on the image are the
        // only ways out.
        adDialog.setCanceledOnTouchOutside(false)
        adDialog.show()
        // The transparent background is set after show, so the ad image's own edges frame the
        // dialog.
        adDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
    /** 异步加载图片（优先使用磁盘缓存） */
    private fun loadImage(imageUrl: String, imageView: ImageView) {
        // A cached file is handed to Glide at once. Otherwise it is downloaded on IO and loaded on
        // Main, but only if the fragment is still added.
        val cachedPath = ImageCacheManager.getCachedImagePath(requireContext(), imageUrl)

        if (cachedPath != null) {
            val file = File(cachedPath)
            Glide.with(this).load(file).into(imageView)
        } else {
            lifecycleScope.launch(Dispatchers.IO) {
                val cachedFile = ImageCacheManager.cacheImage(requireContext(), imageUrl)
                withContext(Dispatchers.Main) {
                    if (cachedFile != null && isAdded) {
                        Glide.with(this@MainFragment).load(cachedFile).into(imageView)
                    }
                }
            }
        }
    }

    /** 预拉广告图到磁盘 */
    private fun initAdImg() {
        // Prefetching at view creation lets later ad dialogs usually find the images already on
        // disk.
        AdManager.prefetchAsync(requireContext())
    }

    /** 广告配置变化时重新绑定首页栏目条 */
    private val adConfigListener = Runnable { bindHomeBanners() }

    /**
     * Runs on view creation, on every resume and on each ad config change. Each run starts from
     * hidden and rebinds from scratch.
     */
    private fun bindHomeBanners() {
        bindBanner(binding.homeBannerAd1, AdManager.isBanner1Enabled(), AdManager.banner1Url(), AdManager.banner1Intent())
        bindBanner(binding.homeBannerAd2, AdManager.isBanner2Enabled(), AdManager.banner2Url(), AdManager.banner2Intent())
    }

    /** 绑定单条栏目 banner：纯图，开启且有地址才显示，点击跳转；否则留 GONE 不占位。 */
    private fun bindBanner(img: ImageView, enabled: Boolean, url: String, intent: String) {
        // Resetting first hides a banner that has since been disabled and drops its old click
        // target.
        img.visibility = View.GONE
        img.setOnClickListener(null)
        if (enabled && url.isNotBlank()) {
            img.setOnClickListener { AdManager.openLink(requireContext(), intent) }

            // Every display goes through bindBannerShowFile, which checks that the fragment is
            // still added.
            fun showFile(file: File) = bindBannerShowFile(this@MainFragment, img, file)

            val cachedPath = ImageCacheManager.getCachedImagePath(requireContext(), url)
            if (cachedPath != null) {
                showFile(File(cachedPath))     // 已缓存：直接贴图
            } else {
                // 没缓存：先不显示（GONE 不占位），后台下载好再显示
                lifecycleScope.launch(Dispatchers.IO) {
                    // Until the download finishes the banner stays GONE and takes no space. A null
                    // file leaves it hidden.
                    val file = ImageCacheManager.cacheImage(requireContext(), url)
                    withContext(Dispatchers.Main) { if (file != null) showFile(file) }
                }
            }
        }
    }

    companion object {
        /** 贴图：仅在未销毁时显示；加载失败保持 GONE。 */
        internal fun bindBannerShowFile(fragment: MainFragment, img: ImageView, file: File) {
            // A detached fragment skips loading, so Glide is never started against a fragment that
            // is gone.
            if (!fragment.isAdded) return
            // 铺满宽度不裁，高按比例
            Glide.with(fragment)
                .load(file)
                .fitCenter()
                .into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        img.setImageDrawable(resource)
                        // adjustViewBounds with FIT_CENTER lets the height follow the image's
                        // aspect ratio across the full width.
                        img.adjustViewBounds = true
                        img.scaleType = ImageView.ScaleType.FIT_CENTER
                        img.visibility = View.VISIBLE
                    }
                    // A failed load keeps the banner hidden, matching the state bindBanner set
                    // before loading.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        img.visibility = View.GONE
                    }
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    //服务重连，并进行连接服务
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onRestartConnect(event: RestartConnect) {
        // The sticky event is removed so a later registration, for example after the view is
        // recreated, does not replay the reconnect.
        EventBus.getDefault().removeStickyEvent(event)
        onReturnToMain()
    }

    private fun onReturnToMain() {
        try {
            // 按已保存的预设还原路由规则集
            val preset = SettingsManager.getRoutingRulesetsPreset()
            // The stored preset is reapplied without the membership check done in onViewCreated.
            // Errors are ignored, so the reconnect still proceeds.
            SettingsManager.resetRoutingRulesetsFromPresets(requireContext(), preset)
        } catch (e: Exception) {
            // 忽略错误
        }

        // 更新连接状态
        currentLineState(mainViewModel.isRunning.value == true)
        
        // 如果服务正在运行，需要先停止
        if (mainViewModel.isRunning.value == true) {
            // A running tunnel is stopped, then restarted after 300 ms through the same permission
            // check a tap uses.
            V2RayServiceManager.stopVService(requireContext())
            // 停止后重新启动
            lifecycleScope.launch {
                delay(300)
                startServiceWithVpnPermission()
            }
        } else {
            // 直接启动服务
            startServiceWithVpnPermission()
        }
    }
    
    /** 检查VPN权限并启动服务 */
    private fun startServiceWithVpnPermission() {
        // Any mode other than "VPN" connects without asking for VPN consent. A missing setting
        // counts as "VPN".
        val mode = MmkvManager.decodeSettingsString("pref_mode") ?: "VPN"
        if (mode == "VPN") {
            // VpnService.prepare returns null when consent is already granted. Otherwise its
            // intent opens the system consent screen.
            val intent = VpnService.prepare(requireContext())
            if (intent == null) {
                startService()
            } else {
                requestVpnPermission.launch(intent)
            }
        } else {
            startService()
        }
    }

    /**
     * Set when a node is handed to the service. currentLineState shows it only while connected
     * with AUTO_LINE selected.
     */
    internal var autoCountry = ""
    /**
     * Holds the host of the first fetched node, then of the node actually connected.
     */
    internal var host = ""

    /** VPN连接启停 */
    private fun toggleConnection(){
        // The disconnect tap shows the countdown and red look first, then stops the service after
        // one second. The isRunning false edge then cancels the countdown through
        // serviceNoConnect.
        if (mainViewModel.isRunning.value == true ){
           //断开链接
            startCountdown()
            changeHomeImageRed()
            changeHomeImageSpeed(1300, 1800, 2000)
            lifecycleScope.launch {
                delay(1000)
                V2RayServiceManager.stopVService(requireContext())
            }
        }else{
            //主动点击准备链接前也要判断
            startServiceWithVpnPermission()
        }
    }

    /** 未获取 VPN 权限 */
    private fun noVpnPermissionDialog() {
        // The dialog's button asks VpnService.prepare again and relaunches the consent request.
        Utils.showDialog(requireContext(), getString(R.string.Tips),getString(R.string.vpn_tip), getString(R.string.Reauthorization)) {
            val intent = VpnService.prepare(requireContext())
            requestVpnPermission.launch(intent)
        }
    }

    /**
     * The notification permission result is only logged. Nothing else on this screen depends on
     * it.
     */
    private val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // 权限已被授予
            OgLog.d("权限被授予")
        } else {
            // 权限被拒绝
            OgLog.d("权限被拒绝")
        }
    }

    /** 节点探针（已停用） */
    private fun runNetProbe() {}

}
