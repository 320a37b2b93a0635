/*
 * Holds one TCP connection to a server through a lazily created singleton and static streams. It
 * sends raw bytes, reads replies and saves picture files under MicroHfcUtil.DIRECTORY. Call init
 * before send, receive or receiveImg, because they use the streams init opens. close shuts the
 * streams and the socket and clears connected. receiveImg reports progress to a Handler as
 * messages whose bundle holds an "action" string.
 */
package com.bellevan.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bellevan.Util.MicroHfcUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Client {
	//记录处理类的Tag,主要用于记录
	public static String TAG = Client.class.getSimpleName();

	//Socket的输出流
	public static DataOutputStream out = null;
	
	//Socket的输入流
	public static volatile DataInputStream in = null;
	
	/**
	 * Cleared by close and never set to true in this class.
	 */
	public static boolean connected = false;
	
	//单例对象
	private static Client client = null;
	
	//Socket类
	private Socket socket = null;

	private Context context = null;
	
	//首次调用时创建单例对象
	public static Client getInstance() {
		if (client == null) {
			client = new Client();
		}
		return client; 
	}
	
	//创建保存目录并连接服务器
	public boolean init(Context context,String serverIp, int port) {
		Log.d(TAG,"Client init");
		this.context = context;
		boolean res = true;
		try {
			File savePath = new File(MicroHfcUtil.DIRECTORY);
			
			if (!savePath.exists()) {
				savePath.mkdirs();
			}
			
			InetSocketAddress socketAddress = new InetSocketAddress(serverIp, port);
			socket = new Socket();
			// The connection attempt gives up after 3000 ms. Any failure, including in the
			// directory step, makes init return false.
			socket.connect(socketAddress, 3000);
			out = new DataOutputStream(socket.getOutputStream());
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		
		} catch (Exception e) {
			res = false;
			Log.e(TAG,"Client init Exception");
		}
		
		return res;
	}
	
	public void send(byte[] data) {
		Log.d(TAG,"Client send");
		try {
			out.write(data);
			out.flush();
			
		} catch (Exception e) {
			Log.e(TAG,"Client send Exception");
		}
	}
	
	public byte[] receive() {
		Log.d(TAG,"Client receive");
		// The returned array is always 1024 bytes long, however many were read, and the byte count
		// is not passed back. null means there was no stream, the stream ended or an error
		// occurred.
		byte[] buff = new byte[1024];
		int len = -1;
		
		try {
			if (in != null) {
				len = in.read(buff);
			}
			
			if (len == -1) {
				buff = null;
			} 
		} catch (Exception e) {
			Log.e(TAG,"Client receive Exception");
			buff = null;
		}
		
		return buff;
	}
	
	public void receiveImg(PicContent img, Handler handler, String folderName) {
		Log.d(TAG,"Client receiveImg ");

		// The picture name is a slash-separated path. Its sixth segment is the file name, and its
		// fifth is the folder used when folderName is null.
		String savePath = img.getPicName();
		String[] saveString = savePath.split("/");
		savePath = saveString[5];

		byte[] recvData = new byte[1024]; 
		int len = 0;
		int dataLen = 0;
		int picLen = img.getPicSize();
		
		DataOutputStream fileOut = null;
		File file = null;
		
		try {
			if (folderName == null) {
				folderName = saveString[4];
			}
			
			File saveFolder = new File(MicroHfcUtil.DIRECTORY + "/" + folderName);
			File target = new File(saveFolder, savePath);
			// Canonical paths are compared so that a name containing ".." or a link cannot place
			// the file outside the save directory or the chosen folder.
			if (!isWithinDirectory(new File(MicroHfcUtil.DIRECTORY), saveFolder)
					|| !isWithinDirectory(saveFolder, target)) {
				throw new IOException("Invalid picture path: " + img.getPicName());
			}
			if (!saveFolder.exists()) {
				saveFolder.mkdirs();
			}
			file = target;
			try {
				fileOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 1024*1024));
			} catch (Exception e) {
				Log.e(TAG,"receiveImg Client init Exception");
			}
			
			sendMessage(handler, "begin");
			// Reads exactly picSize bytes, at most 1024 at a time. For example, 2500 bytes can
			// arrive as 1024, 1024 and 452.
			do {
				len = -1;
				if (in != null) {
					len = in.read(recvData, 0, Math.min(recvData.length, picLen - dataLen));
				}
	
				fileOut.write(recvData, 0, len);
				dataLen += len;
			} while (dataLen != picLen);
			
			fileOut.flush();
			fileOut.close();
			fileOut = null;
			
			// Asks the media scanner to index the new file so gallery apps can see it.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(file);
			intent.setData(uri);
			context.sendBroadcast(intent);
			sendMessage(handler, "end");
			sendMessage(handler, "refresh");
		} catch (Exception e) {
			Log.e(TAG,"Client receiveImg catch Exception");
		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					Log.e(TAG,"Client receiveImg finally Exception");
				}
			}
			// Any shortfall, whether from an error or an early stop, deletes the partial file and
			// reports "disconnect".
			if (dataLen != picLen) {
				if (file != null) {
					file.delete();
				}
				sendMessage(handler, "disconnect");
			}
			recvData = null;
		}
		
		
	}
	
	private static boolean isWithinDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath)) {
			return true;
		}
		// Adding the separator keeps "/a/bc" from counting as inside "/a/b".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}
	
	public void close() {
		Log.d(TAG,"Client close");
		connected = false;
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.flush();
				out.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			Log.e(TAG,"Client close Exception");
		}
	}
	
	/**
	 * Each message carries only a bundle with the "action" key; what stays at 0.
	 */
	public void sendMessage(Handler handler, String action) {
		Log.d(TAG,"Client sendMessage -- action = " + action);
		Bundle bundle = new Bundle(); 
		Message msg = new Message();
		bundle.putString("action", action); 
		msg.setData(bundle);
		handler.sendMessage(msg); 
	}
	
}
