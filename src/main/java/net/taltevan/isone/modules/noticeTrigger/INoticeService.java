package net.taltevan.isone.modules.noticeTrigger;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * Public notices and message templates, plus per-merchant lists that refer to public notice ids.
 */
public interface INoticeService {


    /**
     * 添加一个通知
     *
     * @param notice
     * @return
     * @throws Exception
     */
    public String addNotice(JSONObject notice) throws Exception;

    /**
     * 删除一个通知
     *
     * @param noticeId
     * @throws Exception
     */
    public void deleteNotice(String noticeId) throws Exception;

    /**
     * 更新通知
     *
     * @param notice
     */
    public void updateNotice(JSONObject notice) throws Exception;

    /**
     * 得到一个通知的详情
     *
     * @param noticeId
     * @return
     * @throws Exception
     */
    public JSONObject getNotice(String noticeId) throws Exception;

    /**
     * Returns parsed notice objects. getNoticePigeonList returns the underlying sort list instead.
     */
    public List<JSONObject> getNoticeList() throws Exception;

    public ISortList getNoticePigeonList() throws Exception;

    /**
     * @param merchantId 商家ID
     * @return
     * @throws Exception
     */
    public ISortList getMerchantNoticeList(String merchantId) throws Exception;

    /**
     * @param merchantId 商家ID
     * @param noticeId   公共通知ID
     * @throws Exception
     */
    public void addToMerchantNoticeList(String merchantId, String noticeId) throws Exception;

    /**
     * Counterpart of addToMerchantNoticeList, taking the same merchantId and noticeId pair.
     */
    public void deleteMerchantNoticeList(String merchantId, String noticeId) throws Exception;

    public void deleteMerchantTemplate(String merchantId, String templateId) throws Exception;

    /**
     * @param sortList
     * @param keepNull 是否保留空值。
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception;

    /**
     * 添加一个消息模板
     *
     * @param template
     * @return
     * @throws Exception
     */
    public String addTemplate(JSONObject template) throws Exception;

    /**
     * 删除一个消息模板
     *
     * @param templateId
     * @throws Exception
     */
    public void deleteTemplate(String templateId) throws Exception;

    /**
     * 更新消息模板
     *
     * @param template
     */
    public void updateTemplate(JSONObject template) throws Exception;

    /**
     * 得到一个消息模板的详情
     *
     * @param templateId
     * @return
     * @throws Exception
     */
    public JSONObject getTemplate(String templateId) throws Exception;

    public List<JSONObject> getTemplateList() throws Exception;

    /**
     * Has no merchant or column scope. The overload below takes merchantId first, then columnId,
     * which is the reverse of INavigationService.getList.
     */
    @Deprecated
    public ISortList getTemplatePigeonList() throws Exception;

    public ISortList getTemplatePigeonList(String merchantId, String columnId) throws Exception;

    /**
     * Looked up by noticeId alone. updateEnableState also takes a merchantId and returns a String.
     */
    public JSONObject getEnableState(String noticeId) throws Exception;

    public String updateEnableState(JSONObject enableState, String merchantId) throws Exception;
}
