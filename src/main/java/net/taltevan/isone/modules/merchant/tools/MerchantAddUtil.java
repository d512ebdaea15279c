/*
 * Validates a JSON description of a merchant, builds the record the merchant service stores, and
 * registers it. addMerchant runs its checks in a fixed order: info present, name present, name
 * unused (except for the placeholder name), code unused, main column exists, organization exists.
 * Each failure returns a MessageHelper message and stops before anything is written. It then
 * copies the plain fields and fills DynaAttrs, either from the caller's own map or from the fixed
 * company keys wrapped by generateAttrValue. Finally it handles the logo, stores the merchant,
 * saves the name and code lookups, and optionally auto-certifies. Callers can first use
 * setUploadFileForAttrValue to place uploaded file objects into the info; for the file-type
 * company keys, these then pass through unchanged.
 */
package net.taltevan.isone.modules.merchant.tools;

import java.util.Iterator;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.TextUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.log.ObjectLogHelper;
import net.taltevan.isone.modules.merchant.MerchantGradeRoleUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MerchantAddUtil extends AbstractMerchantUtil {
	/**
	 * Placeholder name. It is exempt from the uniqueness check and is never saved to the name
	 * lookup, so any number of merchants may carry it at once.
	 */
	public static final String MERCHANTNAME_NEW = "商家名称待确认";

    /**
     * 使用默认配置添加商家，不处理Logo
     * @param jMerchantInfo
     * @param userId
     * @param isDoCheckin
     * @return
     * @throws Exception
     */
    public static JSONObject addMerchant(JSONObject jMerchantInfo, String userId, boolean isDoCheckin) throws Exception {
        // Only isDoCheckin is set, so in the full method the missing options read as "" or false.
        // That means company attributes are filled from fixed keys, no logo is handled and no
        // auto-certification runs.
        JSONObject jConfig = new JSONObject();
        jConfig.put("isDoCheckin", isDoCheckin);
        return addMerchant(jMerchantInfo, userId, jConfig);
    }

    /**
     * 添加商家，jConfig 支持：
     *
     * "dynaAttrMode":"attr_name" 时使用 dynaAttrs 中的属性，否则按公司属性字段逐个设置
     * "imageMode":"fileId" or "url"，其他值不处理Logo
     * "isAutoCertified":false, 默认是不审核通过
     * "isDoCheckin"
     *
     * @param jMerchantInfo
     * @param userId
     * @param jConfig
     * @return
     * @throws Exception
     */
    public static JSONObject addMerchant(JSONObject jMerchantInfo, String userId, JSONObject jConfig) throws Exception {
        // Filled only on success; every failure path returns a fresh MessageHelper object instead.
        JSONObject jResult = new JSONObject();
        if (jMerchantInfo == null) {
            return MessageHelper.getMessage("101", "商家信息对象为空");
        }
        String name_cn = jMerchantInfo.optString("name_cn");
        if (StringUtils.isBlank(name_cn)) {
            return MessageHelper.getMessage("102", "商家名称为空");
        }
        // Reused for both lookup results; it is then overwritten with the id returned by
        // addSimpleMerchant.
        String merchantId = "";
        /*除待确认名称外，商家中文名称不能重复*/
        if (!name_cn.equals(MERCHANTNAME_NEW)) {
            // A non-blank result means the name is already mapped to a merchant; that mapping is
            // written at the end of this method for each new merchant.
            merchantId = IsoneModulesEngine.code2MerchantService.getMerchantIdByNameCn(name_cn);
            if (StringUtils.isNotBlank(merchantId)) {
                return MessageHelper.getMessage("102", "商家中文名称为【" + name_cn + "】的商家已经存在");
            }
        }
        /*相同商家编码的商家只能保留一个*/
        String merchantCode = jMerchantInfo.optString("merchantCode");
        // The code is optional. When it is blank, both this check and the mapping saved after
        // insertion are skipped.
        if (StringUtils.isNotBlank(merchantCode)) {
            merchantId = IsoneModulesEngine.code2MerchantService.getMerchantIdByMerchantCode(merchantCode);
            if (StringUtils.isNotBlank(merchantId)) {
                return MessageHelper.getMessage("102", "商家编码为【" + merchantCode + "】的商家已经存在，对应的商家ID为【" + merchantId + "】");
            }
        }
        String mainColumnId = jMerchantInfo.optString("mainColumnId");
        // Code 102 covers both a blank name and the two duplicate cases, so callers must read the
        // message text to tell them apart.
        if (StringUtils.isBlank(mainColumnId)) {
            return MessageHelper.getMessage("103", "商家主分类为空");
        }
        JSONObject jMainColumn = IsoneBaseEngine.columnService.getColumn(mainColumnId);
        if (jMainColumn == null) {
            return MessageHelper.getMessage("104", "mainColumnId为【" + mainColumnId + "】的商家主分类不存在");
        }
        String columnId = jMerchantInfo.optString("columnId");
        if (StringUtils.isBlank(columnId)) {
            // The default column is used without the organization lookup that caller-supplied
            // columns go through.
            columnId = "col_merchant_all";
        } else {
            JSONObject jOrganization = IsoneModulesEngine.organizationService.getOrganization(columnId);
            if (jOrganization == null) {
                return MessageHelper.getMessage("105", "columnId为【" + columnId + "】的组织机构不存在");
            }
        }
        // optString returns "" for missing keys, so every field below is stored as a string, empty
        // when absent.
        String name_en = jMerchantInfo.optString("name_en");
        String tel = jMerchantInfo.optString("tel");
        String mobile = jMerchantInfo.optString("mobile");
        String contact = jMerchantInfo.optString("contact");
        String email = jMerchantInfo.optString("email");
        String postalCode = jMerchantInfo.optString("postalCode");
        String regionId = jMerchantInfo.optString("regionId");
        String address = jMerchantInfo.optString("address");
        String openTime = jMerchantInfo.optString("openTime");
        String trafficInfo = jMerchantInfo.optString("trafficInfo");
        String description = jMerchantInfo.optString("description");
        // Only the description is passed through TextUtil.filterScript; all other fields are
        // stored as given.
        description = TextUtil.filterScript(description);
        JSONObject jMerchant = new JSONObject();
        jMerchant.put("columnId", columnId);
        jMerchant.put("mainColumnId", mainColumnId);
        jMerchant.put("name_cn", name_cn);
        jMerchant.put("name_en", name_en);
        jMerchant.put("merchantCode", merchantCode);
        jMerchant.put("tel", tel);
        jMerchant.put("mobile", mobile);
        jMerchant.put("contact", contact);
        jMerchant.put("email", email);
        jMerchant.put("postalCode", postalCode);
        // The input key regionId is stored under the key region.
        jMerchant.put("region", regionId);
        jMerchant.put("address", address);
        jMerchant.put("openTime", openTime);
        jMerchant.put("trafficInfo", trafficInfo);
        jMerchant.put("description", description);

        // jConfig must not be null. A missing option reads as "", which is why equals on the
        // result cannot throw.
        String dynaAttrMode = jConfig.optString("dynaAttrMode");
        if (dynaAttrMode.equals("attr_name")) {
            // The boolean result is ignored; setDynaAttrs attaches a DynaAttrs object to jMerchant
            // even when the caller supplied none, leaving it empty.
            setDynaAttrs(jMerchant, jMerchantInfo);
        } else {
            JSONObject jDynaAttrs = new JSONObject();
            setCompanyDynaAttrs(jDynaAttrs, jMerchantInfo);
            jMerchant.put("DynaAttrs", jDynaAttrs);
        }

        String imageMode = jConfig.optString("imageMode");
        // In fileId mode, logo is taken as an existing file id. In url mode it is handed to the
        // inherited uploadLogoByUrl, and a false result aborts with 106 before the merchant is
        // stored. A blank logo is skipped in both modes.
        if (imageMode.equals("fileId")) {
            String logoFileId = jMerchantInfo.optString("logo");
            if (StringUtils.isNotBlank(logoFileId)) {
                jMerchant.put("logoPigeonFileId", logoFileId);
            }
        } else if (imageMode.equals("url")) {
            String logoImage = jMerchantInfo.optString("logo");
            if (StringUtils.isNotBlank(logoImage)) {
                boolean isUploaded = uploadLogoByUrl(jMerchant, logoImage, jConfig);
                if (!isUploaded) {
                    return MessageHelper.getMessage("106", "商家Logo上传失败，请检查格式规范是否正确");
                }
            }
        }

        // optBoolean yields false for a missing key, so auto-certification runs only when
        // explicitly enabled.
        boolean isAutoCertified = jConfig.optBoolean("isAutoCertified");
        boolean isDoCheckin = jConfig.optBoolean("isDoCheckin");
		// From here on the merchant exists. The name and code lookups saved next are what the
		// duplicate checks above query on later calls.
		merchantId = IsoneModulesEngine.merchantService.addSimpleMerchant(jMerchant, userId, isDoCheckin);
		if (!name_cn.equals(MERCHANTNAME_NEW)) {
			IsoneModulesEngine.code2MerchantService.saveNameCn2MerchantId(merchantId, name_cn);
		}
        if (StringUtils.isNotBlank(merchantCode)){
            IsoneModulesEngine.code2MerchantService.saveMerchantCode2MerchantId(merchantId, merchantCode);
        }
		// Runs after the lookups are saved, so a failure here leaves a stored, mapped merchant
		// that is not certified.
		if (isAutoCertified) {
			doAutoCertified(merchantId, userId);
		}

		// "0" is the success code, distinct from the 101 to 106 error codes above.
		jResult.put("code", "0");
		jResult.put("msg", "添加成功");
		jResult.put("merchantId", merchantId);
		return jResult;
	}

	/**
	 * Writes every listed key whether or not the input has it. For example, a missing attr_11001
	 * becomes {"value":""}, attr_11008 becomes {"valueId":...}, and a missing file key such as
	 * attr_11081 becomes {}.
	 */
	private static void setCompanyDynaAttrs(JSONObject jDynaAttrs, JSONObject jMerchantInfo) throws Exception {
        String valueType = "1";
		jDynaAttrs.put("attr_11001", generateAttrValue(valueType, jMerchantInfo.optString("attr_11001")));   //公司全称
		jDynaAttrs.put("attr_11002", generateAttrValue(valueType, jMerchantInfo.optString("attr_11002")));   //公司简称
        //attr_21001(工商注册),attr_21002(实际经营)
        jDynaAttrs.put("attr_21001", generateAttrValue(valueType, jMerchantInfo.optString("attr_21001")));   //工商注册
        jDynaAttrs.put("attr_21002", generateAttrValue(valueType, jMerchantInfo.optString("attr_21002")));   //实际经营

        jDynaAttrs.put("attr_11003", generateAttrValue(valueType, jMerchantInfo.optString("attr_11003")));   //主营业务
		jDynaAttrs.put("attr_11004", generateAttrValue(valueType, jMerchantInfo.optString("attr_11004")));   //公司官网
		jDynaAttrs.put("attr_11004_address", generateAttrValue(valueType, jMerchantInfo.optString("attr_11004_address")));   //公司地址
		jDynaAttrs.put("attr_11009", generateAttrValue(valueType, jMerchantInfo.optString("attr_11009")));   //办公电话
		jDynaAttrs.put("attr_11005", generateAttrValue(valueType, jMerchantInfo.optString("attr_11005")));   //注册时间
        jDynaAttrs.put("attr_11006", generateAttrValue(valueType, jMerchantInfo.optString("attr_11006")));   //注册资本
        jDynaAttrs.put("attr_11007", generateAttrValue(valueType, jMerchantInfo.optString("attr_11007")));   //员工人数
        //attr_11077(生产规模),attr_11078(年销售额)
        jDynaAttrs.put("attr_11077", generateAttrValue(valueType, jMerchantInfo.optString("attr_11077")));   //生产规模
        jDynaAttrs.put("attr_11078", generateAttrValue(valueType, jMerchantInfo.optString("attr_11078")));   //年销售额


        // Type "2" stores this value under valueId rather than value, unlike its neighbours.
        jDynaAttrs.put("attr_11008", generateAttrValue("2", jMerchantInfo.optString("attr_11008")));   //公司性质

		jDynaAttrs.put("attr_11021", generateAttrValue(valueType, jMerchantInfo.optString("attr_11021")));   //法定代表人
		jDynaAttrs.put("attr_11022", generateAttrValue(valueType, jMerchantInfo.optString("attr_11022")));   //证件类型
		//attr_11022,attr_11022_other
		jDynaAttrs.put("attr_11022_other", generateAttrValue(valueType, jMerchantInfo.optString("attr_11022_other")));
		jDynaAttrs.put("attr_11023", generateAttrValue(valueType, jMerchantInfo.optString("attr_11023")));   //证件编号


		//attr_11024,attr_11025固定电话/手机
		jDynaAttrs.put("attr_11024", generateAttrValue(valueType, jMerchantInfo.optString("attr_11024")));   //固定电话
		jDynaAttrs.put("attr_11025", generateAttrValue(valueType, jMerchantInfo.optString("attr_11025")));   //手机

		//attr_11041,attr_11041_address经营地址
        jDynaAttrs.put("attr_11041", generateAttrValue(valueType, jMerchantInfo.optString("attr_11041")));   //经营地址邮编
        jDynaAttrs.put("attr_11041_address", generateAttrValue(valueType, jMerchantInfo.optString("attr_11041_address")));   //经营地址
        jDynaAttrs.put("attr_11048", generateAttrValue(valueType, jMerchantInfo.optString("attr_11048")));   //经营固定电话

        //attr_11042,attr_11043财务联系人
        jDynaAttrs.put("attr_11042", generateAttrValue(valueType, jMerchantInfo.optString("attr_11042")));   //财务联系人姓名
        jDynaAttrs.put("attr_11043", generateAttrValue(valueType, jMerchantInfo.optString("attr_11043")));   //财务固定电话

        //attr_11044,attr_11045销售(或接单)联系人
        jDynaAttrs.put("attr_11044", generateAttrValue(valueType, jMerchantInfo.optString("attr_11044")));   //销售(或接单)联系人姓名
        jDynaAttrs.put("attr_11045", generateAttrValue(valueType, jMerchantInfo.optString("attr_11045")));   //销售(或接单)固定电话

        //attr_11046,attr_11047采购(或下单)联系人
        jDynaAttrs.put("attr_11046", generateAttrValue(valueType, jMerchantInfo.optString("attr_11046")));   //采购(或下单)联系人姓名
        jDynaAttrs.put("attr_11047", generateAttrValue(valueType, jMerchantInfo.optString("attr_11047")));   //采购(或下单)固定电话

        jDynaAttrs.put("attr_11051", generateAttrValue(valueType, jMerchantInfo.optString("attr_11051")));
        jDynaAttrs.put("attr_11052", generateAttrValue(valueType, jMerchantInfo.optString("attr_11052")));
        jDynaAttrs.put("attr_11053", generateAttrValue(valueType, jMerchantInfo.optString("attr_11053")));
        jDynaAttrs.put("attr_11054", generateAttrValue(valueType, jMerchantInfo.optString("attr_11054")));
        jDynaAttrs.put("attr_11055", generateAttrValue(valueType, jMerchantInfo.optString("attr_11055")));
        jDynaAttrs.put("attr_11056", generateAttrValue(valueType, jMerchantInfo.optString("attr_11056")));
        jDynaAttrs.put("attr_11057", generateAttrValue(valueType, jMerchantInfo.optString("attr_11057")));
        jDynaAttrs.put("attr_11058", generateAttrValue(valueType, jMerchantInfo.optString("attr_11058")));
        jDynaAttrs.put("attr_11059", generateAttrValue(valueType, jMerchantInfo.optString("attr_11059")));   //代理商
        jDynaAttrs.put("attr_11060", generateAttrValue(valueType, jMerchantInfo.optString("attr_11060")));   //总部联系人

        //attr_11061,attr_11062进货渠道
        jDynaAttrs.put("attr_11061", generateAttrValue(valueType, jMerchantInfo.optString("attr_11061")));   //主要渠道
        jDynaAttrs.put("attr_11062", generateAttrValue(valueType, jMerchantInfo.optString("attr_11062")));   //备用渠道

        //attr_11071,attr_11072银行账户
        jDynaAttrs.put("attr_11071", generateAttrValue(valueType, jMerchantInfo.optString("attr_11071")));   //开户名
        jDynaAttrs.put("attr_11072", generateAttrValue(valueType, jMerchantInfo.optString("attr_11072")));   //开户行

        //attr_11076国家税务登记证号码
        jDynaAttrs.put("attr_11076", generateAttrValue(valueType, jMerchantInfo.optString("attr_11076")));   //国家税务登记证号码

        //attr_11073,attr_11074,attr_11075对账资料
        jDynaAttrs.put("attr_11073", generateAttrValue(valueType, jMerchantInfo.optString("attr_11073")));   //对账联系人
        jDynaAttrs.put("attr_11074", generateAttrValue(valueType, jMerchantInfo.optString("attr_11074")));   //对账电话
        jDynaAttrs.put("attr_11075", generateAttrValue(valueType, jMerchantInfo.optString("attr_11075")));   //对账邮箱

        //attr_11091,attr_11091_address,regionId_11091退货地址
        jDynaAttrs.put("attr_11091", generateAttrValue(valueType, jMerchantInfo.optString("attr_11091")));   //收货人
        jDynaAttrs.put("attr_11091_address", generateAttrValue(valueType, jMerchantInfo.optString("attr_11091_address")));   //详细地址
        jDynaAttrs.put("regionId_11091", generateAttrValue(valueType, jMerchantInfo.optString("regionId_11091")));   //退货地址regionId

        jDynaAttrs.put("attr_11092", generateAttrValue(valueType, jMerchantInfo.optString("attr_11092")));   //收货联系电话
        //baseAttr的增值税开关
        jDynaAttrs.put("attr_11079", generateAttrValue(valueType, jMerchantInfo.optString("attr_11079")));   //是否增值税

        //经营资质
		jDynaAttrs.put("attr_11081", generateAttrValue("3", jMerchantInfo.optJSONObject("attr_11081")));   //法人身份证
		jDynaAttrs.put("attr_11082", generateAttrValue("3", jMerchantInfo.optJSONObject("attr_11082")));   //合同附件
		jDynaAttrs.put("attr_11083", generateAttrValue("3", jMerchantInfo.optJSONObject("attr_11083")));   //工商注册证照
		jDynaAttrs.put("attr_11084", generateAttrValue("3", jMerchantInfo.optJSONObject("attr_11084")));   //组织机构代码
		//attr_11085,attr_11086,attr_11087税务凭证
		jDynaAttrs.put("attr_11085", generateAttrValue("3", jMerchantInfo.optJSONObject("attr_11085")));   //税务登记证
		jDynaAttrs.put("attr_11086", generateAttrValue("3", jMerchantInfo.optJSONObject("attr_11086")));   //一般纳税人证明
		jDynaAttrs.put("attr_11087", generateAttrValue("3", jMerchantInfo.optJSONObject("attr_11087")));   //增值税证照
		//attr_11088,attr_11089食品行业拓展
		jDynaAttrs.put("attr_11088", generateAttrValue("3", jMerchantInfo.optJSONObject("attr_11088")));   //食品流通经营许可证
		jDynaAttrs.put("attr_11089", generateAttrValue("3", jMerchantInfo.optJSONObject("attr_11089")));   //环保认证
		jDynaAttrs.put("attr_11090", generateAttrValue("3", jMerchantInfo.optJSONObject("attr_11090")));   //商品条形码

	}

    /**
     * valueType:1 value, 2 valueId, 3 file
     * @param valueType
     * @param attrValue
     * @return
     * @throws Exception
     */
    private static JSONObject generateAttrValue(String valueType, Object attrValue) throws Exception {
        // Maps a raw value to its stored form. For example, ("1","abc") gives {"value":"abc"} and
        // ("2","x") gives {"valueId":"x"}. With type "3", the given object itself is returned, or
        // {} when it is null; any other type gives {}.
        JSONObject result = new JSONObject();
        if (valueType.equals("1")) {
            result.put("value", attrValue);
        } else if (valueType.equals("2")) {
            result.put("valueId", attrValue);
        } else if (valueType.equals("3")) {
            // With type "3", the value must be a JSONObject or null, otherwise the cast throws;
            // setCompanyDynaAttrs only passes optJSONObject results here.
            result = (JSONObject) attrValue;
            if (result == null) {
                result = new JSONObject();
            }
        }
        return result;
    }

    /**
     * Acts only when the upload's field name equals attrId; otherwise the info is left untouched,
     * so it can be called for each file and attribute pair. On a match it overwrites the attribute
     * with an object holding fileId, the full path as value, and a 100X100 preview URL.
     */
    public static void setUploadFileForAttrValue(Util.FileInfo file, JSONObject jMerchantInfo, String attrId) throws Exception {
        String fieldName = file.getFieldName();
        if (attrId.equals(fieldName)) {
            JSONObject jFile = new JSONObject();
            jFile.put("fileId", file.getFileId());
            jFile.put("value", IsoneBaseEngine.fileService.getFullPath(file.getFileId()));
            jFile.put("previewValue", IsoneBaseEngine.fileService.getRelatedUrl(file.getFileId(), "100X100"));
            jMerchantInfo.put(attrId, jFile);
        }
    }

    /**
     * Merges the caller's dynaAttrs entries into jMerchant's DynaAttrs, creating it if absent.
     * Existing keys are replaced and blank keys are skipped. Returns true only when at least one
     * entry was copied, and false when either argument is null.
     */
    private static boolean setDynaAttrs(JSONObject jMerchant, JSONObject jMerchantInfo) throws Exception {
		if (jMerchant != null && jMerchantInfo != null) {
			JSONObject jDynaAttrs = jMerchant.optJSONObject("DynaAttrs");
			if (jDynaAttrs == null) {
				jDynaAttrs = new JSONObject();
				// Attached before any entry is copied, so jMerchant gets a DynaAttrs object even
				// when this method then returns false.
				jMerchant.put("DynaAttrs", jDynaAttrs);
			}
			JSONObject dynaAttrs = jMerchantInfo.optJSONObject("dynaAttrs");
			boolean isUpdate = false;
			if (dynaAttrs != null) {
				Map dynaAttrsMap = dynaAttrs.getObjectMap();
				for (Iterator it = dynaAttrsMap.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry)it.next();
					String key = (String)entry.getKey();
					if (StringUtils.isBlank(key)) {
						continue;
					}
					Object value = entry.getValue();
					/*
					value原样写入DynaAttrs，一般是 {"value":...}、{"valueId":...}
					或者文件类型等其他json对象
					*/
					jDynaAttrs.put(key, value);
					isUpdate = true;
				}
			}
			if (isUpdate) {
				// Puts back the same object already held by jMerchant, so this has no further
				// effect on its contents.
				jMerchant.put("DynaAttrs", jDynaAttrs);
			} else {
				return false;
			}
			return true;
		} else {
			return false;
		}
 	}

    /**
     * 添加商家后自动审核通过
     * @param merchantId
     * @param userId
     * @throws Exception
     */
	private static void doAutoCertified(String merchantId, String userId) throws Exception {
        // The log entry written below records this state as approved.
        String toCertifyState = "3";
		// Read before the update, so oriCertifyState and the workspace range below reflect the
		// merchant as it was stored.
		JSONObject oldMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
		String oriCertifyState = MerchantValueUtil.getCertifyState(oldMerchant);
        JSONObject certifyObj = new JSONObject();
        certifyObj.put("certifyState", toCertifyState);
        certifyObj.put("certifyReason", "添加商家自动审核通过");
        // The log text that follows is fixed: it always records the old state as new and pending,
        // whatever oriCertifyState actually was.
        IsoneModulesEngine.merchantService.noversionUpdateCertifyState(merchantId, certifyObj, userId);

        JSONObject objectLog =  new JSONObject();
        JSONObject jLogUser = IsoneModulesEngine.userService.getUser(userId);
        String realName = UserUtil.getRealName(jLogUser);
        objectLog.put("modifyUser", realName);
        // Epoch milliseconds stored as a string; no client address is available here, so ip is
        // left empty.
        objectLog.put("modifyTime", String.valueOf(System.currentTimeMillis()));
        objectLog.put("ip", "");
        objectLog.put("description", "添加商家自动审核通过");
        objectLog.put("oldValue", "审核状态:新增待审核");
        objectLog.put("newValue", "审核状态:审核通过");
        ObjectLogHelper.addLog("objectLog", merchantId, "ObjLogType_merchant_check", objectLog);
		// toCertifyState is always "3" in this method, so role setup and the default workspace
		// range depend only on the stored state having been "0" before the update.
		if (oriCertifyState.equals("0")
				&& toCertifyState.equals("3")) {
            /*添加商家，审核通过之后，要进行初始化角色*/
            MerchantGradeRoleUtil.doDispatchRoleForMerchantInit(merchantId);
            /*如果工作区范围为空，就设置默认的工作区范围*/
            String workspaceRangeId = MerchantValueUtil.getMerchantWorkspaceRange(oldMerchant);
            if (StringUtils.isBlank(workspaceRangeId)) {
                // The default range id written when the merchant has none.
                final String workspaceRangeId_supplier = "rs_100";
                IsoneModulesEngine.merchantService.noversionUpdateWorkspaceRange(merchantId, workspaceRangeId_supplier);
            }
		} 
	}
}
