/*
 * Posts form parameters to a URL made of HttpInfo.RESOURCE_ROOT_URL plus an action string and
 * returns the reply body as text. requeseRemoteData sends the params list with 5-second connect
 * and socket timeouts; on HTTP 200 it passes the response to getDataFromRemoteServer, which reads
 * the body and, through jsonDataToObjectHandler, builds a new HttpServiceJsonToBean that the
 * caller then reads with getServiceJsonToBean. Params must be set before the request call, and the
 * converter is replaced each time a 200 body is read. Image and report uploads are handed to
 * separate upload threads.
 */
package com.bellevan.httpDetail;

import android.annotation.SuppressLint;
import android.os.StrictMode;
import android.util.Log;

import com.bellevan.Util.HttpInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 功能         负责连接远程服务器的工作
 * 功能支持 ：1. 需要发送的数据param     请求参数
 *           2. 需要的数据类型  action
 * 使用方法 ：
 * 		   1. 先创建HttpServiceHandler对象
 * 		   2. 调用requeseRemoteData（）函数
 * 		   3. 处理返回的结果 ---JSON数据 或 错误信息
 *         4. 使用getServiceJsonToBean() 获取相应的Bean
 */

public class HttpServiceHandler {
	public static String TAG="HttpServiceHandler";
	private static final int HANDLER_SO_TIMEOUT = 5000;//HTTP 超时时间
	private static final int HANDLER_CONNECTION_TIMEOUT = 5000;
	private static final int HTTP_RESPONSE_VALUE=200;             // Http协议返回值
	/**
	 * Returned in place of a body when the request ends in an IOException, letting callers tell a
	 * network failure from a non-200 status or an encoding or protocol error, which all return
	 * null.
	 */
	private static final String HTTP_CONNECT_TIMEOUT="-2";       // 连接超时的返回值 
	
	private HttpPost httpPost=null;                                    // http请求
	private HttpResponse httpResponse=null;                            // http返回
	private List<NameValuePair> params=new ArrayList<NameValuePair>(); // 请求参数
	private String jsonData=null;                                      // 返回得到的JSON格式数据
	private JSONObject jsonObject=null;                                // JSON对象
	private HttpServiceJsonToBean httpServiceJsonToBean=null;          // 负责对请求到的数据进行转换
	private HttpServiceUpLoadImage httpServiceUpLoadImage=null;        // 上传图片
	
