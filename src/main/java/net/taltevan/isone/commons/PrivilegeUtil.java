/*
 * Decides whether the logged-in back-end user of a request may open a path. It resolves the path
 * to a column and an action through FinderService, then asks PermissionCheckerHelper. A path with
 * no matching finder, column or action is allowed, a request with no back-end user is refused, and
 * an exception from the check counts as refusal.
 */
package net.taltevan.isone.commons;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.modules.privilege.PermissionCheckerHelper;
import net.taltevan.isone.modules.privilege.privilegefinder.FinderService;
import net.taltevan.isone.modules.user.LoginSessionUtils;

import org.json.JSONObject;

/**
 * 权限管理
 */
public class PrivilegeUtil {
   
   public static boolean isPrivilege(String path, ServletRequest request) throws Exception {
      String userId = LoginSessionUtils.getBackendLoginUserId((HttpServletRequest) request);
      if (userId == null) {
         return false;
      }
      return isUserPrivilege(userId, path, request);
   }

   public static boolean isUserPrivilege(String userId, String path, ServletRequest request) throws Exception {
      JSONObject columnFinder = FinderService.getColumnFinder(path);
      if (columnFinder == null) {
         return true;
      }
      JSONObject column = FinderService.getColumn(request, null, columnFinder);
      if (column == null) {
         return true;
      }
      JSONObject actionFinder = FinderService.getActionFinder(path);
      if (actionFinder == null) {
         return true;
      }
      // The matched column is stored on the action finder before getAction runs, so the action
      // lookup receives it along with the finder.
      actionFinder.put("column", column);
      JSONObject action = FinderService.getAction(request, null, actionFinder);
      if (action == null) {
         return true;
      }
      // Without a merchantId request parameter, the check is made for head_merchant.
      String merchantId = request.getParameter("merchantId");
      if (merchantId == null) {
         merchantId = "head_merchant";
      }
      try {
         return PermissionCheckerHelper.
                 check(userId, merchantId, column.optString("id"), action.optString("moduleId"), action.optString("actionId"));
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }
}
