package cn.gx189.esurfing.travel.controllers.common;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.gx189.esurfing.travel.R;

/**
 * Shows a web page inside the app: the "title" extra in the top bar and the "url" extra in a
 * WebView, which also follows the page's links.
 */
public class WebActivity extends SXBaseActivity {

	private WebView webView;

	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_common_web);
		super.initApplicationView();
		pushActivityToStack(this);
		webView = (WebView) findViewById(R.id.webview);
	}

	@Override
	protected void setupApplicationSkin() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
	}

	@Override
	protected void initApplicationData() {
		setTitle(getIntent().getStringExtra("title"));
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void initApplicationListenner() {
	}
}
