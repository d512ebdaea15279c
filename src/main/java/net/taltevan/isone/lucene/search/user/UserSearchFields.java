/*
 * Collects the field-name strings for user search documents as constants, in two nested groups.
 * Keyword holds ids, flags, statuses, times and the _multiValued relation lists. Indexed holds
 * mostly _text names, which the comment on its first entry ties to a mixed index for fuzzy lookup.
 * Nothing here is computed; each constant is only a name string, so renaming one must be matched
 * wherever documents are written or queried under that name.
 */
package net.taltevan.isone.lucene.search.user;

public class UserSearchFields {
    /**
     * Four names in this group end in _text like the Indexed names: the three phone fields and
     * IDENTITY_NUMBER. Six end in _multiValued, and the rest carry no suffix.
     */
    public static final class Keyword {
        public static final String ID = "id";
        //ID
        public static final String GENDER = "gender";
        //性别
        public static final String MARRIAGE = "marriage";
        //婚否
        public static final String ISENABLE = "isEnable";
        //是否启用

        public static final String PHONE = "phone_text";
        // 固话电话
        public static final String OFFICEPHONE = "officePhone_text";
        //工作固话电话
        public static final String MOBILPHONE = "mobilPhone_text";
        //工作手机号

        public static final String CREATETIME = "createTime";
        //注册时间
        public static final String LASTMODIFIEDTIME = "lastModifiedTime";
        /**
         * Unlike the text fields, postalCode carries no suffix, so it sits with the plain
         * single-value names.
         */
        public static final String POSTALCODE = "postalCode";

        public static final String ADMIN = "isAdmin";//是否是管理员
        public static final String MERCHANT_TO_ADMIN = "merchantToAdmin_multiValued";//是为了存储后台用户的管理的商户Id, 如果为-1代表是管理所有的商户，如果为 其他的值代表是这个商户的管理员；  可以是多个值
        public static final String MEMBERGROUP = "memberGroup_multiValued";//会员所属组关系
        public static final String ADMINGROUP = "adminGroup_multiValued";//管理员组的关系
        public static final String PARARENTID_ALL = "parentIds_multiValued"; //所有父亲的关系
        public static final String MERCAHNTID = "merchantId";   // 记录商户ID
        /**
         * PARENTID holds only the direct parent, while PARARENTID_ALL above holds every ancestor
         * as a multi-valued list.
         */
        public static final String PARENTID = "parentId"; //存储父节点  方便检索

        public static final String USERCARDBINDSTATUS = "userCardBindStatus";//会员绑定账户的绑定状态

        public static final String HASMOBILPHONE = "hasMobilPhone";//是否有手机号码
        public static final String HASEMAIL = "hasEmail";//是否有电子邮箱


        public static final String ORGANIZATION_PATH = "organizationPath_multiValued";//用户的组织结构
        public static final String SOURCE_IS_ONLINE = "source_isOnline";   //用户是否在线
        public static final String SOURCE = "source";// 用户来源
        public static final String ISBUYING = "isBuying";//是否会员购买过

        public static final String ISDOWNMEMBER = "isDownlineMember";
        public static final String IDCARD = "idCard";      //身份证号码

        /**
         * isFillParentId is a separate flag stored beside parentId rather than something derived
         * from it in this class.
         */
        public static final String IS_FILL_PARENT_ID = "isFillParentId";     //是否填写了parentId
        /**
         * createDate is a distinct name from the createTime field above, so the two must not be
         * swapped.
         */
        public static final String CREATE_DATE = "createDate";     //用户创建的日期

        public static final String PARENT_MEMBER_GROUP = "parentMemberGroup_multiValued";//上级会员组

        public static final String USER_TYPE = "userType";//用户类型

        public static final String CHECKED_EMAIL_STATUS = "checkedemailStatus";//邮箱验证的状态
        public static final String CHECKED_PHONE_STATUS = "checkedphoneStatus";//手机验证的状态
        public static final String AGENTID = "agentId";        //用户的代理id
        public static final String ISBINDAGENT = "isBindAgent";        //用户是否绑定了代理id

        public static final String IS_DELETED = "isDeleted";     //用户是否被删除

        /**
         * identityType pairs with identityNumber_text below; only the number carries the _text
         * suffix.
         */
        public static final String IDENTITY_TYPE="identityType";

        public static final String IDENTITY_NUMBER="identityNumber_text";
   
        public static final String HAS_PASSWORD = "hasPassword";   //判断用户是否已有原始密码
    }

    /**
     * Twelve of the fifteen names end in _text. BIRTHDAY, DATE_OF_BIRTH and the multi-valued
     * REGION do not.
     */
    public static final class Indexed {

        //混合索引，提高模糊查询的的检索查询效率
        public static final String LOGINID = "loginId_text";       //登录ID
        public static final String REALNAME = "realName_text";       //真实姓名
        public static final String NICKNAME = "nickName_text";   //昵称

        public static final String EMAIL = "email_text";      //邮箱 text

        public static final String KEYWORD = "keyword_text";

        public static final String EDUCATION = "education_text";//教育程度
        public static final String INCOME = "income_text";//收入情况
        public static final String INDUSTRY = "industry_text";//行业信息
        public static final String ADDRESS = "address_text";//地址
        /**
         * This and DATE_OF_BIRTH carry the same label but name different fields, birthday and
         * dayOfBirth.
         */
        public static final String BIRTHDAY = "birthday";//生日
        public static final String DATE_OF_BIRTH = "dayOfBirth";//生日
        public static final String DESCRIPTION = "description_text";
        public static final String POSITION = "position_text";//职业信息text
        public static final String REGION = "region_multiValued";//国家定位信息，数组形式国家-省-市-县
        public static final String BUYPRODUCTNAME = "buyProductName_text";   //购买过的产品名字
    }
}
