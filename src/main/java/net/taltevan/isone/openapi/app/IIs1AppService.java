/*
 * Contract for login-app records (add, update, fetch, delete, list and bulk-load) and for the
 * browser-side login flow. Apps waiting on a session are recorded in that session. A callback URL
 * carrying an encoded user code is built. Pending apps are queued, and the queue is then worked
 * off in batches whose count is returned.
 */
package net.taltevan.isone.openapi.app;

import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理通行证应用 接入，以及通行证的单点登录
 * 
 * 
 */
public interface IIs1AppService {

	String addApp(String is1AppId, JSONObject jApp, String userId) throws Exception;

	void updateApp(String is1AppId, JSONObject jApp, String userId) throws Exception;

	JSONObject getApp(String is1AppId) throws Exception;

	boolean deleteApp(String is1AppId) throws Exception;

	ISortList getList() throws Exception;

	List<JSONObject> getListData(List<SortListObject> sortList,
			boolean keepNull) throws Exception;;

	List<JSONObject> getListDataByIds(List<String> ids,
			boolean keepNull) throws Exception;

	/**
	 * 保存应用到请求中的session 如果之前存在这个应用，则先踢出原来的应用（保证每次只有最近的一个是有效的）
	 * @param is1AppId
	 * @param sessionId
	 * @param notifyUrl
	 * @param waitLogin
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	void saveAppSessionId(String is1AppId, String sessionId, String notifyUrl, boolean waitLogin,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception;

	JSONArray getPendingOpenLoginSessions(HttpServletRequest request) throws Exception;

	/**
	 * Is1LoginAppService reads the user's id, loginId, contact fields and logo from the JSON
	 * object passed as the third argument.
	 */
	String generateCallBackUrl(String notifyUrl, String is1AppId, JSONObject jPassport) throws Exception;

	void queNotifyPendingApps(HttpServletRequest request, boolean waitLogin)throws Exception;

	/**
	 * In Is1LoginAppService the returned number counts the tasks attempted in the batch, including
	 * those whose notification failed.
	 */
	long doNotifyPendingApps() throws Exception;

	public static final String appKeyCode = "is1_appLogin";
	
	public static final String Callback_Url = "callback_url";
		
	public static final int Integration_Mode_Slav = 1; //集成方式：从模式
	
	public static final int Integration_Mode_Peer = 0; //集成方式：同级模式
	
	/**
	 * Fields declared in an interface are implicitly static and final, so this is one Random
	 * instance shared by every caller in the JVM.
	 */
	public static Random appIdRandom = new Random();
}
