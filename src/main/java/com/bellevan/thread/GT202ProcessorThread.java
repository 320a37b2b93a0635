/*
 * Reads fixed seven-byte packets from one connected socket and reports each step to the main
 * Handler: what=5 carries log text and what=4 carries a decoded temperature as a string. A packet
 * is 0xAA, a command byte, four payload bytes and a checksum byte. A bad packet is reported and
 * skipped by throwing into the loop's own catch. Reading goes on until the stream ends, which sets
 * the interrupt flag, and then the socket is closed.
 */
package com.bellevan.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bellevan.Util.WifiThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GT202ProcessorThread implements Runnable {
	
	public static String TAG = GT202ProcessorThread.class.getSimpleName();
	
	private InputStream in = null;
	private Socket peerSocket = null;
	private Handler mainHandler = null;
	
	public GT202ProcessorThread(Socket clientSocket, Handler handler) {
		peerSocket = clientSocket;
		mainHandler = handler;
	}
	
	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				in = peerSocket.getInputStream();
				byte[] data = new byte[7];
				Log.d(TAG,"GT202ProcessorThread run");
				// Only the first byte is read here, so the preamble is checked before the rest of
				// the packet is taken.
				if (in.read(data, 0, 1) == -1) {
					Message message = mainHandler.obtainMessage(5,
							"Client disconnected!");
					mainHandler.sendMessage(message);
					
					// Setting the flag ends the while loop at its next check. This pass still
					// falls through to the preamble test.
					Thread.currentThread().interrupt();
				}
				
				if ((data[0]&0xFF) != 0xAA) {
					String preamble = "0x" + Integer.toHexString(data[0]&0xFF);
					Message message = mainHandler.obtainMessage(5,
							"Invalid Packet received, started with: " + preamble);
					mainHandler.sendMessage(message);

					throw new IOException("Invalid packet");
				}
				
				// A read that returns fewer than six bytes counts as an invalid packet.
				if (in.read(data,1,6) != 6) {
					Message message = mainHandler.obtainMessage(5,
							"Invalid Packet received: " + WifiThreadUtil.byteToHexString(data));
					mainHandler.sendMessage(message);

					throw new IOException("Invalid packet");
				}
				
				// The checksum is the low byte of the sum of bytes 0-5. For example, AA 00 01 00
				// 00 00 sums to 171, so byte 6 must be 0xAB.
				int crc = 0;
				for (int i = 0; i < 6; i++) {
					crc += data[i]&0xFF;
				}
				
				if ((crc%256) != (data[6]&0xFF)) {
					Message message = mainHandler.obtainMessage(5,
							"Invalid Packet received, CRC error: " + WifiThreadUtil.byteToHexString(data));
					mainHandler.sendMessage(message);

					throw new IOException("CRC error");
				}
				
				Message message = mainHandler.obtainMessage(5,
						"Data received: " + WifiThreadUtil.byteToHexString(data));
				mainHandler.sendMessage(message);

				ByteBuffer cmd = ByteBuffer.wrap(data);
				// Skip the preamble; the next byte selects the command.
				cmd.get();
				byte cmdType = cmd.get();
				
				switch (cmdType) {
				case 0:
					// temperature payload is little-endian
					cmd.order(ByteOrder.LITTLE_ENDIAN);
					// Reads payload bytes 2-5 in little-endian order, so 19 00 00 00 gives 25.
					int temperature = cmd.getInt();
					cmd.order(ByteOrder.BIG_ENDIAN);
					
					message = mainHandler.obtainMessage(4, Integer.toString(temperature));
					mainHandler.sendMessage(message);
					break;

				default:
					break;
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			peerSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
