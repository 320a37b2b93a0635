/*
 * A record in the same fixed-width form as ClientInfo but without the password field, so init lays
 * out 124 bytes (4 + 20 + 3 x 32 + 4).
 */
package com.bellevan.wifi;

public class HFCInfo extends NetworkDataTransObject {
	
	public int cmd = 0;
	public String userName = null;
	public String ip = null;
	public String subNet = null;
	public String clientVersion = null;
	public int status = 0;
	
	
	public HFCInfo() {
		init();
	}

	/**
	 * Arguments run ip then subNet, the same order init gives to sort.
	 */
	public HFCInfo(int cmd, String userName, String ip, String subNet,
			String clientVersion, int status) {
		this.cmd = cmd;
		this.userName = userName;
		this.subNet = subNet;
		this.ip = ip;
		this.clientVersion = clientVersion;
		this.status = status;
		
		init();
	}
	
	public int getCmd() {
		return this.cmd;
	}
	
	public int getStatus() {
		return this.status;
	}
		
	/**
	 * Called by both constructors, so every instance starts with the same widths and order.
	 */
	void init() {
		size.put("cmd", 4);
		size.put("userName", 20);
		size.put("ip", 32);
		size.put("subNet", 32);
		size.put("clientVersion", 32);
		size.put("status", 4);
		
		sort.add("cmd");
		sort.add("userName");
		sort.add("ip");
		sort.add("subNet");
		sort.add("clientVersion");
		sort.add("status");
		length = 4 + 20 + 32 + 32 + 32 + 4;
	}
}
