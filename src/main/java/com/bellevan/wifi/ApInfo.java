/*
 * Access-point settings laid out as fixed-width fields on NetworkDataTransObject. init records
 * each field's byte width and order, giving a 152-byte record (4 + 20 + 4 x 32).
 */
package com.bellevan.wifi;

public class ApInfo extends NetworkDataTransObject {
	
	public int cmd = 0;
	public String ssid = null;
	public String password = null;
	public String ip = null;
	public String netmask = null;
	public String gw = null;
	
	public ApInfo() {
		init();
	}

	public ApInfo(int cmd, String ssid, String password, String ip,
			String netmask, String gw) {
		
		this.cmd = cmd;
		this.ssid = ssid;
		this.password = password;
		this.ip = ip;
		this.netmask = netmask;
		this.gw = gw;
		
		init();
	}
	
	/**
	 * Both constructors call this, so every instance gets the same widths and order. Each name
	 * goes once into size and once into sort.
	 */
	void init() {
		size.put("cmd", 4);
		size.put("ssid", 20);
		size.put("password", 32);
		size.put("ip", 32);
		size.put("netmask", 32);
		size.put("gw", 32);
		
		sort.add("cmd");
		sort.add("ssid");
		sort.add("password");
		sort.add("ip");
		sort.add("netmask");
		sort.add("gw");
		
		length = 4 + 20 + 32 + 32 + 32 + 32;
	}
}
