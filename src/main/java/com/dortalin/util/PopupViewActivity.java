/*
 * Shows a server maintenance notice in a WebView. The caller stores a JSON string in the static
 * message field before starting the activity. onCreate reads its message, start_date and end_date
 * members, trims the dates, HTML-escapes all three and loads a generated page. Both buttons finish
 * the activity.
 */
package com.dortalin.util;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.dortalin.HandonLog;
import com.dortalin.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupViewActivity extends Activity{
    private WebView mWebView; // 웹뷰 선언
    private WebSettings mWebSettings; //웹뷰세팅

    private String LOG_TAG = "Handon PopupViewActivity";
    /**
     * Expected to hold a JSON object with the string members message, start_date and end_date, and
     * it is parsed only in onCreate.
     */
    public static String message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // XML에서 만든 화면을 사용할 수 있도록.
        setContentView(R.layout.handon_popup);

        // XML에서 만든 웹뷰를 사용할 수 있도록.
        mWebView = (WebView) findViewById(R.id.popup);

        Button.OnClickListener close_b_listener = new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				HandonLog.d(LOG_TAG,"onBackPressed()");	
				PopupViewActivity.super.onBackPressed();
				
			}
		};
        
        // Does the same as the close button: it only finishes the activity.
        Button.OnClickListener noshow_b_listener = new Button.OnClickListener(){
			@Override
			public void onClick(View v){
				HandonLog.d(LOG_TAG,"onBackPressed()");
				PopupViewActivity.super.onBackPressed();
			}
		};

		Button close_btn = (Button) findViewById(R.id.close_btn);
        Button noshow_btn = (Button) findViewById(R.id.noshow_btn);
		close_btn.setOnClickListener(close_b_listener);
		noshow_btn.setOnClickListener(noshow_b_listener);
		
		
        // A plain WebViewClient keeps navigation inside this WebView.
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

		JSONObject dataJson = null;
		String m = "";
		String s_date = "";
		String e_date = "";
		
		try {
			dataJson = new JSONObject(message);
			m = dataJson.getString("message");
			HandonLog.d(LOG_TAG, "start_date:"+dataJson.getString("start_date")+",end_date:"+dataJson.getString("end_date"));
			// Replacing T and keeping the first 19 characters turns a value shaped like
			// yyyy-MM-ddTHH:mm:ss.SSSZ into yyyy-MM-dd HH:mm:ss. A string shorter than 19
			// characters throws StringIndexOutOfBoundsException, which the JSONException handler
			// does not catch.
			s_date = dataJson.getString("start_date").replace("T", " ").substring(0,19);
			e_date = dataJson.getString("end_date").replace("T", " ").substring(0,19);
			HandonLog.d(LOG_TAG,"s_date:"+s_date+",e_date:"+e_date);
		} catch (JSONException e) {
			// m is assigned before the log line reads both dates, so a missing date keeps the
			// message but leaves both dates empty. Unparsable JSON leaves all three empty.
			e.printStackTrace();
		}
		
		// Each value goes through TextUtils.htmlEncode before it enters the markup, so characters
		// such as < in the message show as text.
		String content = "<html><head><title>Server Maintenance</title></head>" + 
				"<body><br><h1>SERVER MAINTENANCE</h1>The Server is currently undergoing maintenance." + 
				"<br>Please try again after maintenance completed.<br><br><h3> Server maintenance time</h3>" + 
				"start : "+TextUtils.htmlEncode(s_date)+"(UTC)<br>end : "+TextUtils.htmlEncode(e_date)+"(UTC)<br>content : "+TextUtils.htmlEncode(m)+"</body></html>"; 
		
        mWebView.loadData(content,"text/html","UTF-8");
        
    }
}
