/*
 * Carries the INFO search criteria that callers set and InfoQueryBuilder reads through
 * getQueryBuilder. String criteria are used only when non-blank. The four time bounds are
 * millisecond values turned into java.sql.Timestamp, and the default -1 means no bound.
 */
package net.taltevan.isone.lucene.search.info;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class InfoSearchArgs extends SearchArgs {	
	private String title;
	private String keyword;
	
	/**
	 * -1 marks an unset bound, so setting -1 clears it; 0 counts as a real bound.
	 */
	private long createBeginTime = -1;
	private long createEndTime = -1;
	private long modifyBeginTime =-1;
	private long modifyEndTime = -1;
	
	/**
	 * Matched exactly against the real-name fields, not against login ids.
	 */
	private String createUserName;
	private String lastModifyUserName;
	private String certifyState;
	
	private String id;
	/**
	 * Holds a column id, which filterByPath converts into a column path before matching.
	 */
	private String path;
	private String columnId;
	private String merchantId;
	private String publishState;
	/**
	 * Expected to be "Y" or "N" to match the indexed values.
	 */
	private String canPublish;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

public String getPublishState() {
		return publishState;
	}

	public void setPublishState(String publishState) {
		this.publishState = publishState;
	}


	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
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

	public long getModifyBeginTime() {
		return modifyBeginTime;
	}

	public void setModifyBeginTime(long modifyBeginTime) {
		this.modifyBeginTime = modifyBeginTime;
	}

	public long getModifyEndTime() {
		return modifyEndTime;
	}

	public void setModifyEndTime(long modifyEndTime) {
		this.modifyEndTime = modifyEndTime;
	}

	public String getCreateUserName() {
		return createUserName;
	}

	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
	}
	
	public String getCertifyState() {
		return certifyState;
	}

	public void setCertifyState(String certifyState) {
		this.certifyState = certifyState;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	public String getColumnId() {
		return columnId;
	}

	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}
	
	public String getLastModifyUserName() {
		return lastModifyUserName;
	}

	public void setLastModifyUserName(String lastModifyUserName) {
		this.lastModifyUserName = lastModifyUserName;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	

	public String getCanPublish() {
		return canPublish;
	}

	public void setCanPublish(String canPublish) {
		this.canPublish = canPublish;
	}

	@Override
	public SearchType getSearchType() {
		return SearchTypes.INFO;
	}

	@Override
	public QueryBuilder getQueryBuilder() {
		// Returns the shared singleton, so every search uses the same builder instance.
		return InfoQueryBuilder.getInstance();
	}
    
    
}
