/*
 * Calls two operations of the mobile ticket web service, points-resource validation and bill log
 * retrieval, and turns each XML reply into a JSONObject. Each call reads the same system-argument
 * group to get the login fields, the DES key and an optional endpoint. It then builds a
 * Header/Business XML string, opens a stub through MyClientLocator with a 60-second timeout, and
 * copies fields from the reply's Business element. Failures inside the try come back as Flag "0"
 * with an Error text instead of an exception. enrypt and dncrypt form a DES pair with Base64 text,
 * keyed by the configured sign value.
 */
package net.taltevan.thirdinterface.jfshare.client.mobileInterface.ticket;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import net.taltevan.isone.commons.XMLUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketUtil {
		
		/**
		 * Sends servnumber, extend and the DES-encrypted resourceNum, and copies Flag, ActiveCode,
		 * ResourceNum, Value, Extend and Error from the reply's Business element. JSONObject.put
		 * with a null value removes the key, so any field missing from the reply is also missing
		 * from the result.
		 */
		public static JSONObject validatePoints(String resourceNum,String servnumber,String extend) throws Exception {
			
	
		
			JSONObject jsonObject = new JSONObject();
			
			
          
		   
		   try {
		  
			
			
			  //移动积分资源验证
			  
			  
	          JSONObject  jArgument =  IsoneModulesEngine.sysArgumentService.getSysArgument("m_100", "c_m_sysargument_jfshareAbutemnt");
	          JSONObject  jArgumentValues = SysArgumentUtil.getValues(jArgument);
			  String operid = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "operid");
			  String password = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "password");
			  String company = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "company");
			  String syscode = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "syscode");
			  String reserved = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "reserved");
			  String sign = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "sign");
			  String webserviceUrl   = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "webserviceUrl");
			  
			 

         
          // sign is the DES key, so it must give at least 8 bytes or enrypt returns null and the
          // call stops here with Flag "0".
          String resourceNumDes = enrypt(resourceNum, sign);
          if (resourceNumDes == null) {
              throw new Exception("资源号加密失败");
          }
          
  
           // The header holds only the configured login fields; only the Business part depends on
           // the arguments.
           String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n" +
						"<Data>\n<Header>\n" +
						"<Operid>"+operid+"</Operid>\n" + 
						"<Password>"+password+"</Password>\n" + 
						"<Company>"+company+"</Company>\n" + 
						"<Syscode>"+syscode+"</Syscode>\n" + 
						"<Reserved>"+reserved+"</Reserved>\n</Header>\n" + 
						"<Business>\n" +
						"<Servnumber>"+servnumber+"</Servnumber>\n" + 
						"<ResourceNum>"+resourceNumDes+"</ResourceNum>\n" + 
						"<Extend>"+extend+"</Extend>\n" + 
						"</Business>\n" + 
						"</Data>\n"
						;
		  
		     MyClientHttpBindingStub binding = null;
		     // A blank webserviceUrl falls back to the locator's built-in port address. A
		     // malformed one becomes a ServiceException, which the outer catch reports as Flag
		     // "0".
		     if (StringUtils.isNotBlank(webserviceUrl)) {
			       URL endpoint;
			        try {
			            endpoint = new URL(webserviceUrl);
			          
			        } catch (MalformedURLException e) {
			            throw new javax.xml.rpc.ServiceException(e);
			        }
			        binding = (MyClientHttpBindingStub) new MyClientLocator().getMyClientHttpPort(endpoint);
			      } 
			     else {
			    	 binding = (MyClientHttpBindingStub) new MyClientLocator().getMyClientHttpPort();
			      }
			     // Axis timeouts are in milliseconds, so the remote call waits at most 60 seconds.
			     binding.setTimeout(60000);
		     			

		     String result = binding.validatePoints(data);  
		    
       
		   	 Map rmap = XMLUtil.Dom2Map(result);
		   	 // Only the Business element of the parsed reply is read. A reply without it is
		   	 // reported as Flag "0" with an empty-reply error.
		   	 if(rmap.get("Business")!=null){
		    	Map map    =  (Map) rmap.get("Business");
		    	if(map!=null){
		    		jsonObject.put("Flag", map.get("Flag"));
		    		jsonObject.put("ActiveCode", map.get("ActiveCode"));
		    		jsonObject.put("ResourceNum", map.get("ResourceNum"));
		    		jsonObject.put("Value", map.get("Value"));
		    		jsonObject.put("Extend", map.get("Extend"));
		    		jsonObject.put("Error", map.get("Error"));
		    	}
		    }
		    else{
		    	jsonObject.put("Flag", "0");
		        jsonObject.put("Error", "返回为空");
		   		 }
		    
		     
		    
		    } catch (Exception e) {
		    	// Encryption, URL, stub and remote failures all end here. The exception message
		    	// goes into Error instead of being thrown to the caller.
		    	jsonObject.put("Flag", "0");
		        jsonObject.put("Error", "出现异常，异常信息:"+e.getMessage());
		           e.printStackTrace();
			   		  }
		  return jsonObject;
        
	 }
	 
	 /**
	  * Requests log entries for a resource and date range, starting at startNum. Unlike
	  * validatePoints it sends resourceNum unencrypted. The result has Flag, Status, Extend and
	  * Error, plus TeltyList when at least one log entry was converted.
	  */
	 public static JSONObject synchronizeBill(String channel,String resourceNum,String servnumber,String startDate,String endDate,String startNum,String extend) throws  JSONException{
		
		 
		    JSONObject jsonObject = new JSONObject();
	        
		    
		 
		   try {
	       
	          JSONObject  jArgument =  IsoneModulesEngine.sysArgumentService.getSysArgument("m_100", "c_m_sysargument_jfshareAbutemnt");
	          JSONObject  jArgumentValues = SysArgumentUtil.getValues(jArgument);
	          String operid = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "operid");
			  String password = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "password");
			  String company = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "company");
			  String syscode = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "syscode");
			  String reserved = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "reserved");
			  String sign = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "sign");
			  String webserviceUrl   = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "webserviceUrl");
			

               String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n" +
	                "<Data>\n<Header>\n" +
					"<Operid>"+operid+"</Operid>\n" + 
					"<Password>"+password+"</Password>\n" + 
					"<Company>"+company+"</Company>\n" + 
					"<Syscode>"+syscode+"</Syscode>\n" + 
					"<Reserved>"+reserved+"</Reserved>\n</Header>\n" + 
					"<Business>\n" +
					"<Channel>"+channel+"</Channel>\n" + 				
					"<Servnumber>"+servnumber+"</Servnumber>\n" + 
					"<ResourceNum>"+resourceNum+"</ResourceNum>\n" + 
					"<StartDate>"+startDate+"</StartDate>\n" +
					"<EndDate>"+endDate+"</EndDate>\n" +
					"<StartNum>"+startNum+"</StartNum>\n" + 
					"<Extend>"+extend+"</Extend>\n" + 
					"</Business>\n" + 
					"</Data>\n";
			MyClientHttpBindingStub binding = null;
			  
		     if (StringUtils.isNotBlank(webserviceUrl)) {
                 URL endpoint;
                 try {
                     endpoint = new URL(webserviceUrl);
                   
                 } catch (MalformedURLException e) {
                     throw new javax.xml.rpc.ServiceException(e);
                 }
                 binding = (MyClientHttpBindingStub) new MyClientLocator().getMyClientHttpPort(endpoint);
               } 
		     else {
		    	 binding = (MyClientHttpBindingStub) new MyClientLocator().getMyClientHttpPort();
		      }
		 		     binding.setTimeout(60000);
			  String result = binding.synchronizeBill(data);
		    	 Map rmap = XMLUtil.Dom2Map(result);
		    	 if(rmap.get("Business")!=null){
		    	Map map    =  (Map) rmap.get("Business");
		    	if(map!=null){
		    		jsonObject.put("Flag", map.get("Flag"));
		    		jsonObject.put("Status", map.get("Status"));
		    		JSONArray jsonArray = new JSONArray();
		    		// TeltyList and its TeltyLog child may be absent; in that case no array is
		    		// built.
		    		if(map.get("TeltyList")!=null&&map.get("TeltyList")!=""){
		    		Map maplist = (Map)map.get("TeltyList");
		    		if(maplist!=null&&maplist.get("TeltyLog")!=null&&maplist.get("TeltyLog")!=""){
		    			// several TeltyLog entries come back as a list, a single one as a map
		    			if(maplist.get("TeltyLog") instanceof List){
		    				List list =  (List)maplist.get("TeltyLog");
		    			
		    				// Null items are skipped, so the array can be shorter than the list;
		    				// three non-null TeltyLog maps give three JSON objects.
		    				for(int i=0;i<list.size();i++){
		    					if(list.get(i)!=null){
		    					    Map mapObj =  (Map)list.get(i);
		    					    if(mapObj!=null){
		    					    	JSONObject json = new JSONObject();
		    						    	json.put("OpUser", mapObj.get("OpUser"));
		    					        	json.put("OccurTime", mapObj.get("OccurTime"));
		    					        	json.put("RessourceNum", mapObj.get("RessourceNum"));
		    					        	json.put("BindMobile", mapObj.get("BindMobile"));
		    					        	json.put("IpAddress", mapObj.get("IpAddress"));
		    					        	json.put("Worth", mapObj.get("Worth"));
		    					        	jsonArray.put(json);
		    					    }
		    				    }
		    				}
		    			}
		    			else{
		    				// A single TeltyLog entry is converted the same way and gives a
		    				// one-element array.
		    				Map maplog = (Map)maplist.get("TeltyLog");
		    					if(maplog!=null){
		    						JSONObject json = new JSONObject();
		    						    	json.put("OpUser", maplog.get("OpUser"));
		    					        	json.put("OccurTime", maplog.get("OccurTime"));
		    					        	json.put("RessourceNum", maplog.get("RessourceNum"));
		    					        	json.put("BindMobile", maplog.get("BindMobile"));
		    					        	json.put("IpAddress", maplog.get("IpAddress"));
		    					        	json.put("Worth", maplog.get("Worth"));
		    					        	jsonArray.put(json);
		    				      		}
		    			}
		    				}
		    		}
		    	   // When nothing was converted the key is left out rather than set to an empty
		    	   // array, so callers must treat a missing TeltyList as no entries.
		    	   if(jsonArray.length()>0){
		    		   
		    		   jsonObject.put("TeltyList", jsonArray);
		    	   }
		    	  
		    		jsonObject.put("Extend", map.get("Extend"));
		    		jsonObject.put("Error", map.get("Error"));
		    	}
		    }
		    else{
		    	jsonObject.put("Flag", "0");
		        jsonObject.put("Error", "返回为空");
		    }
		   }catch (Exception e) {
			   jsonObject.put("Flag", "0");
		       jsonObject.put("Error", "出现异常，异常信息:"+e.getMessage());
		       e.printStackTrace();
		   }
		  return jsonObject;
	 } 
    
	   
	
	 /**
	  * Returns the DES ciphertext of datasource as Base64, or null on any error, including a null
	  * argument or a short key.
	  */
	 public static String enrypt(String datasource, String password) {
		 	
			   try{
			    SecureRandom random = new SecureRandom();
			    // DESKeySpec uses the first 8 bytes of password in the platform default encoding.
			    // Fewer than 8 bytes throws, and the catch turns that into null.
			    DESKeySpec desKey = new DESKeySpec(password.getBytes());
			    //创建一个密匙工厂，然后用它把DESKeySpec转换成
			    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			    SecretKey securekey = keyFactory.generateSecret(desKey);
			    //Cipher对象实际完成加密操作
			    Cipher cipher = Cipher.getInstance("DES");
			    //用密匙初始化Cipher对象
			    cipher.init(Cipher.ENCRYPT_MODE, securekey, random);
			    // With the default provider, "DES" means ECB with PKCS5 padding, so the same input
			    // and key always give the same text. For example, an 11-byte input pads to 16
			    // bytes, which Base64 turns into 24 characters.
			    return  Base64.encodeBase64String(cipher.doFinal(datasource.getBytes()));
			   }catch(Throwable e){
			    e.printStackTrace();
			   }
			   return null;
 		}
 	 
 	 /**
 	  * Reverses enrypt with the same key rules and returns null when the key, the Base64 text or
 	  * the padding is bad.
 	  */
 	 public static String dncrypt(String datasource, String password) throws Exception {
 		 try{
			   SecureRandom random = new SecureRandom();
			   DESKeySpec desKey = new DESKeySpec(password.getBytes());
			   //创建一个密匙工厂，然后用它把DESKeySpec转换成
			   SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			   SecretKey securekey = keyFactory.generateSecret(desKey);
			   //Cipher对象实际完成解密操作
			   Cipher cipher = Cipher.getInstance("DES");
			   //用密匙初始化Cipher对象
			   cipher.init(Cipher.DECRYPT_MODE, securekey, random);
			   //真正开始解密操作
			   byte[] dec = Base64.decodeBase64(datasource);
			   // Bytes are decoded with the platform default charset, which must match the one
			   // enrypt used for the same text to come back.
			   return new String (cipher.doFinal(dec));
			  }catch(Throwable e){
			   e.printStackTrace();
			  }
			  return null;
		}
 	
}
