/*
 * Sends one report record to the server as a UTF-8 form POST to RESOURCE_ROOT_URL plus
 * ACTION_ADD_PERTOL_REPORT and delivers the reply both as the return value and through an optional
 * callback. All field values are fixed at construction; run only calls upLoadData, so start
 * uploads on this thread while a direct call blocks the caller. The reply is the body on HTTP 200,
 * the "-2" sentinel on an IOException, and null for any other status.
 */
package com.bellevan.httpDetail;

import android.net.ParseException;
import android.util.Log;

import com.bellevan.Util.HttpInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 该类用于 负责上传本地 数据 至remote server 
 * 使用方法；需要提交的数据通过构造函数提供
 * 	1.调用start()在新线程中上传，或直接调用 upLoadData()
 *  2.得的返回值为Server Back 值，判断远程服务器是否接收到数据
 * 
 */

public class HttpServiceUpLoadData extends Thread{
	
	public static String TAG="HttpServiceUpLoadData";
	
	public static String  twoHyphens="--";
	public static String  boundary="*****"; 
	public static String  end="\r\n";
	
	/**
	 * Same value as the sentinel in HttpServiceHandler, so callers can test replies from both the
	 * same way.
	 */
	private static final String HTTP_CONNECT_TIMEOUT="-2";       // 连接超时的返回值 
	private static final int HTTP_RESPONSE_VALUE=200;            // Http协议返回值
	private static final int HANDLER_SO_TIMEOUT = 5000;          // HTTP 超时时间
	private static final int HANDLER_CONNECTION_TIMEOUT = 5000;  
	
	private String random_id=null;
	private Integer user_id=null;
	private String user_name=null;
	private String unit_name=null;
	private Integer layer_id=null;
	private Integer location_id=null;
	private Integer safe=null;
	private String z_conmmon=null;
	
	private HttpPost httpPost=null;                                    // http请求
	private HttpResponse httpResponse=null;                            // http返回
	
	/**
	 * Volatile so that a callback registered from another thread after start is seen by the upload
	 * thread when it reaches the callback check.
	 */
	private volatile reportInterface rInterface=null;
	
	/**
	 * CallBack runs on whichever thread ran upLoadData; after start that is this worker thread,
	 * not the UI thread.
	 */
	public interface reportInterface{
		public void CallBack(String serverBackData);
	}
	
	public HttpServiceUpLoadData(String random_id,Integer user_id,String user_name,String unit_name,
								 Integer layer_id,Integer location_id,Integer safe,String z_conmmon){
		this.random_id=random_id;
		this.user_id=user_id;
		this.user_name=user_name;
		this.unit_name=unit_name;
		this.layer_id=layer_id;
		this.location_id=location_id;
		this.safe=safe;
		this.z_conmmon=z_conmmon;
	}
	
	public void SetOnCallBack(reportInterface rf){
		this.rInterface=rf;
	}
	
	public void run(){
		upLoadData();
	}
	
	public String upLoadData(){
		Log.i(TAG, "into Http service upload data!");
		String ServerBackData=null;
		String appendURL=HttpInfo.RESOURCE_ROOT_URL + HttpInfo.ACTION_ADD_PERTOL_REPORT;
		
		HttpClient mDataClient=new DefaultHttpClient();
		
		mDataClient.getParams().setParameter("http.connection.timeout",HANDLER_CONNECTION_TIMEOUT);
		mDataClient.getParams().setParameter("http.socket.timeout",HANDLER_SO_TIMEOUT);
		

		List<NameValuePair> params=new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("random_id", random_id));
		// Every Integer field must be non-null: toString on a null one throws
		// NullPointerException, which is not caught, so the upload ends before any request or
		// callback.
		params.add(new BasicNameValuePair("user_id", user_id.toString()));
		params.add(new BasicNameValuePair("user_name", user_name));
		params.add(new BasicNameValuePair("unit_name", unit_name));
		params.add(new BasicNameValuePair("layer_id", layer_id.toString()));
		params.add(new BasicNameValuePair("location_id", location_id.toString()));
		params.add(new BasicNameValuePair("safe", safe.toString()));
		params.add(new BasicNameValuePair("z_conmmon", z_conmmon));
		httpPost=new HttpPost(appendURL);//httpPost对象
		
		try {
			// No separate ClientProtocolException catch exists here, so protocol errors fall into
			// the IOException branch and also yield the "-2" sentinel.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httpResponse=mDataClient.execute(httpPost);			
			// Any status other than 200 leaves the reply null without reading the body.
			if(httpResponse.getStatusLine().getStatusCode() == HTTP_RESPONSE_VALUE){
		    	
		    	/**
		    	 * 连接成功，获取JSON信息
		    	 */
				ServerBackData=EntityUtils.toString(httpResponse.getEntity(),"UTF-8");	
		    }
			
		} catch (android.net.ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			ServerBackData=HTTP_CONNECT_TIMEOUT;
			Log.i(TAG, " upLoadData connect timeout!");
		}
		//进行回调，将数据传给监听者
		if(rInterface!=null)
		   rInterface.CallBack(ServerBackData);
		return ServerBackData;
	}
}
