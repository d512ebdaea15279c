/*
 * Turns a UserSearchArgs into two boolean search queries over user records: buildQuery gathers
 * free-text and identity criteria, and buildFilter gathers attribute, group, date and flag
 * criteria. Each private filterBy helper reads one argument. It adds clauses to the BooleanQuery
 * it is handed only when that argument is non-blank, or for date bounds not -1, so unset criteria
 * leave the query untouched. Clauses are MUST, which ANDs them, except the two "not group"
 * helpers, which use MUST_NOT. Callers get the shared instance through the synchronized
 * getInstance and must pass a UserSearchArgs, since both entry points cast to it.
 */
package net.taltevan.isone.lucene.search.user;

import java.sql.Timestamp;
import java.util.Map;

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
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.column.IColumnService;
import net.taltevan.isone.commons.DateUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no per-call state beyond the column service reference; every buildQuery or buildFilter
 * call creates its own BooleanQuery, and the helpers only append to the query passed in.
 */
public class UserQueryBuilder implements QueryBuilder {

    /**
     * Read from the engine's static field once, when the single instance is constructed. If
     * IsoneBaseEngine.columnService is assigned only after the first getInstance call, this field
     * keeps the earlier value. filterByRegion uses this field, while filterByOrganizationPath
     * reads the static field afresh on every call.
     */
    IColumnService columnService = IsoneBaseEngine.columnService;

    /**
     * Lazily created shared instance, set only inside getInstance.
     */
    private static UserQueryBuilder builder;

    /**
     * Private so that instances are obtained only through getInstance.
     */
    private UserQueryBuilder() {

    }

    /**
     * Builds the scoring query from the keyword, id, organization, login, name, email and source
     * criteria. The cast throws ClassCastException for any other SearchArgs subtype.
     */
    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        BooleanQuery resultQuery = new BooleanQuery();
        // Static setter, so the 16384 clause limit is a class-wide setting rather than one tied to
        // resultQuery, and it is reapplied on every call before any clause is added.
        BooleanQuery.setMaxClauseCount(16384);
        UserSearchArgs userSearchArgs = (UserSearchArgs) searchArgs;

        // The order of the calls below only sets the order of clauses; all are MUST, so the set of
        // matching documents does not depend on it.
        filterByKeyword(userSearchArgs, resultQuery);

        filterById(userSearchArgs, resultQuery);

        filterByOrganizationPath(userSearchArgs, resultQuery);

        filterByLoginId(userSearchArgs, resultQuery);

        filterByRealName(userSearchArgs, resultQuery);

        filterByEmail(userSearchArgs, resultQuery);

        filterBySource(userSearchArgs, resultQuery);

        filterBySourceIsOnline(userSearchArgs, resultQuery);

        // With no criteria set, an empty boolean query would have nothing to match, so a MUST
        // MatchAllDocsQuery is added instead. For example, all fields blank gives a query with
        // exactly one clause that matches every user. buildFilter has no such fallback and returns
        // a query with zero clauses when nothing is set.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }

