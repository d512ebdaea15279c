/*
 * Reshapes raw appraisal JSON records into views for buyers and merchants, derives a buyer's
 * credit badge counts from a credit score, and provides input checks, name masking and a
 * service-period test. Each list method walks the appraisal list, skips records that lack the
 * needed sub-object ("M2U" for merchant-to-user, "U2P" for user-to-product), and copies selected
 * fields into a fresh JSONObject. Time windows are measured as 30 days after the sub-object's
 * "createTime", which is epoch milliseconds held as a string. Credit data comes from
 * IsoneModulesEngine.creditService through getUserCreditGrade, which both merchant views and
 * getUserCredit call once per record.
 */
package net.taltevan.isone.modules.credit;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 实现信用评价模块的一些工具方法
 */

public class CreditUtil {

   /**
    * Gives null only when the appraisal or its "buyerInfo" object is absent; a missing "userId"
    * key yields the empty string from optString instead.
    */
   public static String getBuyerIdOfAppraise(JSONObject jAppraise){
	   if(jAppraise==null){
		   return null;
	   }
	   JSONObject jBuyerInfo =jAppraise.optJSONObject("buyerInfo");
	   if(jBuyerInfo==null){
		   return null;
	   }
	   return jBuyerInfo.optString("userId");
   }
   
   
   /**
    * The seller's id is read from the "merchantId" key of "sellerInfo", not from "userId"; a
    * missing key gives the empty string.
    */
   public static String getSellerIdOfAppraise(JSONObject jAppraise){
	   if(jAppraise==null){
		   return null;
	   }
	   JSONObject jSellerInfo =jAppraise.optJSONObject("sellerInfo");
	   if(jSellerInfo==null){
		   return null;
	   }
	   return jSellerInfo.optString("merchantId");
   }
   

   /**
    * Same null rules as the two id getters above, reading "productId" from "productInfo".
    */
   public static String getProductIdOfAppraise(JSONObject jAppraise){
	   if(jAppraise==null){
		   return null;
	   }
	   JSONObject jProductInfo =jAppraise.optJSONObject("productInfo");
	   if(jProductInfo==null){
		   return null;
	   }
	   return jProductInfo.optString("productId");
   }
   
   /*
    * 获取商家对订单某商品的评价用于给会员
    */
   public static List<JSONObject> getUserOfMerchant2ProductAppraiseList(List<JSONObject> appraiseList) throws Exception{
	   // A null or empty input gives null here, whereas the last two list methods give an empty
	   // list; callers must handle both.
	   if(appraiseList==null||appraiseList.size()==0){
		   return null;
	   }
	   // Output order follows input order, minus the skipped records.
	   List<JSONObject> result=new Vector<JSONObject>();
	   for(JSONObject jAppraise:appraiseList){
		   // Records the merchant has not appraised carry no "M2U" object and are left out of the
		   // result.
		   JSONObject jM2U=jAppraise.optJSONObject("M2U");
		   if(jM2U==null){
			   continue;
		   }
		   JSONObject jObj=new JSONObject();
		   jObj.put("id", jAppraise.optString("id"));
		   JSONObject jProductInfo=jAppraise.optJSONObject("productInfo");
		   jObj.put("productInfo", jProductInfo);
		   jObj.put("grade", jM2U.optString("grade"));
		   jObj.put("comment", jM2U.optString("comment"));
		   jObj.put("apprType", jM2U.optString("apprType"));
		   jObj.put("createTime", jM2U.optString("createTime"));
		   String explain=jM2U.optString("explain");
		   // A non-blank explanation closes the explain option; otherwise the reply window end is
		   // added, and "lastExplainExpire" is absent whenever an explanation exists.
		   if(StringUtils.isNotBlank(explain)){
			   jObj.put("isCanExplain", "false");
		   }
		   else{
			   jObj.put("isCanExplain", "true");
			   String apprTime=jM2U.optString("createTime");
			   Calendar calendar = Calendar.getInstance();
			   calendar.clear();
			   // createTime must be a numeric millisecond string; a blank or missing value makes
			   // Long.parseLong throw and aborts the whole list.
			   calendar.setTime(new Date(Long.parseLong(apprTime)));
			   // For example, a createTime of "0" gives an expiry of 30 × 86,400,000 =
			   // 2,592,000,000 ms in a zone without daylight-saving shifts.
			   calendar.add(Calendar.DAY_OF_YEAR, 30);  //有效期30天
			   Date lastExplainExpire=calendar.getTime();
			   jObj.put("lastExplainExpire", String.valueOf(lastExplainExpire.getTime()));
		   }
		   jObj.put("explain",explain);
		   jObj.put("explainTime",jM2U.optString("explainTime"));
		   jObj.put("orderId",jAppraise.optString("orderId"));
		   JSONObject jSellerInfo=jAppraise.optJSONObject("sellerInfo");
		   // Masked names are written into the input record's own sellerInfo object, so the
		   // caller's appraisal data changes too; realName and loginId are derived from name_cn
		   // and name_en.
		   if(jM2U.optBoolean("isAnonymity")){
			   String name_cn=jSellerInfo.optString("name_cn");
			   String loginId=jSellerInfo.optString("name_en");
			   jSellerInfo.put("realName", getAnonymityName(name_cn));
			   jSellerInfo.put("loginId", getAnonymityName(loginId));
		   }
		   jObj.put("sellerInfo", jSellerInfo);
		   result.add(jObj);
	   }
	   return result;
   }
   
