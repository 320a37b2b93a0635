/*
 * Plain holder for one line's numeric id and name, filled from a login reply.
 */
package com.bellevan.httpInfo;

/**
 * One line a user may work on, from the login reply's line_power list.
 */
public class LinePower {
	private int line_id = 0;
	private String line_name = null;

	public int getLine_id() {
		return line_id;
	}
	public void setLine_id(int line_id) {
		this.line_id = line_id;
	}
	public String getLine_name() {
		return line_name;
	}
	public void setLine_name(String line_name) {
		this.line_name = line_name;
	}
}