        return resultQuery;
    }


    /**
     * Builds the filter part of the search from the remaining criteria, appending to a fresh
     * BooleanQuery. Unlike buildQuery, it leaves the clause limit alone and adds no match-all
     * clause.
     */
    public Query buildFilter(SearchArgs searchArgs) throws Exception {

        UserSearchArgs userSearchArgs = (UserSearchArgs)searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();


        filterByGender(userSearchArgs, resultQuery);

        filterByIsEnable(userSearchArgs, resultQuery);

        // Uses the same begin and end create-time arguments as filterByCreateDate below. One range
        // set by the caller therefore produces two range clauses: a long-date range on createTime
        // and a short-date range on createDate.
        filterByCreateTime(userSearchArgs, resultQuery);


        filterByRegion(userSearchArgs, resultQuery);

        filterByAdmin(userSearchArgs, resultQuery);

        filterByMerchantToAdmin(userSearchArgs, resultQuery);

        filterByMemberGroup(userSearchArgs, resultQuery);

        filterByNotMemberGroup(userSearchArgs, resultQuery);

        filterByAdminGroup(userSearchArgs, resultQuery);

        filterByNotAdminGroup(userSearchArgs, resultQuery);

        filterByMid(userSearchArgs, resultQuery);

        filterByParentId(userSearchArgs, resultQuery);

        filterByMobilePhone(userSearchArgs, resultQuery);

        filterByPhone(userSearchArgs, resultQuery);

        filterByOfficePhone(userSearchArgs, resultQuery);

        filterByUserCardBindStatus(userSearchArgs, resultQuery);

        filterByHasMobilPhone(userSearchArgs, resultQuery);

        filterByHasEmail(userSearchArgs, resultQuery);

        filterByIsBuying(userSearchArgs, resultQuery);

        filterByBuyProductName(userSearchArgs, resultQuery);

        filterByOtherParams(userSearchArgs, resultQuery);

        filterByIsDownlineMember(userSearchArgs, resultQuery);

        filterByIdCard(userSearchArgs, resultQuery);

        filterByFillParentId(userSearchArgs, resultQuery);

        filterByCreateDate(userSearchArgs, resultQuery);

        //父级会员
        filterByParentMemberGroup(userSearchArgs, resultQuery);

        // 按照用户类型搜索
        filterByUserType(userSearchArgs, resultQuery);

        // 邮箱认证
        filterByCheckedEmailStatus(userSearchArgs, resultQuery);

        // 手机认证
        filterByCheckedPhoneStatus(userSearchArgs, resultQuery);
        //代理商ID
        filterByAgenId(userSearchArgs,resultQuery);
        //是否绑定代理商
        filterByIsBindAgen(userSearchArgs,resultQuery);

        filterByDateOfBirth( userSearchArgs,resultQuery);

        filterByBirthday(userSearchArgs,resultQuery);

        filterByIsDeleted(userSearchArgs,resultQuery);

        filterByIdentityType(userSearchArgs,resultQuery);

        filterByIdentityNumber(userSearchArgs,resultQuery);

        filterByHasPassword(userSearchArgs,resultQuery);

        return resultQuery;
    }

    /**
     * Synchronized so that concurrent first calls cannot each construct an instance; later calls
     * return the stored one.
     */
    public static synchronized UserQueryBuilder getInstance()
    {
            if(builder!=null)
                return builder;
            builder=new UserQueryBuilder();
            return builder;
    }


    /**
     * Analyzed full-text match on the combined keyword_text field, as opposed to the exact
     * TermQuery used for most fields.
     */
    private void filterByKeyword(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getKeyword())) {
            LuceneTextQuery query = new LuceneTextQuery("keyword_text", userSearchArgs.getKeyword());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Exact match on the stored id, so the value must equal the indexed term character for
     * character.
     */
    private void filterById(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getId())) {
            Query query = new TermQuery(new Term("id", userSearchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * The caller passes an organization column; getColumnIdPath turns it into an id path rooted at
     * "rootcolumn" and joined with "/". That path is then matched exactly against the multi-valued
     * field, so the index must store paths built the same way.
     */
    private void filterByOrganizationPath(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getOrganizationPath())) {
            String path = IsoneBaseEngine.columnService.getColumnIdPath(userSearchArgs.getOrganizationPath(), "rootcolumn", "/");
            Query query = new TermQuery(new Term("organizationPath_multiValued", path));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Analyzed text match, so partial or tokenized login ids can match, unlike the exact id
     * filter.
     */
    private void filterByLoginId(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getLoginId())) {
            LuceneTextQuery query = new LuceneTextQuery("loginId_text", userSearchArgs.getLoginId());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }


    /**
     * Text query on source_isOnline, a field without the "_text" suffix used by the other analyzed
     * fields.
     */
    private void filterBySourceIsOnline(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getSourceIsOnline())) {
            LuceneTextQuery query = new LuceneTextQuery("source_isOnline", userSearchArgs.getSourceIsOnline());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterBySource(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getSource())) {
            LuceneTextQuery query = new LuceneTextQuery("source", userSearchArgs.getSource());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Analyzed match on realName_text.
     */
    private void filterByRealName(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getRealName())) {
            LuceneTextQuery query = new LuceneTextQuery("realName_text", userSearchArgs.getRealName());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Analyzed match on email_text; filterByHasEmail is the exact presence flag.
     */
    private void filterByEmail(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getEmail())) {
            LuceneTextQuery query = new LuceneTextQuery("email_text", userSearchArgs.getEmail());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Exact term match; the value must be written exactly as it was indexed.
     */
    private void filterByGender(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getGender())) {
            Query query = new TermQuery(new Term("gender", userSearchArgs.getGender()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByIsEnable(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getIsEnable())) {
            Query query = new TermQuery(new Term("isEnable", userSearchArgs.getIsEnable()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Same path conversion as filterByOrganizationPath but rooted at "col_region". This one goes
     * through the instance field rather than the engine's static field.
     */
    private void filterByRegion(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getRegion())) {
            String path = columnService.getColumnIdPath(userSearchArgs.getRegion(), "col_region", "/");
            Query query = new TermQuery(new Term("region_multiValued", path));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Matches users whose multi-valued group field holds this exact value.
     */
    private void filterByMemberGroup(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getMemberGroup())) {
            Query query = new TermQuery(new Term("memberGroup_multiValued", userSearchArgs.getMemberGroup()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Excludes users holding this group. Because it uses the same field as filterByMemberGroup,
     * setting both criteria to the same value yields a MUST and a MUST_NOT on one term, so no user
     * can match.
     */
    private void filterByNotMemberGroup(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getNotMemberGroup())) {
            Query query = new TermQuery(new Term("memberGroup_multiValued", userSearchArgs.getNotMemberGroup()));
            booleanQuery.add(query, BooleanClause.Occur.MUST_NOT);
        }
    }

    /**
     * Exact match on the isAdmin flag.
     */
    private void filterByAdmin(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getAdmin())) {
            Query query = new TermQuery(new Term("isAdmin", userSearchArgs.getAdmin()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }


    /**
     * Exact match against any value of the multi-valued merchantToAdmin field.
     */
    private void filterByMerchantToAdmin(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getMerchantToAdmin())) {
            Query query = new TermQuery(new Term("merchantToAdmin_multiValued", userSearchArgs.getMerchantToAdmin()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Positive admin-group match; its counterpart below excludes on the same field.
     */
    private void filterByAdminGroup(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getAdminGroup())) {
            Query query = new TermQuery(new Term("adminGroup_multiValued", userSearchArgs.getAdminGroup()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * MUST_NOT on adminGroup_multiValued. As with member groups, the same value in adminGroup and
     * notAdminGroup leaves nothing to match.
     */
    private void filterByNotAdminGroup(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getNotAdminGroup())) {
            Query query = new TermQuery(new Term("adminGroup_multiValued", userSearchArgs.getNotAdminGroup()));
            booleanQuery.add(query, BooleanClause.Occur.MUST_NOT);
        }
    }

    /**
     * The argument named mid is matched against the merchantId field.
     */
    private void filterByMid(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getMid())) {
            Query query = new TermQuery(new Term("merchantId", userSearchArgs.getMid()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Exact match on parentId; filterByFillParentId tests the separate isFillParentId flag.
     */
    private void filterByParentId(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getParentID())) {
            Query query = new TermQuery(new Term("parentId", userSearchArgs.getParentID()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * A value of -1 marks an unset bound. Each set bound is turned into a Timestamp from epoch
     * milliseconds and formatted with DateUtil.getLongDate. For example, begin set and end -1
     * gives a low bound and a null high bound, and the range is added only if at least one bound
     * exists. Both ends are inclusive. As a term range, it compares the formatted strings, so it
     * relies on getLongDate producing the same format as the indexed createTime values.
     */
    private void filterByCreateTime(UserSearchArgs args, BooleanQuery resultQuery) {

        String lowPrice = null;
        String hiPrice = null;
        if (args.getBeginCreateTime() != -1) {
            lowPrice = DateUtil.getLongDate(new Timestamp(args.getBeginCreateTime()));
        }
        if (args.getEndCreateTime() != -1) {
            hiPrice = DateUtil.getLongDate(new Timestamp(args.getEndCreateTime()));
        }
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery("createTime", lowPrice, hiPrice, true, true);
            resultQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Same -1 sentinel and inclusive long-date range as filterByCreateTime, but over the birthday
     * bounds and the dayOfBirth field.
     */
    private void filterByDateOfBirth(UserSearchArgs args, BooleanQuery resultQuery){
        String lowPrice = null;
        String hiPrice = null;
        if (args.getBeginBirthday() != -1) {
            lowPrice = DateUtil.getLongDate(new Timestamp(args.getBeginBirthday()));
        }
        if (args.getEndBirthday() != -1) {
            hiPrice = DateUtil.getLongDate(new Timestamp(args.getEndBirthday()));
        }
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery("dayOfBirth", lowPrice, hiPrice, true, true);
            resultQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Exact match on the birthday field, independent of the dayOfBirth range above; both can be
     * set at once and are then ANDed.
     */
    private void filterByBirthday(UserSearchArgs userSearchArgs, BooleanQuery resultQuery){
        if (StringUtils.isNotBlank(userSearchArgs.getBirthday())) {
            Query query = new TermQuery(new Term("birthday", userSearchArgs.getBirthday()));
            resultQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * The getter and field keep the "mobil" spelling; the field is analyzed, so partial numbers
     * can match.
     */
    private void filterByMobilePhone(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getMobilPhone())) {
            LuceneTextQuery query = new LuceneTextQuery("mobilPhone_text", userSearchArgs.getMobilPhone());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Analyzed match on phone_text.
     */
    private void filterByPhone(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getPhone())) {
            LuceneTextQuery query = new LuceneTextQuery("phone_text", userSearchArgs.getPhone());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Analyzed match on officePhone_text.
     */
    private void filterByOfficePhone(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getOfficePhone())) {
            LuceneTextQuery query = new LuceneTextQuery("officePhone_text", userSearchArgs.getOfficePhone());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Uses a text query on a field without the "_text" suffix, unlike the exact TermQuery used for
     * the other status flags.
     */
    private void filterByUserCardBindStatus(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getUserCardBindStatus())) {
            LuceneTextQuery query = new LuceneTextQuery("userCardBindStatus", userSearchArgs.getUserCardBindStatus());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Exact flag match on hasMobilPhone, separate from matching the number itself.
     */
    private void filterByHasMobilPhone(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getHasMobilPhone())) {
            Query query = new TermQuery(new Term("hasMobilPhone", userSearchArgs.getHasMobilPhone()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Exact flag match on hasEmail.
     */
    private void filterByHasEmail(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getHasEmail())) {
            Query query = new TermQuery(new Term("hasEmail", userSearchArgs.getHasEmail()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * The getter getBuying feeds the isBuying field.
     */
    private void filterByIsBuying(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getBuying())) {
            Query query = new TermQuery(new Term("isBuying", userSearchArgs.getBuying()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Analyzed match on the names of products the user bought.
     */
    private void filterByBuyProductName(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(userSearchArgs.getBuyingProductName())) {
            Query query = new LuceneTextQuery("buyProductName_text", userSearchArgs.getBuyingProductName());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }


    /**
     * Text query, not a term query, on the isDownlineMember field.
     */
    private void filterByIsDownlineMember(UserSearchArgs userSearchArgs, BooleanQuery resultQuery) {
        if (StringUtils.isNotBlank(userSearchArgs.getIsDownlineMember())) {
            Query query = new LuceneTextQuery("isDownlineMember", userSearchArgs.getIsDownlineMember());
            resultQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Adds one MUST TermQuery for each map entry, using the key as the field name and the value as
     * the exact term. Any field name passes straight through. For example, a map with two entries
     * adds two clauses, and a null or empty map adds none.
     */
    private void filterByOtherParams(UserSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (args.getOtherParams() != null && args.getOtherParams().size() > 0) {
            for (Map.Entry<String, String> entry : args.getOtherParams().entrySet()) {
                Query query = new TermQuery(new Term(entry.getKey(), entry.getValue()));
                booleanQuery.add(query, BooleanClause.Occur.MUST);
            }
        }
    }
    /**
     * Exact match on idCard; filterByIdentityNumber below does an analyzed match on a different
     * field.
     */
    private void filterByIdCard(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getIdCard())) {
            Query query = new TermQuery(new Term("idCard", userSearchArgs.getIdCard()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * The fillParentId argument is matched exactly against the isFillParentId field.
     */
    private void filterByFillParentId(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getFillParentId())) {
            Query query = new TermQuery(new Term("isFillParentId", userSearchArgs.getFillParentId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }



    /**
     * Reads the same create-time arguments as filterByCreateTime, but formats them with
     * DateUtil.getShortDate and ranges over createDate. So both range clauses apply whenever
     * either bound is set.
     */
    private void filterByCreateDate(UserSearchArgs args, BooleanQuery resultQuery) {

        String lowPrice = null;
        String hiPrice = null;
        if (args.getBeginCreateTime() != -1) {
            lowPrice = DateUtil.getShortDate(new Timestamp(args.getBeginCreateTime()));
        }
        if (args.getEndCreateTime() != -1) {
            hiPrice = DateUtil.getShortDate(new Timestamp(args.getEndCreateTime()));
        }
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery("createDate", lowPrice, hiPrice, true, true);
            resultQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Exact match against any value of the parent's multi-valued group field.
     */
    private void filterByParentMemberGroup(UserSearchArgs args, BooleanQuery resultQuery) {
        if (StringUtils.isNotBlank(args.getParentMemberGroup())) {
            Query query = new TermQuery(new Term("parentMemberGroup_multiValued", args.getParentMemberGroup()));
            resultQuery.add(query, BooleanClause.Occur.MUST);
        }
    }


    /**
     * Exact match on userType.
     */
    private void filterByUserType(UserSearchArgs args, BooleanQuery resultQuery) {
        if (StringUtils.isNotBlank(args.getUserType())) {
            Query query = new TermQuery(new Term("userType", args.getUserType()));
            resultQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * The field name checkedemailStatus is lower-case after "checked" and must match the index
     * spelling exactly.
     */
    private void filterByCheckedEmailStatus(UserSearchArgs args, BooleanQuery resultQuery) {
        if (StringUtils.isNotBlank(args.getCheckedEmailStatus())) {
            Query query = new TermQuery(new Term("checkedemailStatus", args.getCheckedEmailStatus()));
            resultQuery.add(query, BooleanClause.Occur.MUST);
        }
    }


    /**
     * Same naming pattern as the email status, on checkedphoneStatus.
     */
    private void filterByCheckedPhoneStatus(UserSearchArgs args, BooleanQuery resultQuery) {
        if (StringUtils.isNotBlank(args.getCheckedPhoneStatus())) {
            Query query = new TermQuery(new Term("checkedphoneStatus", args.getCheckedPhoneStatus()));
            resultQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * The argument comes from getAgentId and is matched against the agentId field.
     */
    private void filterByAgenId(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getAgentId())) {
            Query query = new TermQuery(new Term("agentId", userSearchArgs.getAgentId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    //是否绑定代理商
    private void filterByIsBindAgen(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        // Exact match on the isBindAgent flag; it is independent of the agent id filter, and both
        // can be set together.
        if (StringUtils.isNotBlank(userSearchArgs.getIsBindAgent())) {
            Query query = new TermQuery(new Term("isBindAgent", userSearchArgs.getIsBindAgent()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
    /**
     * Exact match on isDeleted; when the argument is blank, deleted and live users are both left
     * in.
     */
    private void filterByIsDeleted(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getIsDeleted())) {
            Query query = new TermQuery(new Term("isDeleted", userSearchArgs.getIsDeleted()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
    /**
     * Exact match on identityType.
     */
    private void filterByIdentityType(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getIdentityType())) {
            Query query = new TermQuery(new Term("identityType", userSearchArgs.getIdentityType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Analyzed match on identityNumber_text, so partial numbers can match.
     */
    private void filterByIdentityNumber(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getIdentityNumber())) {
            LuceneTextQuery query = new LuceneTextQuery("identityNumber_text", userSearchArgs.getIdentityNumber());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Exact flag match on hasPassword; like the other helpers, a blank argument adds nothing.
     */
    private void filterByHasPassword(UserSearchArgs userSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(userSearchArgs.getHasPassword())) {
            Query query = new TermQuery(new Term("hasPassword", userSearchArgs.getHasPassword()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
}