   /*
    * 获取会员对订单某商品的评价用于给会员
    */
   public static List<JSONObject> getUserOfUser2ProductAppraiseList(List<JSONObject> appraiseList) throws Exception{
	   if(appraiseList==null||appraiseList.size()==0){
		   return null;
	   }
	   List<JSONObject> result=new Vector<JSONObject>();
	   for(JSONObject jAppraise:appraiseList){
		   JSONObject jU2P=jAppraise.optJSONObject("U2P");
		   if(jU2P==null){
			   continue;
		   }
		   JSONObject jObj=new JSONObject();
		   jObj.put("id", jAppraise.optString("id"));
		   JSONObject jSellerInfo =jAppraise.optJSONObject("sellerInfo");
		   jObj.put("sellerInfo", jSellerInfo);
		   JSONObject jProductInfo=jAppraise.optJSONObject("productInfo");
		   jObj.put("productInfo", jProductInfo);
		   jObj.put("star", jU2P.optString("star"));
		   jObj.put("comment", jU2P.optString("comment"));
		   jObj.put("apprType", jU2P.optString("apprType"));
		   jObj.put("createTime", jU2P.optString("createTime"));
		   jObj.put("explain", jU2P.optString("explain"));
		   jObj.put("explainTime",jU2P.optString("explainTime"));
		   jObj.put("orderId",jAppraise.optString("orderId"));
		   // Buyer view of the buyer's own product appraisal, with edit and anonymity windows both
		   // ending 30 days after createTime.
		   String apprTime=jU2P.optString("createTime");
		   Calendar calendar = Calendar.getInstance();
		   calendar.clear();
		   calendar.setTime(new Date(Long.parseLong(apprTime)));
		   calendar.add(Calendar.DAY_OF_YEAR, 30);  //有效期30天
		   Date lastModifyExpire=calendar.getTime();
		   long lmodifyTime =lastModifyExpire.getTime();
		   // Once the window has passed, "isCanModify" is forced to "false" and "lastModifyExpire"
		   // is omitted, whatever the stored flag says.
		   if(System.currentTimeMillis()>lmodifyTime){
			   jObj.put("isCanModify", "false");
		   }
		   else{
			   // Inside the window the stored flag is passed through unchanged, so a missing flag
			   // arrives as the empty string.
			   jObj.put("isCanModify", jU2P.optString("isCanModify"));
			   jObj.put("lastModifyExpire", String.valueOf(lmodifyTime));
		   }
		   // Recomputes the same instant as the edit deadline, so both windows always close
		   // together.
		   calendar.clear();
		   calendar.setTime(new Date(Long.parseLong(apprTime)));
		   calendar.add(Calendar.DAY_OF_YEAR, 30);  //有效期30天
		   Date lastAnonymityExpire=calendar.getTime();
		   long lAnonymityTime =lastAnonymityExpire.getTime();
		   // Anonymity can be switched on only once: an already anonymous appraisal gets "false",
		   // and a named one gets "true" only before the deadline.
		   if(!jU2P.optBoolean("isAnonymity", false)){
			   if(System.currentTimeMillis()>lAnonymityTime){
				   jObj.put("isCanAnonymity", "false");
			   }
			   else{
				   jObj.put("isCanAnonymity", "true");
			   }
		   }
		   else{
			   jObj.put("isCanAnonymity", "false");
		   }
		   result.add(jObj);
	   }
	   return result;
   }
   
