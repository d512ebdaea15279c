/*
 * Keeps per-notice channel settings and a per-phone SMS send limit in shared storage. Enable flags
 * live in one JSON per notice, keyed by merchant id and then by channel; they are read through
 * getEnableState/getState and rewritten by updateEnableState. The SMS limit pairs a per-notice
 * maximum, held in the pigeon atom store under <noticeId>_maxSendAmount, with a JSON counter per
 * notice and phone held in the flex object store. isCanSend compares the two. The counter only
 * grows through updateSendSmsAmount, so callers must call it after each send for the limit to take
 * effect.
 */
package net.taltevan.isone.modules.noticeTrigger;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 动作触发工具类
 */
public class NoticeTriggerUtil {
	
	/*
	 * 获取动作触发状态
	 *
	 * @param noticeId
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getEnableState(String noticeId) throws Exception {
		if (StringUtils.isBlank(noticeId)) {
			return null;
		}

		return IsoneModulesEngine.noticeService.getEnableState(noticeId);
	}

	/*
	 * 获取状态
	 *
	 * @param merchantId
	 * @param type
	 * @param state
	 * @return
	 * @throws Exception
	 */
	public static String getState(String merchantId, String type, JSONObject state) throws Exception {
		if (state == null) {
			return null;
		}

		// state is shaped {merchantId: {channel: flag}}; a missing merchant gives null, and a
		// missing channel gives an empty string.
		JSONObject merchantState = state.optJSONObject(merchantId);

		if (merchantState == null) {
			return null;
		}

		return merchantState.optString(type);
	}

	public static void updateEnableState(String merchantId, JSONObject jNotice) throws Exception {
		// The head merchant's flags are not written here; any other merchant gets its four send
		// flags copied from jNotice.
		if (StringUtils.equals(merchantId, "head_merchant")) {
			return;
		}

		String noticeId = jNotice.optString("id");

		// This is a read-modify-write of the whole stored object: other merchants' entries
		// survive, and only this merchant's four flags are replaced.
		JSONObject enableState = IsoneModulesEngine.noticeService.getEnableState(noticeId);

		if (enableState == null) {
			enableState = new JSONObject();
		}

		JSONObject merchantState = enableState.optJSONObject(merchantId);

		if (merchantState == null) {
			merchantState = new JSONObject();
		}

		String sendSms = jNotice.optString("sendSms");
		String sendEmail = jNotice.optString("sendEmail");
		String sendLetter = jNotice.optString("sendLetter");
		String sendWeiXin = jNotice.optString("sendWeiXin");

		merchantState.put("sendSms", sendSms);
		merchantState.put("sendEmail", sendEmail);
		merchantState.put("sendLetter", sendLetter);
		merchantState.put("sendWeiXin", sendWeiXin);

		enableState.put(merchantId, merchantState);

		IsoneModulesEngine.noticeService.updateEnableState(enableState, noticeId);
	}
	
