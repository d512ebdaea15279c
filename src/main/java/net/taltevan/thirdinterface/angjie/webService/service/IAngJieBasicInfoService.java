/*
 * Contract for two String-returning queries keyed by a brand code and a page size, the second also
 * taking a starting id and a page number.
 */
package net.taltevan.thirdinterface.angjie.webService.service;

public interface IAngJieBasicInfoService {
    public String getAngJieLastMaxInfoId(String brandCode,int pageSize) throws Exception;
	public String getAngJieBasicsInfo(String brandCode,int source_info_id,int pageSize,int pageno) throws Exception;
}
