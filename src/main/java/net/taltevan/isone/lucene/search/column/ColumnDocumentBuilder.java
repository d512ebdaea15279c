/*
 * Builds search documents for columns from their ids, reading each column through the base
 * engine's column service. getDoc calls getDocument per id and keeps the non-null results.
 * getDocument maps column properties onto the field names in ColumnSearchFields.Keyword. It fills
 * defaults for a blank merchant id and taobao path, appends a pinyin form to the name, and adds a
 * region path only for region columns. getPinYin is a static helper that turns Chinese characters
 * into toneless lowercase pinyin.
 */
package net.taltevan.isone.lucene.search.column;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.column.IColumnService;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class ColumnDocumentBuilder extends AbstractDocumentBuilder {
    /**
     * Kept as given; getKeys returns it unchanged, so the keys include ids for which no document
     * was built.
     */
    private Collection<String> ids;//Each id is a column id
    /*
         * 在一个索引服务器中可能存在多个搜索表
         * 这儿是获取这个类是建立那个索引的
         * 例如：商品，评论，颜色等等所有表的名字
         */

    @Override
    public SearchType getSearchType() {
        return SearchTypes.COLUMN;
    }

    private Log log = LogFactory.getLog(ColumnDocumentBuilder.class);

    public ColumnDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (doc != null) {
                docs.add(doc);
            }
        }
        return docs;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    private JSONObject getDocument(String id) {
        log.info("indexing column : " + id);
        IColumnService columnService = IsoneBaseEngine.columnService;
        JSONObject jDoc = null;
        try {
            // Blank ids are skipped before the service is called, and a column the service returns
            // as null is skipped as well.
            if (StringUtils.isBlank(id)) {
                return null;
            }
            JSONObject jColumn = columnService.getColumn(id);
            if (null == jColumn) {
                return null;
            }
            jDoc = new JSONObject();
            String name = jColumn.optString("name");
            String title = jColumn.optString("title");
            String parentId = jColumn.optString("parentId");
            String columnType = jColumn.optString("columntype");
            String merchantId = jColumn.optString("merchantId");
            String taobaoPath = jColumn.optString("taobaoPath");
            // Columns without a merchant id are indexed under the literal merchant head_merchant,
            // so a merchant filter on that value finds them.
            if (StringUtils.isBlank(merchantId)) {
                merchantId = "head_merchant";
            }
            String namePinYin = getPinYin(name);
            // The pinyin is appended after a | so both the characters and their pinyin land in
            // name_text; for example 新闻 becomes "新闻|xin wen ", keeping the trailing space left by
            // getPinYin. An empty name gives empty pinyin and stays unchanged.
            if (null != namePinYin && !"".equals(namePinYin)) {
                name = name + "|" + namePinYin;
            }

            jDoc.put("id", id);
            jDoc.put("name_text", name);
            jDoc.put("title_text", title);
            jDoc.put("parentId", parentId);
            jDoc.put("colType", columnType);
            jDoc.put("merId", merchantId);
            // A blank path is replaced by nottaobaoPath, so every document carries a taobaoPath
            // value.
            if (StringUtils.isBlank(taobaoPath)) {
                taobaoPath = "nottaobaoPath";
            }
            jDoc.put("taobaoPath", taobaoPath);

            // optString returns an empty string instead of null, so this comparison also works for
            // columns without a type; only region columns get regionFullPath, a |-separated name
            // path built by the column service.
            if (columnType.equals("coltype_RegionMgt")) {
                String fullPath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(id, "c_region_1602", "|");
                jDoc.put("regionFullPath", fullPath);
            }

            // The flag is written as "1" or "0" only when the column has the key, so columns
            // without it carry no isPerMerchant field and a filter on either value leaves them
            // out.
            if (jColumn.has("isPerMerchant")) {
                boolean isPerMerchant = jColumn.optBoolean("isPerMerchant");
                jDoc.put("isPerMerchant", isPerMerchant ? "1" : "0");
            }

        } catch (Exception e) {
            // Any exception is printed and no document is returned, so the column is skipped
            // rather than indexed with missing fields.
            e.printStackTrace();
            jDoc = null;
        }
        return jDoc;
    }


    /**
     * Text is trimmed first; each character from U+4E00 to U+9FA5 becomes its first listed pinyin
     * reading followed by a space, and every other character is copied as it is. For example "a中"
     * yields "azhong ". A character with no reading is dropped.
     */
    public static String getPinYin(String inputString) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);

        char[] input = inputString.trim().toCharArray();
        StringBuffer output = new StringBuffer("");

        try {
            for (int i = 0; i < input.length; i++) {
                if (Character.toString(input[i]).matches("[\\u4E00-\\u9FA5]+")) {
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(input[i], format);
                    if (temp != null && temp[0] != null) {
                        output.append(temp[0]);
                        output.append(" ");
                    }
                } else
                    output.append(Character.toString(input[i]));
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // If the format combination is rejected, whatever output was built so far is returned.
            e.printStackTrace();
        }
        return output.toString();
    }
}
