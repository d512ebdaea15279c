/*
 * Holds the criteria of one file search: ids for the record, file, column and merchant, strings
 * for name, path, keyword and tag, and a create-time range. Each instance names its search type
 * and query builder through the overrides. The strings start null. The range starts at
 * Long.MIN_VALUE to Long.MAX_VALUE, so an untouched range spans every long value.
 */
package net.taltevan.isone.lucene.search.file;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at Long.MAX_VALUE / Long.MIN_VALUE, add none.
 */
public class FileSearchArgs extends SearchArgs {
    private String columnId;
    /**
     * A long cannot be null, so Long.MIN_VALUE stands for no lower bound. For example, setting
     * only createEndTime to 5000 leaves a range from Long.MIN_VALUE to 5000.
     */
    private long createBeginTime = Long.MIN_VALUE;
    /**
     * No check keeps the end above createBeginTime; each bound is set on its own.
     */
    private long createEndTime = Long.MAX_VALUE;
    /**
     * fileId and id are separate fields; setting one leaves the other unchanged.
     */
    private String fileId;
    private String fileName;
    private String id;
    private String keyword;
    private String merchantId;
    private String path;
    private String tag;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.FILE;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Obtained from FileQueryBuilder.getInstance on each call.
        return FileQueryBuilder.getInstance();
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public long getCreateBeginTime() {
        return createBeginTime;
    }

    public void setCreateBeginTime(long createBeginTime) {
        this.createBeginTime = createBeginTime;
    }

    public long getCreateEndTime() {
        return createEndTime;
    }

    public void setCreateEndTime(long createEndTime) {
        this.createEndTime = createEndTime;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
