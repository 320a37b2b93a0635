/*
 * Uploads one local file as a multipart/form-data POST over HttpURLConnection, with random_id and
 * the URL-encoded affix_common carried in the query string, and returns the server's reply text.
 * As with the data upload, run only calls upLoadImage, and the result goes both to the return
 * value and to an optional callback. Any exception during the upload makes the reply null.
 */
package com.bellevan.httpDetail;

import android.util.Log;

import com.bellevan.Util.HttpInfo;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 该类用于 负责上传本地图片 至remote server 
 * 使用方法；需要提交的数据通过构造函数提供
 * 	1.调用start()在新线程中上传，或直接调用 upLoadImage()
 *  2.得的返回值为Server Back 值，判断远程服务器是否接收到数据
 * 
 */

public class HttpServiceUpLoadImage extends Thread{
	public static String TAG="HttpServiceUpLoadImage";
	
	public static String  twoHyphens="--";
	/**
	 * The boundary is written after two hyphens to open the part and between two pairs of hyphens
	 * to close it, while the Content-Type header names it without hyphens, so the three strings
	 * must stay in step.
	 */
	public static String  boundary="*****"; 
	public static String  end="\r\n";
	
	/**
	 * Chunk size in bytes for copying the file into the request body.
	 */
	private static Integer BufferSize=1024;
	private static Integer connectTimout=5000;
	
	private String upLoadFile=null;
	private String random_id=null;
	private String affix_common=null;
	
	private volatile reportInterface rInterface=null;
	
	public interface reportInterface{
		public void CallBack(String serverBackData);
	}
	
	public HttpServiceUpLoadImage(String upLoadFile,String random_id,String affix_common){
		this.upLoadFile=upLoadFile;
		this.random_id=random_id;
		this.affix_common=affix_common;
	}
	
	public void SetOnCallBack(reportInterface rf){
		this.rInterface=rf;
	}
	
	public void run(){
		upLoadImage();
	}
	
	public String upLoadImage(){
		Log.i(TAG, "into Http service upload image!");
		String ServerBackData=null;
		try{
			// random_id is appended unencoded, so it must already be URL-safe; URLEncoder.encode
			// without a charset argument uses the platform default encoding.
			String appendURL=HttpInfo.RESOURCE_ROOT_URL + HttpInfo.ACTION_UPLOAD_AFFIX
							+"&random_id=" + random_id + "&affix_common="+URLEncoder.encode(affix_common);

			URL remoteURL=new URL(appendURL);
			HttpURLConnection remoteCon=(HttpURLConnection)remoteURL.openConnection();
			remoteCon.setDoInput(true);
            remoteCon.setDoOutput(true);
            remoteCon.setUseCaches(false);
            remoteCon.setRequestMethod("POST");
            // Only connecting is limited to 5000 ms; reading the reply waits as long as the
            // connection's default read timeout allows.
            remoteCon.setConnectTimeout(connectTimout);
			remoteCon.setRequestProperty("Connection", "Keep-Alive");
	        remoteCon.setRequestProperty("Charset", "UTF-8");
	        remoteCon.setRequestProperty("Content-Type",
	                        "multipart/form-data;boundary=" + boundary);

	        
	        DataOutputStream dataOPS =new DataOutputStream(remoteCon.getOutputStream());  
	        dataOPS.writeBytes(twoHyphens + boundary + end);  
			// The filename sent is the full path string passed in, not just its last segment.
			dataOPS.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""
					+ upLoadFile + "\"" + end);  
			// This blank line ends the part headers; the raw file bytes follow directly.
			dataOPS.writeBytes(end);  
			
			FileInputStream fStream=new FileInputStream(upLoadFile);
			
			byte [] buffer=new byte[BufferSize];
			int dataLength =-1;
			while((dataLength=fStream.read(buffer))!=-1){
				dataOPS.write(buffer,0,dataLength);
			}
			dataOPS.writeBytes(end);
			// Closing delimiter: "--*****--" plus CRLF, which marks the single part as the last
			// one.
			dataOPS.writeBytes(twoHyphens + boundary + twoHyphens + end); 
			
			fStream.close();
			dataOPS.flush();
			int rCRespose = remoteCon.getResponseCode();  
            // For a 4xx or 5xx status getInputStream throws and the method returns null; any other
            // non-200 status gives an empty string.
            InputStream is = remoteCon.getInputStream();  
            int ch;  
            StringBuffer sb = new StringBuffer();  
            if(rCRespose==HttpURLConnection.HTTP_OK){
	            while((ch=is.read())!=-1){  
	                // Each byte becomes one char, so only single-byte text such as ASCII comes
	                // through unchanged.
	                sb.append((char)ch);  
	            }
            }
            dataOPS.close();
            remoteCon.disconnect(); 
            ServerBackData=sb.toString(); 
		}catch (Exception e) {
			Log.e(TAG, "upLoadImage --- Exception");
		}
		
		//进行回调，将数据传给监听者
		if(rInterface!=null)
		   rInterface.CallBack(ServerBackData);
		return ServerBackData;
	}

	

}
