/*
 * Sends JSON POST requests to the platform server and returns the reply text. Each endpoint method
 * joins the base address chosen by setDebugOption with its path constant, calls httpRequest, and
 * parses the reply with JSONObject, so malformed text raises JSONException. httpRequest adds an
 * HMAC hex signature header when setPlatformServerSecretKey has set a key, and turns I/O failures
 * into a substitute error reply. receipt_validation(JSONObject) instead runs the POST on an
 * AsyncTask and leaves the result in a static field that getHttpResponse reads. The base address,
 * key and algorithm are static, so every instance shares them.
 */
package com.dortalin.platform;

import android.os.AsyncTask;

import com.dortalin.HandonLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class HandonPlatformApi {

	private static final String LOG_TAG = "HandonPlatformApi";
	
	private static final String PLATFORM_LIVE_V1 = "https://live.platform.example:8002/v1";
	private static final String PLATFORM_DEV_V1 = "https://office.platform.example:8002/v1";
	/**
	 * Empty until setDebugOption runs. While it is empty, every endpoint URL is just a path, and
	 * new URL in httpRequest throws MalformedURLException to the caller.
	 */
	private static String PLATFORM_URL = "";
		
	private static final String PLATFORM_TRACE = "/trace";
	private static final String PLATFORM_PLAYERS_GUEST_LOGIN = "/players/guest_login";
	private static final String PLATFORM_PLAYERS_LINK_SNS = "/players/link_sns";
	private static final String PLATFORM_PLAYERS_LINK_FIREBASE = "/players/link_firebase";
	private static final String PLATFORM_PLAYERS_USER_BY_SNS = "/players/user_by_sns";
	private static final String PLATFORM_PLAYERS_USER_BY_FUID = "/players/user_by_fuid";
	private static final String PLATFORM_PLAYERS_UPDATE_INFO = "/players/update_info";
	private static final String PLATFORM_PLAYERS_UPDATE_PUSH_INFO = "/players/update_push_info";
	
	private static final String PLATFORM_PURCHASES_RECEIPT_VALIDATION = "/purchases/receipt_validation";
	private static final String PLATFORM_PURCHASES_CHECK_VALIDATION = "/purchases/check_validation";
	private static final String PLATFORM_PURCHASES_GET_RECEIPT = "/purchases/get_receipt";
	private static final String PLATFORM_COUPONS_USE = "/coupons/use";
	private static final String PLATFORM_UNDER_MAINTENANCE = "/admins/under_maintenance";
	private static final String PLATFORM_MAINTENANCE = "/admins/maintenances";
	private static final String PLATFORM_CONCURRENT = "/concurrent";
	
	// Key and algorithm used to sign request bodies with an HMAC.
	static public String PlatformServerEncryptSecretKey;
	static public String PlatformServerEncryptAlgorithm;
	/**
	 * Holds the last result stored by HttpTask.onPostExecute. It stays null until the first
	 * asynchronous request finishes, and each later one overwrites it.
	 */
	private static String responseStr;
		
	/**
	 * This is an instance method, but it writes the static base address, so one call sets it for
	 * all instances and for the static httpRequest callers.
	 */
	public void setDebugOption(Boolean debug) {
		if (debug) {
			PLATFORM_URL = PLATFORM_DEV_V1;
		} else {
			PLATFORM_URL = PLATFORM_LIVE_V1;	
		}
	}
	
	/**
	 * The algorithm must be a name that both SecretKeySpec and Mac.getInstance accept, such as
	 * HmacSHA256. It is only read when the key is non-null and non-empty.
	 */
	public static void setPlatformServerSecretKey(String key, String algorithm) {
		PlatformServerEncryptSecretKey = key;
		PlatformServerEncryptAlgorithm = algorithm;
	}
	
	/**
	 * Posts Params as UTF-8 JSON and returns the whole reply body, with a 10 s connect timeout and
	 * a 15 s read timeout.
	 */
	public static String httpRequest(String Url, String Params) throws IOException {
	    // The URL is created outside the try, so a malformed URL is thrown to the caller rather
	    // than turned into the -997 reply.
	    URL obj = new URL(Url);
	    String response = "";

	    HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
	    conn.setDoOutput(true);
	    conn.setDoInput(true);
	    conn.setConnectTimeout(10000);
	    conn.setReadTimeout(15000);
	    conn.setRequestProperty("Cache-Control", "no-cache");
	    conn.setRequestProperty("Content-Type", "application/json");

		// Sign the request body with an HMAC
		if (PlatformServerEncryptSecretKey!= null && !PlatformServerEncryptSecretKey.isEmpty()) {
			try {
				// Signing errors, such as an unknown algorithm, are only printed, and the request
				// still goes out without the REQ_DATA header.
				String encryptedString = getHmacEncrypt(PlatformServerEncryptSecretKey, PlatformServerEncryptAlgorithm, Params);
				conn.setRequestProperty("REQ_DATA", encryptedString);
			  } catch (Exception e) {
				 e.printStackTrace();
			}
		}

	    try {
		    conn.setRequestMethod("POST");
		    
			conn.connect();
			OutputStream outputStream = conn.getOutputStream();
		    outputStream.write(Params.getBytes("UTF-8"));
		    outputStream.close();
	    	
		    // HttpURLConnection throws IOException here for HTTP error statuses, so those replies
		    // also take the fallback path below.
		    InputStream is = conn.getInputStream();
		    // The \A delimiter makes next() return the entire stream as one token. An empty body
		    // makes next() throw NoSuchElementException, which the IOException handler does not
		    // catch.
		    Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
			response = s.next();
			is.close();
	    } catch (IOException e) {
	    	e.getStackTrace();
	    	JSONObject responseError = new JSONObject();
	    	try {
	    		// The fallback reply is an object whose state member is a string holding ret_code
	    		// -997, so linkFirebase and linkSNS return that string and the other methods
	    		// return the wrapping object.
	    		responseError.put("state", "{ ret_code : -997, message : \"Server error\"}");
		    	response = responseError.toString();
	    	} catch (JSONException je) {
	    		je.getStackTrace();
	    	}
	    } finally {
	    	// Runs on both success and failure, so the connection is always released.
	    	conn.disconnect();
	    }
	
	    return response;
	}

	  /**
	   * Returns the HMAC of msg's UTF-8 bytes as lowercase hex, while the key bytes come from the
	   * platform default charset. An unknown algorithm name or an unusable key throws from
	   * Mac.getInstance or init.
	   */
	  public static String getHmacEncrypt(String keyString, String hmacAlgorithm, String msg) throws Exception {
		  // build the signing key from the raw key bytes
		  byte[] keyBytes = keyString.getBytes();
		  SecretKeySpec signingKey = new SecretKeySpec(keyBytes, hmacAlgorithm);

		  // get a Mac instance and initialize it with the signing key
		  Mac mac = Mac.getInstance(hmacAlgorithm);
		  mac.init(signingKey);

		  byte[] finalMsg  = msg.getBytes("UTF-8");
		  return byteArrayToHex(mac.doFinal(finalMsg));
		}

		/**
		 * Each byte becomes two lowercase hex digits, high nibble first. Byte 0x0A gives "0a", and
		 * byte -1 (0xFF) gives "ff" because the masks drop the sign extension.
		 */
		public static String byteArrayToHex(byte[] a) {
		   StringBuffer sb = new StringBuffer(a.length * 2);
		   for(byte b: a)
		      sb.append("0123456789abcdef".charAt((b & 0xF0) / 16)).append("0123456789abcdef".charAt(b & 0x0F));
		   return sb.toString();
		}

		/**
		 * Reverses byteArrayToHex by turning each pair of characters into one byte, so "0aff"
		 * yields {0x0A, (byte)0xFF}. Character.digit accepts upper or lower case letters.
		 */
		public static byte[] hexToByteArray(String s) {
		    int len = s.length();
		    byte[] data = new byte[len / 2];
		    for (int i = 0; i < len; i += 2) {
		        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
		                             + Character.digit(s.charAt(i+1), 16));
		    }
		    return data;
	   }
	
		static class Log_type {
		    int log_num;
		    int gid;
		    String player_code;
		    String country;
		    String device_id;
		    String os;
		    String os_ver;
		    String device_model;
		    String lang;
		    String store;
		    String type;
		    String adid;
		    String ip;

		    public Log_type() {}
		}
		
		/**
		 * Logs the outgoing params, then the parsed reply, and returns the reply as re-serialized
		 * by JSONObject.
		 */
		public String logTrace(String params) throws IOException, JSONException {
			HandonLog.d(LOG_TAG, "logTrace data:"+params);
			
			String response = httpRequest(PLATFORM_URL+PLATFORM_TRACE, params);
			JSONObject j_data = new JSONObject(response);
			HandonLog.d(LOG_TAG, "logTrace:"+j_data.toString());		
			
			return j_data.toString();
		}
		
		public String guestLogin(String params) throws IOException, JSONException {
			String response = httpRequest(PLATFORM_URL+PLATFORM_PLAYERS_GUEST_LOGIN, params);
			JSONObject j_data_buf = new JSONObject(response);		
			
			return j_data_buf.toString();
		}
		
		/**
		 * Returns only the state member as text, and a reply without state throws JSONException.
		 */
		public String linkFirebase(String params) throws IOException, JSONException {
			String response = httpRequest(PLATFORM_URL+PLATFORM_PLAYERS_LINK_FIREBASE, params);
			JSONObject j_data = new JSONObject(response);
			return j_data.get("state").toString();
		}
		
		public String linkSNS(String params) throws IOException, JSONException {
			String response = httpRequest(PLATFORM_URL+PLATFORM_PLAYERS_LINK_SNS, params);
			JSONObject j_data = new JSONObject(response);
			return j_data.get("state").toString();
		}
		
		/**
		 * Parses the reply only so that malformed text throws JSONException, then logs and returns
		 * the raw string unchanged.
		 */
		public String userBySns(String params) throws IOException, JSONException {
			String response = httpRequest(PLATFORM_URL+PLATFORM_PLAYERS_USER_BY_SNS, params);
			JSONObject j_data_buf = new JSONObject(response);
			HandonLog.d(LOG_TAG,response);		
			return response;
		}
		
		public String userByFuid(String params) throws IOException, JSONException {
			String response = httpRequest(PLATFORM_URL+PLATFORM_PLAYERS_USER_BY_FUID, params);
			JSONObject j_data_buf = new JSONObject(response);
			HandonLog.d(LOG_TAG,response);
			return response;
		}
		
		/**
		 * Returns at once while the POST runs on a background AsyncTask. Its body later lands in
		 * responseStr and can be read through getHttpResponse, but nothing here tells the caller
		 * when that has happened.
		 */
		public void receipt_validation(JSONObject data) throws IOException, JSONException {
			HttpTask httptask = new HttpTask();
			httptask.execute(PLATFORM_URL+PLATFORM_PURCHASES_RECEIPT_VALIDATION,data.toString());
		}
		
		/**
		 * Synchronous overload for the same endpoint. It goes through httpRequest, so the request
		 * is signed when a key is set.
		 */
		public String receipt_validation(String params) throws IOException, JSONException {
			String response = httpRequest(PLATFORM_URL+PLATFORM_PURCHASES_RECEIPT_VALIDATION,params);
			JSONObject j_data_buf = new JSONObject(response);
			return j_data_buf.toString();
		}
		
		public String check_validation(String params) throws IOException, JSONException {
			String response = httpRequest(PLATFORM_URL+PLATFORM_PURCHASES_CHECK_VALIDATION, params);
			JSONObject j_data_buf = new JSONObject(response);
			return j_data_buf.toString();
		}
		
		public String couponUse(String params) throws IOException, JSONException {
			String response = httpRequest(PLATFORM_URL+PLATFORM_COUPONS_USE, params);
			JSONObject j_data = new JSONObject(response);
			return j_data.toString();
		}

		public String concurrentUser(String params) throws IOException, JSONException {
			String response = httpRequest(PLATFORM_URL+PLATFORM_CONCURRENT, params);
			JSONObject j_data = new JSONObject(response);
			return j_data.toString();
		}
		
		public String updateInfo(String params) throws IOException, JSONException {
			String response = httpRequest(PLATFORM_URL+PLATFORM_PLAYERS_UPDATE_INFO, params);
			JSONObject j_data = new JSONObject(response);
			return j_data.toString();
		}
		
		public String updatePushInfo(String params) throws IOException, JSONException {
			String response = httpRequest(PLATFORM_URL+PLATFORM_PLAYERS_UPDATE_PUSH_INFO, params);
			JSONObject j_data = new JSONObject(response);
			return j_data.toString();
		}
		
		
		public String getReceipt(String params) throws IOException, JSONException {
			String response = httpRequest(PLATFORM_URL+PLATFORM_PURCHASES_GET_RECEIPT, params);
			JSONObject j_data = new JSONObject(response);		
			return j_data.toString();
		}
		
		public String getMaintenance(String params) throws IOException, JSONException {
			String response = httpRequest(PLATFORM_URL+PLATFORM_UNDER_MAINTENANCE, params);
			// parsed only to reject a malformed response; the raw text is returned
			JSONObject j_data = new JSONObject(response);		
			return response;
		}

		/**
		 * Posts to the maintenances path, not the under_maintenance path that getMaintenance uses,
		 * and returns the parsed object itself.
		 */
		public JSONObject getMaintenanceObject(String params) throws IOException, JSONException {
			String response = httpRequest(PLATFORM_URL+PLATFORM_MAINTENANCE, params);
			JSONObject j_data = new JSONObject(response);		
			return j_data;
		}
		
		
		public static void setHttpResponse(String res){
			responseStr = res;
		}
		
		/**
		 * Returns null until some HttpTask has completed.
		 */
		public static String getHttpResponse(){
			return responseStr;
		}
		
		/**
		 * Non-static inner task, so it holds a reference to the enclosing HandonPlatformApi. It
		 * takes the URL in params[0] and the body in params[1].
		 */
		class HttpTask extends AsyncTask<String, String, String> {
			@Override
			protected void onPostExecute(String result) {
				// onPostExecute runs on the main thread after doInBackground returns, so
				// responseStr is written there.
				super.onPostExecute(result);
				HandonLog.d(LOG_TAG,"HttpTask:"+result);
			
				setHttpResponse(result);
			}
		 
			@Override
			protected String doInBackground(String... params) {
				// Stays empty when data is null or an exception is caught. Unlike httpRequest,
				// this path sends no REQ_DATA header and builds no -997 fallback reply.
				String result = "";
				HandonLog.d(LOG_TAG,params.toString());
				HttpURLConnection urlConnection = null;
				try {
					URL requestUrl = new URL(params[0]);
					String data = params[1];
		 
					urlConnection = (HttpURLConnection) requestUrl.openConnection();
					urlConnection.setRequestMethod("POST");
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.setConnectTimeout(10000);
					urlConnection.setReadTimeout(15000);
					urlConnection.setRequestProperty("Content-Type", "application/json");
		 
					// With a null body nothing is written or read, and the task reports an empty
					// result.
					if (data != null) {
						OutputStream outputStream = urlConnection.getOutputStream();
						outputStream.write(data.getBytes("UTF-8"));
						outputStream.close();
				    	
						InputStream is = urlConnection.getInputStream();
						Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
						result = s.next();
						is.close();
					}
					int responseStatusCode = urlConnection.getResponseCode();
		 
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				} finally {
					if (urlConnection != null) urlConnection.disconnect();
				}
		 
				return result;
			}
		}
}
