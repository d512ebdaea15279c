/*
 * Exposes three RPC-style SOAP operations: one reads a user's shoppingIntegral balance, one
 * credits integral into that account, and one looks up the account-log entry for an order. Each
 * answers with an XML string wrapped in a jfbox element. Every operation runs the same gate in
 * order: all parameters non-blank, then partner ID and password equal to the values in one system
 * argument group, then an MD5 signature rebuilt from an operation prefix, the configured
 * credentials, userID, requestTime, requestIP and the configured Jsign. Only after all three pass
 * is the user looked up and an account or account-log service touched. No failure reaches the SOAP
 * caller as an exception; each becomes a result of -1 with a description.
 */
package net.taltevan.thirdinterface.jfshare.service.impl;

import java.math.BigDecimal;
import java.util.List;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.BindingType;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.accountlogs.AccountLogsSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.thirdinterface.jfshare.service.ITelecomIntegralSwap;
import net.taltevan.thirdinterface.jfshare.service.MD5;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Endpoint interface, namespace, RPC style and binding repeat those on ITelecomIntegralSwap and
 * must stay the same as the interface's.
 */
@WebService(endpointInterface = "net.taltevan.thirdinterface.jfshare.service.ITelecomIntegralSwap", targetNamespace = "http://ws.api.jfbox.com/")
@SOAPBinding(style = SOAPBinding.Style.RPC)
@BindingType("http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class TelecomIntegralSwapImpl implements ITelecomIntegralSwap {
	/**
	 * Shared by all three operations; incoming parameters (except partnerPWD), the computed
	 * signature and the full response are all written at error level.
	 */
	private Logger logger = Logger.getLogger(getClass().getName());

	/**
	 * The order of steps matters: validate, authenticate the partner, verify the signature, find
	 * the user, credit the account, then read the balance. The balance is read after
	 * updateAccount, so the reported bonus already includes this credit.
	 */
	@Override
	public String BonusPay(String partnerID, String partnerPWD, String userID, String requestTime, String requestIP, String bonus,
			String orderID, String sign) {
		// Logged before any check, so rejected calls still leave their raw inputs in the log.
		logger.error("partnerID:" + partnerID + "--userID:" + userID + "--requestTime:" + requestTime + "--requestIP:" + requestIP + "--bonus:" + bonus + "--orderID:" + orderID + "--sign:" + sign);
		StringBuffer returnStr = new StringBuffer();// 返回结果
		returnStr.append("<jfbox>");
		try {
			// isNotBlank rejects null, empty and whitespace-only values. Because every argument is
			// checked here, the later equals calls on partnerID and partnerPWD cannot hit null.
			if (StringUtils.isNotBlank(partnerID) && StringUtils.isNotBlank(partnerPWD) && StringUtils.isNotBlank(userID) && StringUtils.isNotBlank(requestTime) && StringUtils.isNotBlank(requestIP) && StringUtils.isNotBlank(bonus) && StringUtils.isNotBlank(orderID) && StringUtils.isNotBlank(sign)) {
				// isNumeric accepts only digit characters, so "-5", "1.5" and "+3" fall to the
				// invalid-amount branch; the exact string "0" is refused by the second test.
				if (StringUtils.isNumeric(bonus) && !bonus.equals("0")) {// 判断积分数量是否为大于0的非负数
					JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("m_100", "c_m_sysargument_jfshareAbutemnt");
					JSONObject jArgumentValues = SysArgumentUtil.getValues(jArgument);
					String Jsign = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "Jsign");
					String integralExchangeratio = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "integralExchangeratio");
					String partnerIDStr = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "partnerID");
					String partnerPWDStr = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "partnerPWD");
					// If a configured value is null, equals returns false and the request is
					// refused as a credential mismatch.
					if (partnerID.equals(partnerIDStr) && partnerPWD.equals(partnerPWDStr)) {// 查询sysargument设置的partnerID和partnerPWD判断是否相同
						// String concatenation would otherwise insert the text "null" into the
						// signed string below.
						if (Jsign == null) {
							Jsign = "";
						}
						// Swaps the two sides of a ratio written as a:b, e.g. "2:1" becomes "1:2";
						// a value without exactly one colon is left as it is. The ratio is only
						// written into the ledger description and plays no part in the credited
						// amount.
						if (integralExchangeratio != null) {
							String[] integralExchangeratios = integralExchangeratio.split(":");
							if (integralExchangeratios.length == 2) {
								integralExchangeratio = integralExchangeratios[1] + ":" + integralExchangeratios[0];
							}
						}
						// 本地计算签名
						String signStr = "BonusPayRequest" + partnerIDStr + partnerPWDStr + userID + requestTime + requestIP + Jsign;
						// The signed string is "BonusPayRequest" followed directly by the
						// configured partnerID and partnerPWD, userID, requestTime, requestIP and
						// Jsign, with no separators.
						MD5 md5 = new MD5();
						String signReturn = md5.getMD5ofStr(signStr);
						logger.error("partnerID:" + partnerID + "--userID:" + userID + "--requestTime:" + requestTime + "--requestIP:" + requestIP + "--bonus:" + bonus + "--orderID:" + orderID + "--sign:" + sign + "--signReturn:" + signReturn);
						// String.equals is exact and case-sensitive, so the partner's digest must
						// match getMD5ofStr's output character for character.
						if (signReturn.equals(sign)) {
							JSONObject jUser = IsoneModulesEngine.userService.getUserByKey(userID);// 获取用户
							if (jUser != null) {
								// bonus is known to be all digits here, so parsing succeeds; the
								// value passes through a double before
								// InteractionUtils.multiply100, and that result is what
								// updateAccount credits.
								BigDecimal bdamount = new BigDecimal(bonus);
								long integral = InteractionUtils.multiply100(bdamount.doubleValue());
								// 转入分享商城------内部积分兑换交易（电信）  shoppingIntegral
								boolean isOk = IsoneModulesEngine.accountService.updateAccount(jUser.optString("id"), "head_merchant", "shoppingIntegral", integral, "电信积分兑入聚分享商城按照：" + "(" + integralExchangeratio + ")" + "比例，进行换算。订单号：" + orderID, "u_0", "objType_user", "transactionType_Swaptelecom_in", orderID);
								// Only a true result from updateAccount leads to the balance read
								// and result 0. orderID is its last argument, and BonusPayLog
								// finds records by the same order ID.
								if (isOk) {// 兑换成功
									long amount = 0;
									JSONObject jAccount = AccountFunction.getUserAccount(jUser.optString("id"), "shoppingIntegral");// 获取分享积分账户
									// A user with no shoppingIntegral account is reported with a
									// balance of 0.
									if (jAccount != null) {
										amount = IsoneModulesEngine.accountService.getObjAccount(jAccount.optString("id"));// 账户余额（分）
									}
									// Integer division truncates: a stored balance of 12345 is
									// reported as 123.
									amount = amount / 100;// 账户余额（元）
									returnStr.append("<msgType>BonusPayResponse</msgType><result>0</result><description>充值成功</description><userID>" + userID + "</userID>" + "<bonus>" + amount + "</bonus><orderID>" + orderID + "</orderID><extendField></extendField>");
								} else {// 兑换失败
									returnStr.append("<msgType>BonusPayResponse</msgType><result>-1</result><description>充值失败</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus><orderID>" + orderID + "</orderID><extendField></extendField>");
								}
							} else {
								returnStr.append("<msgType>BonusPayResponse</msgType><result>-1</result><description>无法检测到当前用户</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus><orderID>" + orderID + "</orderID><extendField></extendField>");
							}
						} else {// 签名校验不通过
							returnStr.append("<msgType>BonusPayResponse</msgType><result>-1</result><description>签名错误</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus><orderID>" + orderID + "</orderID><extendField></extendField>");
						}
					} else {// 合作ID或合作密码不匹配
						returnStr.append("<msgType>BonusPayResponse</msgType><result>-1</result><description>合作ID或者合作密码错误</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus><orderID>" + orderID + "</orderID><extendField></extendField>");
					}
				} else {// 积分数量无效
					returnStr.append("<msgType>BonusPayResponse</msgType><result>-1</result><description>充值积分必须为大于0的整数</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus><orderID>" + orderID + "</orderID><extendField></extendField>");
				}
			} else {// 传入参数错误：参数为null
				returnStr.append("<msgType>BonusPayResponse</msgType><result>-1</result><description>传入参数错误：参数为空</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus><orderID>" + orderID + "</orderID><extendField></extendField>");
			}
		} catch (Exception e) {// 系统错误
			returnStr.append("<msgType>BonusPayResponse</msgType><result>-1</result><description>系统错误，错误信息：" + e.getMessage() + "，请稍候在试</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus><orderID>" + orderID + "</orderID><extendField></extendField>");
			e.printStackTrace();
		}
		// Appended outside the try, so every path, the catch branch included, closes the element
		// opened before it.
		returnStr.append("</jfbox>");
		logger.error(returnStr.toString());
		return returnStr.toString();
	}

	/**
	 * Reports the user's shoppingIntegral balance after the same blank, credential and signature
	 * checks as BonusPay, and changes no account.
	 */
	@Override
	public String QueryBonus(String partnerID, String partnerPWD, String userID, String requestTime, String requestIP, String sign) {
		logger.error("partnerID:" + partnerID + "--userID:" + userID + "--requestTime:" + requestTime + "--requestIP:" + requestIP + "--sign:" + sign);
		StringBuffer returnStr = new StringBuffer();// 返回结果
		returnStr.append("<jfbox>");
		try {
			if (StringUtils.isNotBlank(partnerID) && StringUtils.isNotBlank(partnerPWD) && StringUtils.isNotBlank(userID) && StringUtils.isNotBlank(requestTime) && StringUtils.isNotBlank(requestIP) && StringUtils.isNotBlank(sign)) {// 判断必须的参数是否为空
				JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("m_100", "c_m_sysargument_jfshareAbutemnt");
				JSONObject jArgumentValues = SysArgumentUtil.getValues(jArgument);
				String Jsign = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "Jsign");
				String partnerIDStr = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "partnerID");
				String partnerPWDStr = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "partnerPWD");
				if (partnerID.equals(partnerIDStr) && partnerPWD.equals(partnerPWDStr)) {// 查询sysargument设置的partnerID和partnerPWD判断是否相同
					if (Jsign == null) {
						Jsign = "";
					}
					// 本地计算签名
					String signStr = "QueryBonusRequest" + partnerIDStr + partnerPWDStr + userID + requestTime + requestIP + Jsign;
					// The prefix "QueryBonusRequest" differs from the other operations', so a
					// signature made for one operation does not verify on another with the same
					// remaining inputs.
					MD5 md5 = new MD5();
					String signReturn = md5.getMD5ofStr(signStr);
					logger.error("partnerID:" + partnerID + "--userID:" + userID + "--requestTime:" + requestTime + "--requestIP:" + requestIP + "--sign:" + sign + "--signReturn:" + signReturn);
					if (signReturn.equals(sign)) {
						JSONObject jUser = IsoneModulesEngine.userService.getUserByKey(userID);// 获取用户
						if (jUser != null) {
							// A known user without a shoppingIntegral account still gets result 0,
							// with a bonus of 0.
							long amount = 0;
							JSONObject jAccount = AccountFunction.getUserAccount(jUser.optString("id"), "shoppingIntegral");// 获取购物积分账户
							if (jAccount != null) {
								amount = IsoneModulesEngine.accountService.getObjAccount(jAccount.optString("id"));// 账户余额（分）
							}
							// Truncating division as in BonusPay: 9999 stored is reported as 99.
							amount = amount / 100;// 账户余额（元）
							returnStr.append("<msgType>QueryBonusResponse</msgType><result>0</result><description>积分查询成功</description><userID>" + userID + "</userID>" + "<bonus>" + amount + "</bonus>" + "<extendField></extendField>");
						} else {
							returnStr.append("<msgType>QueryBonusResponse</msgType><result>-1</result><description>无法检测到当前用户</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus>" + "<extendField></extendField>");
						}
					} else {// 签名校验不通过
						returnStr.append("<msgType>QueryBonusResponse</msgType><result>-1</result><description>签名错误</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus>" + "<extendField></extendField>");
					}
				} else {// 合作ID或合作密码不匹配
					returnStr.append("<msgType>QueryBonusResponse</msgType><result>-1</result><description>合作ID或者合作密码错误</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus>" + "<extendField></extendField>");
				}
			} else {// 传入参数错误：参数为null
				returnStr.append("<msgType>QueryBonusResponse</msgType><result>-1</result><description>传入参数错误：参数为空</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus>" + "<extendField></extendField>");
			}
		} catch (Exception e) {// 系统错误
			// Same rule as BonusPay: any exception becomes result -1 carrying its message.
			returnStr.append("<msgType>QueryBonusResponse</msgType><result>-1</result><description>系统错误，错误信息：" + e.getMessage() + "，请稍候在试</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus>" + "<extendField></extendField>");
			e.printStackTrace();
		}
		returnStr.append("</jfbox>");
		logger.error(returnStr.toString());
		return returnStr.toString();
	}

	/**
	 * Finds the account-log entry for orderID and reports the balance after it, the amount moved
	 * and the direction, after the same three checks as the other operations, with
	 * "BonusPayLogRequest" as the signature prefix.
	 */
	@Override
	public String BonusPayLog(String partnerID, String partnerPWD, String userID, String requestTime, String requestIP, String orderID,
			String sign) {
		logger.error("partnerID:" + partnerID + "--userID:" + userID + "--requestTime:" + requestTime + "--requestIP:" + requestIP + "--orderID:" + orderID + "--sign:" + sign);
		StringBuffer returnStr = new StringBuffer();// 返回结果
		returnStr.append("<jfbox>");
		try {
			if (StringUtils.isNotBlank(partnerID) && StringUtils.isNotBlank(partnerPWD) && StringUtils.isNotBlank(userID) && StringUtils.isNotBlank(requestTime) && StringUtils.isNotBlank(requestIP) && StringUtils.isNotBlank(orderID) && StringUtils.isNotBlank(sign)) {// 判断必须的参数是否为空
				JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("m_100", "c_m_sysargument_jfshareAbutemnt");
				JSONObject jArgumentValues = SysArgumentUtil.getValues(jArgument);
				String Jsign = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "Jsign");
				String partnerIDStr = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "partnerID");
				String partnerPWDStr = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "partnerPWD");
				if (partnerID.equals(partnerIDStr) && partnerPWD.equals(partnerPWDStr)) {// 查询sysargument设置的partnerID和partnerPWD判断是否相同
					if (Jsign == null) {
						Jsign = "";
					}
					// 本地计算签名
					String signStr = "BonusPayLogRequest" + partnerIDStr + partnerPWDStr + userID + requestTime + requestIP + Jsign;
					MD5 md5 = new MD5();
					String signReturn = md5.getMD5ofStr(signStr);
					logger.error("partnerID:" + partnerID + "--userID:" + userID + "--requestTime:" + requestTime + "--requestIP:" + requestIP + "--orderID:" + orderID + "--sign:" + sign + "--signReturn:" + signReturn);
					if (signReturn.equals(sign)) {
						// The user must exist for a lookup to run, but the search below sets only
						// the order ID.
						JSONObject jUser = IsoneModulesEngine.userService.getUserByKey(userID);// 获取用户
						if (jUser != null) {
							// 按订单号获取accountlog中的记录
							AccountLogsSearchArgs searchArgs = new AccountLogsSearchArgs();
							// One hit is fetched from offset 0; if several log entries share the
							// order ID, which one comes first depends on the search engine's
							// ordering.
							searchArgs.setOrderId(orderID);
							searchArgs.setFetchCount(1);
							searchArgs.setFromPath(0);
							SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
							List<String> ids = searchResult.getLists();
							// An empty hit list and a hit whose log record cannot be loaded give
							// the same no-record reply.
							if (ids.size() > 0) {
								JSONObject jAccountLog = IsoneModulesEngine.accountLogsService.getAccountLog(ids.get(0));
								if (jAccountLog != null) {
									String direction = "";
									// increase maps to 兑出 and reduce to 兑入; any other direction
									// leaves opttype empty.
									if ("increase".equals(jAccountLog.optString("direction"))) {// 增加
										direction = "兑出";
									} else if ("reduce".equals(jAccountLog.optString("direction"))) {// 减少
										direction = "兑入";
									}
									// The reply has two bonus elements: afterAmount, the balance
									// after the transaction, then transactionAmount. Both are
									// divided by 100 with truncation, so 25099 reports as 250, and
									// optLong gives 0 for an absent field.
									returnStr.append("<msgType>BonusPayLogResponse</msgType><result>0</result><description>积分记录查询成功</description><userID>" + userID + "</userID>" + "<bonus>" + jAccountLog.optLong("afterAmount") / 100 + "</bonus>" // 交易后余额
									+ "<orderID>" + orderID + "</orderID>" + "<bonus>" + jAccountLog.optLong("transactionAmount") / 100 + "</bonus>" // 交易金额
									+ "<opttype>" + direction + "</opttype><extendField></extendField>");
								} else {
									returnStr.append("<msgType>BonusPayLogResponse</msgType><result>-1</result><description>没有此积分记录</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus>" + "<orderID>" + orderID + "</orderID>" + "<bonus>" + 0 + "</bonus><opttype>"
											+ "" + "</opttype><extendField></extendField>");
								}
							} else {
								returnStr.append("<msgType>BonusPayLogResponse</msgType><result>-1</result><description>没有此积分记录</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus>" + "<orderID>" + orderID + "</orderID>" + "<bonus>" + 0 + "</bonus><opttype>" + ""
										+ "</opttype><extendField></extendField>");
							}
						} else {
							returnStr.append("<msgType>BonusPayLogResponse</msgType><result>-1</result><description>无法检测到当前用户</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus>" + "<orderID>" + orderID + "</orderID>" + "<bonus>" + 0 + "</bonus><opttype>" + ""
									+ "</opttype><extendField></extendField>");
						}
					} else {// 签名校验不通过
						// This reply places the second bonus and opttype inside extendField, while
						// the other failure replies put them before it, so clients reading fields
						// by position see a different layout here.
						returnStr.append("<msgType>BonusPayLogResponse</msgType><result>-1</result><description>签名错误</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus>" + "<orderID>" + orderID + "</orderID>"
								+ "<extendField><bonus>" + 0 + "</bonus><opttype>" + "" + "</opttype></extendField>");
					}
				} else {// 合作ID或合作密码不匹配
					returnStr.append("<msgType>BonusPayLogResponse</msgType><result>-1</result><description>合作ID或者合作密码错误</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus>" + "<orderID>" + orderID + "</orderID>" + "<bonus>" + 0 + "</bonus><opttype>"
							+ "</opttype><extendField></extendField>");
				}
			} else {// 传入参数错误：参数为null
				returnStr.append("<msgType>BonusPayLogResponse</msgType><result>-1</result><description>传入参数错误：参数为空</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus><orderID>" + orderID + "</orderID>" + "<bonus>" + 0 + "</bonus><opttype>" + ""
						+ "</opttype><extendField></extendField>");
			}
		} catch (Exception e) {// 系统错误
			// Same rule as the other operations: any exception, the search call's included,
			// becomes result -1 with its message.
			returnStr.append("<msgType>BonusPayLogResponse</msgType><result>-1</result><description>系统错误，错误信息：" + e.getMessage() + "，请稍候在试</description><userID>" + userID + "</userID>" + "<bonus>" + 0 + "</bonus><orderID>" + orderID + "</orderID>" + "<bonus>" + 0 + "</bonus><opttype>"
					+ "</opttype><extendField></extendField>");
			e.printStackTrace();
		}
		returnStr.append("</jfbox>");
		logger.error(returnStr.toString());
		return returnStr.toString();
	}

}
