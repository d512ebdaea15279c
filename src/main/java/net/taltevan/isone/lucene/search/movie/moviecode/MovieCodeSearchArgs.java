/*
 * Holds the criteria for a movie-code search, which MovieCodeQueryBuilder reads through the
 * getters to build its clauses. String criteria left null add no clause, and both exchange-time
 * bounds start at Long.MAX_VALUE, which the query builder reads as unset. getSearchType and
 * getQueryBuilder tie these args to the MOVIECODE type and the shared builder.
 */
package net.taltevan.isone.lucene.search.movie.moviecode;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class MovieCodeSearchArgs extends SearchArgs {

private SearchTypes searchType;
private String movieCode;
private String name;
private String paperId;
private String phoneNumber;
private String ePaper;
private String payState;
private String groupId;
private String id;
private String ePaperPassword;
private String password;
private String state;
private long exchangeTime;
/**
 * Long.MAX_VALUE, not 0, marks an unset bound, so 0 stays usable as a real time;
 * filterByShowExchangeTime skips a bound only while it equals this value.
 */
private long exchangeBeginTime=Long.MAX_VALUE;
private long exchangeEndTime=Long.MAX_VALUE;



	@Override
	public SearchType getSearchType() {
		return SearchTypes.MOVIECODE;
	}

	public void setSearchType(SearchTypes searchType){
		this.searchType = searchType;
	}

	@Override
	public QueryBuilder getQueryBuilder() {
		return MovieCodeQueryBuilder.getInstance();
	}

	public String getMovieCode() {
		return movieCode;
	}

	public void setMovieCode(String movieCode) {
		this.movieCode = movieCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPaperId() {
		return paperId;
	}

	public void setPaperId(String paperId) {
		this.paperId = paperId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getePaper() {
		return ePaper;
	}

	public void setePaper(String ePaper) {
		this.ePaper = ePaper;
	}

	public String getPayState() {
		return payState;
	}

	public void setPayState(String payState) {
		this.payState = payState;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * Getter for ePaperPassword, read by filterByEPaperPassword; its setter is setEPaperPassword.
	 * Give the plain password here, since the builder hashes it.
	 */
	public String getPaperPassword() {
		return ePaperPassword;
	}

	public void setEPaperPassword(String ePaperPassword) {
		this.ePaperPassword = ePaperPassword;
	}
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public long getExchangeTime() {
		return exchangeTime;
	}

	public void setExchangeTime(long exchangeTime) {
		this.exchangeTime = exchangeTime;
	}

	public long getExchangeBeginTime() {
		return exchangeBeginTime;
	}

	public void setExchangeBeginTime(long  exchangeBeginTime) {
		this.exchangeBeginTime = exchangeBeginTime;
	}

	public long getExchangeEndTime() {
		return exchangeEndTime;
	}

	public void setExchangeEndTime(long exchangeEndTime) {
		this.exchangeEndTime = exchangeEndTime;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
