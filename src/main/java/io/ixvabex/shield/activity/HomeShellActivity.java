/*
 * Launcher screen that holds the home back until two things are finished: the boot config request
 * and the first-run guide. startupDone is set by the getUrl callback, and guideDone by the stored
 * flag or by the guide's button. showHome returns early until both are true, so whichever finishes
 * last reveals the pager. Meanwhile the screen starts and binds GatePushService, wires the drawer
 * entries and may show a timed splash ad. onNewIntent lets other screens ask the live MainFragment
 * to reload account data, and onResume redraws the unread badge.
 */
package io.ixvabex.shield.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.tencent.mmkv.MMKV;

import io.ixvabex.shield.R;
import io.ixvabex.shield.adapter.PageAdapter;
import io.ixvabex.shield.adapter.WhitePagerAdapter;
import io.ixvabex.shield.base.BaseActivity;
import io.ixvabex.shield.databinding.ActivityMainBinding;
import io.ixvabex.shield.service.GatePushService;
import io.ixvabex.shield.ui.MainFragment;
import io.ixvabex.shield.util.AdManager;
import io.ixvabex.shield.util.Requests;
import io.ixvabex.shield.util.Utils;
import kotlin.Unit;

/**
 * Launcher and home. The splash (or, once per install, the guide) stays up until the boot config
 * has been fetched; then the pager shows MainFragment. The drawer opens the screens nothing else
 * starts.
 */
public class HomeShellActivity extends BaseActivity {

    private ActivityMainBinding binding;
    /**
     * Fetched when the activity object is constructed, so MMKV must already be initialised by
     * then.
     */
    private final MMKV mmkv = MMKV.defaultMMKV();
    private boolean startupDone;
    private boolean guideDone;

    /**
     * Both callbacks are empty; the bind only holds a connection to GatePushService while this
     * screen lives, and onDestroy releases it.
     */
    private final ServiceConnection pushConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setLightStatus();

        initDrawer();
        // update_url is read at tap time, so a value stored by the boot config after this listener
        // was set is still used.
        binding.updateTv.setOnClickListener(v -> Utils.INSTANCE.openUri(this, mmkv.decodeString("update_url", "")));
        binding.closeUpdateTip.setOnClickListener(v -> binding.mainCardUpdateLayout.setVisibility(View.GONE));
        showSplashAd();
        // With no stored flag, showHome keeps the home hidden until the guide's start button sets
        // this.
        guideDone = mmkv.decodeBool("guide_shown", false);
        if (!guideDone) {
            showGuide();
        }

        Intent push = new Intent(this, GatePushService.class);
        // Starting the service as well as binding it keeps the service running after onDestroy
        // unbinds.
        startService(push);
        bindService(push, pushConnection, BIND_AUTO_CREATE);

