/*
 * Holds one user's identity and permission data: numeric user and layer ids, names for the user,
 * layer, role and unit, an operate-power string and a list of LinePower entries. Each field has a
 * plain getter and setter with no validation, and every field starts as null except the list.
 */
package com.bellevan.httpInfo;

import java.util.ArrayList;

public class SubwayUserInfo {
	private Integer layer_id = null;
	private String layer_name = null;
	private ArrayList<LinePower> line_power = null;
	private String operate_power = null;
	private String role_name = null;
	private String unit_name = null;
	private Integer user_id = null;
	private String user_name = null;
	
	/**
	 * The list starts empty, so getLine_power() returns a list that callers can add to at once; it
	 * becomes null only if setLine_power(null) is called later.
	 */
	public SubwayUserInfo(){
		setLine_power(new ArrayList<LinePower>());
	}
	public Integer getLayer_id() {
		return layer_id;
	}
	public void setLayer_id(Integer layer_id) {
		this.layer_id = layer_id;
	}
	public String getLayer_name() {
		return layer_name;
	}
	public void setLayer_name(String layer_name) {
		this.layer_name = layer_name;
	}
	public ArrayList<LinePower> getLine_power() {
		return line_power;
	}
	public void setLine_power(ArrayList<LinePower> line_power) {
		this.line_power = line_power;
	}
	public String getRole_name() {
		return role_name;
	}
	public void setRole_name(String role_name) {
		this.role_name = role_name;
	}
	public String getUnit_name() {
		return unit_name;
	}
	public void setUnit_name(String unit_name) {
		this.unit_name = unit_name;
	}
	public Integer getUser_id() {
		return user_id;
	}
	public void setUser_id(Integer user_id) {
		this.user_id = user_id;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public String getOperate_power() {
		return operate_power;
	}
	public void setOperate_power(String operate_power) {
		this.operate_power = operate_power;
	}
	

}