   /*
    * 获取商家对订单某商品的评价用于给商家
    */
   public static List<JSONObject> getMerchantOfMerchant2ProductAppraiseList(List<JSONObject> appraiseList) throws Exception{
	   if(appraiseList==null||appraiseList.size()==0){
		   return null;
	   }
	   List<JSONObject> result=new Vector<JSONObject>();
	   for(JSONObject jAppraise:appraiseList){
		   JSONObject jM2U=jAppraise.optJSONObject("M2U");
		   if(jM2U==null){
			   continue;
		   }
		   JSONObject jObj=new JSONObject();
		   jObj.put("id", jAppraise.optString("id"));
		   String buyerId=getBuyerIdOfAppraise(jAppraise);
		   // Runs one credit-service call per record; a missing buyerInfo passes a null id to the
		   // service.
		   JSONObject jUserCreditGrade=getUserCreditGrade(buyerId);
		   // Merchant views store nested objects as JSON text via toString, unlike the buyer
		   // views, which store the objects themselves.
		   jObj.put("userCredit", jUserCreditGrade.toString());
		   JSONObject jBuyerInfo=jAppraise.optJSONObject("buyerInfo");
		   jObj.put("buyerInfo", jBuyerInfo.toString());
		   JSONObject jProductInfo=jAppraise.optJSONObject("productInfo");
		   jObj.put("productInfo", jProductInfo.toString());
		   jObj.put("apprType", jM2U.optString("apprType"));
		   jObj.put("grade", jM2U.optString("grade"));
		   jObj.put("comment", jM2U.optString("comment"));
		   jObj.put("createTime", jM2U.optString("createTime"));
		   jObj.put("explain", jM2U.optString("explain"));
		   jObj.put("explainTime", jM2U.optString("explainTime"));
		   jObj.put("orderId", jAppraise.optString("orderId"));
		   String apprTime=jM2U.optString("createTime");
		   Calendar calendar = Calendar.getInstance();
		   calendar.clear();
		   calendar.setTime(new Date(Long.parseLong(apprTime)));
		   calendar.add(Calendar.DAY_OF_YEAR, 30);  //有效期30天
		   Date lastModifyExpire=calendar.getTime();
		   long lmodifyTime =lastModifyExpire.getTime();
		   if(System.currentTimeMillis()>lmodifyTime){
			   jObj.put("isCanModify", "false");
		   }
		   else{
			   jObj.put("isCanModify", jM2U.optString("isCanModify"));
			   jObj.put("lastModifyExpire", String.valueOf(lmodifyTime));
		   }
		   calendar.clear();
		   calendar.setTime(new Date(Long.parseLong(apprTime)));
		   calendar.add(Calendar.DAY_OF_YEAR, 30);  //有效期30天
		   Date lastAnonymityExpire=calendar.getTime();
		   long lAnonymityTime =lastAnonymityExpire.getTime();
		   if(!jM2U.optBoolean("isAnonymity", false)){
			   if(System.currentTimeMillis()>lAnonymityTime){
				   jObj.put("isCanAnonymity", "false");
			   }
			   else{
				   jObj.put("isCanAnonymity", "true");
			   }
		   }
		   else{
			   jObj.put("isCanAnonymity", "false");
		   }
		   result.add(jObj);
	   }
	   return result;
   }
   