        Requests.INSTANCE.initIP(this);
        // Boot config (URLs, plans, messages, countries, ads) and the ad image prefetch; home
        // follows whether or not it succeeded.
        Requests.INSTANCE.getUrl(this, ok -> {
            // The ok flag is ignored: the home shows on either outcome, though still only after
            // the guide is done.
            startupDone = true;
            showHome();
            return Unit.INSTANCE;
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra("refresh_account", false)) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // Fragments without a view are skipped, since they have nothing on screen to
                // refresh.
                if (fragment instanceof MainFragment && fragment.getView() != null) {
                    ((MainFragment) fragment).updateUserData(true);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so counts changed on another screen, such as
        // NotifyActivity, show up here.
        initNotifyUI();
    }

    @Override
    protected void onDestroy() {
        // Undoes the bind made in onCreate; the started service is not stopped here.
        unbindService(pushConnection);
        super.onDestroy();
    }

    public void openDrawer() {
        binding.mainDrawerLayout.openDrawer(binding.drawerSlideLayout);
    }

    /** Unread message count on the drawer's notice entry; hidden when everything is read. */
    public void initNotifyUI() {
        // For example, 3 unread shows "3"; 0 hides the badge, though its text still becomes "0".
        int unread = Utils.INSTANCE.getUnreadMessageCount();
        TextView unreadCount = findViewById(R.id.drawer_unread_count);
        unreadCount.setText(String.valueOf(unread));
        unreadCount.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    private void initDrawer() {
        // The target is chosen at tap time: a logged-in user gets DeviceManagerActivity and anyone
        // else PreLoginActivity, so logging in elsewhere changes the target without rebuilding the
        // drawer.
        findViewById(R.id.drawer_login).setOnClickListener(v -> startActivity(new Intent(this,
                Utils.INSTANCE.getLoginStatus() ? DeviceManagerActivity.class : PreLoginActivity.class)));
        openOnClick(R.id.drawer_notify, NotifyActivity.class);
        openOnClick(R.id.drawer_recommend, RecommendActivity.class);
        openOnClick(R.id.drawer_input_referrerID, VerifyReferrerIdActivity.class);
        openOnClick(R.id.drawer_purchase, PurchaseActivity.class);
        openOnClick(R.id.drawer_free_trial, UserFreeTrialActivity.class);
        openOnClick(R.id.drawer_play, PlayWebViewActivity.class);
        openOnClick(R.id.drawer_online, OnlineActivity.class);
        findViewById(R.id.drawer_help).setOnClickListener(v -> Utils.INSTANCE.openHelpUrl(this));
    }

    private void openOnClick(int id, Class<?> screen) {
        findViewById(id).setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }

    /** The three guide pages, once per install; the last page's button ends the guide. */
    private void showGuide() {
        ViewPager2 guidePager = findViewById(R.id.guide_pager);
        guidePager.setVisibility(View.VISIBLE);
        guidePager.setAdapter(new PageAdapter(this));
        View guideStart = findViewById(R.id.guide_start);
        guidePager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Position 2 is the third page, so the button appears only there and hides again
                // if the user swipes back.
                guideStart.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
            }
        });
        guideStart.setOnClickListener(v -> {
            // Stored before showHome runs, so later launches skip the guide even if the boot
            // config is still loading.
            mmkv.encode("guide_shown", true);
            guideDone = true;
            guidePager.setVisibility(View.GONE);
            guideStart.setVisibility(View.GONE);
            showHome();
        });
    }

    private void showHome() {
        if (!startupDone || !guideDone) {
            return;
        }
        binding.splashLayout.getRoot().setVisibility(View.GONE);
        // The adapter is set only once; a second showHome keeps the existing pages instead of
        // creating new fragments.
        if (binding.mainListView.getAdapter() == null) {
            binding.mainListView.setAdapter(new WhitePagerAdapter(getSupportFragmentManager()));
        }
        String updateUrl = mmkv.decodeString("update_url", "");
        binding.mainCardUpdateLayout.setVisibility(updateUrl == null || updateUrl.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The cached splash ad over the start screen for its seconds; a tap opens its link. */
    private void showSplashAd() {
        if (!AdManager.INSTANCE.canShowSplashInstant(this)) {
            return;
        }
        View overlay = binding.splashAdOverlay.getRoot();
        ImageView adImage = findViewById(R.id.splash_ad_image);
        // decodeFile returns null for a missing or unreadable file, which leaves the image empty
        // while the overlay still shows.
        adImage.setImageBitmap(BitmapFactory.decodeFile(AdManager.INSTANCE.splashCachedFile(this).getPath()));
        adImage.setOnClickListener(v -> AdManager.INSTANCE.openLink(this, AdManager.INSTANCE.splashIntent()));
        overlay.setVisibility(View.VISIBLE);
        // splashSec is in seconds, so 5 becomes a 5000 ms delay; the overlay hides on its own
        // timer, whether or not the home is ready.
        overlay.postDelayed(() -> overlay.setVisibility(View.GONE), AdManager.INSTANCE.splashSec() * 1000L);
    }
}
