/*
 * Loads statement text from a URL and turns a merchant's system arguments into lookup maps for
 * bank names, transaction types, transaction statuses and gateways, plus fixed maps built from
 * BankTurnoverState. Every argument lookup reads the column held in the shared static
 * bankArgsColumnId, so a call to setBankArgsColumnId changes the column used by all later lookups.
 * The per-bank getters parse the whole argument through getBankSysArgs on each call and then pick
 * one bank code. Parse failures are printed and swallowed, so callers get an empty or partly
 * filled map instead of an exception.
 */
package net.taltevan.isone.modules.statements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.statements.bean.BankTurnoverState;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class StatementsHelper {
	
	/**
	 * Default column for every system-argument lookup in this class; setBankArgsColumnId replaces
	 * it.
	 */
	private static String bankArgsColumnId = "c_m_sysargument_bankTurnover";
	
	/**
	 * 按行读取URL内容，跳过第一行（列名）
	 */
	public static List<String> readFileData(String filePath) {
		// If an IOException occurs, it is rethrown as an unchecked exception, so an empty list
		// means a file with nothing but the header.
		List<String> lists = new Vector<String>();
		// Declared outside the try so the finally block can close it; a failure in close is
		// ignored so it cannot replace the result or the rethrown exception.
		BufferedReader reader = null;
		try {
			// A malformed filePath raises MalformedURLException, which is an IOException and so is
			// rethrown as well.
			URL url = new URL(filePath);
			// The cast requires an http or https URL; any other scheme throws ClassCastException,
			// which the catch below does not handle.
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// No charset is passed, so bytes are decoded with the platform default charset.
			reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line = null;
			// index only ever reaches 2; once the first line is skipped, every later line is
			// added, blank ones included.
			int index = 1;
			while ((line = reader.readLine()) != null) {
				if (index == 1) { // filter column name
					index++;
					continue;
				}
				lists.add(line);
			}
		} catch (IOException e) {
			throw new RuntimeException("Failed to read statement file: " + filePath, e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}

		return lists;
	}


	/**
	 * 获取商户银行码与银行名的映射
	 */
	public static Map<String, String> getBankName(String merchantId) {
		// Built fresh for each call, so a caller may change the returned map without affecting
		// other calls.
		Map<String, String> bankMap = new ConcurrentHashMapExt<String, String>();
		try {
			JSONObject sysArg = SysArgumentFunction.getSysArgument(merchantId,
					bankArgsColumnId, "BANKCODE2BANKNAME");
			if (sysArg != null) {
				String val = sysArg.optString("value");
				if (StringUtils.isNotBlank(val)) {
					// Helper.getCommaCompose splits the value into pieces, and getColonCompose
					// splits each piece into a bank code (entry[0]) and bank name (entry[1]); a
					// later piece with the same code overwrites an earlier one.
					String[] moreRules = Helper.getCommaCompose(val);
					if(moreRules == null || moreRules.length == 0) return bankMap; // 若规则字符串为空，则返回空的Map
					for(String mapping : moreRules) {
						String[] entry = Helper.getColonCompose(mapping);
						// A piece that yields fewer than two parts throws and ends the loop, but
						// the pieces already put stay in the returned map.
						bankMap.put(entry[0], entry[1]);
					}
				}
			}
		} catch (Exception e) {
			// Lookup or parse failures are only printed; bankMap is returned as far as it was
			// filled.
			e.printStackTrace();
		}
		return bankMap;
	}
	
	/**
	 * 获取银行交易类型码到交易类型名的映射
	 */
	public static Map<String, String> getBankTransactionType(String code, String merchantId) {
		Map<String, Map<String, String>> transTypeAllMap = getBankSysArgs(bankArgsColumnId, merchantId,
				"BANKCODE2TRANSACTIONTYPE");
		// An unknown bank code, a missing argument or any parse failure inside getBankSysArgs all
		// give an empty map here, never null.
		Map<String, String> transTypeMap = transTypeAllMap.get(code);
		if (transTypeMap == null) {
			transTypeMap = new ConcurrentHashMapExt<String, String>();
		}
		return transTypeMap;
	}
	
	/**
	 * 获取所有银行各自的交易类型码到交易类型名的映射
	 */
	public static Map<String, Map<String, String>> getAllBankTransactionType(String merchantId) {
		// The outer map is keyed by bank code; when the argument is missing or blank it comes back
		// empty.
		return getBankSysArgs(bankArgsColumnId, merchantId, "BANKCODE2TRANSACTIONTYPE");
	}

	
	/**
	 * 获取银行交易状态码到交易状态名的映射
	 */
	public static Map<String, String> getBankTransactionStatus(String code, String merchantId) {
		Map<String, Map<String, String>> transStatusAllMap = getBankSysArgs(bankArgsColumnId, merchantId,
				"BANKCODE2TRANSACTIONSTATUS");
		// As in getBankTransactionType, a bank code with no entry yields a new empty map.
		Map<String, String> transStatusMap = transStatusAllMap.get(code);
		if(transStatusMap == null) {
			transStatusMap = new ConcurrentHashMapExt<String, String>();
		}
		return transStatusMap;
	}
	
	/**
	 * 获取所有银行交易状态码到交易状态名的映射
	 */
	public static Map<String, Map<String, String>> getAllBankTransactionStatus(String merchantId) {
		return getBankSysArgs(bankArgsColumnId, merchantId, "BANKCODE2TRANSACTIONSTATUS");
	}

	
	
	/**
	 * 获取银行码到银行入账渠道的映射
	 */
	public static Map<String, String> getBankGateway(String code, String merchantId) {
		Map<String, Map<String, String>> gatewayAllMap = getBankSysArgs(bankArgsColumnId, merchantId,
				"BANKCODE2BANKGATEWAY");
		// Same fallback: a bank code with no gateway entry yields a new empty map.
		Map<String, String> gatewayMap = gatewayAllMap.get(code);
		if (gatewayMap == null) {
			gatewayMap = new ConcurrentHashMapExt<String, String>();
		}
		return gatewayMap;
	}
	
	/**
	 * 获取所有银行各自的银行码到银行入账渠道的映射
	 */
	public static Map<String, Map<String, String>> getAllBankGateway(String merchantId) {
		return getBankSysArgs(bankArgsColumnId, merchantId, "BANKCODE2BANKGATEWAY");
	}
	
	/**
	 * Parses a two-level rule string: getCommaCompose splits it into one piece per bank,
	 * getColonCompose splits each piece into the bank code and its rules, getVerticalBarCompose
	 * splits the rules into groups, and getEqualCompose splits each group into a code and a name.
	 * A value with two bank pieces holding three and one groups gives two outer keys whose inner
	 * maps have three and one entries.
	 */
	private  static Map<String, Map<String, String>> getBankSysArgs(String columnId, String merchantId, String key) {
		Map<String, Map<String, String>> valueMap = new ConcurrentHashMapExt<String, Map<String, String>>();
		try {
			JSONObject sysArg = SysArgumentFunction.getSysArgument(merchantId,
					columnId, key);	
			// A missing argument or a blank value leaves the outer map empty.
			if (sysArg != null && StringUtils.isNotBlank(sysArg.optString("value"))) {	
				String val = sysArg.optString("value");
				String[] moreRules = Helper.getCommaCompose(val);
				if(moreRules == null || moreRules.length == 0) return valueMap; // 若规则字符串为空，则返回空的Map
				for(String mapping : moreRules) {
					String[] entry = Helper.getColonCompose(mapping);
					String[] results = Helper.getVerticalBarCompose(entry[1]);
					// A new inner map for each bank piece, so a repeated bank code replaces that
					// bank's whole inner map rather than merging into it.
					Map<String, String> subValueMap = new ConcurrentHashMapExt<String, String>();
					for(String group : results) {
						String[] types = Helper.getEqualCompose(group);
						// A repeated code within one bank overwrites the earlier name.
						subValueMap.put(types[0], types[1]);
					}
					valueMap.put(entry[0], subValueMap);
				}
			}
		} catch (Exception e) {
			// Any exception stops parsing; banks already put remain in the returned map.
			e.printStackTrace();
		}
		return valueMap;
	}

	/**
	 * 获取银行流水状态值
	 */
	public static Map<String, String> getBankTransStateValue() {
		// Keys are the enum constant names and values their getName labels; a new map is built on
		// every call.
		Map<String, String> transStateMap = new ConcurrentHashMapExt<String, String>();
		transStateMap.put(BankTurnoverState.success.name(), BankTurnoverState.success.getName());
		transStateMap.put(BankTurnoverState.fail.name(), BankTurnoverState.fail.getName());
		return transStateMap;
	}

	/**
	 * 获取银行交易类型值
	 */
	public static Map<String, String> getBankTransTypeValue() {
		Map<String, String> transTypeMap = new ConcurrentHashMapExt<String, String>();
		transTypeMap.put(BankTurnoverState.consume.name(), BankTurnoverState.consume.getName());
		transTypeMap.put(BankTurnoverState.refund.name(), BankTurnoverState.refund.getName());
		return transTypeMap;
	}

	/**
	 * 获取银行对账状态值
	 */
	public static Map<String, String> getBankReconciliationStateValue() {
		// Only the four ac10x constants count as reconciliation states here.
		Map<String, String> reconciliationStateMap = new ConcurrentHashMapExt<String, String>();
		reconciliationStateMap.put(BankTurnoverState.ac101.name(), BankTurnoverState.ac101.getName());
		reconciliationStateMap.put(BankTurnoverState.ac102.name(), BankTurnoverState.ac102.getName());
		reconciliationStateMap.put(BankTurnoverState.ac103.name(), BankTurnoverState.ac103.getName());
		reconciliationStateMap.put(BankTurnoverState.ac104.name(), BankTurnoverState.ac104.getName());
		return reconciliationStateMap;
	}

	/**
	 * Affects only lookups made after this call; maps already returned keep their contents.
	 */
	public static void setBankArgsColumnId(String columnId){
		bankArgsColumnId = columnId;
	}


}
