package net.taltevan.isone.modules.delivery;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 模板接口
 */
public interface IDeliveryTemlateService {
    /**
     * Like the other add methods, it returns a String.
     */
    public String addDeliveryTemplate(JSONObject jTemplate) throws Exception;

    public void deleteDeliveryTemplate(String templateId) throws Exception;

    public void updateDeliveryTemplate(JSONObject jTemplate) throws Exception;

    public JSONObject getDeliveryTemplate(String templateId) throws Exception;

    public void addDelTemplateIndexing(String templateId) throws Exception;

    /**
     * withDetail is passed through as in IDelMerchantService.getListData.
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean withDetail) throws Exception;

    /**
     * 根据IDs查询配送模板
     * @param ids
     * @param withDetail
     * @throws Exception
     */
    public List<JSONObject>  getListDataByIds(List<String> ids,boolean withDetail) throws Exception ;

    /**
     * Takes no merchant argument, unlike getMerchantDeliveryTemplates(merchantId), which lists one
     * shop's records.
     */
    public ISortList getDeliveryTemplates() throws Exception;

    /**
     * 根据配送模板id获取 所有对应的商品配置记录
     *
     * @param templateId
     * @return
     * @throws Exception
     */
    public ISortList getAllDelMerchantByDeliveryTemplateId(String templateId) throws Exception;

    /**
     * 检查商家是否使用过该模板
     *
     * @param merchantId
     * @param templateId
     * @return
     * @throws Exception
     */
    public boolean checkMerchantHasUseDeliveryTemplate(String merchantId, String templateId) throws Exception;

    /**
     * 保存商店使用的模板
     *
     * @param jMerchantTemplate
     * @return
     * @throws Exception
     */
    public String addMerchantDeliveryTemplate(JSONObject jMerchantTemplate) throws Exception;

    /**
     * 获取商店模板使用记录
     *
     * @param id
     * @return
     * @throws Exception
     */
    public JSONObject getMerchantDeliveryTemplate(String id) throws Exception;

    /**
     * 获取商店模板列表
     *
     * @param merchantId
     * @return
     * @throws Exception
     */
    public ISortList getMerchantDeliveryTemplates(String merchantId) throws Exception;

    /**
     * 删除商店模板使用记录
     *
     * @param id
     * @throws Exception
     */
    public void deleteMerchantDeliveryTemplate(String id) throws Exception;

}
