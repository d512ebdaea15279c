/*
 * Supports offline-membership handling for users. searchNoOnlineMember pulls every user flagged
 * "N" for offline membership from the full-text index, newest first. updateUserIsDownMember copies
 * two dynamic attributes onto the user found by phone and saves a customer-number-to-user-id link
 * in the pigeon store. checkIsDownLineMember asks an external database whether any customer row
 * has that phone.
 */
package net.taltevan.thirdinterface.taifu.imp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Vector;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.search.user.UserSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.thirdinterface.taifu.CreateLog;
import net.taltevan.thirdinterface.taifu.IExchangeThirdUserService;
import net.taltevan.thirdinterface.taifu.bean.ThirdConnection;

import org.json.JSONObject;

public class ExchangeThirdUserServiceImp implements IExchangeThirdUserService {
	/**
	 * Set through setPigeon; only updateUserIsDownMember uses it.
	 */
	IPigeonEngine pigeon;
	
	/**
	 * 查询不是线下会员类型  线下注册的普通会员
	 */
	@Override
	public List<String> searchNoOnlineMember() throws Exception {
		List<String> ids = new Vector<String>();
		UserSearchArgs userSearchArgs = new UserSearchArgs();
		userSearchArgs.setSearchType(SearchTypes.USER);
		
		//所有不是线下会员的  传逻辑上对应“N”的值
		String isDownMember = "N";
		userSearchArgs.setIsDownlineMember(isDownMember);

		SortField[] sortFields = new SortField[1];
		boolean reverse = true;
		// Sorts on createTime as a string; reverse true puts the newest first.
		sortFields[0] = new SortField("createTime", SortField.Type.STRING, reverse);
		userSearchArgs.setSortFields(sortFields);
		
		// The fetch count equals the total user count, starting from 0, so one search returns
		// every match instead of a page.
		userSearchArgs.setFetchCount(IsoneModulesEngine.memberService.getUserCount());
		userSearchArgs.setFromPath(0);
		SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(userSearchArgs);
		ids =  searchResult.getLists();
		return ids;
    }

	/**
	 * 修改该用户为“线下会员”
	 */
	@Override
	public void updateUserIsDownMember(String c_no, String phone,
			String c_canuse_score, String attrs) throws Exception {
		// attrs must be JSON text, otherwise this throws before the user is looked up.
		JSONObject jAttrs = new JSONObject(attrs);
		JSONObject jUser = MemberFunction.getUserByKey(phone);
		if (jUser != null) {
			JSONObject DynaAttrs = jUser.optJSONObject("DynaAttrs");
			// Only these two attributes are copied; an absent or non-object value gives null, and
			// with org.json that removes the key from DynaAttrs.
			DynaAttrs.put("attr_tf_1155", jAttrs.optJSONObject("attr_tf_1155"));
			DynaAttrs.put("attr_tf_1154", jAttrs.optJSONObject("attr_tf_1154"));
			jUser.put("DynaAttrs", DynaAttrs);
			
			IsoneModulesEngine.memberService.updateUser(jUser, jUser.optString("id"));
			// Saves the customer number as a key pointing to the user id.
			pigeon.getFlexObjectFactory().saveContent(c_no,
					jUser.optString("id"));
		} else {
			// An unknown phone is logged and the method returns normally; no exception reaches the
			// caller.
			CreateLog.saveLog("productInfo", "更新会员为线下会员失败，失败原因："+phone+"没有对应的用户");
		}
		
	}
	
	/**
	 * 通过提供的   手机号码  判断是否注册了线下会员
	 */
	@Override
	public boolean checkIsDownLineMember(String userPhone) throws Exception {
		// Try-with-resources closes the statement and connection, which also closes the result set
		// with its statement.
		try (Connection conn = ThirdConnection.getConnection();
			PreparedStatement stmt = conn.prepareStatement("select * from tb_customer where c_tele2=?",
				ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
			stmt.setString(1, userPhone);
			ResultSet rsStatus = stmt.executeQuery();

			// True when at least one customer row has this phone number.
			return rsStatus.next();
		} catch (Exception e) {
			// Any failure, including a connection error, returns false and so looks the same as no
			// match.
			e.printStackTrace();
			return false;
		}
	}
	

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;

	}
}
