/*
 * Names the JSON field keys shared by the document builder and the search arguments, so a value
 * written under one key is queried under the same key. The product and category keys end in
 * multiValued, and under each of them a document stores a JSON array of ids rather than a single
 * value.
 */
package net.taltevan.isone.modules.businessruleEx.rule.lucene.impl;

/**
 * 描述: 购物规则的 搜索引擎 文档字段名
 */
public class GeneralBuyFlowRuleSearchField {

       public static String RULEID = "id";
       public static String PLANID = "planId";
       public static String NAME = "name";
       public static String BEGIN_DATE = "start_date";
       public static String END_DATE = "end_date";
       public static String IS_ENABLED="isEnabled";

       //需要 购买的 商品
       public static String INCLUDED_PRODUCT="incl_prd_multiValued";
       // 需要购买的类别
       public static String INCLUDED_CATEGORY="incl_cat_multiValued";


       public static String INCLUDED_USER_GROUP="incl_ug";
       public static String INCLUDE_USER_COLLECTION="incl_uc";

       public static String COMBINED_PRODUCT_OK="comb_prd_ok";
       public static String SPECIAL_PRICED_PRODUCT_OK="sp_pc_prd_ok";

       public static String EXCLUDED_PRODUCT="ex_prd";
       public static String EXCLUDED_CATEGORY="ex_cat";

}
