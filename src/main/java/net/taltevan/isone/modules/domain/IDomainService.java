/*
 * Declares domain configuration getters plus storage of domain records with a sortable list of
 * them. The six domain-type constants are the keys DomainUtil.getAllDomain reads from the argument
 * record and writes, each with a "Full" twin. The argument record is looked up by
 * COLUMNID_DOMAIN_ARGUMENT.
 */
package net.taltevan.isone.modules.domain;

import java.util.List;
import java.util.Map;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 域名管理
 */
public interface IDomainService {

    /**
     * 以下为域名类型
     */
    public static final String DOMAIN_TYPE_Default = "defaultDomain";
    public static final String DOMAIN_TYPE_Shopping = "shoppingDomain";
    public static final String DOMAIN_TYPE_Member = "memberDomain";
    public static final String DOMAIN_TYPE_Info = "infoDomain";
    public static final String DOMAIN_TYPE_Groupon = "grouponDomain";
    public static final String DOMAIN_TYPE_Panicbuy = "panicbuyDomain";

    public static final String WebDomain = "webDomain";//一级主域名
    public static final String CookieDomain = "cookieDomain";//COOKIE域名

    /**
     * 配置文件里的COLUMNID
     */
    public static final String COLUMNID_DOMAIN_ARGUMENT = "col_domain_argument";

    /**
     * 域名类型,按照默认情况（无子域名的情况）
     */
    public static final String DOMAIN_TYPE_COMMON = "common";
    public static final String DOMAIN_TYPE_MERCHANT = "merchant";
    public static final String DOMAIN_TYPE_ORGANIZATION = "organization";

    public static final String DOMAIN_TYPE_FRIEND = "friend";

    /**
     * These return values held by the implementation, separate from the ones DomainUtil reads from
     * the system arguments.
     */
    public String getWebDomain();//一级主域名
    public String getCookieDomain();//COOKIE域名

    /**
     * Raw maps: their key and value types are set by whatever configures the implementation.
     */
    public Map getSystemDomains();//模板里的独立域名列表

    public Map getDomainFolderMapping();

    public Map getFullDomainMapping();

    /**
     * In NormalDomainService add also registers the record in the sort list, while update only
     * rewrites the stored record.
     */
    public void addDomain(String domainKey, JSONObject jDomain, String userId) throws Exception;

    public void updateDomain(String domainKey, JSONObject jDomain, String userId) throws Exception;

    /**
     * The sub-domain is used as the same key that addDomain takes as domainKey.
     */
    public JSONObject getDomain(String subDomain) throws Exception;

    /**
     * Returns false when no record is found.
     */
    public boolean deleteDomain(String subDomain) throws Exception;

    public ISortList getList() throws Exception;

    public List<JSONObject> getListData(List<SortListObject> sortList) throws Exception;

    /**
     * The two overloads differ on missing records: this one prunes the matching sort-list entry,
     * the other returns a null in its place.
     */
    public List<JSONObject> getListDataByIds(List<SortListObject> sortList, List<String> ids) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> ids) throws Exception;

}
