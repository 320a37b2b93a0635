package com.bellevan.stubs;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for the handheld fundus camera (the handset): a device on this machine, at a loopback
 * address of its own. TCP port 8080 speaks the app's protocol (ints little-endian, strings
 * zero-padded): 0x1001 client info gets 0x2001, the 0x1002 patient request gets patientReply
 * (0x2002 unless a test sets another command) and, after 0x2002, the picture files of the folder
 * it is given (0x1006 PicContent, then the bytes), named /mnt/sdcard/DCIM/folder/file; an ApInfo (0x1008 AP, 0x100B ST) is recorded. Over UDP it announces
 * "HFC" + its name to port 20560 and answers a datagram on 20480 with "HFC" to that port, each
 * datagram ending in a zero byte.
 * The app reads each message with one read, so each goes in its own write, apart from the next.
 * On its own: HandsetStandIn ADDRESS NAME [PICTURE_FOLDER] (announces every two seconds).
 */
public class HandsetStandIn {

	public static final int PORT = 8080;
	public static final int APP_ANNOUNCE_PORT = 20560;
	public static final int SEARCH_PORT = 20480;
	private static final int PAUSE_MS = 150;

	private final InetAddress address;
	private final String name;
	private File pictures = null;
	private String folder = null;
	private ServerSocket server = null;
	private DatagramSocket search = null;
	private volatile Socket connection = null;

	public volatile int apCmd = 0;
	public volatile String apSsid = null;
	public volatile String apPassword = null;
	public volatile int picturesSent = 0;
	public volatile int patientReply = 0x2002;

	public HandsetStandIn(String address, String name) throws IOException {
		this.address = InetAddress.getByName(address);
		this.name = name;
	}

	/** The pictures sent after a patient request, under the handset folder name given. */
	public void setPictures(File pictures, String folder) {
		this.pictures = pictures;
		this.folder = folder;
	}

	public void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, PORT));
		search = new DatagramSocket(new InetSocketAddress(address, SEARCH_PORT));
		new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}).start();
		new Thread(new Runnable() {
			public void run() {
				answerSearches();
			}
		}).start();
	}

	private void serve() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				connection = socket;
				new Thread(new Runnable() {
					public void run() {
						try {
							talk(socket);
						} catch (IOException e) {
							// the app or the handset closed the connection
						}
					}
				}).start();
			} catch (IOException e) {
				// stopped
			}
		}
	}

	private void talk(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		byte[] head = new byte[4];
		while (true) {
			in.readFully(head);
			int cmd = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
			if (cmd == 0x1001) {
				in.readFully(new byte[20 + 32 + 32 + 32 + 32 + 4]);
				send(out, hfcInfo(0x2001));
			} else if (cmd == 0x1002) {
				in.readFully(new byte[32 + 32]);
				send(out, hfcInfo(patientReply));
				if (patientReply == 0x2002) {
					sendPictures(out);
				}
			} else if (cmd == 0x1008 || cmd == 0x100B) {
				byte[] body = new byte[20 + 32 + 32 + 32 + 32];
				in.readFully(body);
				apSsid = text(body, 0, 20);
				apPassword = text(body, 20, 32);
				apCmd = cmd;
			} else {
				throw new IOException("unknown command " + cmd);
			}
		}
	}

	private byte[] hfcInfo(int cmd) {
		ByteBuffer buffer = ByteBuffer.allocate(4 + 20 + 32 + 32 + 32 + 4).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(cmd);
		put(buffer, name, 20);
		put(buffer, address.getHostAddress(), 32);
		put(buffer, "255.255.255.0", 32);
		put(buffer, "hfc_handset_v1.0", 32);
		buffer.putInt(0);
		return buffer.array();
	}

	private void sendPictures(OutputStream out) throws IOException {
		File[] files = pictures == null ? new File[0] : pictures.listFiles();
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			byte[] bytes = read(files[i]);
			ByteBuffer header = ByteBuffer.allocate(4 + 4 + 4 + 64).order(ByteOrder.LITTLE_ENDIAN);
			header.putInt(0x1006);
			header.putInt(bytes.length);
			header.putInt(bytes.length);
			put(header, "/mnt/sdcard/DCIM/" + folder + "/" + files[i].getName(), 64);
			send(out, header.array());
			send(out, bytes);
			picturesSent++;
		}
	}

	private static void send(OutputStream out, byte[] message) throws IOException {
		out.write(message);
		out.flush();
		try {
			Thread.sleep(PAUSE_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static byte[] read(File file) throws IOException {
		byte[] bytes = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		new DataInputStream(in).readFully(bytes);
		in.close();
		return bytes;
	}

	private static void put(ByteBuffer buffer, String value, int width) {
		byte[] field = new byte[width];
		byte[] bytes = value.getBytes();
		System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, width));
		buffer.put(field);
	}

	private static String text(byte[] data, int offset, int width) {
		int end = offset;
		while (end < offset + width && data[end] != 0) {
			end++;
		}
		return new String(data, offset, end - offset);
	}

	private void answerSearches() {
		byte[] buffer = new byte[255];
		while (!search.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				search.receive(packet);
				say("HFC", packet.getAddress());
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void say(String message, InetAddress to) throws IOException {
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, 0));
		// ends in a zero byte, as the handset's datagrams do: the app reads its reused buffer up to it
		byte[] data = (message + "\0").getBytes();
		socket.send(new DatagramPacket(data, data.length, to, APP_ANNOUNCE_PORT));
		socket.close();
	}

	/** Tells the app at the given address that this handset is here. */
	public void announce(String app) throws IOException {
		say("HFC" + name, InetAddress.getByName(app));
	}

	/** Tells the app that this handset has an error. */
	public void announceError(String app) throws IOException {
		say("ERR" + name, InetAddress.getByName(app));
	}

	/** Drops the connection to the app, as a handset that is switched off. */
	public void drop() throws IOException {
		if (connection != null) {
			connection.close();
		}
	}

	public void stop() throws IOException {
		drop();
		server.close();
		search.close();
	}

	public static void main(String[] args) throws Exception {
		HandsetStandIn handset = new HandsetStandIn(args[0], args[1]);
		if (args.length > 2) {
			handset.setPictures(new File(args[2]), args[1]);
		}
		handset.start();
		System.out.println("Handset " + args[1] + " on " + args[0] + ":" + PORT);
		while (true) {
			handset.announce("127.0.0.1");
			Thread.sleep(2000);
		}
	}
}
