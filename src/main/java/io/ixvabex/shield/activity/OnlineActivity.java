/*
 * Single WebView screen: edge-to-edge padding, a toolbar that goes back, then JavaScript and DOM
 * storage switched on before the page is requested. The animation starts just before loadUrl and
 * stops in onPageFinished.
 */
package io.ixvabex.shield.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.tencent.mmkv.MMKV;

import io.ixvabex.shield.base.BaseActivity;
import io.ixvabex.shield.databinding.ActivityOnlineBinding;

/**
 * Customer-service page: loads "online_url" from the boot config, with the loading animation shown
 * until the page has finished.
 */
public class OnlineActivity extends BaseActivity {

    private ActivityOnlineBinding binding;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        binding = ActivityOnlineBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        ViewCompat.setOnApplyWindowInsetsListener(binding.onlineRoot, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Top padding stays 0; the sides and bottom take the system-bar insets.
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });
        setLightStatus();
        binding.onlineToolbar.setNavigationOnClickListener(view -> finish());

        WebSettings ws = binding.webview.getSettings();
        // The settings are applied before loadUrl, so the first page already runs with them.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        binding.webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire again on later navigation inside the page; cancelling
                // and hiding a second time changes nothing.
                binding.serverLoading.cancelAnimation();
                binding.serverLoading.setVisibility(View.GONE);
            }
        });
        binding.serverLoading.setVisibility(View.VISIBLE);
        binding.serverLoading.playAnimation();
        // Read once at creation; an unset key passes an empty string to loadUrl.
        binding.webview.loadUrl(MMKV.defaultMMKV().decodeString("online_url", ""));
    }
}
