/*
 * Contract for four stock calls, each taking a merchant number, a second string and a JSONArray of
 * goods, returning a String and allowed to throw any Exception.
 */
package net.taltevan.thirdinterface.angjie.webService.service;

import org.json.JSONArray;

public interface IAngJieERPStockService {

	public String  lockAngJieERPStock(String merchantno,String batchid,JSONArray goods) throws Exception;
	public String  updateFreezeAngJieERPStock(String merchantno,String batchid,JSONArray goods) throws Exception;
	public String  releaseAngJieERPStock(String merchantno,String batchid,JSONArray goods) throws Exception;
	public String  getAngJieERPStock(String merchantno,String code,JSONArray goods) throws Exception;
}
