/*
 * Turns a batch of file ids into JSON search documents. getDoc walks the ids given to the
 * constructor, and getDocument fetches each record from the file service and copies its ids, name,
 * keyword and creation time. buildTag and buildPath then add the multi-valued tag and path fields.
 * An id that is blank, lacks the file_ prefix, has no record or fails while being built yields no
 * document and is skipped, so getDoc can return fewer documents than getKeys reports ids.
 */
package net.taltevan.isone.lucene.search.file;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.SearchTypes;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDocumentBuilder implements DocumentBuilder {
    private Collection<String> ids = null;

    public SearchType getSearchType() {
        return SearchTypes.FILE;
    }

    public String getSearchTypeString() {
        return getSearchType().toString();
    }

    public FileDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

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

    /**
     * Returns the constructor's collection as given, including ids that produced no document.
     */
    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    private JSONObject getDocument(String id) {
        System.out.println("indexing File : " + id);
        JSONObject doc = null;
        try {
            if (StringUtils.isBlank(id) || !id.startsWith("file_")) {
                return null;
            }
            JSONObject jFile = IsoneBaseEngine.fileService.getFile(id);
            if (jFile == null) {
                return null;
            }

            doc = new JSONObject();
            doc.put(FileSearchFields.Keyword.FILEID, jFile.optString("fileId"));
            String merchantId = jFile.optString("merchantId");
            if (StringUtils.isNotBlank(merchantId)) {
                doc.put(FileSearchFields.Keyword.MERCHANTID, merchantId);

            }
            doc.put(FileSearchFields.Keyword.ID, id);
            doc.put(FileSearchFields.Keyword.COLUMNID, jFile.optString("columnId"));
            String fileName=jFile.optString("fileName");
            doc.put(FileSearchFields.Keyword.FILENAME,fileName );
            StringBuffer keyword = new StringBuffer();
            // The name and the raw tag string are joined with a pipe into one text field, so a
            // keyword search can hit either; a missing tag leaves just the name and a trailing
            // pipe.
            keyword.append(fileName).append("|").append(jFile.optString("tag"));
            doc.put(FileSearchFields.Indexed.KEYWORD, keyword.toString());
            doc.put(FileSearchFields.Numeric.CREATE_TIME, DateUtil.getLongDate(jFile.optLong("createTime")));

            buildTag(jFile, doc);
            buildPath(jFile,doc);

        } catch (Exception e) {
            // Any failure, including one from the file or column service, is printed and turns
            // into a null document, so one bad id does not abort the batch.
            e.printStackTrace();
            doc = null;
        }
        return doc;
    }

    private void buildPath(JSONObject jFile, JSONObject doc) throws Exception {
        String columnId = jFile.optString("columnId");
        String path = IsoneBaseEngine.columnService.getColumnIdPath(columnId, jFile.optString("merchantId") + "_FileColumnRoot", "/");
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(path);
        // Stores the full path plus every prefix that ends before a slash, e.g. a/b/c gives
        // [a/b/c, a, a/b]: indexOf finds slashes at 1 and then 3 and returns -1 after that, and
        // fromIndex++ steps past each slash found. Storing the ancestors lets an exact path term
        // match files in any column below it.
        for (int fromIndex = 0; fromIndex >= 0; fromIndex++) {
            fromIndex = path.indexOf("/", fromIndex);
            if (fromIndex < 0) {
                break;
            }
            String subpath = path.substring(0, fromIndex);
            jsonArray.put(subpath);
        }
         doc.put(FileSearchFields.Keyword.PATH, jsonArray) ;



    }

    private void buildTag(JSONObject jFile, JSONObject doc) throws JSONException {
        String tagValue = jFile.optString("tag");
        // split takes a regex, hence the escaped pipe; an empty tag yields one empty entry, while
        // a string of only pipes yields none and the field is left out.
        String[] tags = tagValue.split("\\|");
        JSONArray jsonArray= new JSONArray();
        for (String tag:tags){
            jsonArray.put(tag);
        }
        if (jsonArray.length()>0){
         doc.put(FileSearchFields.Keyword.TAG,jsonArray);
        }
    }
}
