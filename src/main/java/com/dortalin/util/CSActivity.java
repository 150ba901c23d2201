/*
 * Shows a support web page inside a WebView. Callers fill the public static fields and call
 * setDebugOption before starting the activity. onCreate then joins the base address, a form or
 * list path chosen by gubun and lang, and a query string built from those fields, and loads the
 * result. The close button finishes the activity through the default back handling.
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

public class CSActivity extends Activity{
    private WebView mWebView; // 웹뷰 선언
    private WebSettings mWebSettings; //웹뷰세팅

    private String LOG_TAG = "Handon WebViewActivity";
    
    /**
     * Both base addresses end in '#', so the path and query that onCreate appends fall in the URL
     * fragment.
     */
    private static String PLATFORM_LIVE_V1 = "http://live.platform.example:8080/#";
    private static String PLATFORM_DEV_V1 = "http://office.platform.example:4333/#";
    private String list_en_url = "/list?";
    private String form_en_url = "/form?";
    private String list_kr_url = "/list_kr?";
    private String form_kr_url = "/form_kr?";
    private String list_jp_url = "/list_jp?";
    private String form_jp_url = "/form_jp?";
    private String list_cn_url= "/list_cn?";
    private String form_cn_url= "/form_cn?";
    private String loadURL = "";

    /**
     * Empty until setDebugOption runs, in which case loadURL holds only the path and query.
     */
    private static String PLATFORM_URL = "";

	/**
	 * These statics are read once, in onCreate, so changing them after the activity starts does
	 * not change the loaded page.
	 */
	public static String game_id = "";
	public static String player_code = "";
 	public static String market = "";
	public static String ver = "";
 	public static String lang = "KR";
 	
 	public static String gubun = "FORM";    
 	/*
 	 * gubun : "LIST", "FORM"
 	*/
	
	public static void setDebugOption(boolean isDebug) {
		if (isDebug) {
			PLATFORM_URL = PLATFORM_DEV_V1;
		} else {
			PLATFORM_URL = PLATFORM_LIVE_V1;
		}	
		
	}

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // XML에서 만든 화면을 사용할 수 있도록.
        setContentView(R.layout.handon_webview);

        // XML에서 만든 웹뷰를 사용할 수 있도록.
        mWebView = (WebView) findViewById(R.id.webView);

        Button.OnClickListener close_b_listener = new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				HandonLog.d(LOG_TAG,"onBackPressed()");	
				// Calls Activity's own back handling, which finishes this activity.
				CSActivity.super.onBackPressed();
				
			}
		};

		Button close_btn = (Button) findViewById(R.id.close_btn);
		close_btn.setOnClickListener(close_b_listener);
		
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());

        // WebSettings 클래스의 변수를 사용할 수 있도록..
        mWebSettings = mWebView.getSettings();
        // 자바 스크립트를 사용할 수 있도록 설정
        mWebSettings.setJavaScriptEnabled(true);
        //WebView 화면크기 사용자에 맞춤
        mWebSettings.setLoadWithOverviewMode(true); 
	    mWebSettings.setUseWideViewPort(false);
	    mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	    mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); 
	    mWebSettings.setDomStorageEnabled(true); 
	    mWebSettings.setSupportZoom(true); 

        // Values are joined exactly as given, with no encoding. lang keeps the caller's case here,
        // while the switches below compare it upper-cased.
        String dp = "game_id="+game_id+"&player_code="+player_code+"&market="+market+"&ver="+ver+"&lang="+lang;
        
        // Any gubun other than FORM, in any case, selects the list pages. For example, gubun
        // "form" with lang "jp" gives base + "/form_jp?" + query, and an unknown lang such as "DE"
        // falls back to the English path.
        if (gubun.toUpperCase().equals("FORM")) {
            switch (lang.toUpperCase()) {
            case "KR":
                loadURL = PLATFORM_URL + form_kr_url + dp;
            	break;
            case "EN":
                loadURL = PLATFORM_URL + form_en_url + dp;
            	break;
            case "CN":
                loadURL = PLATFORM_URL + form_cn_url +dp;
            	break;
            case "JP":
                loadURL = PLATFORM_URL +form_jp_url + dp;
            	break;
            default:
                loadURL = PLATFORM_URL + form_en_url +dp ;
            	break;
            }
        }
        else {
            switch (lang.toUpperCase()) {
            case "KR":
                loadURL = PLATFORM_URL + list_kr_url + dp;
            	break;
            case "EN":
                loadURL = PLATFORM_URL + list_en_url + dp;
            	break;
            case "CN":
                loadURL = PLATFORM_URL + list_cn_url +dp;
            	break;
            case "JP":
                loadURL = PLATFORM_URL +list_jp_url + dp;
            	break;
            default:
                loadURL =  PLATFORM_URL + list_en_url + dp;
            	break;
            }
        }

        mWebView.loadUrl(loadURL);
        
    }
}
