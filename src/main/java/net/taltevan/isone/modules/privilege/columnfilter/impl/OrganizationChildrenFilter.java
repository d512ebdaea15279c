/*
 * Limits a list of organizations to those the current organization may see. The head merchant sees
 * all, and ids without the "og_" prefix see none. For an organization, the path from its id up to
 * col_merchant_all becomes a privilege map: the current id gets 2 (view and edit), others on that
 * path get 1 (view). An entry is shown when it lies on that path with state 1 or 2, or when the
 * path from the entry up to the current id contains an id with state 2.
 */
package net.taltevan.isone.modules.privilege.columnfilter.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.privilege.columnfilter.IChildrenFilter;

import org.json.JSONObject;

public class OrganizationChildrenFilter implements IChildrenFilter
{

	@Override
	public List<JSONObject> getFilterChildren(List<JSONObject> children,
			String userId, String merchantId) throws Exception
	{
		if (merchantId.equals("head_merchant"))
		{
			return children;
		}
		else if (!merchantId.startsWith("og_"))
		{
			return new ArrayList<JSONObject>();
		}

		// 获取商家能看得到的当前编辑的组织及相应的权限
		// key:组织id; value:权限状态（1-可以查看，2-可以查看与修改）
		HashMap<String, String> privilegeMap = getDisplayPrivilege(merchantId);
		// 只保留应该显示的组织
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject jOrganization : children)
		{
			if (shouldDisplay(jOrganization, privilegeMap, userId, merchantId))
			{
				result.add(jOrganization);
			}
		}
		return result;
	}

	/**
	 * 是否应该显示该组织
	 * @param merchantId 商家id
	 * 
	 * @return
	 * @throws Exception
	 */
	private boolean shouldDisplay(JSONObject jOrganization, HashMap<String, String> privilegeMap, String loginId, String merchantId) throws Exception
	{
		String organizationId = jOrganization.optString("id");
		
		// 找到商家的顶级组织
		String stopId = "col_merchant_all";
		List<JSONObject> beforeColumnParents = IsoneBaseEngine.columnService.getColumnPath(merchantId, stopId);
		for (JSONObject jTempOrg : beforeColumnParents)
		{
			String orgId = jTempOrg.optString("id");
			// Every id on this path was put into the map with 1 or 2, so an entry that is the
			// current organization or one of its ancestors is shown here.
			if (organizationId.equals(orgId))
			{
				// 显示只能看得到用户所属层级的上级的信息
				// 1-可以查看，2-可以查看与修改
				String state = privilegeMap.get(orgId);
				if (state != null && (state.equals("1") || state.equals("2")))
				{
					return true;
				}
			}
		}

		// 找到当前要编辑的组织id的父级组织
		List<JSONObject> afterColumnParents = IsoneBaseEngine.columnService.getColumnPath(organizationId, merchantId);
		for (JSONObject jTempOrg : afterColumnParents)
		{
			String orgId = jTempOrg.optString("id");
			// 显示只能看得到用户所属层级的上级的信息
			// 1-可以查看，2-可以查看与修改
			String state = privilegeMap.get(orgId);
			if (state != null && state.equals("2"))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * 获取当前编辑的组织能看得到的组织及相应的权限
	 * 
	 * @param merchantId 商家id或组织id
	 * @return key:组织id; value:权限状态（1-可以查看，2-可以查看与修改）
	 * @throws Exception
	 */
	private HashMap<String, String> getDisplayPrivilege(String merchantId) throws Exception
	{
		HashMap<String, String> privilegeMap = new HashMap<String, String>();
		
		// 找到商家的顶级组织
		String stopId = "col_merchant_all";
		List<JSONObject> columnParents = IsoneBaseEngine.columnService.getColumnPath(merchantId, stopId);
		for (JSONObject jOrganization : columnParents)
		{
			String orgId = jOrganization.optString("id");
			if (orgId.equals(merchantId))
			{
				// Exactly one id, the current organization, gets 2; every other id on the path
				// gets 1.
				privilegeMap.put(orgId, "2");
			}
			else
			{
				privilegeMap.put(orgId, "1");
			}
		}

		return privilegeMap;
	}
}