	/*
	 * 获取某手机号下某动作一周发送短信的数量
	 *
	 * @param noticeId
	 * @param mobilePhone
	 * @param date YYYYMMDD
	 * @return
	 */
	public static long getSendSmsAmount(String noticeId, String mobilePhone, String date) throws Exception {
		// Blank input returns -1; isCanSend checks the same inputs first, so it never receives
		// this value.
		if (StringUtils.isBlank(noticeId) || StringUtils.isBlank(mobilePhone) || StringUtils.isBlank(date)) {
			return -1;
		}

		try {
			JSONObject jSmsAmount = getSmsAmountLimitObject(noticeId, mobilePhone);

			if (jSmsAmount == null) {
				return 0;
			}

			long lastTime = jSmsAmount.optLong("lastTime");

			long curTime = System.currentTimeMillis();

			// 86400000 * 7 is 604,800,000 ms, or seven days, which still fits in an int. A count
			// whose last send is that old reads as 0.
			if (curTime - lastTime >= 86400000 * 7) {
				return 0;
			}

			return jSmsAmount.optInt("amount");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A record that cannot be read counts as at or above any limit.
		return Long.MAX_VALUE;

	}

	/*
	 * 获取每周一个手机号发送短信的记录
	 *
	 * @param noticeId
	 * @param mobilePhone
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getSmsAmountLimitObject(String noticeId, String mobilePhone) throws Exception {

		// The record id combines notice and phone, e.g. TempSmsAmountLimit_n1_p1 for notice n1 and
		// phone p1; empty stored content means no record.
		String id = "TempSmsAmountLimit_" + noticeId + "_" + mobilePhone;
		String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)) {
			return null;
		}

		return new JSONObject(s);
	}

	/*
	 * 更新手机号的发送记录
	 *
	 * @param noticeId
	 * @param mobilePhone
	 * @param date
	 * @throws Exception
	 */
	public static void updateSendSmsAmount(String noticeId, String mobilePhone, String date) throws Exception {

		if (StringUtils.isBlank(noticeId) || StringUtils.isBlank(mobilePhone) || StringUtils.isBlank(date)) {
			return;
		}

		String id = "TempSmsAmountLimit_" + noticeId + "_" + mobilePhone;

		JSONObject jSmsAmount = getSmsAmountLimitObject(noticeId, mobilePhone);

		if (jSmsAmount == null) {
			jSmsAmount = new JSONObject();
			jSmsAmount.put("id", id);
		}
		int newAmount = 1;
		long lastTime = jSmsAmount.optLong("lastTime");

		long curTime = System.currentTimeMillis();

		// lastTime is reset on every send, so the count keeps growing while sends come less than
		// seven days apart. For example, sends on days 0, 3 and 6 store 1, 2 and 3, and a send on
		// day 14 restarts at 1. A new record has lastTime 0 and starts at 1.
		if (curTime - lastTime < 86400000 * 7) {
			int amount = jSmsAmount.optInt("amount");
			newAmount = amount + 1;
		}

		jSmsAmount.put("amount", newAmount);
		jSmsAmount.put("date", date);
		jSmsAmount.put("lastTime", System.currentTimeMillis());

		StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, jSmsAmount.toString());
	}

	/*
	 * 是否能够给这个手机号发短信
	 *
	 * @param noticeId
	 * @param mobilePhone
	 * @param date
	 * @return
	 * @throws Exception
	 */
	public static boolean isCanSend(String noticeId, String mobilePhone,
									String date) throws Exception {
		if (StringUtils.isBlank(noticeId) || StringUtils.isBlank(mobilePhone) || StringUtils.isBlank(date)) {
			return false;
		}

		long noticeMaxAmount = getNoticePreMobilePhoneMaxSendCount(noticeId);

		if (noticeMaxAmount == -1) {// 无限制
			return true;
		}
		long sendAmount = getSendSmsAmount(noticeId, mobilePhone, date);
		// For example, a limit of 3 with 3 stored sends refuses; a read failure in
		// getSendSmsAmount also refuses.
		if (sendAmount >= noticeMaxAmount) {
			return false;
		}

		return true;
	}

	/*
	 * 获取某动作每个手机号的最大发送数量,未设置时返回-1
	 */
	public static long getNoticePreMobilePhoneMaxSendCount(String noticeId) throws Exception {
		if (StringUtil.isBlank(noticeId)) {
			return -1;
		}
		String key = noticeId + "_maxSendAmount";
		try {
			// Any read failure falls back to -1, which isCanSend treats as no limit.
			return StaticPigeonEngine.pigeon.getAtom().get(key);
		} catch (Exception e) {

		}

		return -1;
	}

	/*
	 * 设置某动作每个手机号的最大发送数量
	 */
	public static void setNoticePreMobilePhoneMaxSendCount(String noticeId,
														   long amount) throws Exception {
		if (StringUtil.isBlank(noticeId)) {
			return;
		}

		String key = noticeId + "_maxSendAmount";
		long oldAmount = 0;

		try {
			// If the key cannot be read, it is created as 0, so the diff below equals amount.
			oldAmount = StaticPigeonEngine.pigeon.getAtom().get(key);
		} catch (Exception e) {
			e.printStackTrace();
			StaticPigeonEngine.pigeon.getAtom().createAndSet(key, 0);
		}

		// diff is chosen so that old + diff equals amount, e.g. old 5 and new 3 give -2. Both
		// values are truncated to int first, and diff is passed to greaterAndInc together with
		// Integer.MIN_VALUE.
		int diff = (int) amount - (int) oldAmount;

		StaticPigeonEngine.pigeon.getAtom().greaterAndInc(key, Integer.MIN_VALUE, diff);
	}

	/**
	 * Today's date as yyyyMMdd, the form the date parameters above take.
	 */
	public static String getCurDate() throws Exception {
		return DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMdd");
	}


}
