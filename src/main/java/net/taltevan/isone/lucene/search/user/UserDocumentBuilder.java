/*
 * Builds one JSON search document per user id, for the user search index, from the user's record
 * and from several related services. The no-argument getDoc walks the stored ids and calls the
 * per-id getDoc for each one. The per-id getDoc loads the user and copies its fields, and it
 * follows the parent chain, scans the user's orders for product names and adds merchant, group,
 * card and identity data. The private helpers write into the same doc that getDoc creates. One
 * StringBuilder of keywords is passed along and appended to until it is written as keyword_text,
 * so anything that adds to it must run before that write.
 */
package net.taltevan.isone.lucene.search.user;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.column.IColumnService;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.isone.modules.user.admin.AdminUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.taifu.ThirdUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDocumentBuilder extends AbstractDocumentBuilder {
    /**
     * Ids to index, in iteration order. getKeys returns this same collection, including ids that
     * getDoc later skips.
     */
    private Collection<String> ids;
    /**
     * Returned unchanged by getSearchType.
     */
    private SearchTypes searchType;

    public UserDocumentBuilder(Collection<String> ids,
                               SearchTypes searchType) {
        this.searchType = searchType;
        this.ids = ids;
    }

    /**
     * Stores the full path followed by every prefix that ends just before a "/". For "a/b/c", the
     * "/" at index 1 adds "a" and the "/" at index 3 adds "a/b", which gives ["a/b/c","a","a/b"].
     * An empty path stores [""].
     */
    private void addPathField(JSONObject doc, String fieldName, String path) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(path);

        int fromIndex = 0;
        while (fromIndex >= 0) {
            fromIndex = path.indexOf("/", fromIndex);
            if (fromIndex < 0) {
                break;
            }
            String subpath = path.substring(0, fromIndex);
            jsonArray.put(subpath);
            // Moves past the slash just found; otherwise indexOf would return the same index and
            // the loop would never end.
            fromIndex++;
        }
        doc.put(fieldName, jsonArray);
    }

    /**
     * Returns null for a blank id, an id without the "u_" prefix or an unknown user, and callers
     * drop those. Any exception is printed and rethrown, so one bad user stops the whole batch.
     */
    public JSONObject getDoc(String id) throws Exception {
        System.out.println("indexing user : " + id);
        JSONObject doc = null;
        IColumnService columnService = IsoneBaseEngine.columnService;
        try {
            //获得用户
            if (StringUtils.isBlank(id) || !id.startsWith("u_")) {
                return null;
            }
            JSONObject jUser = IsoneModulesEngine.memberService.getUser(id);
            if (jUser == null) {
                return null;
            }
            doc = new JSONObject();
            String loginId = jUser.optString("loginId");
            String realName = jUser.optString("realName");
            String nickName = jUser.optString("nickName");
            String email = jUser.optString("email");
            String mobilPhone = jUser.optString("mobilPhone");
            //获得父亲用户
            String parentId = jUser.optString("parentId");
            JSONObject jParentUser = null;
            // Ids starting with "u_" are looked up with getUser and other values with
            // getUserByKey. A failed key lookup is printed and leaves jParentUser null.
            // isFillParentId only tells whether parentId was non-blank, not whether the parent was
            // found.
            if (StringUtils.isNotBlank(parentId)) {
                if (parentId.startsWith("u_")) {
                    jParentUser = IsoneModulesEngine.memberService.getUser(parentId);
                } else {
                    try {
                        jParentUser = IsoneModulesEngine.memberService.getUserByKey(parentId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                doc.put("isFillParentId", "1");
            } else {
                doc.put("isFillParentId", "0");
            }

            // Pipe-joined search text in which blank values still leave an empty segment, for
            // example "u_1|bob||||". The member card number and the identity number are appended
            // later, before keyword_text is stored.
            StringBuilder keyword = new StringBuilder(id);
            keyword.append("|").append(loginId);
            keyword.append("|").append(realName);
            keyword.append("|").append(nickName);
            keyword.append("|").append(email);
            keyword.append("|").append(mobilPhone);
            if (jParentUser != null) {
                keyword.append("|").append(jParentUser.optString("id"));
                keyword.append("|").append(jParentUser.optString("loginId"));
                keyword.append("|").append(jParentUser.optString("email"));
                keyword.append("|").append(jParentUser.optString("mobilPhone"));
                keyword.append("|").append(jParentUser.optString("realName"));

                // The parent's groups are stored only when at least one groupId was found.
                JSONArray jsonArray = getParentMemberArray(jParentUser);
                if (jsonArray.length() > 0) {
                    doc.put("parentMemberGroup_multiValued", jsonArray);
                }
                JSONArray parentIds = getParentIds(jParentUser);
                doc.put("parentIds_multiValued", parentIds);
                // parentId_0 is the direct parent, parentId_1 its parent, and so on, matching the
                // order of parentIds_multiValued.
                for (int i = 0; i < parentIds.length(); ++i) {
                    String pid = "parentId_" + i;
                    doc.put(pid, parentIds.optString(i));
                }
            }
            doc.put("loginId_text", loginId);
            doc.put("realName_text", realName);
            doc.put("nickName_text", nickName);
            doc.put("education_text", jUser.optString("education"));
            doc.put("income_text", jUser.optString("income"));
            doc.put("industry_text", jUser.optString("industry"));
            doc.put("address_text", jUser.optString("address"));
            doc.put("description_text", jUser.optString("description"));
            doc.put("position_text", jUser.optString("position"));

            doc.put("phone_text", jUser.optString("phone"));
            doc.put("officePhone_text", jUser.optString("officePhone"));
            // birthday is read as epoch milliseconds, which gives both a full date and a year-free
            // "MM-dd" value.
            if (StringUtil.isNotBlank(jUser.optString("birthday"))) {
                String birthdayMMdd = DateUtil.getStringDate(jUser.optLong("birthday"), "MM-dd");
                doc.put("dayOfBirth", DateUtil.getLongDate(jUser.optLong("birthday")));
                doc.put("birthday", birthdayMMdd);//存入月日，利于用户生日查询.
            }
            if (StringUtils.isNotBlank(mobilPhone)) {
                doc.put("mobilPhone_text", mobilPhone);
                doc.put("hasMobilPhone", "Y");
            } else {
                doc.put("hasMobilPhone", "N");
            }
            if (StringUtils.isNotBlank(email)) {
                doc.put("email_text", email);
                doc.put("hasEmail", "Y");
            } else {
                doc.put("hasEmail", "N");
            }

            doc.put("id", id);
            doc.put("gender", jUser.optString("gender"));
            doc.put("marriage", jUser.optString("marriage"));
            doc.put("isEnable", jUser.optString("isEnable"));
            doc.put("isDownlineMember", ThirdUtils.getIsDownlineMember(jUser));
            doc.put("isDeleted", jUser.optBoolean("isDeleted") ? "Y" : "N");
            String source_isOnline = jUser.optString("source_isOnline");
            // A missing source_isOnline defaults to "1" and a missing source to "sys".
            if (StringUtils.isBlank(source_isOnline)) {
                source_isOnline = "1";
            }
            String source = jUser.optString("source");
            if (StringUtils.isBlank(source)) {
                source = "sys";
            }
            doc.put("source_isOnline", source_isOnline);
            doc.put("source", source);

            String organizationId = jUser.optString("organizationId");
            if (StringUtils.isNotBlank(organizationId)) {
                // The organization path is resolved under "rootcolumn", and addPathField also
                // indexes every ancestor prefix, so a search on any ancestor column matches this
                // user.
                addPathField(doc, "organizationPath_multiValued", IsoneBaseEngine.columnService.getColumnIdPath(organizationId, "rootcolumn", "/"));
            }
            // A missing createTime reads as 0 and is still indexed as that instant, while
            // lastModifiedTime is indexed only when it is positive.
            long createTime = jUser.optLong("createTime");
            doc.put("createTime", DateUtil.getLongDate(new Timestamp(createTime)));
            doc.put("createDate", DateUtil.getShortDate(new Timestamp(createTime)));
            long lastModifyTime = jUser.optLong("lastModifiedTime");
            if (lastModifyTime > 0) {
                doc.put("lastModifiedTime", DateUtil.getLongDate(new Timestamp(lastModifyTime)));
            }


            buildUserGroups(doc, jUser);

            //======end build userGroups
            doc.put("postalCode", jUser.optString("postalCode"));

            buildIsAdmin(doc, jUser);

            buildAllMerchantToAdmin(doc, jUser);

            doc.put("merchantId", jUser.optString("mid"));
            doc.put("parentId", jUser.optString("parentId"));

            // Region is skipped when it is null or equal to the placeholder label. If path
            // resolution throws, path stays "" and region_multiValued becomes [""].
            if (jUser.isNull("region") == false) {
                String region = jUser.optString("region");
                if (region.equals("请选择...") == false) {
                    String path = "";
                    try {
                        path = columnService.getColumnIdPath(jUser.optString("region"), "col_region", "/");
                    } catch (Exception e) {
                    }
                    addPathField(doc, "region_multiValued", path);
                }
            }


            //用户银行卡绑定情况.
            String userCardBindStatus = jUser.optString("userCardBindStatus");
            if (StringUtils.isNotBlank(userCardBindStatus)) {
                doc.put("userCardBindStatus", userCardBindStatus);
            }

            // 是否购买过东西
            ISortList isList = IsoneOrderEngine.orderService.getList(id, "c_o_u_1000", "112");
            // The order count drives both the isBuying flag and the paging loop below.
            long size = (int) isList.getSize();
            if (size > 0) {
                doc.put("isBuying", "1");
            } else {
                doc.put("isBuying", "0");
            }

            /**
             * 获得用户购买所有产品名称,去除重复的.
             */
            Map<String, String> hashMap = new ConcurrentHashMapExt<String, String>();
            StringBuffer nameBuffer = new StringBuffer();
            int start = 0, limit = 30;
            // Pages through the order list 30 at a time. start grows by the real page size, and a
            // null or empty page ends the loop early.
            while (start < size) {
                List<SortListObject> list = isList.getRange(start, limit);
                if (list == null || list.size() == 0) {
                    break;
                }
                start += list.size();
                List<JSONObject> result = IsoneOrderEngine.orderService.getListData(list, false);
                for (JSONObject jOrder : result) {
                    JSONArray items = OrderUtil.getItems(jOrder);
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject item = items.optJSONObject(j);
                        String name = item.optString("name");
                        String productId = item.optString("productId");
                        // Items with a blank name or productId are skipped. Names end with a
                        // trailing "|", as in "A|B|", and one name under two product ids appears
                        // twice.
                        if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(productId) && !hashMap.containsKey(productId)) {
                            hashMap.put(productId, name);
                            nameBuffer.append(name).append("|");
                        }
                    }
                }

            }
            int length = nameBuffer.length();
            if (length > 0) {
                doc.put("buyProductName_text", nameBuffer.toString());
            }

            //获取用户身份证号码.
            String cardInfoId = IsoneModulesEngine.userService.getCardInfoUser(id);
            if (StringUtils.isNotBlank(cardInfoId)) {
                // Only a value with exactly two "_"-separated parts is used, and only its first
                // part is indexed. "123_y" gives "123".
                String[] cardInfoIds = cardInfoId.split("_");
                if (cardInfoIds.length == 2) {
                    doc.put("idCard", cardInfoIds[0]);
                }
            }

            // isBindAgent is "1" only when agentId is non-blank; agentId itself is stored only
            // then.
            String isBindAgent = "0";
            String agentId = jUser.optString("agentId");
            if (StringUtils.isNotBlank(agentId)) {
                isBindAgent = "1";
                doc.put("agentId", agentId);
            }
            doc.put("isBindAgent", isBindAgent);

            // Sets columnId on the loaded user object, not on doc, before the helpers below read
            // jUser.
            jUser.put("columnId", "col_user_001");
            //「 会员卡」
            buildMemberCardInfo(doc, jUser, keyword);
            //身份认证.
            buildUserIdentityInfo(doc, jUser);

            // Appended after any member card number, so the keyword text ends with the card number
            // and then the identity number.
            String identityNumber = jUser.optString("identityNumber");
            if (StringUtils.isNotBlank(identityNumber)) {
                keyword.append("|").append(identityNumber);
            }

            // The keyword text is copied here once, so any later appends to keyword would not
            // reach the document.
            doc.put("keyword_text", keyword.toString());
            //自定义属性
            buildDynaAttrs(doc, jUser);

            //用户类型
            doc.put("userType", jUser.optString("userType"));

            doc.put("checkedemailStatus", jUser.optString("checkedemailStatus"));
            doc.put("checkedphoneStatus", jUser.optString("checkedphoneStatus"));

            // Only whether a password hash exists is indexed, as Y or N.
            String passwordHash = jUser.optString("passwordhash");
            if (StringUtils.isNotBlank(passwordHash)) {
                doc.put("hasPassword", "Y");
            } else {
                doc.put("hasPassword", "N");
            }

        } catch (Exception e) {
            // Printed here and rethrown to the caller unchanged.
            e.printStackTrace();
            throw e;
        }
        return doc;
    }

    @Override
    public SearchType getSearchType() {
        return searchType;
    }


    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        // Users that resolve to null are left out, so the result can be shorter than ids, and an
        // exception from any id throws away the documents built so far.
        List<JSONObject> docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject doc = getDoc(id);
            if (doc != null) {
                docs.add(doc);
            }
        }
        return docs;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        // The same collection given to the constructor, not a copy.
        return ids;
    }

    /**
     * Stores "1" for a system admin and "0" for anyone else.
     */
    private void buildIsAdmin(JSONObject doc, JSONObject jUser) throws Exception {
        boolean isAdmin = AdminUtil.isSystemAdmin(jUser);
        String isAdminValue = "0";
        if (isAdmin) {
            isAdminValue = "1";
        }
        doc.put("isAdmin", isAdminValue);
    }

    /**
     * System admins get "head_merchant" first, followed by the objId of each merchant linked to
     * the user. The field is written even when the array is empty.
     */
    private void buildAllMerchantToAdmin(JSONObject doc, JSONObject jUser) throws Exception {
        JSONArray jMerchant2admins = new JSONArray();
        if (AdminUtil.isSystemAdmin(jUser)) //如果是总店则设置所属渠道商为"head_merchant"
        {
            jMerchant2admins.put("head_merchant");
        }
        List<JSONObject> merchants = IsoneModulesEngine.merchantAdminService.getAllMerchantByAdmin(jUser.optString("id"));
        for (JSONObject jMer : merchants) {
            String mid = jMer.optString("objId");
            jMerchant2admins.put(mid);
        }
        doc.put("merchantToAdmin_multiValued", jMerchant2admins);
    }

    /**
     * Adds the member card number to the keyword text. Any failure is printed and ignored, so the
     * document is still built, just without the card number.
     */
    private void buildMemberCardInfo(JSONObject doc, JSONObject jUser, StringBuilder keyword) {
        try {
            String userId = jUser.optString("id");

            JSONObject jMemberCard = IsoneInteractionEngine.interactionService.getCardInfoByUserId(userId);
            if (jMemberCard != null) {
                String memberCardNumber = jMemberCard.optString("cardNo");
                if (StringUtils.isNotBlank(memberCardNumber)) {
                    keyword.append("|").append(memberCardNumber);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Collects the non-blank groupId of each value in the parent's memberGroups object, in map
     * iteration order. A null parent or missing memberGroups gives an empty array, and getDoc then
     * omits the field.
     */
    private JSONArray getParentMemberArray(JSONObject jParent) {
        JSONArray jsonArray = new JSONArray();
        if (jParent == null) {
            return jsonArray;
        }
        JSONObject memberGroups = jParent.optJSONObject("memberGroups");
        if (memberGroups == null) {
            return jsonArray;
        }
        Map mgMap = memberGroups.getObjectMap();

        Iterator it = mgMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            JSONObject jGroup = (JSONObject) entry.getValue();
            String groupId = jGroup.optString("groupId");
            if (StringUtils.isNotBlank(groupId)) {
                jsonArray.put(groupId);
            }
        }
        return jsonArray;
    }

    /**
     * Starts with the parent's own id and follows parentId upward through getUser. The walk stops
     * at a blank parentId, an unknown user or an id already listed, and the id of that unknown
     * user is still included.
     */
    private JSONArray getParentIds(JSONObject jParent) throws Exception {
        // Example: parent P with parentId G, where G's parentId is blank, gives [P, G]. The chain
        // A→B→A stops after B because A is already in seen.
        JSONArray jParentIds = new JSONArray();
        String id = jParent.optString("id");
        jParentIds.put(id);
        String parentId = jParent.optString("parentId");
        Set<String> seen = new HashSet<String>();
        seen.add(id);
        while (true) {
            // seen.add returns false for an id already listed, which ends the walk on a cycle.
            if (StringUtils.isNotBlank(parentId) && seen.add(parentId)) {
                jParentIds.put(parentId);
                JSONObject jParentUser = IsoneModulesEngine.memberService.getUser(parentId);
                if (jParentUser == null) {
                    break;
                }
                parentId = jParentUser.optString("parentId");
            } else {
                break;
            }
        }
        return jParentIds;
    }


    /**
     * 遍历用户的组关系，构建用户的组类型，进行索引。索引内容为  当前用户所拥有的组 和 各个组的祖先组的总集合
     *
     * @param doc
     * @param jUser
     * @throws Exception
     */
    private void buildUserGroups(JSONObject doc, JSONObject jUser) throws Exception {
        // The field is always written, as an empty array when the user has no effective groups.
        JSONArray jsonArray = new JSONArray();

        //获取用户所拥有的组 和 各个组的祖先组的总集合
        Collection<String> groupIds = IsoneModulesEngine.memberService.getAllEffectiveGroupIds(jUser);

        for (String groupId : groupIds) {
            jsonArray.put(groupId);
        }
        //写入文档中
        doc.put("memberGroup_multiValued", jsonArray);
    }

    /**
     * Both fields are written even when blank, as empty strings from optString.
     */
    private void buildUserIdentityInfo(JSONObject doc, JSONObject jUser) throws Exception {
        String identityType = jUser.optString("identityType");
        String identityNumber = jUser.optString("identityNumber");
        doc.put("identityType", identityType);
        doc.put("identityNumber_text", identityNumber);
    }


}
