/*
 * Turns loose JSON argument maps into UserSearchArgs and runs them through the full-text search
 * service. Each call builds its own args object, so calls share no state. Paging comes in two
 * forms: page and page_size that are turned into an offset, or raw from and limit values. Results
 * come back in three shapes: the engine's SearchResults, the engine's insight JSON for a dql
 * query, or a total plus member records loaded by the hit ids. A separate entry point queues one
 * user id for reindexing.
 */
package net.taltevan.isone.modules.user.tools;

import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.search.user.UserSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.MemberGradeUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserSearchUtil {

    //带分页的用户搜索
    public static SearchResults doSearchUser(JSONObject jSearchArgs) throws Exception {
        // A blank page or page_size becomes "1" or "10", and a parsed zero gets the same default.
        // Text that is not a number makes parseInt throw, and negative values are passed on as
        // they are.
        String page = jSearchArgs.optString("page");
        String page_size = jSearchArgs.optString("page_size");
        if (StringUtils.isBlank(page)) page = "1";
        if (StringUtils.isBlank(page_size)) page_size = "10";
        int intPage = Integer.parseInt(page);
        int intLimit = Integer.parseInt(page_size);
        if (intPage == 0) intPage = 1;
        if (intLimit == 0) intLimit = 10;
        // Worked example: page 3 with page_size 20 gives start (3-1)*20 = 40 and a fetch count of
        // 20.
        int start = (intPage - 1) * intLimit;

        UserSearchArgs searchArgs = new UserSearchArgs();
        searchArgs.setSearchType(SearchTypes.USER);
        setSearchArgs(searchArgs, jSearchArgs);        //封装搜索条件
        searchArgs.setFromPath(start);
        searchArgs.setFetchCount(intLimit);
        return IsoneFulltextSearchEngine.searchServices.search(searchArgs);
    }

    /**
     * Copies only non-blank fields onto searchArgs, so an absent key adds no filter. For gender,
     * isEnable, bindStatus, hasMobilPhone, isValidateEmail and isValidatePhone the value "-1" also
     * means no filter. Other flags such as hasEmail or isBuying pass "-1" through unchanged.
     */
    private static void setSearchArgs(UserSearchArgs searchArgs, JSONObject jSearchArgs) throws Exception {


        String keyword = jSearchArgs.optString("keyword");
        String beginCreateTime = jSearchArgs.optString("beginCreateTime");
        String endCreateTime = jSearchArgs.optString("endCreateTime");
        String loginId = jSearchArgs.optString("loginId");
        String realName = jSearchArgs.optString("realName");
        String email = jSearchArgs.optString("email");
        String gender = jSearchArgs.optString("gender");
        String isEnable = jSearchArgs.optString("isEnable");
        String region = jSearchArgs.optString("region");
        String userGroupId = jSearchArgs.optString("userGroupId");
        String bindStatus = jSearchArgs.optString("bindStatus");
        String hasMobilPhone = jSearchArgs.optString("hasMobilPhone");
        String hasEmail = jSearchArgs.optString("hasEmail");
        String source_isOnline = jSearchArgs.optString("source_isOnline");
        String source = jSearchArgs.optString("source");
        String isBuying  = jSearchArgs.optString("isBuying");
        String buyingProduct = jSearchArgs.optString("buyingProduct");
        String  isDownlineMember = jSearchArgs.optString("isDownlineMember");
        String idCard = jSearchArgs.optString("idCard");
        String isValidateEmail = jSearchArgs.optString("isValidateEmail");
        String isValidatePhone = jSearchArgs.optString("isValidatePhone");
        String  hasPassword= jSearchArgs.optString("hasPassword");
        String isFillParentId = jSearchArgs.optString("isFillParentId");

        if (StringUtils.isNotBlank(keyword)) {
            searchArgs.setKeyword(keyword);
        }
        if (StringUtils.isNotBlank(beginCreateTime)) {
            // Create times here must be numeric longs, read with Long.parseLong, which throws on
            // other text. searchUser and collectUserByParentId instead parse date strings through
            // DateUtil.getStringTime.
            long time = Long.parseLong(beginCreateTime);
            searchArgs.setBeginCreateTime(time);
        }
        if (StringUtils.isNotBlank(endCreateTime)) {
            long time = Long.parseLong(endCreateTime);
            searchArgs.setEndCreateTime(time);
        }
        if (StringUtils.isNotBlank(loginId)) {
            searchArgs.setLoginId(loginId);
        }
        if (StringUtils.isNotBlank(realName)) {
            searchArgs.setRealName(realName);
        }
        if (StringUtils.isNotBlank(email)) {
            searchArgs.setEmail(email);
        }
        if (StringUtils.isNotBlank(gender) && !gender.equals("-1")) {
            searchArgs.setGender(gender);
        }
        if (StringUtils.isNotBlank(isEnable) && !isEnable.equals("-1")) {
            searchArgs.setIsEnable(isEnable);
        }
        if (StringUtils.isNotBlank(region)) {
            searchArgs.setRegion(region);
        }
        if (StringUtils.isNotBlank(userGroupId)) {
            // userGroupId is used directly as the member group id. The other two search methods
            // look the group up by name first.
            searchArgs.setMemberGroup(userGroupId);
        }
        if (StringUtils.isNotBlank(bindStatus) && !bindStatus.equals("-1")) {
            searchArgs.setUserCardBindStatus(bindStatus);
        }

        if (StringUtils.isNotBlank(hasMobilPhone) && !hasMobilPhone.equals("-1")) {
            searchArgs.setHasMobilPhone(hasMobilPhone);
        }
        if (StringUtils.isNotBlank(hasEmail)) {
            searchArgs.setHasEmail(hasEmail);
        }
        if (StringUtils.isNotBlank(source_isOnline)) {
            searchArgs.setSourceIsOnline(source_isOnline);
        }
        if (StringUtils.isNotBlank(source)) {
            searchArgs.setSource(source);
        }
        if (StringUtils.isNotBlank(isBuying)) {
            searchArgs.setBuying(isBuying);
        }
        if (StringUtils.isNotBlank(buyingProduct)) {
            searchArgs.setBuyingProductName(buyingProduct);
        }

        if (StringUtils.isNotBlank(isDownlineMember)) {
            searchArgs.setIsDownlineMember(isDownlineMember);
        }
        if (StringUtils.isNotBlank(idCard)) {
            searchArgs.setIdCard(idCard);
        }

        if(StringUtils.isNotBlank(isFillParentId)){
            searchArgs.setFillParentId(isFillParentId);
        }

        if(StringUtils.isNotBlank(hasPassword)){
            searchArgs.setHasPassword(hasPassword);
        }

        if(StringUtils.isNotBlank(isValidateEmail) && !"-1".equals(isValidateEmail)){
            searchArgs.setCheckedEmailStatus(isValidateEmail);
        }
        if(StringUtils.isNotBlank(isValidatePhone) && !"-1".equals(isValidatePhone)){
            searchArgs.setCheckedPhoneStatus(isValidatePhone);
        }

    }

    /**
     * Returns an empty JSONObject when args is null or dql is blank. Otherwise it runs the dql
     * query with filters and returns the engine's insight JSON rather than hit ids.
     */
    public static JSONObject collectUserByParentId(JSONObject args) throws Exception {

        if(args == null){
             return new JSONObject();
        }

        String dql = args.optString("dql");
        // optInt yields 0 when from or limit is missing, and those values go to the dql offset and
        // limit unchanged.
        int from = args.optInt("from");
        int limit = args.optInt("limit");
        String keyword = args.optString("keyword");
        String beginCreateTime = args.optString("beginCreateTime");
        String endCreateTime = args.optString("endCreateTime");
        String group = args.optString("group");
        String parentGroup = args.optString("parentGroup");
        String fillParentId = args.optString("fillParentId");
        if(StringUtils.isBlank(dql) ){
            return new JSONObject();
        }

        UserSearchArgs searchArgs = new UserSearchArgs();
        if(StringUtils.isNotBlank(fillParentId)){
            searchArgs.setFillParentId(fillParentId);
        }

        if(StringUtils.isNotBlank(keyword)){
            searchArgs.setKeyword(keyword);
        }
        if(StringUtils.isNotBlank(beginCreateTime)){
            long beginTime = DateUtil.getStringTime(beginCreateTime);
            searchArgs.setBeginCreateTime(beginTime);
        }
        if(StringUtils.isNotBlank(endCreateTime)){
            long endTime = DateUtil.getStringTime(endCreateTime);
            searchArgs.setEndCreateTime(endTime);
        }
        //传入会员分组名称
        JSONObject memberGroup = MemberGradeUtil.getMemberGroupByName(group,"c_101");
        if(memberGroup != null){
            searchArgs.setMemberGroup(memberGroup.optString("id"));
        }

        //设置上级会员分组
        memberGroup = MemberGradeUtil.getMemberGroupByName(parentGroup,"c_101");
        if(memberGroup != null){
            searchArgs.setParentMemberGroup(memberGroup.optString("id"));
        }

        searchArgs.setSearchType(SearchTypes.USER);
        searchArgs.setInsight_dql(dql);
        // Paging here goes through the dql offset and limit, not through setFromPath and
        // setFetchCount.
        searchArgs.setInsigit_dql_offset(from);
        searchArgs.setInsight_dql_limit(limit);

        //搜索
        SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        JSONObject jResult = searchResults.getInsight();
        return jResult;
    }

    /**
     * Returns an empty JSONObject for null args. Otherwise it returns {"total": hit count,
     * "records": member records for this page's hit ids}.
     */
    public static JSONObject searchUser(JSONObject args) throws Exception {

        if(args==null){
            return new JSONObject();
        }

        String keyword = args.optString("keyword");
        String parentId = args.optString("parentId");
        String beginCreateTime = args.optString("beginCreateTime");
        String endCreateTime = args.optString("endCreateTime");
        String parentGroup = args.optString("parentGroup");
        String group = args.optString("group");
        String fillParentId = args.optString("fillParentId");
        String hasPassword = args.optString("hasPassword");
        // from and limit default to 0 when absent and are not corrected, unlike the page defaults
        // in doSearchUser.
        int from = args.optInt("from");
        int limit = args.optInt("limit");



        UserSearchArgs searchArgs = new UserSearchArgs();        //封装搜索条件

        if(StringUtils.isNotBlank(fillParentId)){
            searchArgs.setFillParentId(fillParentId);
        }
        //带密码的用户搜索
        if(StringUtils.isNotBlank(hasPassword)){
            searchArgs.setHasPassword(hasPassword);
        }

        if(StringUtils.isNotBlank(keyword)){
            searchArgs.setKeyword(keyword);
        }
        // Of the methods here, only this one takes a parent id filter.
        if(StringUtils.isNotBlank(parentId)){
            searchArgs.setParentID(parentId);
        }
        if(StringUtils.isNotBlank(beginCreateTime)){
            long beginTime = DateUtil.getStringTime(beginCreateTime);
            searchArgs.setBeginCreateTime(beginTime);
        }
        if(StringUtils.isNotBlank(endCreateTime)){
            long endTime = DateUtil.getStringTime(endCreateTime);
            searchArgs.setEndCreateTime(endTime);
        }
        //传入会员分组名称
        JSONObject memberGroup = MemberGradeUtil.getMemberGroupByName(group,"c_101");
        if(memberGroup != null){
            searchArgs.setMemberGroup(memberGroup.optString("id"));
        }

        //设置上级会员分组
        memberGroup = MemberGradeUtil.getMemberGroupByName(parentGroup,"c_101");
        if(memberGroup != null){
            searchArgs.setParentMemberGroup(memberGroup.optString("id"));
        }

        searchArgs.setSearchType(SearchTypes.USER);
        searchArgs.setFromPath(from);
        searchArgs.setFetchCount(limit);

        // isNull is true both for a missing key and for JSON null. The value is read as a string
        // and parsed again, so either a JSON array or its text form is accepted.
        if(!args.isNull("sortFields")){
            String sortFieldStr = args.optString("sortFields");
            JSONArray sortFieldArray = new JSONArray(sortFieldStr);
            SortField[]  sortFields = new SortField[sortFieldArray.length()];
            for(int i=0;i<sortFieldArray.length();i++){
                JSONObject jSortField = sortFieldArray.optJSONObject(i);
                // Each element must be an object with "field", a "type" that names a
                // SortField.Type constant exactly (valueOf throws otherwise), and "reverse", which
                // is false when absent.
                sortFields[i] = new SortField(jSortField.optString("field"),SortField.Type.valueOf(jSortField.optString("type")),jSortField.optBoolean("reverse"));
            }
            searchArgs.setSortFields(sortFields);
        }
        //搜索
        SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);

        // The ids come back in the engine's result order, and the member records are loaded from
        // them for the response.
        List<String> ids = searchResults.getLists();

        List<JSONObject>  users= IsoneModulesEngine.memberService.getListDataByIds(ids,false);

        JSONObject result = new JSONObject();
        // total is the search engine's hit count and can be larger than the number of records on
        // this page.
        result.put("total",searchResults.getTotal());
        result.put("records",users);
        return result;
    }

    public static void reindexUser(String id) throws Exception{

        // Blank ids are ignored, so no empty entry reaches memberService.addIndexingQue.
        if(StringUtils.isNotBlank(id)){
            IsoneModulesEngine.memberService.addIndexingQue(id);
        }

    }
}
