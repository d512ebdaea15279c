/*
 * Imports IP ranges from a text file into the IP library, tagging each range with a region found
 * through the column search index. go reads every line into memory and then runs the inner worker
 * on the calling thread. The worker splits each line into begin address, end address and place
 * text, resolves a region id from the place text, and stores one record per resolved line through
 * the IP library service. Lines with no matching region are skipped, and any failure stops the
 * import as a RuntimeException.
 */
package net.taltevan.isone.modules.ipLibrary;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.TextUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.column.ColumnSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.wltea.analyzer.core.IKSegmenter;
import org.wltea.analyzer.core.Lexeme;

public class IPLibraryImport {
	String filePath;
	String encoding;
	private File     ipfile;
	List<String>	 reads;
	SearchResults	 searchResult;
	HttpClient httpClient;

	public IPLibraryImport(String filePath, String encoding){
		this.filePath = filePath;
		this.encoding = encoding;
	}
	public void go(){
		try {
			// readFile must come first, because process does nothing while reads is still null.
			readFile();
			GetIpOnNet gon  = new GetIpOnNet();
			// run is called directly rather than on a new thread, so the whole import finishes
			// before go returns.
			gon.run();
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	private void readFile() throws IOException{
		ipfile       = new File(filePath);
		reads        = FileUtils.readLines(ipfile, encoding);
		System.out.println(reads.size());
	}


	class GetIpOnNet implements Runnable{
		boolean qqOrSina = true;
		@Override
		public void run() {
			try {
				process();
			} catch (Exception e) {
				throw new RuntimeException(e);
			} 
		}
		private void process() throws Exception{
			if(reads!=null){
	    		for(String read:reads){
	    			
	                String[] readInfoItem = read.replaceAll("\\s+",";").split(";");
	                if(readInfoItem.length < 3){
	                	continue;
	                }
	                String address = readInfoItem[2];
	                String regionId = getRegionId(address);
	                if(StringUtils.isNotBlank(regionId)){
	                	addIpLibrary(readInfoItem[0],readInfoItem[1], readInfoItem[2],regionId);
	                }
	                else
	                	continue;
	    		}
	    	}
		}
		
		private void addIpLibrary(String beginIp,String endIp, String address,String regionId) throws Exception{
			JSONObject jIPLibrary = new JSONObject();
	    	// Each record keeps both the dotted and the numeric form of its two bounds.
	    	long beginIp_long = IPLibraryUtils.coverIpToLong(beginIp);
			long endIp_long = IPLibraryUtils.coverIpToLong(endIp);
			
			jIPLibrary.put("beginIp", beginIp);
			jIPLibrary.put("endIp", endIp);
			jIPLibrary.put("beginIp_long", beginIp_long);
			jIPLibrary.put("endIp_long", endIp_long);
			jIPLibrary.put("address", address);
			jIPLibrary.put("regionId", regionId);
			// No id field is set, so the service assigns a new one, and the record is created
			// under user u_0.
			IsoneModulesEngine.ipLibraryService.addIpLibrary(jIPLibrary,"","u_0");
		}
		private String getRegionId(String address) throws Exception{
			StringReader sr=new StringReader(address);
	        // The segmenter runs in smart mode and yields the place text token by token.
	        IKSegmenter ik=new IKSegmenter(sr, true);
	        String regionId = null;
	        Lexeme lex=null;
	        ColumnSearchArgs columnSearchArgs = new ColumnSearchArgs();
	        while((lex=ik.next())!=null){
	            String name = lex.getLexemeText();
	            // Single-character tokens are skipped, so only tokens of two or more characters
	            // are searched.
	            if(name.length() < 2)
		        	continue;
	            columnSearchArgs.setName(name);
	            searchResult = IsoneFulltextSearchEngine.searchServices
						.search(columnSearchArgs);
				// Search hits are only candidates: a column counts only when its name equals the
				// token exactly.
				if (searchResult.getTotal() > 0) {
					List<String> ids = searchResult.getLists();
					List<JSONObject> jColumn = IsoneBaseEngine.columnService
							.getListDataByIds(ids, false);
					for(JSONObject object:jColumn){
						if(object.optString("name").equals(name)){
							regionId = object.optString("id");
							// The break leaves only the column loop, so a later token that also
							// matches replaces regionId. The last matching token wins, for example
							// a city token that follows a province token.
							break;
						}
					}
				}
	        }
	        return regionId;
		}
		private String getAddressByQQ(String ip) throws IOException{
			String result = "";
			HttpMethod method = new GetMethod("http://ip.qq.com/cgi-bin/searchip?searchip1="+ip);  
			httpClient.executeMethod(method);    
			String htmlText = method.getResponseBodyAsString();  
	        htmlText = htmlText.replaceAll("\\s+",  "" ).replaceAll("\\n+", "").replaceAll("\\r+", "");
	        String regEx = "该IP所在地为：<span>.*</span>";
	        Pattern textPattern = Pattern.compile(regEx ,
	                Pattern.CASE_INSENSITIVE);
	        // 得到 Matcher 对象
	        Matcher matcher = textPattern.matcher(htmlText);
	        while (matcher.find()) {

                Matcher m2 = Pattern.compile("<span>?(.*?)</span>").matcher(
                        matcher.group());
                while (m2.find()) {

                    result = m2.group();

                }
            }
			return TextUtil.cleanHTML(result,"").replaceAll("&nbsp;", "");
		}
		private String getAddressBySINA(String ip) throws IOException{
			String result = "";
			HttpMethod method = new GetMethod("http://int.dpool.sina.com.cn/iplookup/iplookup.php?ip="+ip);  
			httpClient.executeMethod(method);    
			String htmlText = method.getResponseBodyAsString();  
	        String[] infos = htmlText.split("\\t+");
	        StringBuffer sb = new StringBuffer();
	        for(int i=3;i<infos.length;i++){
	        	sb.append(infos[i]);
	        }
	        return sb.toString();
		}
	}

}
