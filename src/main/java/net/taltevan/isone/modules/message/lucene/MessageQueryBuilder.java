/*
 * Turns a MessageSearchArgs into the two parts of a message search. buildQuery narrows only by id
 * and otherwise matches every document, while buildFilter adds one MUST clause for each criterion
 * that is set, so all set criteria must hold together. Each filterBy helper reads one getter,
 * skips blank values (or, for create time, Long.MAX_VALUE), and appends its clause to the
 * BooleanQuery passed in, which is the only state the helpers share. Exact codes and ids use
 * TermQuery, and the free-text fields use LuceneTextQuery. The class keeps no per-query fields, so
 * the instance from getInstance serves every call.
 */
package net.taltevan.isone.modules.message.lucene;

import java.sql.Timestamp;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.LuceneTextQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.query.TermRangeQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.commons.DateUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Builds queries over the fields MessageDocumentBuilder writes; field names and codes such as
 * "Y"/"N", "p"/"m"/"u" and "0"/"1" must stay in step with it.
 */
public class MessageQueryBuilder implements QueryBuilder {
    /**
     * Holds the shared instance; it stays null until getInstance is first called.
     */
    private static MessageQueryBuilder builder;

    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls still get the
     * same builder.
     */
    public static synchronized MessageQueryBuilder getInstance() {
        // Every call after the first returns the instance created by that first call.
        if (builder != null) {
            return builder;
        }
        builder = new MessageQueryBuilder();
        return builder;
    }

    /**
     * The main query only looks at the id; with no id it matches every document, so all other
     * criteria act only through buildFilter.
     */
    @Override
    public Query buildQuery(SearchArgs args) throws Exception {
        // The cast requires the caller to pass a MessageSearchArgs; any other SearchArgs type
        // throws ClassCastException here.
        MessageSearchArgs searchArgs = (MessageSearchArgs) args;
        BooleanQuery resultQuery = new BooleanQuery();
        // Static setting, applied to the class each time a query is built.
        BooleanQuery.setMaxClauseCount(16384);
        filterById(searchArgs, resultQuery);
        // With a blank id, filterById adds nothing, so the query falls back to matching all
        // documents. For example, args with only a title set get MatchAllDocsQuery here, and the
        // title is applied by buildFilter.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;

    }

    /**
     * Each non-blank criterion adds a MUST clause, so criteria combine with AND; with none set the
     * filter has no clauses.
     */
    @Override
    public Query buildFilter(SearchArgs args) throws Exception {
        // Needs the same MessageSearchArgs argument as buildQuery.
        MessageSearchArgs searchArgs = (MessageSearchArgs) args;
        BooleanQuery resultQuery = new BooleanQuery();
        // The id check also runs in buildQuery, so when an id is set, both the query and the
        // filter require it.
        filterById(searchArgs, resultQuery);
        // Every clause is MUST, so the order of these calls does not change which documents match.
        filterByTitle(searchArgs, resultQuery);
        filterByContent(searchArgs, resultQuery);
        filterByMessageType(searchArgs, resultQuery);
        filterByMessageSubType(searchArgs, resultQuery);
        filterByFromObjId(searchArgs, resultQuery);
        filterByToObjId(searchArgs, resultQuery);
        filterByToObjType(searchArgs, resultQuery);
        filterByHasReply(searchArgs, resultQuery);
        filterByTargetObjId(searchArgs, resultQuery);
        filterByKeyword(searchArgs, resultQuery);
        filterByTargetKeyword(searchArgs, resultQuery);
        filterByCreateTime(searchArgs, resultQuery);
        filterByCertifyState(searchArgs, resultQuery);
        filterByWaitingCertifyState(searchArgs, resultQuery);
        filterByReadState(searchArgs, resultQuery);
        // Returned even when no helper added a clause.
        return resultQuery;
    }

