/*
 * Holds the criteria for a consume-log search and points the framework at the CONSUMELOG type and
 * ConsumeLogQueryBuilder. A string criterion left blank adds no clause there, and a time bound
 * left at its default adds no bound.
 */
package net.taltevan.isone.lucene.search.card.card;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class ConsumeLogSearchArgs extends SearchArgs {
	/**
	 * Matched against the document "id", which ConsumeLogDocumentBuilder only builds for ids
	 * prefixed "consumeLogs_".
	 */
	private String id;
	private String cardNumber;
	private String cardId;
	private String transactionType;
	private String innerTypeId;
	/**
	 * These are primitive longs that default to Long.MIN_VALUE for begins and Long.MAX_VALUE for
	 * ends. ConsumeLogQueryBuilder compares against these exact values, so passing them back to a
	 * setter clears that bound.
	 */
	private long createBeginTime = Long.MIN_VALUE;
	private long createEndTime = Long.MAX_VALUE;
	private long transactionBeginTime = Long.MIN_VALUE;
	private long transactionEndTime = Long.MAX_VALUE;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public String getInnerTypeId() {
		return innerTypeId;
	}

	public void setInnerTypeId(String innerTypeId) {
		this.innerTypeId = innerTypeId;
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
	
	public long getTransactionBeginTime() {
		return transactionBeginTime;
	}

	public void setTransactionBeginTime(long transactionBeginTime) {
		this.transactionBeginTime = transactionBeginTime;
	}

	public long getTransactionEndTime() {
		return transactionEndTime;
	}

	public void setTransactionEndTime(long transactionEndTime) {
		this.transactionEndTime = transactionEndTime;
	}

	@Override
	public SearchType getSearchType() {
		return SearchTypes.CONSUMELOG;
	}

	@Override
	public QueryBuilder getQueryBuilder() {
		// Returns the one shared builder from getInstance.
		return ConsumeLogQueryBuilder.getInstance();
	}
	
}
