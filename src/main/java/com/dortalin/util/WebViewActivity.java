/*
 * Shows a terms of service, privacy policy or FAQ web page, chosen by two static strings that
 * callers set before starting this activity. onCreate inflates the layout, wires the close button
 * to back handling, configures the WebView, then maps the upper-cased selector and language to one
 * of twelve fixed addresses and loads it. Because both selectors are static, every instance shares
 * them and whatever value was last set is the one used.
 */
package com.dortalin.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.dortalin.HandonLog;
import com.dortalin.R;

public class WebViewActivity extends Activity {
    private WebView mWebView;
    private String LOG_TAG = "Brightfield WebViewActivity";
    private WebSettings mWebSettings;
    /**
     * Compared after toUpperCase, so "terms" and "Terms" both match; a null value throws in
     * onCreate.
     */
    public static String gubun="TERMS"; //"TERMS","POLICY", anything else shows the FAQ
    /**
     * Any code other than these four falls back to the English page, e.g. "de" becomes "DE", hits
     * default and loads the English address.
     */
    public static String lang="KR"; //"KR","EN","CN","JP"
    private String term_kr_url="http://www.brightfield.example/html/Terms_of_service_kr.htm";
    private String term_en_url="http://www.brightfield.example/html/Terms_of_service_en.htm";
    private String term_cn_url="http://www.brightfield.example/html/Terms_of_service_cn.htm";
    private String term_jp_url="http://www.brightfield.example/html/Terms_of_service_jp.htm";
    private String policy_kr_url="http://www.brightfield.example/html/Privacy_Policy_kr.htm";
    private String policy_en_url="http://www.brightfield.example/html/Privacy_Policy_en.htm";
    private String policy_cn_url="http://www.brightfield.example/html/Privacy_Policy_cn.htm";
    private String policy_jp_url="http://www.brightfield.example/html/Privacy_Policy_jp.htm";
    private String faq_en_url="http://www.brightfield.example/html/BRIGHTFIELDBASEBALLPLAYFAQ_EN.html";
    private String faq_kr_url="http://www.brightfield.example/html/BRIGHTFIELDBASEBALLPLAYFAQ_KR.html";
    private String faq_jp_url="http://www.brightfield.example/html/BRIGHTFIELDBASEBALLPLAYFAQ_JP.html";
    private String faq_cn_url="http://www.brightfield.example/html/BRIGHTFIELDBASEBALLPLAYFAQ_CN.html";
    /**
     * Every branch below assigns this before it is loaded.
     */
    private String loadURL="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.handon_webview);

        mWebView = (WebView) findViewById(R.id.webView);
        View.OnClickListener closeAction = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HandonLog.d(LOG_TAG, "onBackPressed()");
                // The qualified super call reaches Activity's own back handling from inside the
                // anonymous listener, closing this screen rather than stepping back through the
                // page history.
                WebViewActivity.super.onBackPressed();
            }
        };
        Button closeBtn = (Button)findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(closeAction);
        // A plain WebViewClient keeps followed links inside this WebView instead of passing them
        // to an external browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        // Overview mode with the wide viewport off and a single-column layout fits the page text
        // to the screen width.
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(false);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Fetches the page from the network on each load rather than reusing cached copies.
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setSupportZoom(true);
        // Example: gubun "policy" with lang "jp" fails this test, matches the POLICY branch and
        // then case "JP", loading the Japanese privacy policy.
        if(gubun.toUpperCase().equals("TERMS")){
            switch(lang.toUpperCase()){
                case "KR": loadURL=term_kr_url;
                    break;
                case "EN": loadURL=term_en_url;
                    break;
                case "CN": loadURL=term_cn_url;
                    break;
                case "JP": loadURL=term_jp_url;
                    break;
                default:
                    loadURL=term_en_url;
                    break;
            }
        }else if(gubun.toUpperCase().equals("POLICY")){
            switch(lang.toUpperCase()){
                case "KR": loadURL=policy_kr_url;
                    break;
                case "EN": loadURL=policy_en_url;
                    break;
                case "CN": loadURL=policy_cn_url;
                    break;
                case "JP": loadURL=policy_jp_url;
                    break;
                default:
                    loadURL=policy_en_url;
                    break;
            }
        }else{
            switch(lang.toUpperCase()){
                case "KR": loadURL=faq_kr_url;
                    break;
                case "EN": loadURL=faq_en_url;
                    break;
                case "CN": loadURL=faq_cn_url;
                    break;
                case "JP": loadURL=faq_jp_url;
                    break;
                default:
                    loadURL=faq_en_url;
                    break;
            }
        }
        // Loading happens only here, so changing the static selectors later affects only the next
        // creation of this activity.
        mWebView.loadUrl(loadURL);
    }
}
