package com.bellevan.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the GT202 Wi-Fi module: connects to the app's temperature server (port 2222) and
 * sends 7-byte packets: 0xAA, type 0, the temperature as a little-endian int, and the sum of the
 * first six bytes mod 256.
 * On its own: Gt202StandIn ADDRESS TEMPERATURE...
 */
public class Gt202StandIn {

	public static final int PORT = 2222;
	private final Socket socket;

	public Gt202StandIn(String address) throws IOException {
		socket = new Socket(address, PORT);
	}

	public static byte[] packet(int temperature) {
		ByteBuffer buffer = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) 0xAA).put((byte) 0).putInt(temperature);
		int sum = 0;
		for (int i = 0; i < 6; i++) {
			sum += buffer.get(i) & 0xFF;
		}
		buffer.put((byte) (sum % 256));
		return buffer.array();
	}

	public void send(byte[] packet) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write(packet);
		out.flush();
	}

	public void sendTemperature(int temperature) throws IOException {
		send(packet(temperature));
	}

	/** A packet whose check byte is wrong. */
	public void sendCrcError(int temperature) throws IOException {
		byte[] packet = packet(temperature);
		packet[6]++;
		send(packet);
	}

	/** A packet that does not start with 0xAA. */
	public void sendBadPreamble(int temperature) throws IOException {
		byte[] packet = packet(temperature);
		packet[0] = 0x55;
		send(packet);
	}

	public void close() throws IOException {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		Gt202StandIn module = new Gt202StandIn(args[0]);
		for (int i = 1; i < args.length; i++) {
			module.sendTemperature(Integer.parseInt(args[i]));
			Thread.sleep(500);
		}
		module.close();
	}
}
