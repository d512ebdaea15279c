/*
 * Looks up column filters by name and applies them. Two filters sit in a shared map that is built
 * on first use and assigned only after both entries are put; getFilterChildren uses the role-based
 * filter and getFilterOrganizationChildren the organization filter.
 */
package net.taltevan.isone.modules.privilege.columnfilter;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.privilege.columnfilter.impl.OrganizationChildrenFilter;
import net.taltevan.isone.modules.privilege.columnfilter.impl.RoleBasedChildrenFilter;

import org.json.JSONObject;

public class ChildrenFilterHelper {

	private static volatile Map childrenFilters = null;

	private static void init(Map filters) {
		filters.put("roleBasedChildrenFilter", new RoleBasedChildrenFilter());
		filters.put("organizationChildrenFilter", new OrganizationChildrenFilter());
	}

	public static IChildrenFilter getChildrenFilter(String filterType) throws Exception {
		if (childrenFilters == null) {
			Map filters = new ConcurrentHashMapExt();
			init(filters);
			childrenFilters = filters;
		}
		// An unknown filterType gives null, since only the two names put in init are present.
		return (IChildrenFilter) childrenFilters.get(filterType);
	}

	/**
	 * 栏目显示过滤
	 * @param children
	 * @param userId
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	public static List<JSONObject> getFilterChildren(List<JSONObject> children, String userId, String merchantId)
			throws Exception {
		// The filter objects are shared by all callers, so they must keep no per-call state; both
		// filters here keep all working data in locals.
		IChildrenFilter childrenFilter = getChildrenFilter("roleBasedChildrenFilter");
		return childrenFilter.getFilterChildren(children, userId, merchantId);
	}
	
	/**
	 * 组织过滤（看得到上下级，看不到平级，即只能看到上下级的信息修改）
	 * @param children 组织列表
	 * @param loginId 用户id
	 * @param merchantId 当前组织id
	 * @return
	 * @throws Exception
	 */
	public static List<JSONObject> getFilterOrganizationChildren(List<JSONObject> children, String loginId, String merchantId)
			throws Exception {
		IChildrenFilter childrenFilter = getChildrenFilter("organizationChildrenFilter");
		return childrenFilter.getFilterChildren(children, loginId, merchantId);
	}
}
