/*
 * Declares the template service contract: loading a template narrowed to one style, keeping
 * ordered lists of template ids per sort list, loading template JSON in batches, and keeping each
 * merchant's own collection of added templates. The deprecated overloads address a list by a
 * single sortId. Their replacements take a main column id and a grade id, which
 * NormalTemplateService joins as mainColumnId + "_" + gradeId to form that sortId.
 */
package net.taltevan.isone.modules.template;

import java.util.List;

import net.taltevan.isone.modules.template.bean.MyTemplate;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface ITemplateService {

	/**
	 * Interface fields are implicitly public static final, so these four names are fixed string
	 * constants.
	 */
	static String SHOP_ALL = "shop_all";
	static String PLATFORM_ALL = "platform_all";
	static String MERCHANT_ALL = "merchant_all";
	static String ORGANIZATION_ALL = "organization_all";
	
	/**
	 * NormalTemplateService returns null, rather than throwing, when either id is blank or when
	 * the template or the requested style is absent.
	 */
	public JSONObject getTemplate(String templateId, String styleId) throws Exception;
	
	public boolean hasStyle(String templateId, String styleId) throws Exception;
	
	@Deprecated
	public ISortList getList(String sortId) throws Exception;
	
	public ISortList getList(String mainColumnId, String gradeId) throws Exception;
	
	@Deprecated
	public boolean add2List(String sortId, String templateId) throws Exception;
	
	public boolean add2List(String mainColumnId, String gradeId, String templateId) throws Exception;
	
	@Deprecated
	public boolean add2List(String sortId, String templateId, int pos) throws Exception;
	
	@Deprecated
	public boolean deleteFromList(String sortId, String templateId) throws Exception;
	
	public boolean deleteFromList(String mainColumnId, String gradeId, String templateId) throws Exception;
	
	/**
	 * With keepNull true, NormalTemplateService puts a null for each blank stored content so the
	 * result stays aligned with the ids. With false, those entries are dropped.
	 */
	public List<JSONObject> getTemplateListDataByIds(List<String> ids, boolean keepNull) throws Exception;
	
	public List<JSONObject> getTemplateListListData(List<SortListObject> lists, boolean keepNull) throws Exception ;

	/**
	 * 根据商家ID获取该商家所有的模板
	 * 
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	public List<MyTemplate> getMyTemplates(String merchantId) throws Exception;
	
	/**
	 * 为商家增加一个模板
	 * 
	 * @param merchantId
	 * @param templateId
	 * @param styleId
	 * @throws Exception
	 */
	public void addTemplate(String merchantId, String templateId, String styleId, long validateDate) throws Exception;
	
	/**
	 * 
	 * @param merchantId
	 * @param templateId
	 * @param styleId
	 * @throws Exception
	 */
	public void removeFromMyTemplates(String merchantId, String templateId, String styleId) throws Exception ;
	
	/**
	 * 判断该商家是否已经添加的该模版
	 * 
	 * @param merchantId
	 * @param templateId
	 * @param styleId
	 * @return
	 * @throws Exception
	 */
	public boolean isAlreadyAdd(String merchantId, String templateId, String styleId) throws Exception;
	
	/**
	 * 获取我的模板数量
	 * 
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	public long getMyTemplatesCount(String merchantId) throws Exception ;
	
}
