package net.taltevan.isone.modules.cktemplate.service;

import java.util.List;

import net.taltevan.isone.modules.cktemplate.bean.CKTemplate;

public interface ICKTemplateService {

    public static final String TEMPLATE_LIST_ALL = "sys_all";

    /**
     * 根据ID查询
     * @param id
     * @return
     * @throws Exception
     */
    public CKTemplate getCKTemplate(String id) throws Exception;

    /**
     * 添加模板
     * @param bean
     * @throws Exception
     */
    public String addCKTemplate(CKTemplate bean, String userId) throws Exception;

    /**
     * 更新
     * @param bean
     * @return
     * @throws Exception
     */
    public boolean updateCKTemplate(CKTemplate bean, String userId) throws Exception;

    /**
     * 重新统计所有模板数量
     * @return
     * @throws Exception
     */
    public long getCKTemplateSize() throws Exception;

    /**
     * 重新统计类型模板的数量
     * @param type
     * @return
     * @throws Exception
     */
    public long getCKTemplateSize(CKTemplate.Type type) throws Exception;

    /**
     * A null or empty id list yields an empty list, not null.
     */
    public List<CKTemplate> getCKTemplates(List<String> idList) throws Exception;

    /**
     * Pages over the list of all templates. offset and limit are applied to that list's order.
     */
    public List<CKTemplate> getCKTemplates(int offset, int limit) throws Exception;

    /**
     * A null type yields an empty list. getCKTemplateSize(type) has no such guard and needs a
     * non-null type.
     */
    public List<CKTemplate> getCKTemplates(CKTemplate.Type type, int offset, int limit) throws Exception;


    /**
     * An id with no stored template is ignored.
     */
    public void deleteCKTemplate(String id) throws Exception;
}
