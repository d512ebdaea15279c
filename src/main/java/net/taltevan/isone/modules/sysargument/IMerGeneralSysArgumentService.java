package net.taltevan.isone.modules.sysargument;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * Holds the merchant general argument templates in one dedicated sort list. doSynMerGeneralSysArg
 * pages through it and advances by the number of objects each page returns. Implementations must
 * therefore return at least one object whenever start is below the list size, or that loop never
 * ends.
 */
public interface IMerGeneralSysArgumentService {

    /**
     * 增加商家通用参数的id到专门的一个list
     *
     * @param merGeneralSysArgumentId
     * @return boolean
     * @throws Exception
     */
    boolean addMerGeneralSysArgToList(String merGeneralSysArgumentId) throws Exception;

    /**
     * 删除商家通用参数的专门list中的一条记录
     *
     * @param merGeneralSysArgumentId
     * @return boolean
     * @throws Exception
     */
    boolean deleteMerGeneralSysArgOfList(String merGeneralSysArgumentId) throws Exception;

    /**
     * 获取商家通用参数的存放ISortList
     *
     * @return ISortList
     * @throws Exception
     */
    ISortList getMerGeneralSysArgumentList() throws Exception;

    /**
     * 从ISortList中按一定范围获取商家通用参数ID，再按照ID分别获取json对象
     *
     * @param start
     * @param limit
     * @return List<JSONObject>
     * @throws Exception
     */
    List<JSONObject> getMerGeneralSysArgObjList(int start, int limit) throws Exception;

    /**
     * 通过商家通用参数ID获取一个商家通用参数json对象
     *
     * @param merGeneralSysArgumentId
     * @return JSONObject
     * @throws Exception
     */
    JSONObject getMerGeneralObject(String merGeneralSysArgumentId) throws Exception;

    /**
     * 增加商家通用参数JSON对象到Pigeon
     *
     * @param merGeneralSysArgumentId
     * @param merchantId
     * @return boolean
     *         false - 添加失败，
     *         true - 添加成功。
     * @throws Exception
     * @Purpose 增加商家通用参数JSON对象到Pigeon
     */
    boolean addMerGeneralObject(String merGeneralSysArgumentId, String merchantId, JSONObject jMerGeneral) throws Exception;

}