    private void filterById(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(messageSearchArgs.getId())) {
            // Exact match on the whole id, for example "msg_1". The indexer only writes ids
            // starting with "msg_", so other ids find nothing.
            Query query = new TermQuery(new Term("id", messageSearchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByTitle(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(messageSearchArgs.getTitle())) {
            // The text query runs against title_text, which is written only for messages with a
            // non-blank title.
            LuceneTextQuery query = new LuceneTextQuery("title_text", messageSearchArgs.getTitle());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByContent(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(messageSearchArgs.getContent())) {
            LuceneTextQuery query = new LuceneTextQuery("content_text", messageSearchArgs.getContent());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMessageType(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(messageSearchArgs.getMessageType())) {
            // The indexer stores MessageType.name(), so this value must be an enum constant name
            // spelled exactly, such as "complain" or "productEnquiry".
            Query query = new TermQuery(new Term("messageType", messageSearchArgs.getMessageType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMessageSubType(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(messageSearchArgs.getMessageSubType())) {
            // Matched against the sub type id exactly as the message stored it.
            Query query = new TermQuery(new Term("messageSubType", messageSearchArgs.getMessageSubType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByFromObjId(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String fromObjId = messageSearchArgs.getFromObjId();
        if (StringUtils.isNotBlank(fromObjId)) {
            Query query = new TermQuery(new Term("fromObjId", fromObjId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByToObjId(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String toObjId = messageSearchArgs.getToObjId();
        if (StringUtils.isNotBlank(toObjId)) {
            Query query = new TermQuery(new Term("toObjId", toObjId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByToObjType(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String toObjType = messageSearchArgs.getToObjType();
        if (StringUtils.isNotBlank(toObjType)) {
            // Expects one of the recipient codes the indexer writes: "p", "m" or "u".
            Query query = new TermQuery(new Term("toObjType", toObjType));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByHasReply(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String hasReply = messageSearchArgs.getHasReply();
        if (StringUtils.isNotBlank(hasReply)) {
            // The indexer writes only "Y" or "N", so any other value matches no document.
            Query query = new TermQuery(new Term("hasReply", hasReply));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByTargetObjId(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String targetObjId = messageSearchArgs.getTargetObjId();
        if (StringUtils.isNotBlank(targetObjId)) {
            // Exact match on the target id alone. filterByTargetKeyword can also reach seller and
            // product names.
            Query query = new TermQuery(new Term("targetObjId", targetObjId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * keyword_text holds the id, title, content and booking mobile and name, so one keyword can
     * hit any of them.
     */
    private void filterByKeyword(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(messageSearchArgs.getKeyWork())) {
            // The getter name getKeyWork is used as it stands; this is the text that is searched
            // across keyword_text.
            LuceneTextQuery query = new LuceneTextQuery("keyword_text", messageSearchArgs.getKeyWork());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByTargetKeyword(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(messageSearchArgs.getTargetKeyWork())) {
            // For complaints and product enquiries, targetKeyword_text also holds the order's
            // seller id and name or the product's id and name, so these words can match here.
            LuceneTextQuery query = new LuceneTextQuery("targetKeyword_text", messageSearchArgs.getTargetKeyWork());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Long.MAX_VALUE marks an unset bound and becomes null, leaving that end open. Set bounds are
     * formatted with DateUtil.getLongDate as createTime was at indexing, so both ends compare as
     * strings in the same form; both ends are inclusive.
     */
    private void filterByCreateTime(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String lowPrice = null;
        String hiPrice = null;
        // Both time getters must return non-null Longs, because longValue is called on them
        // directly.
        if (messageSearchArgs.getCreateBeginTime().longValue() != Long.MAX_VALUE) {
            // The begin time in milliseconds is wrapped in a Timestamp before formatting, so it
            // takes the same string form that createTime has in the index.
            lowPrice = DateUtil.getLongDate(new Timestamp(messageSearchArgs.getCreateBeginTime().longValue()));
        }
        if (messageSearchArgs.getCreateEndTime().longValue() != Long.MAX_VALUE) {
            hiPrice = DateUtil.getLongDate(new Timestamp(messageSearchArgs.getCreateEndTime().longValue()));
        }
        // The range clause is skipped only when both bounds are unset. For example, a set begin
        // time with an end of Long.MAX_VALUE gives a range from that time with no upper limit.
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery("createTime", lowPrice, hiPrice, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCertifyState(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(messageSearchArgs.getCertifyState())) {
            // Tests only the message's own certify state; a reply waiting for certification is
            // found through waitingCertifyState instead.
            Query query = new TermQuery(new Term("certifyState", messageSearchArgs.getCertifyState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByWaitingCertifyState(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(messageSearchArgs.getWaitingCertifyState())) {
            // Pass "1" to find messages where the message or any reply has certify state "0", and
            // "0" for the rest.
            Query query = new TermQuery(new Term("waitingCertifyState", messageSearchArgs.getWaitingCertifyState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Expects a value shaped "<objId>_<state>", matching one entry of readState_multiValued.
     */
    private void filterByReadState(MessageSearchArgs messageSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(messageSearchArgs.getReadState())) {
            // This is an exact term match, so the whole value must equal one entry built from the
            // recipient id, "_" and the state from MessageStateUtil; a bare recipient id matches
            // nothing.
            Query query = new TermQuery(new Term("readState_multiValued", messageSearchArgs.getReadState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
}
