/*
 * Masks and detects sensitive words using one alternation regex built from the newline-separated
 * "values" entry of the "sensitiveWords" content. The pattern and the word string are static and
 * guarded by the class lock. doFilter and isPass both rebuild the pattern on every call, so
 * setPigeon must have been called first.
 */
package net.taltevan.isone.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class KeyWordFilter implements IKeyWordFilter{
	
	private static Pattern pattern = null;
	private static String filter_str = "";
	IPigeonEngine pigeon;
	

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	//初始化敏感词过滤配置
	@Override
	public void initPattern() throws Exception {
		// Values "foo\nbar\n\n" build "(foo|bar)". Words are inserted as regex source, so regex
		// metacharacters act as syntax. An empty list builds "()", which matches only empty
		// strings.
		StringBuffer patternBuf = new StringBuffer("");
		synchronized (KeyWordFilter.class) {
		try{
			String s = pigeon.getFlexObjectFactory().getContent("sensitiveWords");
			// Blank content leaves filter_str at its previous static value.
			if(StringUtils.isNotBlank(s)){
				JSONObject jg = new JSONObject(s);
				filter_str = jg.getString("values");
			}
			//获取所有敏感字符
			String filter_arr[] = filter_str.split("\n");
			patternBuf.append("(");
			for (int i= 0;i<filter_arr.length;i++){
				if(StringUtils.isNotBlank(filter_arr[i])){
					patternBuf.append(filter_arr[i]+"|");
				}
			}
			if(patternBuf.length()>1){
				patternBuf.deleteCharAt(patternBuf.length()-1);
			}
			patternBuf.append(")");
			pattern = Pattern.compile(new String(patternBuf.toString()));
		}catch(Exception Ex){
			Ex.printStackTrace();
			// When a pattern already exists, the failure is swallowed and the old pattern stays in
			// use; the exception is rethrown only if no pattern has ever compiled.
			if(pattern == null){
				throw Ex;
			}
		}
		}
	}

	@Override
	public String doFilter(String str) throws Exception {
		synchronized (KeyWordFilter.class) {
		initPattern();
		// A whitespace-only word list skips masking; otherwise every match becomes "**".
		if(StringUtils.isNotBlank(filter_str.replaceAll("\\s", ""))){
		    Matcher m = pattern.matcher(str);  
		    str = m.replaceAll("**");  
		}
		}
	    return str;
	}

	@Override
	public boolean isPass(String str) throws Exception {
		synchronized (KeyWordFilter.class) {
		initPattern();
	    Matcher m = pattern.matcher(str);  
	    String filter = m.replaceAll("");
	    if(filter.equals(str))
	    	return true;
	    else
	    	return false;
		}
	}

}
