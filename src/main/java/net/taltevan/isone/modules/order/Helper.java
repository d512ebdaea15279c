/*
 * String and list utilities for splitting rule strings and joining IDs. Each Compose method
 * delegates to getSplitStrArray with a regex-escaped delimiter. The other methods convert between
 * arrays, lists and JSONArray, or compute list differences and intersections with List.contains,
 * keeping the order of the list being scanned.
 */
package net.taltevan.isone.modules.order;

import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

public class Helper {

	public static String[] getDotCompose(String key) throws Exception {
		return getSplitStrArray(key, "\\.");
	}
	public static String[] getVerticalBarCompose(String ruleStr) throws Exception {
		return  getSplitStrArray(ruleStr, "\\|");
	}
	public static String[] getColonCompose(String ruleStr) throws Exception {
		return getSplitStrArray(ruleStr, "\\:");
	}
	public static String[] getSemicolonCompose(String ruleStr) throws Exception {
		return getSplitStrArray(ruleStr, "\\;");
	}
	public static String[] getCommaCompose(String ruleStr) throws Exception {
		return getSplitStrArray(ruleStr, "\\,");		
	}	
	public static String[] getEqualSignCompose(String ruleStr) throws Exception {		
		// The pattern matches the two-character "==", so "a==b" gives [a, b]. getEqualCompose on
		// the same string gives [a, , b].
		return getSplitStrArray(ruleStr, "\\==");
	}
	public static String[] getEqualCompose(String ruleStr) throws Exception {
		return getSplitStrArray(ruleStr, "\\=");
	}
	public static String changeList2String(List<String> cardIds , String delimiter) throws Exception{	
		StringBuffer sb = new StringBuffer(cardIds.size() * 2);
		if(StringUtils.isBlank(delimiter)) {
			delimiter = ",";
		}
		for(String cardId: cardIds) {
			sb.append(cardId);
			sb.append(delimiter);
		}
		if(sb.length() > 0) {
			// Every id is followed by the delimiter, so the last delimiter is cut off by its
			// length. An empty list yields "", and a null id is appended as "null". For example,
			// ids a and b with "; " give "a; b".
			sb.delete(sb.length() - delimiter.length(), sb.length());
		}
		return sb.toString();
	}	
	/**
	 * Same joining as the List overload, applied to an array.
	 */
	public static String changeList2String(String[] cardIds , String delimiter) throws Exception{
		StringBuffer sb = new StringBuffer(cardIds.length * 2);
		if(StringUtils.isBlank(delimiter)) {
			delimiter = ",";
		}
		for(String cardId: cardIds) {
			sb.append(cardId);
			sb.append(delimiter);
		}
		if(sb.length() > 0) {
			sb.delete(sb.length() - delimiter.length(), sb.length());
		}
		return sb.toString();
	}	
	
	public static List changeJSONArray2List(JSONArray jsonArray) throws Exception{
		List<String> lists = new Vector();
		// A null array gives an empty list, and each element is read with optString.
		if(jsonArray == null) {
			return lists;
		}
		 int length = jsonArray.length();
		 for(int i=0; i<length; i++ ) {
			 lists.add(jsonArray.optString(i));
		 }		 
		 return lists;
	}	
	
	public static JSONArray changeList2JSONArray(List strLists)throws Exception {		
		// Unlike changeJSONArray2List, a null input returns null rather than an empty result.
		if(strLists == null) {
			return null;
		}
		return new JSONArray(strLists);
	}
	
	// join the non-blank strings with "_"。
	public static String getMergeStr(String ... combinedStrList)throws Exception{
		if(combinedStrList == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for(String comStrTemp : combinedStrList) {
			if(!StringUtils.isBlank(comStrTemp)) {
				sb.append(comStrTemp);
				sb.append("_");
			}
		}
		// Each kept part is followed by "_", and the final underscore is dropped. For example,
		// ("a", " ", "b") gives "a_b", and all-blank input gives an empty string.
		int sbLength = sb.length();
		if(sbLength > 0) {
			sb.delete(sbLength-1, sbLength);
		}
		return sb.toString();
	}	
	
	
	// take fields from the source string by the delimiter。
	public static String[] getSplitStrArray(String souStr, String delimiterStr)throws Exception{
		if(StringUtils.isBlank(souStr)) {
			return new String[]{};
		}
		if(StringUtils.isBlank(delimiterStr)) {
			return new String[]{souStr};
		}		
		// The delimiter is a regular expression, which is why the callers above escape it.
		// String.split also drops trailing empty fields, so "a,b,," gives [a, b].
		return souStr.split(delimiterStr);
	}
	
	//change the str[] to Collection;
	public static List<String> changeArrToCollection(String[] arrStr) {
		List<String> resultCol = new Vector();
		if(arrStr == null || arrStr.length == 0) {
			return resultCol;
		}
		for(String strTemp : arrStr) {
			resultCol.add(strTemp);
		}
		return resultCol;
	}
	//change the Collection to Str[];
	public static String[] changeCollectionToArr(List<String> list) {
		// Null or empty input returns null rather than an empty array, unlike
		// changeArrToCollection, which returns an empty list.
		if(list == null || list.size() == 0 )	{
			return null;
		}
		int size = list.size();
		String[] resultCol= new String[size];
		int i = 0;
		for(String str : list) {
			resultCol[i] = str;
			i++;
		}
		return resultCol;
	}
	
	
	
	// get the elements of sourceList that are not in filterList。
	public static List<String> getLeftList(List<String> filterList, List<String> sourceList) throws Exception{
		List<String> leftList = new Vector();
		// Order and duplicates of sourceList are kept. Each check is a linear contains, so cost
		// grows with the product of the two sizes.
		for(String listIdTemp : sourceList) {
			if(filterList.contains(listIdTemp)) {
				continue;
			} else {
				leftList.add(listIdTemp);
			}
		}
		return leftList;
	}
	// get the elements of checkList that are also in allList。
	public static List<String> getContainList(List<String> allList, List<String> checkList) throws Exception{
		List<String> containList = new Vector();
		// Null on either side gives an empty list. getCommonList has no such guard.
		if(checkList == null || allList == null ){
			return containList;
		}
		for(String listIdTemp : checkList) {
			if(allList.contains(listIdTemp)) {
				containList.add(listIdTemp);
			}
		}
		return containList;
	}
	
	public static List<String> getCommonList(List<String> oneList, List<String> twoList) throws Exception{
		List<String> commonList = new Vector();
		for(String listIdTemp : oneList) {
			if(twoList.contains(listIdTemp)) {
				commonList.add(listIdTemp);
			}
		}
		return commonList;
	}
	
	
}
