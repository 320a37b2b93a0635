/*
 * Patient request with a 68-byte layout: a little-endian cmd int, then name and id as zero-padded
 * 32-byte strings.
 */
package com.bellevan.wifi;

public class ReqPatientInfo extends NetworkDataTransObject {
	
	public int cmd = 0;
	
	public String name = null;
	
	public String id = null;
	
	public ReqPatientInfo() {init();}
	
	public ReqPatientInfo(int cmd, String name, String id)
	{
		this.cmd = cmd;
		this.name = name;
		this.id = id;
		init();
	}
	
	void init()
	{
		size.put("cmd", 4);
		size.put("name", 32);
		size.put("id", 32);
	
		sort.add("cmd");
		sort.add("name");
		sort.add("id");
		
		length = 4+32+32;
	}
}
