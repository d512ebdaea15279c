/*
 * Defines the brand service: add, update, read and delete brands, list a column's brands as sort
 * lists of a given type, load brands in bulk by ids or sort list entries, bind brands to
 * categories with positions, queue brands for indexing and clear a column's cache.
 */
package net.taltevan.isone.modules.brand;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IBrandService {

    String addBrand(String columnId, String brandName, String parentId, JSONObject jBrand) throws Exception;

    void updateBrand(String brandId, String code, JSONObject jobj) throws Exception;

    JSONObject getBrand(String brandId) throws Exception;

    /**
     * BrandUtil reads these lists with the type head_merchant when gathering a column's brands.
     */
    ISortList getBrandList(String columnId, String type) throws Exception;

    ISortList getExtendBrandList(String columnId, String type) throws Exception;

    /**
     * BrandUtil passes search hit ids here with the flag set to false.
     */
    List<JSONObject> getListDataByIds(final List<String> brandIds, final boolean isRetNullIfNoCloumnContent) throws Exception;

    List<JSONObject> getListData(final List<SortListObject> sortList, final boolean isRetNullIfNoCloumnContent) throws Exception;

    void deleteBrand(String brandId, String columnId, String parentId, String code) throws Exception;

    void bindColumnBrand(String categoryId, String categoryPath, String brandId) throws Exception;

    /**
     * The column id, brand id and category id together select one position, which updatePos sets.
     */
    int getPos(String columnId, String brandId, String catergoryId) throws Exception;

    void updatePos(String columnId, int pos, String brandId, String catergoryId) throws Exception;

    void removeBindColumnBrand(String columnId, String brandId, String categoryId) throws Exception;

    void addIndexingQue(String brandId) throws Exception;

    void clearTheCache(String columnId) throws Exception;

}