   /**
    * 获取会员对订单某些商品的评价给商家
    */
   public static List<JSONObject> getMerchantOfUser2ProductAppraiseList(List<JSONObject> appraiseList) throws Exception{
	   if(appraiseList==null||appraiseList.size()==0){
		   return null;
	   }
	   List<JSONObject> result=new Vector<JSONObject>();
	   for(JSONObject jAppraise:appraiseList){
		   JSONObject jU2P=jAppraise.optJSONObject("U2P");
		   if(jU2P==null){
			   continue;
		   }
		   JSONObject jObj=new JSONObject();
		   jObj.put("id", jAppraise.optString("id"));
		   // "msgId" is copied only in this merchant view of buyer appraisals.
		   jObj.put("msgId", jAppraise.optString("msgId"));
		   String buyerId=getBuyerIdOfAppraise(jAppraise);
		   JSONObject jUserCreditGrade=getUserCreditGrade(buyerId);
		   jObj.put("userCredit", jUserCreditGrade.toString());
		   JSONObject jProductInfo=jAppraise.optJSONObject("productInfo");
		   jObj.put("productInfo", jProductInfo.toString());
		   jObj.put("star", jU2P.optString("star"));
		   jObj.put("comment", jU2P.optString("comment"));
		   jObj.put("apprType", jU2P.optString("apprType"));
		   jObj.put("createTime", jU2P.optString("createTime"));
		   //如果已经进行了解释
		   String explain=jU2P.optString("explain");
		   if(StringUtils.isNotBlank(explain)){
			   jObj.put("isCanExplain", "false");
		   }
		   else{
			   jObj.put("isCanExplain", "true");
			   String apprTime=jU2P.optString("createTime");
			   Calendar calendar = Calendar.getInstance();
			   calendar.clear();
			   calendar.setTime(new Date(Long.parseLong(apprTime)));
			   calendar.add(Calendar.DAY_OF_YEAR, 30);  //有效期30天
			   Date lastExplainExpire=calendar.getTime();
			   jObj.put("lastExplainExpire", String.valueOf(lastExplainExpire.getTime()));
		   }
		   jObj.put("explain", jU2P.optString("explain"));
		   jObj.put("explainTime", jU2P.optString("explainTime"));
		   jObj.put("orderId", jAppraise.optString("orderId"));
		   JSONObject jBuyerInfo=jAppraise.optJSONObject("buyerInfo");
		   // Masking happens before buyerInfo is turned into text, so the stored string holds only
		   // the masked names; the input record is altered as well.
		   if(jU2P.optBoolean("isAnonymity")){
			   String realName=jBuyerInfo.optString("realName");
			   String loginId=jBuyerInfo.optString("loginId");
			   jBuyerInfo.put("realName", getAnonymityName(realName));
			   jBuyerInfo.put("loginId", getAnonymityName(loginId));
		   }
		   jObj.put("buyerInfo", jBuyerInfo.toString());
		   result.add(jObj);
	   }
	   return result;
   }
   
