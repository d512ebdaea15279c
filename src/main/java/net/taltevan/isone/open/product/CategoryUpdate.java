/*
 * Renames a product main category through the open API. exec admits only the head_merchant
 * application. updateCategory then checks the input and the stored category, rejects a name
 * already used by a sibling, and writes the new name back. Each rejection returns a MessageHelper
 * message with its own code, and success returns code "0" with the cid.
 */
package net.taltevan.isone.open.product;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 修改商品分类
 */
public class CategoryUpdate implements IOpenService {

    /**
     * Any appMerchantId other than head_merchant gets code 100 and no update happens; a missing
     * appMerchantId is read as an empty string and is refused the same way.
     */
    public JSONObject exec(JSONObject jParamInfo) throws Exception {

        String appMerchantId = jParamInfo.optString("appMerchantId");

        //验证接口权限
        if (!appMerchantId.equals("head_merchant")) {
            return MessageHelper.getMessage("100", "当前应用无此API接口权限");
        }

        return updateCategory(jParamInfo);
    }

    /**
     * Checks run in a fixed order and the first failure wins: blank cid 101, blank name 102,
     * missing c_ prefix 103, unknown category 104, wrong column type 105, blank parentId 106,
     * sibling name clash 104.
     */
    public static JSONObject updateCategory(JSONObject jParamInfo) throws Exception{

        //获取商品分类信息
        String cid=jParamInfo.optString("cid");
        String columnName=jParamInfo.optString("name");
        if(StringUtils.isBlank(cid)){
            return MessageHelper.getMessage("101","必要的参数cid为空");
        }
        if(StringUtils.isBlank(columnName)){
            return MessageHelper.getMessage("102","必要的参数name为空");
        }
        if(!cid.startsWith("c_")){
            return MessageHelper.getMessage("103","cid【" + cid + "】非法，因为其不是以c_为前缀");
        }
        JSONObject jColumn=IsoneBaseEngine.columnService.getColumn(cid);
        if(jColumn==null){
            return MessageHelper.getMessage("104","cid【" + cid + "】对应的分类不存在");
        }
        String columnType=jColumn.optString("columntype");
        if(!columnType.equals("coltype_standardProduct")){
            return MessageHelper.getMessage("105","cid【" + cid + "】对象非法，因为其不是商品主分类");
        }

        String parentId=jColumn.optString("parentId");
        // Only a blank parentId reaches code 106, because the sibling lookup below needs a parent
        // to list.
        if(!parentId.equals("c_10000") && StringUtils.isBlank(parentId)){
            return MessageHelper.getMessage("106","cid【" + cid + "】对应的分类数据异常，parentId为空");
        }

        // The sibling list is built from the parent's children, so it includes the category
        // itself. The id check skips that entry, which lets a category be renamed to its current
        // name, while renaming c_2 to a name already held by sibling c_3 is rejected.
        ISortList checkChildrenList = IsoneBaseEngine.columnService.getChildren(parentId);
        List<SortListObject> list = checkChildrenList.getRange(0, -1);
        List<JSONObject> listData = IsoneBaseEngine.columnService.getListData(list, false);
        for(int i=0;i<listData.size();i++){
            JSONObject column = listData.get(i);
            String id = column.optString("id");
            String name = column.optString("name");
            if(!id.equals(cid) && name.equals(columnName)){
                return MessageHelper.getMessage("104", "name为【" + columnName + "】的同级分类已经存在相同的名字");
            }
        }

        // 保存
        jColumn.put("name",columnName);
        // Name and title are both set to the new value before saving, so the stored category shows
        // the rename in both fields.
        jColumn.put("title",columnName);
        IsoneBaseEngine.columnService.saveColumn(jColumn);

        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("msg", "修改分类成功");
        jResult.put("cid", cid);

        return jResult;
    }

}
