/*
 * Keeps a connection to the gate server alive in the background and reacts to messages the server
 * pushes. onCreate starts a worker HandlerThread, registers the push listener and runs keepAlive
 * at once. Each keepAlive tick reconnects if needed, pings, then stops the VPN if membership has
 * lapsed, and reschedules itself. Pushed messages are moved to the main thread and dispatched by
 * handlePush on their action. Both paths write the shared "expire_state" MMKV flag and post
 * EventBus events. onDestroy undoes onCreate's setup.
 */
package io.ixvabex.shield.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.tencent.mmkv.MMKV;

import io.ixvabex.shield.gate.GateClient;
import io.ixvabex.shield.handler.V2RayServiceManager;
import io.ixvabex.shield.util.LogoutEvent;
import io.ixvabex.shield.util.OgLog;
import io.ixvabex.shield.util.PaymentSuccessEvent;
import io.ixvabex.shield.util.Requests;
import io.ixvabex.shield.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GatePushService extends Service {

    /**
     * Returned from every bind; its getService hands same-process callers this instance, for
     * example to call restartWebSocket.
     */
    private final IBinder binder = new WebSocketBinder();
    /**
     * Push handling and VPN stops triggered by the membership check run through this handler on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MMKV mmkv = MMKV.defaultMMKV();

    // 后台保活线程和 Handler
    private HandlerThread workerThread;
    /**
     * Stays null until onCreate runs; restartWebSocket and keepAlive check it before posting.
     */
    private Handler workerHandler;

    // 定时器，在 workerHandler 上运行
    private final Runnable keepAlive = new Runnable() {
        @Override
        public void run() {
            // Any exception from connecting or pinging is only logged, so the membership check and
            // the rescheduling below still run and the loop keeps going.
            try {
                // 确保连接（阻塞有限时间），然后发送 ping（也在 worker 线程）
                if (!GateClient.INSTANCE.ensureConnected(8000)) {
                    OgLog.w("gate push: reconnect failed");
                } else {
                    GateClient.INSTANCE.rpc("sys.ping", new JSONObject(), 5000);
                }
            } catch (Exception e) {
                OgLog.w("gate push ping: " + e.getMessage());
            }
            // Runs on every tick, whether or not the reconnect or ping succeeded.
            checkMembershipAndStopVpn();
            if (workerHandler != null) {
                // The delay starts after this tick's blocking calls finish, so ticks are 25 s
                // apart plus up to 8 s of connecting and 5 s of pinging.
                workerHandler.postDelayed(this, 25000);
            }
        }
    };

    /**
     * Tested once on the worker thread, then again on the main thread, because VPN or membership
     * state can change between post and run; only the second test acts.
     */
    private void checkMembershipAndStopVpn() {
        try {
            if (V2RayServiceManager.INSTANCE.isRunning() && !Utils.INSTANCE.isMembershipActive()) {
                mainHandler.post(() -> {
                    if (V2RayServiceManager.INSTANCE.isRunning() && !Utils.INSTANCE.isMembershipActive()) {
                        // Writes the same expire_state value as the user_update branch before
                        // stopping the VPN.
                        mmkv.encode("expire_state", false);
                        OgLog.d("membership expired, stop vpn");
                        V2RayServiceManager.INSTANCE.stopVService(GatePushService.this);
                        EventBus.getDefault().post(new PaymentSuccessEvent());
                    }
                });
            }
        } catch (Exception e) {
            OgLog.w("checkMembership: " + e.getMessage());
        }
    }

    /**
     * Kept in a field so the same instance can be passed to removePushListener in onDestroy; each
     * message is re-posted to the main thread before handling.
     */
    private final GateClient.PushListener pushListener = message ->
            mainHandler.post(() -> handlePush(message));

    @Override
    public void onCreate() {
        super.onCreate();
        // 创建后台线程用于保活与 IO，避免在主线程做阻塞操作
        workerThread = new HandlerThread("gate-push-worker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        // Registered before the first tick connects, so pushes that follow that connection reach
        // the listener.
        GateClient.INSTANCE.addPushListener(pushListener);
        // The first tick runs immediately on the worker thread rather than after 25 s.
        workerHandler.post(keepAlive);
        OgLog.d("GatePushService created (bg keepAlive)");
    }

    private void handlePush(JSONObject msg) {
        try {
            // "action" wins over "op"; a message with only "op":"logout" still yields "logout",
            // and a message with neither gives "" and matches no branch.
            String op = msg.optString("action", msg.optString("op", ""));
            if ("logout".equals(op)) {
                V2RayServiceManager.INSTANCE.stopVService(this);
                // The LogoutEvent and PaymentSuccessEvent are posted only from the callback passed
                // to the account switch, after the VPN has been stopped.
                Requests.INSTANCE.switchToDeviceAccountAsync(this, () -> {
                    EventBus.getDefault().post(new LogoutEvent());
                    EventBus.getDefault().post(new PaymentSuccessEvent());
                });
            } else if ("package_info".equals(op)) {
                String payload = msg.optString("msg", "{}");
                // The "msg" field carries a JSON string that is parsed again; a missing field
                // becomes an empty object, and malformed text throws into the catch below.
                JSONObject pkg = new JSONObject(payload);
                // Only "exp" true stops the VPN here; this branch neither writes expire_state nor
                // posts events.
                if (pkg.optBoolean("exp", false)) {
                    V2RayServiceManager.INSTANCE.stopVService(this);
                }
            } else if ("user_update".equals(op)) {
                String payload = msg.optString("msg", "{}");
                JSONObject user = new JSONObject(payload);
                // The pushed session is applied before the membership check, so the check runs
                // after the update.
                Requests.INSTANCE.applyPushedSession(user);
                if (!Utils.INSTANCE.isMembershipActive() && V2RayServiceManager.INSTANCE.isRunning()) {
                    mmkv.encode("expire_state", false);
                    V2RayServiceManager.INSTANCE.stopVService(this);
                }
                // Posted for every user_update, whether or not the VPN was stopped.
                EventBus.getDefault().post(new PaymentSuccessEvent());
            }
        } catch (Exception e) {
            OgLog.e("push handle error", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored; START_STICKY asks the system to recreate the service after it is
        // killed, and onCreate then restarts the keep-alive loop.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void closeWebSocket() {
        // 空实现
    }

    /**
     * Returns at once; one connect attempt of up to 8 s runs on the worker thread. Before onCreate
     * the call does nothing.
     */
    public void restartWebSocket() {
        // 在 worker 线程上主动尝试重连（非阻塞）
        if (workerHandler != null) {
            workerHandler.post(() -> {
                try {
                    GateClient.INSTANCE.ensureConnected(8000);
                } catch (Exception e) {
                    OgLog.w("restartWebSocket: " + e.getMessage());
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (workerHandler != null) {
            // Pending ticks are dropped first, then the listener is removed, and only then is the
            // worker thread stopped.
            workerHandler.removeCallbacks(keepAlive);
        }
        GateClient.INSTANCE.removePushListener(pushListener);
        if (workerThread != null) {
            // quitSafely lets messages already due run, but drops any delayed ones still queued.
            workerThread.quitSafely();
            workerThread = null;
        }
        OgLog.d("GatePushService destroyed");
    }

    public class WebSocketBinder extends Binder {
        public GatePushService getService() {
            return GatePushService.this;
        }
    }
}