   /**
    * 获取会员的信用及信用评价次数
    */
   public static JSONObject  getUserCreditGrade(String userId) throws Exception{
	   // The service result must carry numeric "creditGoal" and "apprTotal" strings; a missing key
	   // gives "" and Long.parseLong throws.
	   JSONObject jUGoal=IsoneModulesEngine.creditService.getUserCreditGoal(userId);
	   long lUserGoal=Long.parseLong(jUGoal.optString("creditGoal"));
	   long lApprTotal=Long.parseLong(jUGoal.optString("apprTotal"));
   	   long lKingcrown;
   	   long lCrown;
   	   long lDiamond;
   	   long lHeart;
   	   // The score is split into tiers: above 10,000,000 shows a flat 5 king crowns and nothing
   	   // else, and each lower tier passes a reduced score to the badge helpers.
   	   if(lUserGoal>10000000){
   		   lKingcrown=5l;
   		   lCrown=0l;
   		   lDiamond=0l;
   		   lHeart=0l;
   	   }
   	   else{
 	   	 // Example: 600,000 gives king crowns getKingCrownValue(600000)=1, crowns
 	   	 // getCrownValue(100000)=3, diamonds getDiamondValue(90000)=5 and hearts
 	   	 // getHeartValue(89750)=5.
 	   	 if(lUserGoal>500000){
   		   lKingcrown=getKingCrownValue(lUserGoal);
   		   lCrown=getCrownValue(lUserGoal-500000);
   		   lDiamond=getDiamondValue(lUserGoal-500000-10000);
   		   lHeart=getHeartValue(lUserGoal-500000-10000-250);
   	     }
  	     else{
  	     // Example: 15,000 gives crowns getCrownValue(15000)=1, diamonds getDiamondValue(5000)=4,
  	     // since it is not above 5000, and hearts getHeartValue(4750)=5.
  	     if(lUserGoal>10000){
   		   lKingcrown=0l;
   		   lCrown=getCrownValue(lUserGoal);
   		   lDiamond=getDiamondValue(lUserGoal-10000);
   		   lHeart=getHeartValue(lUserGoal-10000-250);
   	     }
   	     else{
  	     // Example: 300 gives diamonds getDiamondValue(300)=1 and hearts getHeartValue(50)=3.
  	     if(lUserGoal>250){
   		   lKingcrown=0l;
   		   lCrown=0l;
   		   lDiamond=getDiamondValue(lUserGoal);
   		   lHeart=getHeartValue(lUserGoal-250);
   	     }
   	     else{
   		   lKingcrown=0l;
   		   lCrown=0l;
   		   lDiamond=0l;
   		   // Scores of 250 or less, zero and negative ones included, show only hearts, from 0 up
   		   // to 5.
   		   lHeart=getHeartValue(lUserGoal);
   	     }
   	     }
   	     }
   	   }
   	   JSONObject jUserCreditGrade=new JSONObject();
   	   // Counts and totals are stored as decimal strings; getUserCredit later reads them back with
   	   // optInt.
   	   jUserCreditGrade.put("kingcrown",String.valueOf(lKingcrown));
   	   jUserCreditGrade.put("crown", String.valueOf(lCrown));
   	   jUserCreditGrade.put("diamond",String.valueOf(lDiamond));
   	   jUserCreditGrade.put("heart",String.valueOf(lHeart));
   	   jUserCreditGrade.put("creditGoal", String.valueOf(lUserGoal));
   	   jUserCreditGrade.put("apprTotal", String.valueOf(lApprTotal));
   	   return jUserCreditGrade;
   }


   /**
    * Steps from 1 to 4 above 500,000, 1,000,000, 2,000,000 and 5,000,000; every bound is
    * exclusive, so exactly 1,000,000 gives 1.
    */
   private static int getKingCrownValue(long goal) {
       int value;
       if (goal > 5000000) {
           value = 4;
       } else if (goal > 2000000) {
           value = 3;
       } else if (goal > 1000000) {
           value = 2;
       } else if (goal > 500000) {
           value = 1;
       } else {
           value = 0;
       }
       return value;
   }

   /**
    * Steps from 1 to 5 above 10,000, 20,000, 50,000, 100,000 and 200,000, all exclusive.
    */
   private static int getCrownValue(long goal) {
       int value;
       if (goal > 200000) {
           value = 5;
       } else if (goal > 100000) {
           value = 4;
       } else if (goal > 50000) {
           value = 3;
       } else if (goal > 20000) {
           value = 2;
       } else if (goal > 10000) {
           value = 1;
       } else {
           value = 0;
       }
       return value;
   }

