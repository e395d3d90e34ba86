/*
 * Sends a purchase's signed data and signature to a remote receipt-verification endpoint in the
 * background, then acts on the verdict on the main thread. doInBackground reads and removes the
 * SKU's entry in PayChecker and wraps it in JSON with game, store and device fields. It then
 * Base64-encodes the JSON as a data= form field, POSTs it, and maps the reply to a PaySet result
 * code. onPostExecute grants or rejects the product through the game view's event queue and
 * consumes coin purchases with the IAB helper. The sign data must be added to PayChecker before
 * execute, because this task removes it.
 */
package com.fensaria.greatsolitaire.util;

import android.os.AsyncTask;

import com.fensaria.greatsolitaire.GameLog;
import com.fensaria.utillity.UrlConnect;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyAsyncTask extends AsyncTask<Purchase, Void, Integer> {
	/**
	 * Task kinds. Only TASK_QUERY_ITEM changes behavior, by triggering the query-finished callback
	 * at the end of onPostExecute.
	 */
	public final static int TASK_COST = 0;
	public final static int TASK_QUERY_COIN = 1;
	public final static int TASK_QUERY_ITEM = 2;
	
	/**
	 * Set in doInBackground and read later in onPostExecute, which runs after doInBackground
	 * returns.
	 */
	private Purchase purchase;
	private int taskType;
	public VerifyAsyncTask(int taskType){
		super();
		this.taskType = taskType;
	}
	
    private class MyHostnameVerifier implements HostnameVerifier 
    { 
        @Override 
        public boolean verify(String hostname, SSLSession session) 
        { 
                return true; 
        } 
    } 

	protected Integer doInBackground(Purchase...params) {
		// Only the first purchase passed to execute is handled.
		purchase = params[0];
        boolean isGetToServer = true;
        String postData = "";
        // This is null if no entry was added for the SKU. JSONObject.put with a null value removes
        // the key, so signedData would then be missing from the request.
        String signData = PayChecker.getSignData(purchase.getSku());
        
    	String macAddr = UrlConnect.getMacAddr();
    	String dev = UrlConnect.getDeviceDetail();
    	JSONObject jsData = new JSONObject();
    	JSONObject jsIAPData = new JSONObject();
    	
		try {
			jsData.put("signedData", signData);   
			jsData.put("signature", purchase.getSignature());
			
			jsIAPData.put("gameCode", PaySet.GAME_CODE); //gameCode
			jsIAPData.put("store", Integer.toString(PaySet.STORE_CODE)); //store
			jsIAPData.put("sandbox", Integer.toString(PaySet.NOW_PAY_MODE));  //sandbox
			jsIAPData.put("userID", ""); //userID
			jsIAPData.put("macAddrs", macAddr); //macAddrs
			jsIAPData.put("devNO", Integer.toString(PaySet.PLATFORM_CODE)); //devNO
			jsIAPData.put("dev", dev); //dev
			jsIAPData.put("data", jsData); //data
			
			// Removed only after every put succeeds, so a JSON failure leaves the entry in place.
			// Once it is removed, a second task for the same SKU sends no signedData.
			PayChecker.removeSignData(purchase.getSku());
		} catch (JSONException e) {
			e.printStackTrace();
			GameLog.logDebug("pay", "json error");
		}
		
		GameLog.logDebug("pay", "json data:" + jsIAPData.toString());
		
		String jsBase64Data = "";
		try {
			String jsDataForURLEncode = jsIAPData.toString();
			jsBase64Data = jsDataForURLEncode;
			byte[] binaryData = jsBase64Data.getBytes("utf-8");
			// URL_SAFE swaps + and / for - and _. Padding and line breaks are kept, since no other
			// flags are given.
			jsBase64Data = android.util.Base64.encodeToString(binaryData, android.util.Base64.URL_SAFE);
	        postData = "data=" + jsBase64Data;
			GameLog.logDebug("pay","encode content = " + jsBase64Data);
		} catch (UnsupportedEncodingException e2) {
			GameLog.logDebug("pay", "encode content error");
			e2.printStackTrace();
		}
        
		URL httpUrl = null;
    	HttpsURLConnection httpsConn = null;
    	//HTTPS
    	if(PaySet.PAY_MODE_OFFICIAL == PaySet.NOW_PAY_MODE){
	    	try{
	    		httpUrl = new URL(PaySet.IAP_OFFICIAL_URL);
	    		GameLog.logDebug("pay", "connect normal url");
	            
	            // The cast needs an https URL. An http pay.url throws ClassCastException, which
	            // the catch below turns into a connect failure.
	            httpsConn = (HttpsURLConnection)(httpUrl).openConnection();  
	    		httpsConn.setRequestMethod("POST");
				// 60000 ms is a 60-second connect timeout. No read timeout is set.
				httpsConn.setConnectTimeout(60000);
				httpsConn.setDoOutput(true);
				httpsConn.setDoInput(true);
				httpsConn.setRequestProperty("Cookie", null);
				
				httpsConn.connect();
				
				// 輸出流
				DataOutputStream out = new DataOutputStream(httpsConn.getOutputStream());
				out.writeBytes(postData);
				out.flush();
				out.close();
	
				// 得到回應流
				InputStream inputStream = httpsConn.getInputStream();
				// The reply is decoded as Big5 here, while the other branch decodes it as UTF-8.
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "Big5"));
	
				String line = null;
	            String reLine = "";
				// Lines are joined without separators, which the JSON parse below does not need.
				while( (line = reader.readLine())!=null){
	                reLine += line;
				}
	            reader.close();
	            // getInputStream already throws for error statuses, so this check mainly flags
	            // other non-200 success codes such as 204.
	            int tempRequestCode = httpsConn.getResponseCode();
	            if(tempRequestCode != HttpsURLConnection.HTTP_OK) {
	            	isGetToServer = false;
	            }
	            // postData is reused to carry the server reply to the parsing step.
	            postData = reLine;
            
	            GameLog.logDebug("pay", "requestCode:" + tempRequestCode);
	            GameLog.logDebug("pay", "Server Response Data" + reLine);
	            
	    	}catch(Exception me){
	    		isGetToServer = false;
	    		GameLog.logDebug("pay", "iAP connect server error MESSAGE:" + me);
	    	}
    	}
    	else{
    		HttpURLConnection conn = null;
    	    try {
    			//http就用這個
    	    	httpUrl = new URL(PaySet.IAP_OFFICIAL_URL);
    			conn = (HttpURLConnection) httpUrl.openConnection();
    			// 設置連接超時時間
    			conn.setConnectTimeout(60000);
    			// 設置是否向HttpURLConnection輸出
    			conn.setDoOutput(true);
    			// 設置是否從HttpURLConnection輸入
    			conn.setDoInput(true);
    			// 設置請求方法POST或GET
    			conn.setRequestMethod("POST");
    			// Post請求不能使用緩存
    			conn.setUseCaches(false);
    			// Redirects are not followed, so a 3xx reply counts as not OK below.
    			conn.setInstanceFollowRedirects(false);
    			conn.setRequestProperty("Referer",PaySet.IAP_OFFICIAL_URL); 
    			conn.setRequestProperty("Content-Transfer-Encoding","application/x-www-form-urlencoded");
    			
    			conn.connect();
    			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	    			// 輸出流
	    			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
	    			out.writeBytes(postData);
	    			out.flush();
	    			out.close();
	    			// 得到回應流
	    			InputStream inputStream = conn.getInputStream();
	    			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
	    			String line = null;
	    	        String reLine = "";
	    			while( (line = reader.readLine())!=null){
	    	             reLine += line;
	    			}
	    	        reader.close();
	    	        postData = reLine;
	    	        GameLog.logDebug("pay","++++++++ TestHttps: postHttpToVerifyServer: reLine: " + reLine);
    			}
    			else{
    				isGetToServer = false;
    				GameLog.logDebug("pay","connect verify error");
    			}
    	    } catch (Exception e) {
    	    	isGetToServer = false;
    	    	GameLog.logDebug("pay","error: " + e.getMessage());
    	    }
    	}
        
    	// Starts as a connect failure. It is lowered to a plain failure once a reply was read, and
    	// becomes success only for status 0.
    	int resultVal = PaySet.RESULT_CONNECT_FAIL;
        if(isGetToServer){
	    	resultVal = PaySet.RESULT_FAIL;
			GameLog.logDebug("pay", "verify str:" + postData);
			JSONObject jsonItem;
			try{
				jsonItem = new JSONObject(postData);
				
				// A missing or non-integer status throws JSONException. For example, {"status":1}
				// gives RESULT_FAIL, while {} or non-JSON text gives RESULT_CONNECT_FAIL.
				int statusInt = jsonItem.getInt("status");
				
				if(statusInt == 0){
					GameLog.logDebug("pay", "cost success");
					resultVal = PaySet.RESULT_SUCCESS;
				}
				else
					GameLog.logDebug("pay", "cost fail");
			}catch(JSONException e){
				GameLog.logDebug("pay", "json error");
				resultVal = PaySet.RESULT_CONNECT_FAIL;
				e.printStackTrace();
			}
        }
        GameLog.logDebug("pay","verify result:" + resultVal);
		return resultVal;
	}
	
	protected void onPostExecute(Integer result){
		super.onPostExecute(result);
		// Any SKU containing "coin" anywhere counts as a coin, e.g. "gold_coin_100". Every other
		// SKU is an item.
		String productType = 	purchase.getSku().indexOf("coin") != -1 ? "coin" : "item";
		
		if(result == PaySet.RESULT_SUCCESS){
			GameLog.logDebug("pay", "result success");
			
			final String type = productType;
			// The grant runs on the game view's event queue. Items are also marked purchased
			// there, and the update flag is raised.
			UrlConnect.getCurActivity().getGameView().queueEvent(new Runnable() {
				@Override
				public void run() {
					UrlConnect.setBuyProduct(purchase.getSku(), type);
					if(type.equals("item")){
						UrlConnect.getCurActivity().setItemPurchased(purchase.getSku(), true);
						UrlConnect.getCurActivity().setItemUpdated(true);
					}
				}
			});
			
			// Coins are consumed after a successful grant so they can be bought again. Items are
			// not consumed, so they stay owned.
			if(productType.equals("coin")){//消耗品要由googleplay上扣除
				UrlConnect.getCurActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UrlConnect.getCurActivity().getIabHelper().consumeAsync(purchase, UrlConnect.getCurActivity().getConsumeFinishedListener());
					}
				});
			}
		}
		else if(result == PaySet.RESULT_FAIL){
			GameLog.logDebug("pay", "result fail");
			
			// On rejection a coin purchase is still consumed, here from the game view's queue
			// rather than the UI thread.
			final String type = productType;
			UrlConnect.getCurActivity().getGameView().queueEvent(new Runnable() {
				@Override
				public void run() {
					UrlConnect.setBuyCancelOrFail(purchase.getSku());
					if(type.equals("coin")){//消耗品要由googleplay上扣除
						UrlConnect.getCurActivity().getIabHelper().consumeAsync(purchase, UrlConnect.getCurActivity().getConsumeFinishedListener());
					}
				}
			});
		}
		else if(result == PaySet.RESULT_CONNECT_FAIL)
			GameLog.logDebug("pay", "result connect fail");
		// Item queries are told they finished whatever the result was.
		if(taskType == VerifyAsyncTask.TASK_QUERY_ITEM)
			UrlConnect.getCurActivity().onItemQueryFinished();
	}
}
