package net.taltevan.thirdinterface.jingdong;

import org.json.JSONObject;

/**
 * 区域服务接口
 * 
 */
public interface IJdAreaService {
    /**
     * 查询省列表
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getAreaProvinceList() throws Exception;
 
    /**
     * 查询市区列表
     * 
     * @param id
     *            省、直辖市、自治区id
     * @return
     * @throws Exception
     */
    public JSONObject getAreaCityList(long id) throws Exception;
 
    /**
     * 查询县区列表
     * 
     * @param id
     *            市、区Id
     * @return
     * @throws Exception
     */
    public JSONObject getAreaCountyList(long id) throws Exception;
 
    /**
     * 查询城镇列表
     * 
     * @param id
     *            县、镇Id
     * @return
     * @throws Exception
     */
    public JSONObject getAreaTownList(long id) throws Exception;
 
    /**
     * 通过ip查询地址
     * 
     * @param ip
     * @return
     * @throws Exception
     */
    public JSONObject getAreaIpList(String ip) throws Exception;
}