	/**
	 * Each construction replaces the calling thread's StrictMode policy (disk reads, writes and
	 * network are detected and only logged) and the process-wide VM policy (a leaked SQLite object
	 * is logged and then ends the process), so creating a handler changes StrictMode for other
	 * code as well.
	 */
	@SuppressLint("NewApi")
	public HttpServiceHandler(){
		Log.i(TAG, "into Http service Handler!");
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
								   .detectNetwork().penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog()
								.penaltyDeath().build());

	}
	
	
	
	public HttpPost getHttpPost() {
		return httpPost;
	}

	public HttpServiceJsonToBean getServiceJsonToBean(){
		return httpServiceJsonToBean;
	}
	
	public void setHttpPost(HttpPost httpPost) {
		this.httpPost = httpPost;
	}

	public HttpResponse getHttpResponse() {
		return httpResponse;
	}

	public void setHttpResponse(HttpResponse httpResponse) {
		this.httpResponse = httpResponse;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public List<NameValuePair> getParams() {
		return params;
	}

	public void setParams(List<NameValuePair> params) {
		this.params = params;
	}

	public String getJsonData() {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	/**
	 * Only the login action is parsed; for any other action the new converter holds just a fresh,
	 * unfilled SubwayUserInfo, and the previous converter is dropped either way. A null action
	 * throws NullPointerException here.
	 */
	public void jsonDataToObjectHandler(String jsonData, String action){
		Log.i(TAG, "begin to change json data to diffrent object according Action!");
		httpServiceJsonToBean=new HttpServiceJsonToBean();
		
		if(action.equals(HttpInfo.ACTION_USER_LOGIN))
			httpServiceJsonToBean.jsonToSubwayUserInfo(jsonData);
		
	}
	
	
	public String requeseRemoteData(String action){
		Log.i(TAG, "into requeseRemoteData!");
		String remoteJsonData=null;
		String remoteURL=HttpInfo.RESOURCE_ROOT_URL + action;
		
		
		httpPost=new HttpPost(remoteURL);//httpPost对象
		// A new client is built on every call, so the timeout settings below apply to this request
		// only.
		HttpClient mHandlerClient=new DefaultHttpClient(); 
		
		// Both values are milliseconds under the raw HttpClient parameter names; a connect or read
		// that stalls for about 5 seconds ends in a timeout exception, which is an IOException and
		// so yields the sentinel.
		mHandlerClient.getParams().setParameter("http.connection.timeout",HANDLER_CONNECTION_TIMEOUT);
		mHandlerClient.getParams().setParameter("http.socket.timeout",HANDLER_SO_TIMEOUT);
		
		try {
			// Encodes whatever list setParams last supplied, or the empty default, as a UTF-8 form
			// body.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httpResponse=mHandlerClient.execute(httpPost);
		    // Any other status leaves the result null without reading the body.
		    if(httpResponse.getStatusLine().getStatusCode() == HTTP_RESPONSE_VALUE){
		    	
		    	/**
		    	 * 连接成功，获取JSON信息
		    	 */
		    	remoteJsonData=getDataFromRemoteServer(httpResponse,action);
		    }
		} catch (UnsupportedEncodingException e1) {
			Log.e(TAG, "into requeseRemoteData !--- UnsupportedEncodingException");
		}catch (ClientProtocolException e) {
			// ClientProtocolException is itself an IOException but is caught first, so protocol
			// errors return null rather than the timeout sentinel.
			Log.e(TAG, "into requeseRemoteData !--- ClientProtocolException");
		}catch (IOException e) {
			remoteJsonData=HTTP_CONNECT_TIMEOUT;
			Log.e(TAG, "into requeseRemoteData !--- IOException");
		}
		return remoteJsonData;
	}
	
	public String getDataFromRemoteServer(HttpResponse httpResponse,String action) {
		String remoteJsonData=null;
		try {
			// Reads the whole entity as UTF-8; if reading fails the method returns null and no
			// bean conversion runs.
			remoteJsonData=EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
			Log.i(TAG,"get remote data JSON begin == "+remoteJsonData+" == end");
			jsonDataToObjectHandler(remoteJsonData,action);//将数据转换为Bean（可按照类别）
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		return remoteJsonData;
	}
	
	
	
	/**
	 * Starts the image upload on its own thread and returns at once with the file path passed in,
	 * not the server reply; no callback is registered and the upload thread is not exposed through
	 * any getter here.
	 */
	public String upLoadLocalImage(String upLoadFile,String random_id,String affix_common){
		Log.i(TAG, "begin to load local image to remote server!");
		httpServiceUpLoadImage=new HttpServiceUpLoadImage( upLoadFile, random_id, affix_common);
		httpServiceUpLoadImage.start();		
		return upLoadFile;
	}

	/**
	 * Returns the thread after it has started, so a callback set through SetOnCallBack is only
	 * called if it is registered before upLoadData reaches its callback check.
	 */
	public HttpServiceUpLoadData upLoadLocalData(String random_id,Integer user_id,String user_name,String unit_name,
							   				   Integer layer_id,Integer location_id,Integer safe,String z_conmmon){
		Log.i(TAG, "begin to load local data to remote server!");
		HttpServiceUpLoadData httpServiceUpLoadData=new HttpServiceUpLoadData(random_id,user_id,user_name,unit_name,
				layer_id,location_id,safe,z_conmmon);	
		httpServiceUpLoadData.start();
		return httpServiceUpLoadData;
	}
		
}
