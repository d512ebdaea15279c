/*
 * Turns PrepaidUpgradeMemberSearchArgs into search-engine queries through one shared instance.
 * buildQuery narrows only by id, while buildFilter ANDs together every criterion that is set: id,
 * creation-time range, state, ot and the two user-group lists. Each filter method adds a MUST
 * clause only when its criterion is present. If no clause results, a match-all clause is added, so
 * empty arguments select every record.
 */
package net.taltevan.isone.modules.prepaidupgrademember.search;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.query.TermRangeQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.commons.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrepaidUpgradeMemberQueryBuilder implements QueryBuilder {

    private static PrepaidUpgradeMemberQueryBuilder builder;

    private Log log = LogFactory.getLog(PrepaidUpgradeMemberQueryBuilder.class);

    private PrepaidUpgradeMemberQueryBuilder() {
    }

    /**
     * Synchronized so concurrent first calls create only one instance; later calls return the
     * stored one.
     */
    public static synchronized PrepaidUpgradeMemberQueryBuilder getInstance() {
        if (null != builder) {
            return builder;
        }

        builder = new PrepaidUpgradeMemberQueryBuilder();
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        // The arguments must be PrepaidUpgradeMemberSearchArgs, otherwise the cast throws
        // ClassCastException.
        PrepaidUpgradeMemberSearchArgs varSearchArgs = (PrepaidUpgradeMemberSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // A static setting, so it raises the clause limit for every BooleanQuery in the process,
        // not just this one.
        BooleanQuery.setMaxClauseCount(16384);

        filterById(varSearchArgs, resultQuery);

        // A BooleanQuery with no clauses would match nothing, so match-all keeps an empty search
        // returning all records.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        log.info(resultQuery.toString());
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        BooleanQuery resultQuery = new BooleanQuery();
        BooleanQuery.setMaxClauseCount(16384);

        PrepaidUpgradeMemberSearchArgs docSearchArgs = (PrepaidUpgradeMemberSearchArgs) searchArgs;

        filterById(docSearchArgs, resultQuery);
        filterByCreateTime(docSearchArgs, resultQuery);
        filterByState(docSearchArgs, resultQuery);
        filterByOT(docSearchArgs, resultQuery);
        filterByBeginUserGroup(docSearchArgs, resultQuery);
        filterByEndUserGroup(docSearchArgs, resultQuery);

        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }

        return resultQuery;
    }

    /**
     * Requires an exact match on the id term when an id is given; a blank id adds no clause.
     */
    private void filterById(PrepaidUpgradeMemberSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getId())) {
            Query query = new TermQuery(new Term(PrepaidUpgradeMemberSearchFields.Indexed.ID, (searchArgs).getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOT(PrepaidUpgradeMemberSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getOt())) {
            Query query = new TermQuery(new Term(PrepaidUpgradeMemberSearchFields.Indexed.OT, (searchArgs).getOt()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Long.MIN_VALUE and Long.MAX_VALUE mean that bound is unset, and both are compared after
     * unboxing the Long values. If only the begin date is set, high stays null and the range is
     * open at the top. Both bounds are inclusive. With neither set, no clause is added.
     */
    private void filterByCreateTime(PrepaidUpgradeMemberSearchArgs searchArgs, BooleanQuery booleanQuery)
            throws Exception {
        String low = null;
        String high = null;
        if (searchArgs.getCreateBeginDate() != Long.MIN_VALUE || searchArgs.getCreateEndDate() != Long.MAX_VALUE) {
            if (searchArgs.getCreateBeginDate() != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(searchArgs.getCreateBeginDate()));
            }
            if (searchArgs.getCreateEndDate() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(searchArgs.getCreateEndDate()));
            }
            TermRangeQuery range = new TermRangeQuery(PrepaidUpgradeMemberSearchFields.Indexed.CREATE_TIME, low, high,
                    true, true);

            // Dates are formatted by DateUtil.getLongDate, so stored createTime terms must use the
            // same format for the range to compare correctly.
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    private void filterByState(PrepaidUpgradeMemberSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getState())) {
            Query query = new TermQuery(new Term(PrepaidUpgradeMemberSearchFields.Indexed.STATE, (searchArgs)
                    .getState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Ids are ORed inside a sub-query that is itself required, e.g. ["a","b"] matches records
     * whose begin group is a or b. A null or empty list adds nothing.
     */
    private void filterByBeginUserGroup(PrepaidUpgradeMemberSearchArgs searchArgs, BooleanQuery booleanQuery) {
        List<String> beginUserGroups = searchArgs.getBeginUserGroupIds();
        if (beginUserGroups != null && beginUserGroups.size() > 0) {
            BooleanQuery subQuery = new BooleanQuery();
            for (String beginUserGroup : beginUserGroups) {
                Query query = new TermQuery(new Term(PrepaidUpgradeMemberSearchFields.Indexed.BEGIN_USER_GROUP_ID,
                        beginUserGroup));
                subQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Same OR-within-MUST structure as the begin groups, applied to the end-group field.
     */
    private void filterByEndUserGroup(PrepaidUpgradeMemberSearchArgs searchArgs, BooleanQuery booleanQuery) {
        List<String> endUserGroups = searchArgs.getEndUserGroupIds();
        if (endUserGroups != null && endUserGroups.size() > 0) {
            BooleanQuery subQuery = new BooleanQuery();
            for (String endUserGroup : endUserGroups) {
                Query query = new TermQuery(new Term(PrepaidUpgradeMemberSearchFields.Indexed.END_USER_GROUP_ID,
                        endUserGroup));
                subQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
        }
    }
}
