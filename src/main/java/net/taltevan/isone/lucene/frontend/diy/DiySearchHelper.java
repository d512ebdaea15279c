/*
 * Moves search filter conditions between three forms: Param objects, one Base64 string of UTF-8
 * text, and a DiySearchArgs query, and passes paged queries to the full-text search service.
 * getAdvanceSearchFilter builds Params from request parameters whose names match ids from day, tag
 * and type lists. getStockParamString serialises a Param list to the Base64 string, and
 * getSelectedConditions parses that string back into Params. The private getQuery folds a Param
 * list into one DiySearchArgs by dispatching on each type code. All members are static and the
 * class keeps no state between calls.
 */
package net.taltevan.isone.lucene.frontend.diy;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Base64Coder;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.diy.DiySearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class DiySearchHelper {
    /**
     * Separators of the serialised form: ",," ends each of the four fields of a Param and ";;"
     * sits between Params. A field that itself contains either sequence would be split wrongly on
     * decoding.
     */
    public static final String FieldSeperator = ",,";
    public static final String ParamSeperator = ";;";

    /**
     * Column ids read by getAdvanceSearchFilter: day and tag candidates come from these lists, and
     * type candidates are the children of the column named by TypeListCOlumnId.
     */
    private static final String TagListColumnId = "diy_page_10003";
    private static final String DayListColumnId = "diy_page_10004";


    private static final String TypeListCOlumnId = "col_diy_root_002";

    /**
     * One filter condition. Only type, fieldName, displayName and value are serialised, in that
     * order; pathString is not written by encodeParam.
     */
    public static class Param {


        String pathString;
        String type;
        String fieldName;
        String displayName;

        String value;

        public String getPathString() {
            return pathString;
        }

        public void setPathString(String pathString) {
            this.pathString = pathString;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        /**
         * One-letter type codes stored as the first field of a serialised Param and matched by the
         * getQuery dispatch.
         */
        public static final String PARAMTYPE_DAY = "d";
        public static final String PARAMTYPE_LABEL = "l";
        public static final String PARAMTYPE_TYPE = "t";
        public static final String PARAMTYPE_END = "e";
        public static final String PARAMTYPE_PRICE = "p";
        public static final String PARAMTYPE_DEPARTUREID = "r";
        public static final String PARAMTYPE_DESTINATIONID = "s";
        public static final String PARAMTYPE_USERID = "u";
        public static final String PARAMTYPE_CERTIFYSTATE = "c";

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }
    }

    /**
     * Reverses encodeParam. String.split drops trailing empty strings, so the final ",," gives
     * exactly four parts: "l,,UNTOKENIZED_x,,Beach,,Beach,," becomes type "l", field
     * "UNTOKENIZED_x", display "Beach" and value "Beach". An input with fewer than four parts
     * after that trimming throws ArrayIndexOutOfBoundsException. A null field was written as the
     * text "null" and comes back as that string.
     */
    static Param decodeParam(String stringParam) {
        String[] parr = stringParam.split(DiySearchHelper.FieldSeperator);
        Param param = new Param();
        param.setType(parr[0]);
        param.setFieldName(parr[1]);
        param.setDisplayName(parr[2]);
        param.setValue(parr[3]);
        return param;
    }


    /**
     * Per-type facet entry: selection flag, hit count, display text and column id. DayInfo and
     * TagInfo below have the same shape.
     */
    public static class TypeInfo {

        public boolean isSelected;
        public int count;
        public String pathString;
        public String displayName;
        public String cid;

        public boolean getIsSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public String getPathString() {
            return pathString;
        }

        public void setPathString(String pathString) {
            this.pathString = pathString;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getCid() {
            return cid;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }
    }

    public static class DayInfo {
        public boolean isSelected;
        public int count;
        public String pathString;
        public String displayName;
        public String cid;

        public boolean getIsSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public String getPathString() {
            return pathString;
        }

        public void setPathString(String pathString) {
            this.pathString = pathString;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getCid() {
            return cid;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }
    }

    public static class TagInfo {
        public boolean isSelected;
        public int count;

        public String pathString;
        public String displayName;
        public String cid;

        public boolean getIsSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public String getPathString() {
            return pathString;
        }

        public void setPathString(String pathString) {
            this.pathString = pathString;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getCid() {
            return cid;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }
    }

    /**
     * Aggregate result: total count plus the related type, tag and day facet lists.
     */
    public static class SearchInfo {

        public int count;

        public List<TypeInfo> relatedTypesInfo;
        public List<TagInfo> relatedTagsInfo;
        public List<DayInfo> relatedDaysInfo;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public List<TypeInfo> getRelatedTypesInfo() {
            return relatedTypesInfo;
        }

        public void setRelatedTypesInfo(List<TypeInfo> relatedTypesInfo) {
            this.relatedTypesInfo = relatedTypesInfo;
        }

        public List<TagInfo> getRelatedTagsInfo() {
            return relatedTagsInfo;
        }

        public void setRelatedTagsInfo(List<TagInfo> relatedTagsInfo) {
            this.relatedTagsInfo = relatedTagsInfo;
        }

        public List<DayInfo> getRelatedDaysInfo() {
            return relatedDaysInfo;
        }

        public void setRelatedDaysInfo(List<DayInfo> relatedDaysInfo) {
            this.relatedDaysInfo = relatedDaysInfo;
        }
    }

    /**
     * Writes the four fields in the order decodeParam reads them, each followed by ",," including
     * the last. StringBuilder.append writes a null field as "null".
     */
    private static String encodeParam(Param param) {
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append(param.getType()).append(FieldSeperator);
        strBuilder.append(param.getFieldName()).append(FieldSeperator);
        strBuilder.append(param.getDisplayName()).append(FieldSeperator);
        strBuilder.append(param.getValue()).append(FieldSeperator);
        return strBuilder.toString();
    }

    /**
     * Joins encoded Params with ";;" only between entries, so two Params give
     * "a,,b,,c,,d,,;;e,,f,,g,,h,," and an empty list gives an empty string.
     */
    public static String encode(List<Param> params) {
        StringBuilder strBuilder = new StringBuilder();
        Boolean first = true;
        for (Param param : params) {
            if (first) {
                strBuilder.append(encodeParam(param));
                first = false;
            } else {
                strBuilder.append(ParamSeperator).append(encodeParam(param));
            }
        }
        return strBuilder.toString();
    }

    /**
     * Returns the first Param in list order that matches both type and fieldName, or null if none
     * does. A Param whose type or fieldName is null throws NullPointerException when it is
     * compared.
     */
    public static Param getParam(List<Param> params, String fieldName, String type) {
        for (Param param : params) {
            if(param.getType().equals(type) && param.getFieldName().equals(fieldName)) return param;
        }
        return null;
    }

    /**
     * Same match as getParam but scans from the end, so with duplicates it returns the last one
     * added. The iterator starts at index size so that the first previous() yields the final
     * element.
     */
    public static Param getParamR(List<Param> params, String fieldName, String type) {
        ListIterator it = params.listIterator(params.size());
        while (it.hasPrevious()) {
            Param param = (Param) it.previous();
            if(param.getType().equals(type) && param.getFieldName().equals(fieldName)) return param;
        }
        return null;
    }

    /**
     * Inverse of getStockParamString. Null, empty or whitespace-only input returns an empty list,
     * not null. Otherwise the Base64 text is decoded to bytes, read as UTF-8 and split on ";;".
     * Blank segments are skipped, so a leading or doubled separator adds no Param. Each remaining
     * segment must decode to four fields (see decodeParam).
     */
    public static List<Param> getSelectedConditions(String encodedParamsString) throws Exception {
        Integer cid = null;

        List<Param> params = new Vector<Param>();
        if (StringUtils.isBlank(encodedParamsString)) {
            return params;
        }

        byte[] utf8DecodedBytes = Base64Coder.decode(encodedParamsString.toCharArray());
        String paramsString = new String(utf8DecodedBytes, "UTF-8");
        String[] paramStringArray = paramsString.split(ParamSeperator);

        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String paramString : paramStringArray) {
            if (StringUtils.isBlank(paramString)) {
                continue;
            }
            if (first) {
                first = false;
            } else {
                builder.append(ParamSeperator);
            }
            builder.append(paramString);
            Param param = decodeParam(paramString);
            params.add(param);
        }
        return params;
    }


    /**
     * A null or empty list is treated as empty. The Params are joined by encode and the text is
     * Base64-encoded as UTF-8, giving the string that getSelectedConditions reads back.
     */
    public static String getStockParamString(List<Param> paramsRequest) throws Exception {
        Vector<Param> params = new Vector<Param>();
        if (paramsRequest != null && paramsRequest.size() > 0) {
            params.addAll(paramsRequest);
        }
        String pathString = encode(params);
        return Base64Coder.encode(pathString, "UTF-8");
    }


    /**
     * Applies every Param in order to one fresh DiySearchArgs. Each handler sets a single
     * property, so a later Param of the same type replaces an earlier one: two "l" Params leave
     * only the second tag. An empty list yields a default DiySearchArgs.
     */
    private static DiySearchArgs getQuery(List<Param> params) throws Exception {
        DiySearchArgs qryResult = new DiySearchArgs();
        for (Param param : params) {
            qryResult = getQuery(param, qryResult);
        }
        return qryResult;
    }

    /**
     * The assert runs only when the JVM has assertions enabled; the dispatch in getQuery already
     * chooses this handler by type. For type Params the value is a column id, as
     * getAdvanceSearchFilter sets it.
     */
    static DiySearchArgs getTypeQuery(Param param, DiySearchArgs diySearchArgs) throws Exception {
        assert (param.getType() != null && param.getType().equals(Param.PARAMTYPE_TYPE));
        diySearchArgs.setColumnId(param.getValue());
        return diySearchArgs;
    }

    /**
     * Reads displayName rather than value; getAdvanceSearchFilter sets both to the same title, so
     * either gives the same result for Params built there.
     */
    static DiySearchArgs getDayQuery(Param param, DiySearchArgs diySearchArgs) throws Exception {
        assert (param.getType() != null && param.getType().equals(Param.PARAMTYPE_DAY));
        diySearchArgs.setPlayNumDay(param.getDisplayName().trim());
        return diySearchArgs;
    }

    /**
     * The tag is the trimmed value, so surrounding whitespace from the serialised form does not
     * reach the query.
     */
    static DiySearchArgs getTagQuery(Param param, DiySearchArgs diySearchArgs) throws Exception {
        assert (param.getType() != null && param.getType().equals(Param.PARAMTYPE_LABEL));
        diySearchArgs.setTag(param.getValue().trim());
        return diySearchArgs;
    }

    /**
     * The value holds "low,high". "100,500" sets spendUp to 100 and spendDown to 500. A part that
     * is not all digits, such as "abc" or "-5", becomes Long.MAX_VALUE. A digit string longer than
     * a long can hold makes the Long constructor throw NumberFormatException.
     */
    private static DiySearchArgs getPriceQuery(Param param, DiySearchArgs diySearchArgs) {
        assert (param.getType() != null && param.getType().equals(Param.PARAMTYPE_PRICE));

        String lowPriceString = null;
        String hiPriceString = null;
        String sPriceRange = param.getValue();
        String[] priceArray = sPriceRange.split(",");


        Long lowPrice = null;
        Long hiPrice = null;
        if (StringUtils.isNotEmpty(priceArray[0]) && StringUtils.isNumeric(priceArray[0])) {
            lowPrice = new Long(priceArray[0]);
        } else {
            lowPrice = Long.MAX_VALUE;
        }

        if (priceArray[1] != null && StringUtils.isNumeric(priceArray[1])) {
            hiPrice = new Long(priceArray[1]);
        } else {
            hiPrice = Long.MAX_VALUE;
        }

        diySearchArgs.setSpendUp(lowPrice);
        diySearchArgs.setSpendDown(hiPrice);

        return diySearchArgs;
    }

    /**
     * The departure id, destination id and user id handlers below each copy the raw value, without
     * trimming, into one DiySearchArgs property.
     */
    static DiySearchArgs getDepartureIdQuery(Param param, DiySearchArgs diySearchArgs) throws Exception {
        assert (param.getType() != null && param.getType().equals(Param.PARAMTYPE_DEPARTUREID));
        diySearchArgs.setDepartureId(param.getValue());
        return diySearchArgs;
    }

    static DiySearchArgs getDestinationIdQuery(Param param, DiySearchArgs diySearchArgs) throws Exception {
        assert (param.getType() != null && param.getType().equals(Param.PARAMTYPE_DESTINATIONID));
        diySearchArgs.setDestinationId(param.getValue());
        return diySearchArgs;
    }

    static DiySearchArgs getUserIdQuery(Param param, DiySearchArgs diySearchArgs) throws Exception {
        assert (param.getType() != null && param.getType().equals(Param.PARAMTYPE_USERID));
        diySearchArgs.setUserId(param.getValue());
        return diySearchArgs;
    }

    static DiySearchArgs getCertifyStateQuery(Param param, DiySearchArgs diySearchArgs) throws Exception {
        assert (param.getType() != null && param.getType().equals(Param.PARAMTYPE_CERTIFYSTATE));
        diySearchArgs.setCertify(param.getValue());
        return diySearchArgs;
    }

    /**
     * Dispatches on the type code. Any type other than the seven tested here ends in the
     * exception, which aborts the whole list fold in getQuery.
     */
    private static DiySearchArgs getQuery(Param param, DiySearchArgs diySearchArgs) throws Exception {
        if (param.getType().equals(Param.PARAMTYPE_TYPE)) {
            return getTypeQuery(param, diySearchArgs);
        } else if (param.getType().equals(Param.PARAMTYPE_DAY)) {
            return getDayQuery(param, diySearchArgs);
        } else if (param.getType().equals(Param.PARAMTYPE_LABEL)) {
            return getTagQuery(param, diySearchArgs);
        } else if (param.getType().equals(Param.PARAMTYPE_PRICE)) {
            return getPriceQuery(param, diySearchArgs);
        } else if (param.getType().equals(Param.PARAMTYPE_DEPARTUREID)) {
            return getDepartureIdQuery(param, diySearchArgs);
        } else if (param.getType().equals(Param.PARAMTYPE_DESTINATIONID)) {
            return getDestinationIdQuery(param, diySearchArgs);
        } else if (param.getType().equals(Param.PARAMTYPE_USERID)) {
            return getUserIdQuery(param, diySearchArgs);
        } else {
            throw new Exception("Not supported Param type");
        }
    }

    /**
     * Builds Params for the days, tags and types selected in the request, in that order. A
     * candidate counts as selected when the request has a parameter named by its id. Returns null,
     * not an empty list, when nothing is selected.
     */
    public static List<Param> getAdvanceSearchFilter(HttpServletRequest request) throws Exception {
        List<Param> resultQuery = new Vector<Param>();


        List<JSONObject> dayIsortList = IsoneModulesEngine.infoService.getNormalList(DayListColumnId, "head_merchant");

        // Only the first 20 entries of the day list are checked; a shorter list is used whole,
        // because the count is capped at its size before subList.
        int number = 20;
        int size = dayIsortList.size();
        if (number > size) number = size;
        List<JSONObject> dayItems = dayIsortList.subList(0, number);

        for (JSONObject sortListObject : dayItems) {
            // Only the parameter's presence matters: any value, including an empty one, selects
            // the item.
            String pra = request.getParameter(sortListObject.optString("id"));
            if (pra != null) {
                // For days the full record is fetched by id and its title is used, whereas the tag
                // loop below takes the title from the list entry itself.
                JSONObject info = IsoneModulesEngine.infoService.getInfo(sortListObject.optString("id"));
                Param param = new Param();
                param.setDisplayName(info.optString("title"));
                // The field name is the item id with an "UNTOKENIZED_" prefix, so each selected
                // day or tag keeps a distinct fieldName for getParam lookups.
                param.setFieldName("UNTOKENIZED_" + sortListObject.optString("id"));
                param.setType(Param.PARAMTYPE_DAY);
                param.setValue(info.optString("title"));
                resultQuery.add(param);

            }
        }

        List<JSONObject> tagIsortList = IsoneModulesEngine.infoService.getNormalList(TagListColumnId, "head_merchant");
        // The tag list is capped at 20 entries in the same way as the day list.
        number = 20;
        size = tagIsortList.size();
        if (number > size) number = size;
        List<JSONObject> tagItems = tagIsortList.subList(0, number);
        for (JSONObject sortListObject : tagItems) {
            String pra = request.getParameter(sortListObject.optString("id"));
            if (pra != null) {

                JSONObject info = sortListObject;
                Param param = new Param();
                param.setDisplayName(info.optString("title"));
                param.setFieldName("UNTOKENIZED_" + sortListObject.optString("id"));
                param.setType(Param.PARAMTYPE_LABEL);
                param.setValue(info.optString("title"));
                resultQuery.add(param);


            }

        }

        // Every child column of the type root is checked, with no cap. The value is the column id,
        // which getTypeQuery later sets as the query's column id.
        List<JSONObject> list = IsoneBaseEngine.columnService.getAllColumnChildren(TypeListCOlumnId);
        for (JSONObject column : list) {

            String pra = request.getParameter(column.optString("id"));
            if (pra != null) {
                String displayName = column.optString("name");

                Param param = new Param();
                param.setDisplayName(displayName);
                param.setFieldName("type");
                param.setType(Param.PARAMTYPE_TYPE);
                param.setValue(column.optString("id"));
                resultQuery.add(param);

            }
        }

        // Callers must handle null; getStockParamString accepts null and treats it as an empty
        // list.
        if (resultQuery.size() > 0) return resultQuery;
        return null;

    }


    public static SearchInfo getSearchInfo(String paramString, boolean includeAll) throws Exception {

        return new SearchInfo();

    }


    public static SearchResults search(String pathString, String userId, String beginPrice, String endPrice,
                                       String DepartureId, String DestinationId, String sortField,
                                       Collection certifyState, boolean isAsc, int begin,
                                       int number, String certify) throws Exception {
        return null;
    }


    /**
     * Writes the paging values into the caller's SearchArgs, so the passed object is changed, and
     * then hands it to the full-text search service, whose result is returned as is.
     */
    public static SearchResults search(SearchArgs searchArgs,  String sortField, boolean isAsc, int begin, int number) throws Exception {

        searchArgs.setFetchCount(number) ;
        searchArgs.setFromPath(begin);

        return IsoneFulltextSearchEngine.searchServices.search(searchArgs);
    }
}
