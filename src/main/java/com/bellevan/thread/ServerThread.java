/*
 * Opens a TCP listener on port 2222 at the device's current Wi-Fi address. Each accepted
 * connection gets its own GT202ProcessorThread, and all of them share the same Handler. Once
 * listening, the Handler receives what=0 with "ip:2222". If binding fails it receives what=1 with
 * the same text, and the thread ends.
 */
package com.bellevan.thread;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerThread implements Runnable {
	
	public static String TAG = ServerThread.class.getSimpleName();
	
	private Handler mainHandler = null;
	private ServerSocket serverSocket = null;
	private Context context = null;
	
	public ServerThread(Context context, Handler handler) {
		this.context = context;
		mainHandler = handler;
	}
	
	/**
	 * Returns null until run has bound the socket, and stays null if binding failed.
	 */
	public ServerSocket getServerSocket() {
		return this.serverSocket;
	}
	
	@Override
	public void run() {
		String ipAddr = "";
		Log.d(TAG,"ServerThread run begin");
		try{
			WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();

            ipAddr = Formatter.formatIpAddress(ip);
			
			InetAddress serverAddr = InetAddress.getByName(ipAddr);
			// Allows a backlog of up to 10 pending connections.
			serverSocket = new ServerSocket(2222, 10, serverAddr);
			
			String connectedAdd = ipAddr + ":" + 2222;
			Message message = mainHandler.obtainMessage(0,connectedAdd);
			mainHandler.sendMessage(message);
		} catch (IOException e) {
			String connectedAdd = ipAddr + ":" + 2222;
			Message message = mainHandler.obtainMessage(1,connectedAdd);
			Log.e(TAG,"ServerThread run failed");
			mainHandler.sendMessage(message);
			return;
		}
		
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Log.d(TAG,"ServerThread run in while");
				// Blocks until a client connects. Each client runs on a new thread that is not
				// tracked here, so this loop goes straight back to accepting.
				Socket clientSocket = serverSocket.accept();
				Message message = mainHandler.obtainMessage(5,
						"Client connected!");
				mainHandler.sendMessage(message);
				
				Log.d(TAG,"GT202ProcessorThread run");
				GT202ProcessorThread processThread = new GT202ProcessorThread(clientSocket, mainHandler);
				new Thread(processThread).start();
				
			}catch (IOException e) {
				Log.e(TAG,"GT202ProcessorThread run exception");
			}
		}
	}

}
