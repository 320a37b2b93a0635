/*
 * Picture message with a 76-byte layout: cmd, picSize and contentSize as little-endian ints, then
 * a 64-byte picName. picContent has width 0, so it adds nothing to the serialized data.
 */
package com.bellevan.wifi;

public class PicContent extends NetworkDataTransObject {
	
	public int cmd = 0;
	
	public int picSize = 0;
	
	public int contentSize = 0;
	
	public String picName = null;
	
	public String picContent = null;
	
	public PicContent() {init();}
	
	public PicContent(int cmd, String picName, int picSize)
	{
		this.cmd = cmd;
		this.picName = picName;
		this.picSize = picSize;
		init();
	}
	
	public int getCmd() { 
		return cmd; 
	} 
	
	public int getPicSize() { 
		return picSize; 
	} 
	
	public String getPicName() { 
		return picName; 
	} 
	
	/**
	 * MD5 has a width but no declared field, so serialize and unSerialize skip it without moving
	 * the offset.
	 */
	void init()
	{
		size.put("cmd", 4);
		size.put("picSize", 4);
		size.put("contentSize", 4);
		size.put("picName", 64);
		size.put("MD5", 32);
		size.put("picContent", 0);
	
		sort.add("cmd");
		sort.add("picSize");
		sort.add("contentSize");
		sort.add("picName");
		sort.add("MD5");
		sort.add("picContent");
		
		length = 4+4+4+64;
	}

}
