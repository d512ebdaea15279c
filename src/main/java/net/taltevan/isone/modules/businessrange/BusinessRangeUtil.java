/*
 * Keeps the tree nodes that a business range set supports and drops the rest, in input order.
 * checkBusinessRange decides support per node by looking up the set's item for the node, then the
 * items of its ancestors along the column service path.
 */
package net.taltevan.isone.modules.businessrange;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.json.JSONObject;

/**
 * 主要提供，根据一个树节点信息children，以及一个业务范围，过滤出该业务范围所支持的树节点。
 */
public class BusinessRangeUtil {

    /**
     * 根据业务描述，过滤出其中支持的节点。
     *
     * @param jRange   - 业务描述
     * @param children - 树节点。
     * @return
     * @throws Exception
     */
    protected static List<JSONObject> doFilterByBusinessRange(JSONObject jRange,
                                                              List<JSONObject> children) throws Exception {
        // A null range (no range set configured) leaves the tree unfiltered.
        List<JSONObject> result = new ArrayList<JSONObject>();
        if (jRange != null) {
            String businessRangeSetId = jRange.optString("id");
            for (JSONObject jColumn : children) {
                String columnId = jColumn.optString("id");
                // Each node costs one item lookup, plus a path lookup and one lookup per ancestor
                // when its own item is absent or unmarked.
                boolean isSupported = checkBusinessRange(businessRangeSetId, columnId);
                if (isSupported) {
                    result.add(jColumn);
                }
            }
        } else {
            return children;
        }
        return result;
    }

    /**
     * 判断业务范围 businessRangeSetId 下的编号为 columnId 的节点是否支持？ true：支持；false：不支持
     * 逻辑：节点自身的配置状态为1或2，或者其任一父节点（直到根节点）的配置状态为1，那么该节点被支持。
     *
     * @param businessRangeSetId - 业务范围设置编码
     * @param columnId           - 节点编码
     * @return
     * @throws Exception
     */
    protected static boolean checkBusinessRange(String businessRangeSetId, String columnId)
            throws Exception {
        JSONObject item = IsoneModulesEngine.businessRangeItemService
                .getBusinessRangeItem(businessRangeSetId, columnId);
        if (item != null) {
            String state = item.optString("state");
            // A node's own item counts when its state is "1" (all supported) or "2" (partly
            // supported).
            if (state.equals("1") || state.equals("2")) {
                return true;
            }
        }
        // For ancestors only state "1" counts. A parent marked "2" gives nothing to a child with
        // no item of its own, so that child yields false.
        List<JSONObject> parents = IsoneBaseEngine.columnService.getColumnPath(
                columnId, "c_10000");
        for (JSONObject jColumn : parents) {
            String cid = jColumn.optString("id");
            // The node itself is skipped if the path contains it, since its own item was already
            // checked.
            if (cid.equals(columnId)) {
                continue;
            }
            item = IsoneModulesEngine.businessRangeItemService
                    .getBusinessRangeItem(businessRangeSetId, cid);
            if (item != null) {
                String state = item.optString("state");
                if (state.equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }
}
