/*
 * Holds the client request URL prefix and the method names used with it. The prefix ends in a
 * method= query parameter, so each ACTION string fits as that parameter's value, for example
 * login. None of the fields is final, so any of them can be reassigned at runtime and every later
 * read sees the new value.
 */
package com.bellevan.Util;

public class HttpInfo {
	
	/*Http 客户端请求url*/
	public static String RESOURCE_ROOT_URL = "http://203.0.113.10/aclient.do?method=";
	
	public static String ACTION_USER_LOGIN = "login";	//用户登录
	
	public static String ACTION_GET_INFO_CHANGE_COUNT = "getInfoChangeCount";	//获取服务器信息更新量
	
	public static String ACTION_GET_TRANSATION_LIST = "getTranList";	//获取事务列表
	public static String ACTION_GET_TRANSATION_DETIAL = "getTranDetail";	//获取事务详情
	/**
	 * The server method for adding a transaction is preAddTransaction, the same string the web
	 * view uses for its page.
	 */
	public static String ACTION_ADD_NEW_TRANSATION = "preAddTransaction";	//添加新事务	

	public static String ACTION_UPLOAD_MP_DATA_TO_SERVER = "uploadMpData";	//更新确诊数据到服务器
	public static String ACTION_QUERY_MP_IN_SERVER = "queryMpData";	//从服务器上获取确诊数据
	
	public static String ACTION_UPLOAD_AFFIX = "uploadAffix";	//上传附件服务器
	
	public static String ACTION_GET_PATROL_REPORT = "getPatrolReport";	//获取巡查报告
	/**
	 * The value is spelled addPetrolReport; it must match the server's method name exactly,
	 * whatever the field name says.
	 */
	public static String ACTION_ADD_PERTOL_REPORT = "addPetrolReport";	//添加巡查报告
	
	public static String ACTION_GET_OVERVIEW_INFO = "getStatInfo";	//获取概览信息

	public static String ACTION_GET_ALL_USER_INFO = "getAllUserInfo";	//获取所有用户信息
	
	
	/**
	 * Same value as RESOURCE_ROOT_URL but a separate field, so web view pages can be pointed
	 * elsewhere without changing API requests. Every WEB_ACTION value below equals an ACTION value
	 * above (getTranDetail, preAddTransaction, uploadMpData, queryMpData, getStatInfo,
	 * getPatrolReport), except toDungou, which has no API counterpart.
	 */
	public static String RESOURCE_WEBVIEW_URL = "http://203.0.113.10/aclient.do?method=";
	/*H5网页相关访问*/
	public static String WEB_ACTION_GETTRAN_DETAIL = "getTranDetail";	//根据事务ID获取摘要信息并打开编辑页面
	public static String WEB_ACTION_PREADD_TRANSATION = "preAddTransaction";	//到获取转诊信息页面
	public static String WEB_ACTION_TO_DUNGOU = "toDungou";	//到网格页面
	public static String WEB_ACTION_UPLOAD_MPDATA = "uploadMpData";	//启动同步逻辑，本地到服务器
	public static String WEB_ACTION_QUERY_MPDATA = "queryMpData";	//启动同步逻辑，服务器到本地
	public static String WEB_ACTION_GET_STATINFO = "getStatInfo";	//获取统计信息
	public static String WEB_ACTION_GET_PATROLREPORT = "getPatrolReport";	//获取巡查面板信息

}
