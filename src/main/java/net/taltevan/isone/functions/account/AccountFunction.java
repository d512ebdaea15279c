/*
 * Account queries and balance helpers built on the account and account-log services. The record
 * listings search one object's logs, fetch every matching id, load the records, reorder them
 * newest-first by transactionTime and cut one page in memory. Several reads go to
 * AccountHttpHandler instead when MerchantSysArgumentUtil reports the user-center system enabled.
 * checkPayPassword combines the balance from getUserAccount with a session validation code and a
 * salted digest of the pay password. A group of converters reads the RateOfRmb2IntegralExchange
 * system argument and multiplies or divides by it. Many methods catch exceptions, print them and
 * return an empty or zero result.
 */
package net.taltevan.isone.functions.account;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.accountlogs.AccountLogsSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.exchangeapi.client.AccountHttpHandler;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountFunction {

    /**
     * Reads these keys from params: objId, which is required (blank returns the empty map), plus
     * direction, objTypeId, beginTime, endTime, accountType, transactionType, str_start (a
     * one-based page number) and str_limit (the page size). A filled model holds lists as a
     * JSONArray, rowCount, page and pageCount. Null or empty params return the empty map.
     */
    public static Map getAccountRecordsByParams(JSONObject params) throws Exception {
        Map model = new ConcurrentHashMapExt();
        if(params == null || params.length() == 0){
            return model;
        }
        String objId = params.optString("objId");
        String direction = params.optString("direction");
        String objTypeId = params.optString("objTypeId");
        String beginTime = params.optString("beginTime");
        String endTime = params.optString("endTime");
        String accountType = params.optString("accountType");
        String transactionType = params.optString("transactionType");
        String str_start = params.optString("str_start");
        String str_limit = params.optString("str_limit");

        try {
            if (StringUtils.isBlank(objId)) {
                return model;
            }
            AccountLogsSearchArgs searchArgs = new AccountLogsSearchArgs();
            searchArgs.setObjId(objId);
            // A direction of "-1" is handled like a blank one, so no direction filter is set.
            if (StringUtils.isNotBlank(direction) && !"-1".equals(direction)) {
                searchArgs.setDirection(direction);
            }
            if (StringUtils.isNotBlank(beginTime)) {
                // Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...]. Any other form
                // throws IllegalArgumentException, which the outer catch prints, so the model
                // comes back with nothing in it.
                Timestamp ts = Timestamp.valueOf(beginTime);
                searchArgs.setBeginTime(ts.getTime());
            }
            if (StringUtils.isNotBlank(endTime)) {
                Timestamp ts = Timestamp.valueOf(endTime);
                searchArgs.setEndTime(ts.getTime());
            }
            if (StringUtils.isNotBlank(accountType)) {
                searchArgs.setAccountTypeId(accountType);
            }
            if(StringUtils.isNotBlank(objTypeId)){
                searchArgs.setObjTypeId(objTypeId);
            }
            if(StringUtils.isNotBlank(transactionType)){
                searchArgs.setTransactionType(transactionType);
            }
            int start = 0;
            // An empty or non-numeric start stays 0, which becomes page 1 when there are hits; in
            // the same way limit falls back to 10.
            try {
                start = Integer.parseInt(str_start);
            } catch (NumberFormatException nfExcp) {
            }
            int limit = 10;
            try {
                limit = Integer.parseInt(str_limit);
            } catch (NumberFormatException nfExcp) {
            }
            // Every match is fetched from offset 0 because paging happens in memory after the
            // re-sort below; the search itself orders by id, descending.
            searchArgs.setFetchCount(Integer.MAX_VALUE);
            searchArgs.setFromPath(0);

            boolean reverse = true;
            SortField[] sortFields = new SortField[1];
            sortFields[0] = new SortField("id", SortField.Type.STRING, reverse);
            searchArgs.setSortFields(sortFields);
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            int rowCount = searchResult.getTotal();
            List<String> ids = searchResult.getLists();
            List<JSONObject> result = IsoneModulesEngine.accountLogsService.getListDataByIds(ids, false);
            //account按时间先后排序
            JSONObject tempObjSmall = null;
            JSONObject tempObjBig = null;
            // Sorts by swapping into descending transactionTime: for each i, every later j with a
            // newer time is swapped into position i. With times [1,3,2]: i=0, j=2 swaps to give
            // [2,3,1]; j=1 swaps to give [3,2,1]; i=1 finds nothing to swap. A record missing
            // transactionTime counts as 0 and ends up last.
            for(int i=0;i<result.size();i++){
                for(int j= result.size()-1; j > i; j--){
                    if(result.get(i).optLong("transactionTime") < result.get(j).optLong("transactionTime")){
                        tempObjSmall = result.get(i);
                        tempObjBig = result.get(j);
                        result.set(i, tempObjBig);
                        result.set(j, tempObjSmall);
                    }
                }
            }
            // Copies into a new ArrayList so the subList view below is taken over this copy and
            // not over the service's list.
            List<JSONObject> list = new ArrayList();
            for (JSONObject jAccount : result) {
                list.add(jAccount);
            }

            // Ceiling division: rowCount 25 and limit 10 give pageCount (25+9)/10 = 3. Page 3
            // gives offset curPage 20; since 20+10 > 25, last is 25 and the slice holds items 20
            // to 24.
            int pageCount = (rowCount + limit - 1) / limit;
            int last = 0;
            List<JSONObject> subResult;
            if (rowCount > 0) {
                if (start == 0) {
                    start = 1;
                }
                int curPage = (start - 1) * limit;
                if (curPage + limit > rowCount) {
                    last = rowCount;
                } else {
                    last = (curPage + limit);
                }

                // rowCount is the search total, but list holds only the records the service
                // returned. Capping last at list.size(), and the from index at last, keeps subList
                // in bounds. A page past the end, such as curPage 50 with 25 rows, gives
                // subList(25, 25), which is empty.
                last = Math.min(last, list.size());
                subResult = list.subList(Math.min(curPage, last), last);
            } else {
                subResult = list;
            }
            JSONArray listArray = Util.toJSONArray(subResult);
            model.put("lists", listArray);
            model.put("rowCount", rowCount);
            model.put("page", start);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Runs the same search, re-sort and paging as getAccountRecordsByParams for userId, without
     * the objTypeId and transactionType filters. When the user-center system is enabled, the
     * remote handler's result is returned as it is. Here lists holds the subList view itself, not
     * a JSONArray.
     */
    public static ConcurrentHashMapExt getAccountRecords(String userId, String direction, String beginTime, String endTime, String accountType, String str_start, String str_limit) throws Exception {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            if (StringUtils.isBlank(userId)) {
                return model;
            }
            if (MerchantSysArgumentUtil.isEnableUCenterSys()) {
                return AccountHttpHandler.getAccountRecords(userId, direction, beginTime, endTime, accountType, str_start, str_limit);
            }

            AccountLogsSearchArgs searchArgs = new AccountLogsSearchArgs();
            searchArgs.setObjId(userId);
            if (StringUtils.isNotBlank(direction) && !"-1".equals(direction)) {
                searchArgs.setDirection(direction);
            }
            if (StringUtils.isNotBlank(beginTime)) {
                Timestamp ts = Timestamp.valueOf(beginTime);
                searchArgs.setBeginTime(ts.getTime());
            }
            if (StringUtils.isNotBlank(endTime)) {
                Timestamp ts = Timestamp.valueOf(endTime);
                searchArgs.setEndTime(ts.getTime());
            }
            if (StringUtils.isNotBlank(accountType)) {
                searchArgs.setAccountTypeId(accountType);
            }
            int start = 0;
            try {
                start = Integer.parseInt(str_start);
            } catch (NumberFormatException nfExcp) {
            }
            int limit = 10;
            try {
                limit = Integer.parseInt(str_limit);
            } catch (NumberFormatException nfExcp) {
            }
            searchArgs.setFetchCount(Integer.MAX_VALUE);
            searchArgs.setFromPath(0);

            boolean reverse = true;
            SortField[] sortFields = new SortField[1];
            sortFields[0] = new SortField("id", SortField.Type.STRING, reverse);
            searchArgs.setSortFields(sortFields);
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            int rowCount = searchResult.getTotal();
            List<String> ids = searchResult.getLists();
            List<JSONObject> result = IsoneModulesEngine.accountLogsService.getListDataByIds(ids, false);
            //account按时间先后排序
            JSONObject tempObjSmall = null;
            JSONObject tempObjBig = null;
            for(int i=0;i<result.size();i++){
                for(int j= result.size()-1; j > i; j--){
                    if(result.get(i).optLong("transactionTime") < result.get(j).optLong("transactionTime")){
                        tempObjSmall = result.get(i);
                        tempObjBig = result.get(j);
                        result.set(i, tempObjBig);
                        result.set(j, tempObjSmall);
                    }
                }
            }
            List<JSONObject> list = new ArrayList();
            for (JSONObject jAccount : result) {
                list.add(jAccount);
            }

            int pageCount = (rowCount + limit - 1) / limit;
            int last = 0;
            List<JSONObject> subResult;
            if (rowCount > 0) {
                if (start == 0) {
                    start = 1;
                }
                int curPage = (start - 1) * limit;
                if (curPage + limit > rowCount) {
                    last = rowCount;
                } else {
                    last = (curPage + limit);
                }

                last = Math.min(last, list.size());
                subResult = list.subList(Math.min(curPage, last), last);
            } else {
                subResult = list;
            }
            model.put("lists", subResult);
            model.put("rowCount", rowCount);
            model.put("page", start);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Returns the user's accounts from the remote handler when the user-center system is enabled;
     * otherwise it returns every entry of the local sorted account list for userId. A blank userId
     * or any exception gives null, not an empty list.
     */
    public static List<JSONObject> getUserAccount(String userId) {
        try {

            if (MerchantSysArgumentUtil.isEnableUCenterSys()) {
                List<JSONObject> list = AccountHttpHandler.getUserAccounts(userId);
                return list;
            }

            List<String> ids = null;
            if (StringUtils.isNotBlank(userId)) {
                ISortList sortList = IsoneModulesEngine.accountService.getAccountListByObjId(userId);
                List<SortListObject> lists = sortList.getRange(0, (int) sortList.getSize());
                ids = Util.getIds(lists);
                return IsoneModulesEngine.accountService.getListDataByIds(ids, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first account whose accountTypeId equals accountType. It returns null when
     * nothing matches or the list is null; a missing accountTypeId reads as "" through optString.
     */
    public static JSONObject getUserAccount(String userId, String accountType) throws Exception{
        List<JSONObject> results = getUserAccount(userId);
        if(results != null && results.size() > 0){
            for(JSONObject jAccount : results){
                String accountTypeId = jAccount.optString("accountTypeId");
                if(accountTypeId.equals(accountType)){
                    return jAccount;
                }
            }
        }
        return null;
    }

    public static String getAccountType(String accountTypeId) {
        return AccountTypeUtil.getAccountTypeName(accountTypeId);
    }

    /**
     * Checks the balance first, then the session validation code, then the stored pay password,
     * and returns the code of the first check that fails. If no account of accountType is found,
     * or any other exception occurs, the result is "5".
     */
    public static String checkPayPassword(HttpServletRequest request, String userId, long payMoney, String password, String vCode, String accountType) {
        String msg = "0";
        try {
            JSONObject jEWallet = getUserAccount(userId, accountType);
            long amount = jEWallet.optLong("amount");
            // With amount 500, a payMoney of 500 gives balance 0 and passes; a payMoney of 501
            // gives "3".
            long balance = amount - payMoney;
            if (balance >= 0) {
                String sessionValidateCode = IsoneBaseEngine.sessionService.getSessionValue("ValidateCode", request);
                if (StringUtils.isBlank(sessionValidateCode)) {
                    msg = "1"; // wrong validation code
                } else if (!sessionValidateCode.equals(vCode)) {
                    msg = "1"; // wrong validation code
                } else {
                    JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
                    String pwdHash = jUser.optString("payPasswordHash");
                    String pwdRandom = jUser.optString("payPasswordRandom");
                    if (StringUtils.isBlank(pwdHash) || StringUtils.isBlank(pwdRandom)) {
                        msg = "4"; // pay password not set
                        return msg;
                    }
                    // The stored hash is the "SHA" digest of the plain password followed by the
                    // user's random string, and it is compared ignoring case.
                    String passran = password + pwdRandom;
                    String passwordsha = DigestUtil.digestString(passran, "SHA");
                    if (pwdHash.equalsIgnoreCase(passwordsha)) {
                        msg = "0";
                    } else {
                        msg = "2"; // wrong pay password
                    }
                }
            } else {
                msg = "3"; // insufficient balance
            }
        } catch (Exception e) {
            e.printStackTrace();
            msg = "5"; // unknown error
        }
        return msg;
    }

    /**
     * Refunds the order's eWalletMoney to the buyer's eWallet at most once per order. The refund
     * list is keyed by userId + "_" + order id, and the refund is recorded there after
     * updateAccount runs. Nothing happens when eWalletMoney is blank or buyer info is missing. A
     * non-integer amount throws in Long.parseLong and is printed, so no refund is made.
     */
    public static void updateAccountByCancelOrder(JSONObject jOrder) {
        try {
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            String str_eWalletMoney = jPriceInfo.optString("eWalletMoney");
            if (StringUtils.isNotBlank(str_eWalletMoney)) {
                JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
                if (jBuyerInfo != null) {
                    String userId = jBuyerInfo.optString("userId");
                       ISortList iSortList =  IsoneModulesEngine.accountLogsService.refundAccountList();
                    String objId = userId + "_" + jOrder.optString("id");
                    SortListObject sObj = iSortList.getSortListObject(objId);
                    if (sObj==null) {
                        long eWalletMoney = Long.parseLong(str_eWalletMoney);
                        String reason = "由于取消订单，退还预存款支付金额！";
                        String merchantId = OrderUtil.getSellerId(jOrder);
                        // In single-merchant mode the credit goes to head_merchant, whatever the
                        // order's seller is.
                        boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
                        if(multi_merchant == false){
                            merchantId = "head_merchant";
                        }
                        IsoneModulesEngine.accountService.updateAccount(userId, "eWallet", merchantId, eWalletMoney, reason, userId, "objType_user", "transationType_cardRecharge");
                        IsoneModulesEngine.accountLogsService.refundAccountLogRecord(userId, jOrder.optString("id"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Multiplies Amount by the exchange rate and truncates toward zero. With rate 0.5, Amount 150
     * gives 75; with rate 2.5, Amount 3 gives 7.5, returned as 7. A missing, unparseable or
     * non-positive rate returns 0.
     */
    public static long getAvailableDeductionAmount(long Amount) throws Exception{
        //获取当前人民币与积分兑换比例
        long availableDeductionAmount = 0;
        JSONObject ipMacthRegionFlagObject = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "RateOfRmb2IntegralExchange");
        String RateOfRmb2IntegralExchange = ipMacthRegionFlagObject == null ? "" : ipMacthRegionFlagObject.optString("value");
        double rateOfExchange=0;
        try{
            rateOfExchange = Double.parseDouble(RateOfRmb2IntegralExchange);
        }catch (Exception e){

        }

        if(rateOfExchange > 0){
            // new BigDecimal(double) takes the exact binary value of the rate, so a rate such as
            // 0.1 is slightly above one tenth before the product is truncated.
            availableDeductionAmount = (new BigDecimal(Amount)).multiply(new BigDecimal(rateOfExchange)).longValue();
        }
        return availableDeductionAmount;

    }

    //将物品按当前积分兑换比例转化为积分数
    public static long getAccountDeductionAmount(long deductionAmount) throws Exception{

        //获取当前人民币与积分兑换比例
        long deductionIntegralAmount = 0;
        // Divides by the rate and rounds half up to a whole number. With rate 2, an input of 5
        // gives 2.5, returned as 3; with rate 3, 100 gives 33. A null system argument, an
        // unparseable value or a non-positive rate leaves 0.
        JSONObject ipMacthRegionFlagObject = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "RateOfRmb2IntegralExchange");
        if(ipMacthRegionFlagObject != null){
            String RateOfRmb2IntegralExchange = ipMacthRegionFlagObject.optString("value");
            double rateOfExchange=0;
            try{
                rateOfExchange = Double.parseDouble(RateOfRmb2IntegralExchange);
            }catch (Exception e){

            }
            if(rateOfExchange > 0){
                deductionIntegralAmount = (new BigDecimal(deductionAmount)).divide(new BigDecimal(rateOfExchange),0,BigDecimal.ROUND_HALF_UP).longValue();
            }
        }
        return deductionIntegralAmount;
    }

    /**
     * Does the same division as the long overload. String.valueOf first turns the double into its
     * short decimal form, so 12.5 with rate 2 gives 6.25, rounded to 6.
     */
    public static long getAccountDeductionAmount(double deductionAmount) throws Exception{

        //获取当前人民币与积分兑换比例
        long deductionIntegralAmount = 0;
        JSONObject ipMacthRegionFlagObject = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "RateOfRmb2IntegralExchange");
        if(ipMacthRegionFlagObject != null){
            String RateOfRmb2IntegralExchange = ipMacthRegionFlagObject.optString("value");
            double rateOfExchange=0;
            try{
                rateOfExchange = Double.parseDouble(RateOfRmb2IntegralExchange);
            }catch (Exception e){

            }
            if(rateOfExchange > 0){
                deductionIntegralAmount = (new BigDecimal(String.valueOf(deductionAmount))).divide(new BigDecimal(rateOfExchange),0,BigDecimal.ROUND_HALF_UP).longValue();
            }
        }
        return deductionIntegralAmount;
    }

    /**
     * Multiplies integralPrice by the rate after PriceUtil.multiply100 has scaled it, and
     * truncates the product to a long. It returns 0 when the rate is missing or not positive, like
     * the other converters.
     */
    public static long getRMBPriceByIntegral(BigDecimal integralPrice) throws Exception{
        long deductionIntegralAmount = 0;
        JSONObject ipMacthRegionFlagObject = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "RateOfRmb2IntegralExchange");
        if(ipMacthRegionFlagObject != null){
            String RateOfRmb2IntegralExchange = ipMacthRegionFlagObject.optString("value");
            double rateOfExchange=0;
            try{
                rateOfExchange = Double.parseDouble(RateOfRmb2IntegralExchange);
            }catch (Exception e){

            }
            if(rateOfExchange > 0){
                deductionIntegralAmount = integralPrice.multiply(PriceUtil.multiply100(new BigDecimal(rateOfExchange))).longValue();

            }
        }

        return deductionIntegralAmount;
    }

    /**
     * Reads the balance from the remote handler when the user-center system is enabled, otherwise
     * from the local account service. An exception is printed and returns 0, which callers cannot
     * tell apart from a zero balance.
     */
    public static long getObjAmount(String id) {
        try {
            if (MerchantSysArgumentUtil.isEnableUCenterSys()) {
                long amount = AccountHttpHandler.getObjAccountBalance(id);
                return amount;
            }

            long amount = IsoneModulesEngine.accountService.getObjAccount(id);
            return amount;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Unlike the one-argument form, this always reads the local account service and makes no
     * user-center check.
     */
    public static long getObjAmount(String id, String userId) {
        try {
            long amount = IsoneModulesEngine.accountService.getObjAccount(id, userId);
            return amount;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Here str_start is a zero-based row offset, not a page number as in the record listings; the
     * defaults are 0 and 10. The map holds lists and total (a Long). On an exception it holds an
     * empty list and 0L, so both keys are always present. With user-center enabled, the remote map
     * is returned instead.
     */
    public static Map<String, Object> getAccountLogsByObjId(String accountId, String str_start, String str_limit) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            if (MerchantSysArgumentUtil.isEnableUCenterSys()) {
                return AccountHttpHandler.getAccountLogsByObjId(accountId, str_start, str_limit);
            }

            int start = 0;
            try {
                start = Integer.parseInt(str_start);
            } catch (NumberFormatException nfExcp) {
            }
            int limit = 10;
            try {
                limit = Integer.parseInt(str_limit);
            } catch (NumberFormatException nfExcp) {
            }
            ISortList iSortList = IsoneModulesEngine.accountLogsService.getAccountLogsByObjId(accountId);
            long rowCount = iSortList.getSize();
            long last = 0;
            // With rowCount 25, start 20 and limit 10: 30 > 25 makes last 25, which becomes 5
            // after start is subtracted, so getRange(20, 5) returns the last five entries.
            if(start + limit > rowCount){
                last = rowCount;
            }else{
                last = start + limit;
            }
            // getRange takes a count, not an end index
            last -= start;
            List<SortListObject> lists = iSortList.getRange(start, (int) last);
            List<String> ids = Util.getIds(lists);
            List<JSONObject> result = IsoneModulesEngine.accountLogsService.getListDataByIds(ids, false);
            resultMap.put("lists", result);
            resultMap.put("total", rowCount);
            return resultMap;
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("lists", new ArrayList<JSONObject>());
            resultMap.put("total", 0L);
        }
            return resultMap;
    }
}
