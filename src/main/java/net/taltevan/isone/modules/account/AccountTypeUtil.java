/*
 * Turns account type and transaction type ids into display names, returning "未知" when an id is
 * blank or unmatched; account types come from one JSON object, transaction types from a list scan.
 */
package net.taltevan.isone.modules.account;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AccountTypeUtil {
    /**
     * Fetches the type table on every call; the two-argument form resolves many ids against one
     * fetched table.
     */
    public static String getAccountTypeName(String accountTypeId) {
        JSONObject jAccountTypes = IsoneModulesEngine.accountService.getAccountTypes();
        return getAccountTypeName(jAccountTypes, accountTypeId);
    }

    public static String getAccountTypeName(JSONObject jAccountTypes, String accountTypeId) {
        if (StringUtils.isNotBlank(accountTypeId) && jAccountTypes != null) {
            // Types are keyed as accountType_ plus the id, e.g. shoppingIntegral looks up
            // accountType_shoppingIntegral.
            JSONObject jAccountType = jAccountTypes.optJSONObject("accountType_" + accountTypeId);
            if (jAccountType != null) {
                return jAccountType.optString("name");
            }
        }

        return "未知";
    }

    public static String getShoppingIntegralName() {
        return getAccountTypeName("shoppingIntegral");
    }

    public static String getTransactionTypeName(String transId) {
        if (StringUtils.isNotBlank(transId)) {
            try {
                // The list is fetched on every call with arguments 0 and -1 and scanned for the
                // first id equal to transId; a failure is printed and yields "未知".
                List<JSONObject> lists = IsoneModulesEngine.accountServiceExt.getTransactionTypeList(0, -1);
                for (JSONObject jType : lists) {
                    if (StringUtils.equals(jType.optString("id"), transId))
                        return jType.optString("name");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "未知";
    }

}
