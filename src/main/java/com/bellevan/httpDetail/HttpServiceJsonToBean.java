/*
 * Turns a login reply in JSON into a SubwayUserInfo: top-level user, layer and role fields plus
 * one LinePower for each element of the line_power array. The instance owns one SubwayUserInfo
 * created in the constructor, and each conversion writes into that same object rather than a new
 * one.
 */
package com.bellevan.httpDetail;

import android.util.Log;

import com.bellevan.httpInfo.LinePower;
import com.bellevan.httpInfo.SubwayUserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：  JSOn转换为相应的Bean
 * 使用方法 :  初始化内部bean 调用对应的转换的方法、返回相应的bean
 * 
 */

public class HttpServiceJsonToBean {
	public static String TAG="HttpServiceJsonToBean";
	private JSONObject jsonObject=null;
	private SubwayUserInfo subwayUserInfo=null;
	
	
	public HttpServiceJsonToBean(){
		subwayUserInfo=new SubwayUserInfo();
	}
	
	public SubwayUserInfo getSubwayUserInfo() {
		return subwayUserInfo;
	}

	public void setSubwayUserInfo(SubwayUserInfo subwayUserInfo) {
		this.subwayUserInfo = subwayUserInfo;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	/**
	 * A missing key, wrong value type or malformed text stops parsing at that point and is only
	 * printed; the partly filled object is still returned, never null. line_power is fetched
	 * first, so when it is absent none of the user fields are set.
	 */
	public SubwayUserInfo jsonToSubwayUserInfo(String JsonData) {
		Log.i(TAG, "begin to decode JSON data to SubwayUserInfo Object!");
		try {
			jsonObject=new JSONObject(JsonData);
			JSONArray jsonArrayLineP=jsonObject.getJSONArray("line_power");
			subwayUserInfo.setUser_id(jsonObject.getInt("user_id")); 
			subwayUserInfo.setLayer_id(jsonObject.getInt("layer_id"));
			subwayUserInfo.setUser_name(jsonObject.getString("user_name"));
			subwayUserInfo.setUnit_name(jsonObject.getString("unit_name"));
			subwayUserInfo.setRole_name(jsonObject.getString("role_name"));
			subwayUserInfo.setLayer_name(jsonObject.getString("layer_name"));
			subwayUserInfo.setOperate_power(jsonObject.getString("operate_power"));

		// Example: a line_power array of two objects adds two LinePower entries, in array order,
		// to the list returned by getLine_power.
		for(Integer index=0;index<jsonArrayLineP.length();index++) {
				JSONObject LinePObject=jsonArrayLineP.getJSONObject(index);
				LinePower linePower=new LinePower();
				linePower.setLine_id(LinePObject.getInt("line_id"));
				linePower.setLine_name(LinePObject.getString("line_name"));
				subwayUserInfo.getLine_power().add(linePower);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return subwayUserInfo;
	}
}
