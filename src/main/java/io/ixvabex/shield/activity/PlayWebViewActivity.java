/*
 * Shows a web page whose address is stored in MMKV under play_web_url, with a placeholder panel
 * shown instead depending on stored flags. onCreate loads the trimmed URL, sets the placeholder
 * text and button from expire_state, and shows either the WebView or the placeholder according to
 * is_running; with no URL it shows a toast and finishes. Navigation goes through handleUrl, which
 * keeps http and https inside the WebView and hands other schemes to an external app, falling back
 * to a store page through tryExtractPlayStoreInBrowser.
 */
package io.ixvabex.shield.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.tencent.mmkv.MMKV;

import io.ixvabex.shield.R;
import io.ixvabex.shield.base.BaseActivity;
import io.ixvabex.shield.util.OgLog;
import io.ixvabex.shield.util.Utils;

public class PlayWebViewActivity extends BaseActivity {

    private WebView webViewLayout;
    private TextView textTip;
    private Button buttonOperate;
    private FrameLayout placeHolderLayout;
    private MMKV mmkv = MMKV.defaultMMKV();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_play_web_view);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.webViewRoot), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });
        setLightStatus();

        Toolbar toolBar = findViewById(R.id.toolbar_webview);
        toolBar.setNavigationOnClickListener(view -> {
            finish();
        });
        toolBar.post(() -> {
            View view = toolBar.getChildAt(1);
            if (view != null) {
                TooltipCompat.setTooltipText(view, "转到上一层级");
            }
        });

        TextView buttonCancel = findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(view -> finish());
        textTip = findViewById(R.id.text_tip);
        buttonOperate = findViewById(R.id.button_operate);
        placeHolderLayout = findViewById(R.id.place_holder_layout);
        webViewLayout = findViewById(R.id.play2_web_view_layout);
        WebSettings ws = webViewLayout.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Both overloads are overridden so that older and newer WebView versions route navigation
        // through the same handleUrl.
        webViewLayout.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });
        String playWebUrl = mmkv.decodeString("play_web_url", "");
        // A null or blank value takes the else branch, which closes the screen.
        if (playWebUrl != null && !playWebUrl.trim().isEmpty()) {
            webViewLayout.loadUrl(playWebUrl.trim());
            boolean isVip = mmkv.decodeBool("expire_state");
            if (isVip) {
                textTip.setText(R.string.open_web_view_need_vpn);
                buttonOperate.setText(R.string.play2_btn_connect_vpn);
            } else {
                textTip.setText(R.string.open_web_view_need_pay);
                buttonOperate.setText(R.string.menu_pay_member);
            }
            // Only the isVip case acts, by finishing this screen; otherwise the click does
            // nothing.
            buttonOperate.setOnClickListener(l -> {
                if (isVip) {
                    finish();
                }
            });

            boolean proxyRun = mmkv.decodeBool("is_running");
            // The page was already loaded above, so it loads even while the placeholder covers it.
            if (proxyRun) {
                placeHolderLayout.setVisibility(View.GONE);
                webViewLayout.setVisibility(View.VISIBLE);
            } else {
                placeHolderLayout.setVisibility(View.VISIBLE);
                webViewLayout.setVisibility(View.GONE);
            }
        } else {
            Utils.INSTANCE.showCustomToast(this, "玩法页未配置", 3000);
            finish();
        }
    }

    /**
     * Returns false only for http and https, letting the WebView load them. Every other URL,
     * including null or empty, returns true so the WebView does not load it, and a launch is tried
     * where possible. Scheme checks use a lower-cased copy, but the original url is parsed.
     */
    private boolean handleUrl(String url) {
        if (url == null || url.isEmpty()) return true;
        String lower = url.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return false;
        }
        try {
            Intent intent;
            if (lower.startsWith("intent:")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing component and selector and adding BROWSABLE limits the parsed intent to
                // browsable activities instead of the exact target named in the URL.
                intent.setComponent(null);
                intent.setSelector(null);
                String pkg = intent.getPackage();
                if (intent.resolveActivity(getPackageManager()) == null) {
                    if (intent.getStringExtra("browser_fallback_url") != null
                            && !intent.getStringExtra("browser_fallback_url").isEmpty()) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("browser_fallback_url")));
                    } else if (pkg != null && !pkg.isEmpty()) {
                        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
                        if (market.resolveActivity(getPackageManager()) != null) {
                            intent = market;
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
                        }
                    } else {
                        tryExtractPlayStoreInBrowser(url);
                        return true;
                    }
                }
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // NEW_TASK is added to every launched intent; a failure while parsing or starting is
            // logged and passed to tryExtractPlayStoreInBrowser.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            OgLog.w("play web external url: " + e.getMessage());
            tryExtractPlayStoreInBrowser(url);
        }
        return true;
    }

    private void tryExtractPlayStoreInBrowser(String url) {
        try {
            int idx = url.indexOf("id=");
            if (idx >= 0) {
                int end = url.indexOf('&', idx);
                if (end < 0) end = url.indexOf('#', idx);
                if (end < 0) end = url.length();
                String pkg = url.substring(idx + 3, end);
                if (!pkg.isEmpty()) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + pkg))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        } catch (Exception ignored) {}
    }

}
