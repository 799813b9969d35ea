package com.selvifen.zoocast.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvifen.zoocast.R;

/**
 * Shows the page given by the "url" extra in an in-app WebView, titled by the "title" extra.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        ImageButton btnBack = findViewById(R.id.btn_back);
        TextView tvTitle = findViewById(R.id.tv_title);
        WebView webView = findViewById(R.id.webview);

        btnBack.setOnClickListener(v -> finish());
        tvTitle.setText(getIntent().getStringExtra("title"));

        // 链接在应用内打开
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