   /**
    * Steps from 1 to 5 above 250, 500, 1000, 2000 and 5000, all exclusive.
    */
   private static int getDiamondValue(long goal) {
       int value;
       if (goal > 5000) {
           value = 5;
       } else if (goal > 2000) {
           value = 4;
       } else if (goal > 1000) {
           value = 3;
       } else if (goal > 500) {
           value = 2;
       } else if (goal > 250) {
           value = 1;
       } else {
           value = 0;
       }
       return value;
   }

   /**
    * Steps from 1 to 5 above 3, 10, 40, 90 and 150, so 4 already earns one heart.
    */
   private static int getHeartValue(long goal) {
       int value;
       if (goal > 150) {
           value = 5;
       } else if (goal > 90) {
           value = 4;
       } else if (goal > 40) {
           value = 3;
       } else if (goal > 10) {
           value = 2;
       } else if (goal > 3) {
           value = 1;
       } else {
           value = 0;
       }
       return value;
   }
   
   
   
   /**
    * 验证等级是0好评，1中评，-1差评
    */
   public static boolean validateGrade(String str) {
       if (StringUtils.isBlank(str)) {
           return false;
       }
       // Since matches() must cover the whole string, this accepts exactly one optional minus sign
       // followed by a single 0 or 1.
       Pattern pattern = Pattern.compile("^-?[01]");
       Matcher isNum = pattern.matcher(str);
       if (!isNum.matches()) {
           return false;
       }
       return true;
   }
   
   
   /**
    * 验证星级
    */
   public static boolean validateStar(String str) {
       if (StringUtils.isBlank(str)) {
           return false;
       }
       // The whole string must be a single digit from 1 to 5, so "10" or " 3" is rejected.
       Pattern pattern = Pattern.compile("[12345]");
       Matcher isNum = pattern.matcher(str);
       if (!isNum.matches()) {
           return false;
       }
       return true;
   }
   //验证字符串是否只包含字母和数字
   public static boolean testVal(String str) {
       if (StringUtils.isBlank(str)) {
           return false;
       }
       // Accepts one or more ASCII letters or digits only; spaces, punctuation and non-ASCII
       // letters fail.
       Pattern pattern = Pattern.compile("^[A-Za-z0-9]+$");
       Matcher isNum = pattern.matcher(str);
       if (!isNum.matches()) {
           return false;
       }
       return true;
   }

   /**
    * Keeps the first and last characters around "**": "alice" becomes "a**e", a one-character "a"
    * becomes "a**", and null or empty gives "".
    */
   private static String getAnonymityName(String str){
       String bef = "";
       String las = "";
       if (str != null && str.length() > 0) {
    	   if(str.length()==1){
    		   return str+"**";
    	   }
    	   bef = str.substring(0, 1);
           las = str.substring(str.length() - 1, str.length());
           return bef + "**" + las;
       }
       return "";
   }
   
