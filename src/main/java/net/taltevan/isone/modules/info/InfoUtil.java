/*
 * Reads and interprets info records held as JSON: owner and column ids, the "noversion" sub-object
 * (publishLog, certifyLog, isDeleted) and title objects with optional style colour. isCanPublish
 * chains several checks in order: head id, deletion, publish state, publish time window, and then
 * certify state. The certify state is judged against a certify type that getCertifyType takes from
 * the column setting or from head_merchant system arguments. The readers of noversion treat a
 * missing sub-object as empty, so setPublishLog must write the sub-object back onto the record.
 * The column-ancestry helpers walk parentId upward through columnService, and the title helpers
 * fall back to title1 and build escaped HTML spans.
 */
package net.taltevan.isone.modules.info;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class InfoUtil {
	/**
	 * Returns "" for a null record, and optString also gives "" for a missing key, so callers
	 * always get a non-null string. The two getters below behave the same way.
	 */
	static public String getInfoId(JSONObject jInfo) throws Exception {
		if (jInfo == null) {
			return "";
		}
		return jInfo.optString("objId");
	}

	static public String getMerchantId(JSONObject jInfo) throws Exception {
		if (jInfo == null) {
			return "";
		}
		return jInfo.optString("merchantId");
	}

	static public String getColumnId(JSONObject jInfo) throws Exception {
		if (jInfo == null) {
			return "";
		}
		return jInfo.optString("columnId");
	}

	/**
	 * Classifies the owner by merchantId prefix: "og_1" gives "org" and "m_1" gives "m". Anything
	 * else, including the "" returned for a null record, gives "sys".
	 */
	static public String checkInfoPublishPlatform(JSONObject jInfo) throws Exception {
		String merchantId = InfoUtil.getMerchantId(jInfo);
		if (merchantId.startsWith("og_")) {
			return "org";
		} else if (merchantId.startsWith("m_")) {
			return "m";
		} else { // head_merchant , sys_merchant
			return "sys";
		}
	}

	/**
	 * Linear match against a fixed set of ten column ids. A null columnId returns false because
	 * equals(null) is false.
	 */
	static public boolean isVirtualColumn(String columnId) throws Exception {
		String[] columnIds = { "c_info_9996", "c_info_9995", "c_info_9994",
				"c_info_9993", "c_info_9992", "c_info_9991", "c_info_o_9995",
				"c_info_o_9992", "c_info_m_9995", "c_info_m_9992" };
		for (int i = 0; i < columnIds.length; i++) {
			if (columnIds[i].equals(columnId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Organization owners use the "name" field and merchant owners use "name_cn". If the service
	 * lookup returns null, the default "未知" is kept. Any other id, including "", yields "平台"
	 * without any lookup.
	 */
	static public String getMerchantName(JSONObject jInfo) throws Exception {
		String merchantName = "未知";
		String merchantId = InfoUtil.getMerchantId(jInfo);
		if (merchantId.startsWith("og_")) {
			JSONObject jOrganization = IsoneModulesEngine.organizationService.getOrganization(merchantId, false);
			if (jOrganization != null) {
				merchantName = jOrganization.optString("name"); // 机构名称
			}
		} else if (merchantId.startsWith("m_")) {
			JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId, false);
			if (jMerchant != null) {
				merchantName = jMerchant.optString("name_cn"); // 商家名称
			}
		} else { // head_merchant , sys_merchant
			merchantName = "平台";
		}

		return merchantName;
	}

	/**
	 * 信息列表排序KEY
	 * 
	 * @param merchantId
	 * @param columnId
	 * @return
	 * @throws Exception
	 */
	static public String getSortPosKey(String merchantId, String columnId) throws Exception {
		// A blank merchant becomes head_merchant, so (null, "c_1") gives
		// "head_merchant_c_1_PosOrder".
		if (StringUtils.isBlank(merchantId)) {
			merchantId = "head_merchant";
		}
		return merchantId + "_" + columnId + "_PosOrder";
	}

	/**
	 * 生成新优惠券编码
	 * 
	 * @return
	 * @throws Exception
	 */
	static public String getCouponNumber() throws Exception {
		// 优惠券编码: BESTIN + yyyyMMdd + 新ID

		// 创建时间日期:yyyyMMdd
		String yyyymmdd = DateUtil.getStringDate(new Timestamp(System.currentTimeMillis()), "yyyyMMdd");
		// 获取新ID
		return "BESTIN" + yyyymmdd + StaticPigeonEngine.pigeon.getIdGenerator().getId("CouponNumber");
	}

	/**
	 * 判断指定的显示信息是否可以发布
	 * 
	 * @param objId
	 *            objid
	 * @param headInfo
	 * @return 如果可以发布，返回true；否则返回false。
	 * @throws Exception
	 */
	static public boolean isCanPublish(String objId, JSONObject headInfo) throws Exception {
		// Resolves the certify type from the record's own owner and original column, then
		// delegates to the three-argument check.
		String oriMerchantId = headInfo.optString("merchantId");
		String oriColumnId = headInfo.optString("columnId");

		String certifyType = InfoUtil.getCertifyType(oriMerchantId, oriColumnId);

		return InfoUtil.isCanPublish(objId, headInfo, certifyType);
	}

	static public boolean isCanPublish(String objId, JSONObject headInfo, String certifyType) throws Exception {
		// Each check below returns false as soon as it fails, so the order only affects which
		// reason ends the call, not the result.
		if (headInfo == null) {
			return false;
		}

		// 确认ID
		String id = headInfo.optString("id");
		// The record must be the head record of objId: objId "i1" requires id "i1_hd".
		if (!id.equals(objId + "_" + "hd")) {
			return false;
		}

		// 确认信息未被删除
		boolean isDelete = InfoUtil.isDeleted(headInfo);
		if (isDelete) {
			return false;
		}

		// 确认信息已经发布
		JSONObject noversionObj = InfoUtil.getNoversion(headInfo);
		// getNoversion never returns null, so a missing noversion only fails here through its
		// absent publishLog.
		JSONObject publishLog = noversionObj.optJSONObject("publishLog");
		if (publishLog == null) {
			return false;
		}

		String publishState = publishLog.optString("publishState");
		if (!publishState.equals("1")) {
			return false;
		}

		// 信息是设置了发布时间。
		boolean isPublishForever = publishLog.optBoolean("isPublishForever");
		// The time window is checked only for non-forever publishing. A bound that is missing or
		// fails to parse stays 0 and is then ignored. With begin 1000 and end 2000, now 1500
		// passes and now 2500 fails. Times equal to either bound still pass.
		if (!isPublishForever) {
			long currentTime = System.currentTimeMillis();
			long beginPublishTime = 0;
			long endPublishTime = 0;
			try {
				beginPublishTime = Long.valueOf(publishLog.getString("beginPublishTime"));
			} catch (Exception ex) {
			}
			try {
				endPublishTime = Long.valueOf(publishLog.getString("endPublishTime"));
			} catch (Exception ex) {
			}

			if (beginPublishTime > 0) {
				if (currentTime < beginPublishTime) { // 信息发布还没开始
					return false;
				}
			}

			if (endPublishTime > 0) {
				if (currentTime > endPublishTime) { // 信息发布已经结束
					return false;
				}
			}
		}

		String certifyState = InfoUtil.getCertifyState(headInfo);
		// Type "0" ignores certify state, type "1" rejects only state "2", and type "2" rejects
		// states "0" and "2". Any other type value, such as "-1", adds no restriction and falls
		// through to true.
		if (certifyType.equals("0")) {
			// “不需要审核”不需要考虑“版本是否已审核通过”
		} else if (certifyType.equals("1")) { // 只要确认信息没有被标记为审核不通过的状态就允许发布信息
			if (certifyState.equals("2")) {
				return false;
			}
		} else if (certifyType.equals("2")) { // 必须确认信息的某个版本被标记为“审核通过”后才能发布
			if (certifyState.equals("0")
					|| certifyState.equals("2")) {
				return false;
			}
		}

		return true;
	}

	/**
	 * When "noversion" is absent, this returns a new empty object that is not attached to info.
	 * Changes to it are lost unless the caller puts it back.
	 */
	static public JSONObject getNoversion(JSONObject info) {
		JSONObject noversionObj = info.optJSONObject("noversion");
		if (noversionObj == null) {
			noversionObj = new JSONObject();
		}
		return noversionObj;
	}

	/**
	 * 获取信息审核日志
	 * 
	 * @param info
	 * @return
	 */
	static public JSONObject getCertifyLog(JSONObject info) throws Exception {
		JSONObject noversionObj = InfoUtil.getNoversion(info);
		return noversionObj.optJSONObject("certifyLog");
	}

	/**
	 * 获取信息审核状态，如果没有设置，默认为“未审核”
	 * 
	 * @param info
	 *            <pre>
	 * 0=未审核	
	 * 1=审核通过
	 * 2=审核失败
	 * </pre>
	 * @return 审核状态标识序字符串 。
	 * @throws Exception
	 */
	static public String getCertifyState(JSONObject info) throws Exception {
		// A missing certifyLog and an empty certifyState both map to "0".
		JSONObject certifyLog = getCertifyLog(info);
		if (certifyLog == null) {
			return "0";
		}
		String certifyState = certifyLog.optString("certifyState");
		if (certifyState.equals("")) { // 审核状态为空直接将状态定义为：未审核
			return "0";
		}
		return certifyState;
	}

	

	/**
	 * 获取信息审核状态，如果没有设置，默认为“未审核”
	 * 
	 * @param info
	 *            <pre>
	 * 0=不重要的变更	
	 * 1=重要内容变更(正文、标题、作者、来源、起止时间等)
	 * </pre>
	 * @return 审核状态标识序字符串 。
	 * @throws Exception
	 */
	static public String getVersionCertifyState(JSONObject jInfo) throws Exception {
		// Reads certifyLog directly from the given object rather than from its noversion
		// sub-object, unlike getCertifyState. Missing or empty also maps to "0".
		JSONObject certifyLog = jInfo.optJSONObject("certifyLog");
		if (certifyLog == null) {
			return "0";
		}
		String certifyState = certifyLog.optString("certifyState");
		if (certifyState.equals("")) { // 审核状态为空直接将状态定义为：不重要的变更
			return "0";
		}
		return certifyState;
	}

	/**
	 * 
	 * 设置信息发布日志
	 * 
	 * @param jInfo
	 * @param publishLog
	 * @return
	 * @throws Exception
	 */
	static public void setPublishLog(JSONObject info, JSONObject publishLog) throws Exception {
		JSONObject noversionObj = InfoUtil.getNoversion(info);
		noversionObj.put("publishLog", publishLog);
		// Writing noversion back is required because getNoversion may have returned a detached new
		// object.
		info.put("noversion", noversionObj);
	}

	/**
	 * 获取信息发布日志
	 * 
	 * @param info
	 * @return
	 */
	static public JSONObject getPublishLog(JSONObject info) throws Exception {
		JSONObject noversionObj = InfoUtil.getNoversion(info);
		return noversionObj.optJSONObject("publishLog");
	}

	/**
	 * 获取信息发布状态，如果没有设置，默认为“未发布”
	 * 
	 * @param info
	 * @return 0:未发布 1：已发布
	 * @throws Exception
	 */
	static public String getPublishState(JSONObject info) throws Exception {
		// A missing publishLog or an empty publishState both give "0".
		JSONObject publishLog = InfoUtil.getPublishLog(info);
		if (publishLog == null) {
			return "0";
		}

		String publishState = publishLog.optString("publishState");
		if (publishState.equals("")) {
			return "0";
		}

		return publishState;
	}

	/**
	 * 获取信息的发布时间
	 * 
	 * @param info
	 * @return
	 * @throws Exception
	 */
	static public JSONObject getPublishTime(JSONObject info) throws Exception {
		// Returns null only when there is no publishLog. Otherwise it returns either
		// {isPublishForever:true} or whichever of the begin and end strings are non-empty, which
		// can be an empty object.
		JSONObject publishLog = InfoUtil.getPublishLog(info);
		if (publishLog == null) {
			return null;
		}

		JSONObject publishTimeObj = new JSONObject();

		// 信息发布时间为“永久”
		boolean isPublishForever = publishLog.optBoolean("isPublishForever");
		if (isPublishForever) {
			publishTimeObj.put("isPublishForever", isPublishForever);
		} else { // 信息发布时间非“永久”
			String beginPublishTime = publishLog.optString("beginPublishTime");
			String endPublishTime = publishLog.optString("endPublishTime");
			if (!beginPublishTime.equals("")) {
				publishTimeObj.put("beginPublishTime", beginPublishTime);
			}

			if (!endPublishTime.equals("")) {
				publishTimeObj.put("endPublishTime", endPublishTime);
			}
		}
		return publishTimeObj;
	}

	static public boolean isDeleted(JSONObject headInfo) throws Exception {
		// A null record counts as deleted. A missing isDeleted flag reads as false.
		if (headInfo == null) {
			return true;
		}

		JSONObject noversionObj = InfoUtil.getNoversion(headInfo);
		return noversionObj.optBoolean("isDeleted");
	}

	/**
	 * 获取信息对应栏目信息审核设置
	 * 
	 * @param infoOwnerMerchantId
	 * @param infoOriColumnId
	 * @return
	 *         <p>
	 *         -1 系统默认设置 <br>
	 *         0 无需审核<br>
	 *         1 信息内容变更后需审核<br>
	 *         2 所有信息需审核<br>
	 *         </p>
	 * @throws Exception
	 */
	static public String getCertifyType(String infoOwnerMerchantId, String infoOriColumnId) throws Exception {
		// 平台信息
		if (infoOwnerMerchantId.equals("head_merchant")) {
			// Platform-owned info takes its certify type from the column or system settings.
			return InfoUtil.getSystemInfoCertifyType(infoOriColumnId);
		}

		// 机构信息
		if (infoOwnerMerchantId.startsWith("og_")) {
			// Any owner id without the "og_" prefix that is not head_merchant, such as "m_1",
			// falls through to the merchant setting below.
			return InfoUtil.getOrganizationInfoCertifyType(infoOriColumnId);
		}

		// 商户信息
		return InfoUtil.getMerchantInfoCertifyType(infoOwnerMerchantId);
	}

	/**
	 * The column's infoCertifyType wins unless the column is missing, its value is empty, or its
	 * value is "-1". In those cases the head_merchant SystemInfoCertifyType argument is used.
	 * Column "1" gives "1". Column "-1" with argument value "0" gives "0".
	 */
	static public String getSystemInfoCertifyType(String infoOriColumnId) throws Exception {
		// 默认采用全局设置，即读参数表设置 SystemInfoCertifyType。
		String certifyType = "-1";

		// 优先读栏目设置
		JSONObject column = IsoneBaseEngine.columnService.getColumn(infoOriColumnId);
		if (column != null && !column.optString("infoCertifyType").equals("")) {
			certifyType = column.optString("infoCertifyType");
		}

		// 默认采用全局设置
		if (certifyType.equals("-1")) {
			// Preset to "2" so that a blank argument value keeps the default.
			certifyType = "2";
			JSONObject argObj = SysArgumentFunction.getSysArgument("head_merchant",
					"col_sysargument", "SystemInfoCertifyType");
			if (argObj != null) {
				String value = argObj.optString("value");
				if (value.trim().length() > 0) {
					certifyType = value;
				}
			} else {
				// “所有信息需审核”为系统默认值
				certifyType = "2";
			}
		}

		return certifyType;
	}

	/**
	 * The certify type comes only from the head_merchant OrganizationInfoCertifyType argument and
	 * is "2" when that argument is absent or blank.
	 */
	static public String getOrganizationInfoCertifyType(String infoOwnerOrganizationId) throws Exception {

		// “所有信息需审核”为系统默认值
		String certifyType = "2";

		// 读参数表设置
		JSONObject argObj = SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument",
				"OrganizationInfoCertifyType");
		if (argObj != null) {
			String value = argObj.optString("value");
			if (value.trim().length() > 0) {
				certifyType = value;
			}
		}

		return certifyType;
	}

	/**
	 * Same rule as the organization case, read from the MerchantInfoCertifyType argument.
	 */
	static public String getMerchantInfoCertifyType(String infoOwnerMerchantId) throws Exception {

		// “所有信息需审核”为系统默认值
		String certifyType = "2";

		// 读参数表设置
		JSONObject argObj = SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument",
				"MerchantInfoCertifyType");
		if (argObj != null) {
			String value = argObj.optString("value");
			if (value.trim().length() > 0) {
				certifyType = value;
			}
		}

		return certifyType;
	}

	/**
	 * 判断一个信息是否（已经发布或未发布）被一个栏目收录
	 * 
	 * @param infoId
	 *            信息编号
	 * @param columnId
	 *            栏目编号
	 * @return 真:信息被栏目收录，否则为假。
	 */
	static public boolean isMultiColumnId(String infoId, String columnId) {
		// Compares each entry's objid in the info's column list with columnId. Any exception is
		// printed and treated as not found.
		try {
			ISortList isList = IsoneModulesEngine.infoService.getMultiColumnList(infoId);
			List<SortListObject> list = isList.getRange(0, -1);
			for (SortListObject sobj : list) {
				String cid = sobj.getObjid();
				if (cid.equals(columnId)) {
					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	public static boolean isMainInfoColumnId(String columnId) {
		try {
			// 判断栏目是否为该根栏目本身或其下属栏目（最多向上查找20层）
			if (columnId.equals("c_info_10000")) {
				return true;
			}

			JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(columnId);
			// The counter drops once per ancestor that is not the root. After 20 misses the walk
			// logs and returns false. A column whose parent is the root returns true on its first
			// step with no decrement. A getColumn result of null also ends the walk with false,
			// and a null columnId throws inside the try, which also returns false.
			int level = 20;
			while (jColumn != null) {
				String parentId = jColumn.optString("parentId");
				if (parentId.equals("c_info_10000")) {
					return true;
				} else {
					level--;
					if (level == 0) {
						System.out.println("InfoUti.isMainInfoColumnId....columnId=" + columnId
								+ " 太深了，超过了20层。");
						return false;
					}

					jColumn = IsoneBaseEngine.columnService.getColumn(parentId);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	public static boolean isPlatformCustomInfoColumnId(String columnId) {
		try {
			// 判断栏目是否为该根栏目本身或其下属栏目（最多向上查找20层）
			if (columnId.equals("c_info_9999")) {
				return true;
			}

			JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(columnId);
			int level = 20;
			while (jColumn != null) {
				String parentId = jColumn.optString("parentId");
				if (parentId.equals("c_info_9999")) {
					return true;
				} else {
					level--;
					if (level == 0) {
						System.out.println("InfoUti.isPlatformCustomInfoColumnId....columnId=" + columnId
								+ " 太深了，超过了20层。");
						return false;
					}

					jColumn = IsoneBaseEngine.columnService.getColumn(parentId);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * 设置信息的标题
	 * 
	 * @param jInfo
	 * @return
	 * @throws Exception
	 */
	public static JSONObject setInfoTile(JSONObject jInfo) throws Exception {
		// Fields are overwritten only with non-blank values, so existing title and htmltitle
		// fields survive when title1 is missing or empty.
		if (jInfo != null) {
			String title = InfoUtil.getTitle(jInfo);
			String htmlTitle = InfoUtil.getHtmlTitle(jInfo);

			if (StringUtils.isNotBlank(title)) {
				jInfo.put("title", title); // 设置信息纯文本标题
			}

			if (StringUtils.isNotBlank(htmlTitle)) {
				jInfo.put("htmltitle", htmlTitle); // 设置信息HTML标签过的标题
			}
		}
		return jInfo;
	}

	/**
	 * 设置信息的特定标题，如果不存在这个标题则以标题1的内容作为信息标题
	 * 
	 * @param jInfo
	 *            信息
	 * @param titleType
	 *            特定标题类型
	 * @param keepNone
	 *            保留指定的标题，即使该标题不存在，也不使用标题1替代
	 * @return
	 * @throws Exception
	 */
	public static JSONObject setInfoTile(JSONObject jInfo, String titleType, boolean keepNone) throws Exception {
		// Same as the overload above, but the specific title may fall back to title1 depending on
		// keepNone.
		if (jInfo != null) {
			String title = InfoUtil.getTitle(jInfo, titleType, keepNone);
			String htmlTitle = InfoUtil.getHtmlTitle(jInfo, titleType, keepNone);

			if (StringUtils.isNotBlank(title)) {
				jInfo.put("title", title); // 设置信息纯文本标题
			}

			if (StringUtils.isNotBlank(htmlTitle)) {
				jInfo.put("htmltitle", htmlTitle); // 设置信息HTML标签过的标题
			}
		}
		return jInfo;
	}

	/**
	 * 获取(纯文本)的指定特定标题。
	 * 
	 * @param jInfo
	 *            信息
	 * @param titleType
	 *            特定标题类型
	 * @param keepNone
	 *            保留指定的标题，即使该标题不存在，也不使用标题1替代
	 * @return 特定标题的纯文本标题。
	 * @throws Exception
	 */
	public static String getTitle(JSONObject jInfo, String titleType, boolean keepNone) throws Exception {
		// Falls back to title1 when the specific title is absent or blank, unless keepNone is set
		// or the requested type is title1 itself. For "title2" with an empty value and keepNone
		// false, the result is title1's value.
		String result = "";
		if (jInfo != null) {
			JSONObject jTitle = jInfo.optJSONObject(titleType);
			if (jTitle != null) {
				result = jTitle.optString("value");
				if (StringUtils.isBlank(result) && !keepNone && !titleType.equals("title1")) {
					// 该特定标题内容为空，且不保留特定标题，则改读标题1
					JSONObject jTitle1 = jInfo.optJSONObject("title1");
					if (jTitle1 != null) {
						result = jTitle1.optString("value");
					}
				}
			} else if (!keepNone && !titleType.equals("title1")) {
				// 该特定标题不存在，且不保留特定标题，则改读标题1
				JSONObject jTitle1 = jInfo.optJSONObject("title1");
				if (jTitle1 != null) {
					result = jTitle1.optString("value");
				}
			}

		}

		return result;
	}

	/**
	 * 获取(纯文本)标题
	 * 
	 * @param jInfo
	 *            信息
	 * @return 标题的纯文本内容
	 * @throws Exception
	 */
	public static String getTitle(JSONObject jInfo) throws Exception {
		String result = "";
		if (jInfo != null) {
			JSONObject jTitle = jInfo.optJSONObject("title1");
			if (jTitle != null) {
				result = jTitle.optString("value");
			}
		}
		return result;
	}

	/**
	 * 获取指定的特定标题（HTML格式、带颜色）
	 * 
	 * @param jInfo
	 *            信息
	 * @param titleType
	 *            特定标题类型
	 * @param keepNone
	 *            保留指定的标题，即使该标题不存在，也不使用标题1替代
	 * @return HTML格式标题
	 * @throws Exception
	 */
	public static String getHtmlTitle(JSONObject jInfo, String titleType, boolean keepNone) throws Exception {
		// Colour is first taken from the specific title's style. On fallback it is replaced only
		// if title1 has a style object, so title1 text can carry the specific title's colour.
		String result = "";
		String color = "";
		if (jInfo != null) {
			JSONObject jTitle = jInfo.optJSONObject(titleType);
			if (jTitle != null) {
				result = jTitle.optString("value");
				JSONObject jStyle = jTitle.optJSONObject("style");
				if (jStyle != null) {
					color = jStyle.optString("color");
				}

				if (StringUtils.isBlank(result) && !keepNone && !titleType.equals("title1")) {
					// 该特定标题内容为空，且不保留特定标题，则改读标题1
					JSONObject jTitle1 = jInfo.optJSONObject("title1");
					if (jTitle1 != null) {
						result = jTitle1.optString("value");
						JSONObject jStyle1 = jTitle1.optJSONObject("style");
						if (jStyle1 != null) {
							color = jStyle1.optString("color");
						}
					}
				}
			} else if (!keepNone && !titleType.equals("title1")) {
				// 该特定标题不存在，且不保留特定标题，则改读标题1
				JSONObject jTitle1 = jInfo.optJSONObject("title1");
				if (jTitle1 != null) {
					result = jTitle1.optString("value");
					JSONObject jStyle1 = jTitle1.optJSONObject("style");
					if (jStyle1 != null) {
						color = jStyle1.optString("color");
					}
				}
			}
		}

		// 带上HTML标签
		if (StringUtils.isNotBlank(result)) {
			// Text is escaped before wrapping, and the colour is escaped as well. Value "A&B" with
			// colour "red" gives "<span style='color:red;'>A&amp;B</span>".
			result = escapeHtmlText(result);
		}
		if (StringUtils.isNotBlank(result) && StringUtils.isNotBlank(color)) {
			StringBuffer htmlTitle = new StringBuffer();
			htmlTitle.append("<span style='color:");
			htmlTitle.append(escapeHtmlText(color));
			htmlTitle.append(";'>");
			htmlTitle.append(result);
			htmlTitle.append("</span>");
			result = htmlTitle.toString();
		}

		return result;
	}

	private static String escapeHtmlText(String text) {
		// Single quotes are also replaced because the span's style attribute is delimited with
		// single quotes, and an apostrophe in the text or colour would otherwise end it.
		return StringEscapeUtils.escapeHtml(text).replace("'", "&#39;");
	}

	/**
	 * 获取HTML格式标题
	 * 
	 * @param jInfo
	 *            信息
	 * @return HTML格式标题
	 * @throws Exception
	 */
	public static String getHtmlTitle(JSONObject jInfo) throws Exception {
		// Builds the HTML title from title1 only, using the same escaping and colour wrapping as
		// the specific-title overload.
		String result = "";
		String color = "";
		if (jInfo != null) {
			JSONObject jTitle = jInfo.optJSONObject("title1");
			if (jTitle != null) {
				result = jTitle.optString("value");
				JSONObject jStyle = jTitle.optJSONObject("style");
				if (jStyle != null) {
					color = jStyle.optString("color");
				}
			}
		}

		// 带上HTML标签
		if (StringUtils.isNotBlank(result)) {
			result = escapeHtmlText(result);
		}
		if (StringUtils.isNotBlank(result) && StringUtils.isNotBlank(color)) {
			StringBuffer htmlTitle = new StringBuffer();
			htmlTitle.append("<span style='color:");
			htmlTitle.append(escapeHtmlText(color));
			htmlTitle.append(";'>");
			htmlTitle.append(result);
			htmlTitle.append("</span>");
			result = htmlTitle.toString();
		}

		return result;
	}
}