   /**
    * A null or empty input gives "**". An ASCII letter or digit keeps one character at each end,
    * another letter keeps two when the name is long enough, and anything else keeps one.
    */
   public static String getAnonymity(String str){
	   String bef = "";
       String las = "";
       int flag = 0;
       if (str != null && str.length() > 0) {
    	   char c = str.charAt(0);
    	   if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ) { 
    		   flag = 1;
    	   } else if (Character.isLetter(c)) { 
           	   flag = 2;
           } else { 
           	   flag = 1;
           }
           // The head keeps one character, or two after a non-ASCII letter, but never more than
           // length−1 and never fewer than one: "ab" becomes "a**" and "x" becomes "x**".
           bef = str.substring(0, Math.min(flag, Math.max(1, str.length()-1)));
           if(str.length()>2){
        	   c = str.charAt(str.length()-1);
        	   if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ) { 
        		   flag = 1;
        	   } else if (Character.isLetter(c)) { 
               	   flag = 2;
               } else { 
               	   flag = 1;
               }
        	   // The tail is read from just before the final character, which itself is dropped:
        	   // "abcd" gives las "c", so the result is "a**c". Strings of length 2 or less get no
        	   // tail.
        	   las = str.substring(str.length()-1-flag, str.length()-1);
           }
           return bef + "**" + las;
       }
       return "**";
	   
   }
   
   /**
    * Returns the credit grade with each badge count turned into an int array of that length, all
    * elements zero; getUserCreditGrade as written never returns null, so the null branch is not
    * reached.
    */
   public static JSONObject getUserCredit(String userId)throws Exception{
	   JSONObject creditGrade = getUserCreditGrade(userId);
   	   if (creditGrade != null) {
   	   	   int heart = creditGrade.optInt("heart");
   	       int crown = creditGrade.optInt("crown");
   	       int diamond = creditGrade.optInt("diamond");
   	       int kingcrown = creditGrade.optInt("kingcrown");
   	       long lUserGoal= Long.parseLong(creditGrade.optString("creditGoal"));
   	       // A count of 3 becomes [0,0,0]; counts come from the helpers above, so they are never
   	       // negative and never make array creation fail.
   	       int[] heartArray = new int[heart];
   	       creditGrade.put("heart", heartArray);
   	       int[] crownArray = new int[crown];
   	       creditGrade.put("crown", crownArray);
   	       int[] diamondArray = new int[diamond];
   	       creditGrade.put("diamond", diamondArray);
   	       int[] kingCrownArray = new int[kingcrown];
   	       creditGrade.put("kingcrown", kingCrownArray);
  	       // creditGoal is written back as a number, replacing the string form from
  	       // getUserCreditGrade.
  	       creditGrade.put("creditGoal",lUserGoal);
   	       return creditGrade;
   	   } else {
   		   return null;
   	   }
   }
   
   /**
    * Public product-page view of buyer appraisals; unlike the first four list methods, null or
    * empty input gives an empty list.
    */
   public static List<JSONObject> getProductOfUser2ProductAppraiseList(List<JSONObject> appraiseList) throws Exception{
	   List<JSONObject> result=new Vector<JSONObject>();
	   if(appraiseList==null||appraiseList.size()==0){
		   return result;
	   }
	   for(JSONObject jAppraise:appraiseList){
		   JSONObject jU2P=jAppraise.optJSONObject("U2P");
		   if(jU2P==null){
			   continue;
		   }
		   JSONObject jObj=new JSONObject();
		   jObj.put("id", jAppraise.optString("id"));
		   
		   JSONObject jBuyerInfo =jAppraise.optJSONObject("buyerInfo");
		   // The buyerInfo object is stored before masking, but because it is the same reference,
		   // the masked names written below still appear in the output.
		   jObj.put("buyerInfo",jBuyerInfo);
		   
		   String buyerId=getBuyerIdOfAppraise(jAppraise);
		   // Uses the array-shaped credit from getUserCredit rather than the string-count form the
		   // merchant views use.
		   JSONObject jUserCreditGrade=getUserCredit(buyerId);
		   jObj.put("userCredit", jUserCreditGrade);
		   
		   jObj.put("star", jU2P.optString("star"));
		   jObj.put("comment", jU2P.optString("comment"));
		   jObj.put("apprType", jU2P.optString("apprType"));
		   jObj.put("createTime", jU2P.optString("createTime"));
		   jObj.put("explain", jU2P.optString("explain"));
		   jObj.put("explainTime",jU2P.optString("explainTime"));
		   // Passes the stored flag through as a string; a missing flag becomes "", while
		   // optBoolean below treats it as false.
		   jObj.put("isAnonymity", jU2P.optString("isAnonymity"));
		   if(jU2P.optBoolean("isAnonymity")){
			   String realName =jBuyerInfo.optString("realName");
			   String loginId=jBuyerInfo.optString("loginId");
			   jBuyerInfo.put("realName", getAnonymityName(realName));
			   jBuyerInfo.put("loginId", getAnonymityName(loginId));
		   }
		   result.add(jObj);
	   }
	   return result;
   }
   
   /**
    * Merchant view like getMerchantOfUser2ProductAppraiseList, but credit is array-shaped and no
    * "msgId" is copied; empty input gives an empty list.
    */
   public static List<JSONObject> getNormalMerchantOfUser2ProductAppraiseList(List<JSONObject> appraiseList) throws Exception{
	   List<JSONObject> result=new Vector<JSONObject>();
	   if(appraiseList==null||appraiseList.size()==0){
		   return result;
	   }
	   for(JSONObject jAppraise:appraiseList){
		   JSONObject jU2P=jAppraise.optJSONObject("U2P");
		   if(jU2P==null){
			   continue;
		   }
		   JSONObject jObj=new JSONObject();
		   jObj.put("id", jAppraise.optString("id"));
		   
		   String buyerId=getBuyerIdOfAppraise(jAppraise);
		   JSONObject jUserCreditGrade=getUserCredit(buyerId);
		   jObj.put("userCredit", jUserCreditGrade);
		   
		   JSONObject jProductInfo =jAppraise.optJSONObject("productInfo");
		   // productInfo must be present, because toString is called on it directly.
		   jObj.put("productInfo",jProductInfo.toString());
		   jObj.put("star", jU2P.optString("star"));
		   jObj.put("comment", jU2P.optString("comment"));
		   jObj.put("apprType", jU2P.optString("apprType"));
		   jObj.put("createTime", jU2P.optString("createTime"));
		   //如果已经进行了解释
		   String explain=jU2P.optString("explain");
		   if(StringUtils.isNotBlank(explain)){
			   jObj.put("isCanExplain", "false");
		   }
		   else{
			   jObj.put("isCanExplain", "true");
			   String apprTime=jU2P.optString("createTime");
			   Calendar calendar = Calendar.getInstance();
			   calendar.clear();
			   calendar.setTime(new Date(Long.parseLong(apprTime)));
			   calendar.add(Calendar.DAY_OF_YEAR, 30);  //有效期30天
			   Date lastExplainExpire=calendar.getTime();
			   jObj.put("lastExplainExpire", String.valueOf(lastExplainExpire.getTime()));
		   }
		   jObj.put("explain", jU2P.optString("explain"));
		   jObj.put("explainTime", jU2P.optString("explainTime"));
		   jObj.put("orderId", jAppraise.optString("orderId"));
		   JSONObject jBuyerInfo=jAppraise.optJSONObject("buyerInfo");
		   if(jU2P.optBoolean("isAnonymity")){
			   String realName=jBuyerInfo.optString("realName");
			   String loginId=jBuyerInfo.optString("loginId");
			   jBuyerInfo.put("realName", getAnonymityName(realName));
			   jBuyerInfo.put("loginId", getAnonymityName(loginId));
		   }
		   jObj.put("buyerInfo", jBuyerInfo.toString());
		   result.add(jObj);
	   }
	   return result;

   }

    /**
     * 检查订单是否过了服务期,true过了服务期,false未过服务期
     * orderFinishTime:订单结束时间,serviceTime:服务期限,
     * serviceTimeType:服务时间类型，year(年），其他按月份计算
     */
   public static boolean checkServiceTimeout(String orderFinishTime, int serviceTime, String serviceTimeType){
       // Adds the service term to the finish time and reports true once that end lies strictly
       // before now.
       Calendar calendar = Calendar.getInstance();
       if(StringUtils.isNotBlank(orderFinishTime)){
           calendar.setTime(new Date(Long.parseLong(orderFinishTime)));
       }else{
           // A blank finish time counts from the epoch, so any positive term of a few years or
           // months is already over and gives true.
           calendar.setTime(new Date(0l));
       }

       // serviceTimeType must not be null, since equals is called on it; any value other than
       // "year" counts in months, including "month" and "".
       if (serviceTimeType.equals("year")) {
           calendar.add(Calendar.YEAR, serviceTime);
       } else {
           calendar.add(Calendar.MONTH, serviceTime);
       }
       long serviceEndTime = calendar.getTime().getTime();
       // Example: finish at "0" with a term of 12 months ends one year after the epoch, which is
       // before now, so the result is true; an end equal to now gives false.
       if (serviceEndTime < System.currentTimeMillis()) {
           return true;
       } else {
           return false;
       }
   }

}
