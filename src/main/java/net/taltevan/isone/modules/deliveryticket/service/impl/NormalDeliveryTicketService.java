/*
 * Stores delivery tickets as JSON in the pigeon engine's flex-object store. It keeps several named
 * sorted lists in step with them: a per-batch list keyed by creation time, a per-type list of
 * ticket numbers, and per-batch "Y"/"N" lists that separate usable tickets from the rest. After
 * creation, every ticket change goes through updateDeliveryTicket, which saves the bean, queues it
 * for indexing and moves it between the Y and N lists. Most batch status operations lock and
 * reload the tickets through checkUnanimous and change a flag only if no ticket already holds the
 * target value. They log each change, release the locks in a finally block and answer with
 * {status, msg} JSON.
 */
package net.taltevan.isone.modules.deliveryticket.service.impl;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.DeliveryTicketIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicket;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicketType;
import net.taltevan.isone.modules.deliveryticket.service.DeliveryTicketComparator;
import net.taltevan.isone.modules.deliveryticket.service.IDeliveryTicketService;
import net.taltevan.isone.modules.log.ObjectLogHelper;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalDeliveryTicketService implements IDeliveryTicketService {

    /**
     * Engine that provides storage, lists, id generation and locks; it must be set through
     * setPigeon before any other method is called, since every method reaches it.
     */
    IPigeonEngine pigeon;

    /**
     * One shared generator for the per-ticket password salts drawn in resetDeliveryTicketPwd.
     */
    private static final SecureRandom PWD_RANDOM = new SecureRandom();

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public String getId(String objType, String ticketNumber) throws Exception {
        // Builds a key from the object type and ticket number, for example getId("card", "001")
        // gives "ticket_card_001"; it does not read the store.
        return "ticket_" + objType + "_" + ticketNumber;
    }

    public String getNewId() throws Exception {
        // Draws the next value from the id generator's "ticket" sequence and prefixes it with
        // "dtkt_"; addDeliveryTicket uses it for tickets that arrive without an id.
        return "dtkt_" + pigeon.getIdGenerator().getId("ticket");
    }

    /**
     * Registers a ticket in its batch's list, with the ticket id as object and its creation time
     * as sort key.
     */
    void addTicketToList(DeliveryTicket deliveryTicket) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(deliveryTicket.getId());
        // Milliseconds are cut to whole seconds before being made comparable with width 10; for
        // example getTime() of 123456789 gives 123456. The creation time must already be set,
        // which addDeliveryTicket ensures before calling this.
        sobj.setKey(CommonTools.getComparableString(deliveryTicket.getCreateTime().getTime() / 1000L, 10));
        getDeliveryTicketList(deliveryTicket.getTicketBatchId()).add(sobj);
    }

    @Override
    public String addDeliveryTicket(DeliveryTicket deliveryTicket) throws Exception {
        // Keeps a caller-supplied id and only generates one when the id is blank.
        if (StringUtils.isBlank(deliveryTicket.getId())) {
            deliveryTicket.setId(getNewId());
        }
        // An existing creation time is kept so that imported tickets retain their original order
        // in the batch list; only a missing one becomes now.
        if (deliveryTicket.getCreateTime() == null) {
            deliveryTicket.setCreateTime(new Date());
        }
        deliveryTicket.setLastModifyTime(new Date());
        // Creation uses addContent, while later writes in updateDeliveryTicket use saveBytes.
        pigeon.getFlexObjectFactory().addContent(deliveryTicket.getId(), Util.beanToJson(deliveryTicket));

        addTicketToList(deliveryTicket);
        // The ticket type must exist, because its objType is read directly to choose which
        // ticket-number list receives this number.
        DeliveryTicketType ticketType = IsoneModulesEngine.deliveryTicketTypeService.getDeliveryTicketType(deliveryTicket.getTicketTypeId());
        addToTicketNumberList(ticketType.getObjType(), deliveryTicket.getTicketNumber());
        // Only the frozen and invalid flags decide the first placement here, and a new ticket
        // failing either test goes into no usable list at all. A later updateDeliveryTicket
        // applies the fuller five-flag rule of ticketDispatchToAbleUseList.
        if ("0".equals(deliveryTicket.getFrozen()) &&
                "0".equals(deliveryTicket.getInvalid())) {
            addToTicketAbleUseList(deliveryTicket.getTicketBatchId(), deliveryTicket.getId(), "Y");
        }
        addIndexingQue(deliveryTicket.getId());
        return deliveryTicket.getId();
    }

    @Override
    public void updateDeliveryTicket(DeliveryTicket deliveryTicket) throws Exception {
        // A blank id makes the whole call a no-op: nothing is saved, indexed or moved between
        // lists.
        if (StringUtils.isNotBlank(deliveryTicket.getId())) {
            deliveryTicket.setLastModifyTime(new Date());
            pigeon.getFlexObjectFactory().saveBytes(deliveryTicket.getId(), Util.beanToJson(deliveryTicket));
            addIndexingQue(deliveryTicket.getId());
            // Runs after the save so that the Y/N lists reflect the flags just written; every
            // status method relies on this to keep those lists current.
            ticketDispatchToAbleUseList(deliveryTicket);
        }
    }

    @Override
    public DeliveryTicket getDeliveryTicket(String id) throws Exception {
        // Returns null both for a blank id and for an id whose stored bytes are missing or empty,
        // so callers see a single "not found" signal.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        byte[] bytes = pigeon.getFlexObjectFactory().getBytes(id);
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return (DeliveryTicket) Util.bytesToBean(bytes, DeliveryTicket.class);
    }

    @Override
    public List<DeliveryTicket> getDeliveryTicketByIds(List<String> ids) throws Exception {
        // Fetches all requested ids in one call to the store.
        List<FlexObjectEntry> flexObjects = pigeon.getFlexObjectFactory().getFlexObjects(ids);
        Vector result = new Vector();
        for (int i = 0; i < flexObjects.size(); i++) {
            FlexObjectEntry flexObject = flexObjects.get(i);
            // Empty entries are dropped, so the result can be shorter than ids, and it is empty
            // when none of the ids are stored.
            if (!FlexObjectEntry.isEmpty(flexObject)) {
                DeliveryTicket deliveryTicket = (DeliveryTicket) Util
                        .bytesToBean(flexObject.getBytes(), DeliveryTicket.class);
                result.add(deliveryTicket);
            }
        }
        return result;
    }

    @Override
    public void addIndexingQue(String objId) throws Exception {
        // Hands the id to the indexing task's queue; the indexing itself happens outside this
        // method.
        DeliveryTicketIndexingTask.addTaskQueue(objId);
    }

    @Override
    public ISortList getDeliveryTicketList(String ticketBatchId) throws Exception {
        // One list per batch, named batch id plus "_deliveryTicket", filled by addTicketToList.
        String listName = ticketBatchId + "_deliveryTicket";
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public ISortList getUserDeliveryTickets(String userId, String objType) throws Exception {
        // List name combines the user id and object type, for example "u1_card_userTicket".
        String listName = userId + "_" + objType + "_userTicket";
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public IResourceLock getLock() {
        // The engine's shared lock; checkUnanimous and initStatusDeliveryTicket lock ticket ids
        // with it, and each caller's finally block unlocks them.
        return pigeon.getLock();
    }

    /**
     * Returns true only when a change may proceed: the list is non-empty and no ticket already has
     * checkStatus in the field chosen by optType. As a side effect it leaves every ticket locked
     * and replaced in the list by its freshly stored version. The caller must unlock in a finally
     * block. An optType matching no branch makes every ticket pass, so the result is true.
     */
    private boolean checkUnanimous(List<DeliveryTicket> deliveryTickets, String checkStatus, String optType) {
        // An empty list, for example when none of the requested ids exist, answers false, so
        // callers report "-2" rather than succeeding on nothing.
        if (deliveryTickets == null || deliveryTickets.size() == 0) {
            return false;
        }
        try {
            // Sorting with the same comparator before locking means two calls over overlapping
            // tickets take their locks in the same order.
            Collections.sort(deliveryTickets, new DeliveryTicketComparator());
            for (DeliveryTicket deliveryTicket : deliveryTickets) {
                getLock().Lock(deliveryTicket.getId());
            }
            // Reloads each ticket only after its lock is held, so the check and the later update
            // see the stored state rather than the copy read before locking. A ticket that has
            // vanished keeps its earlier copy.
            for (int i = 0; i < deliveryTickets.size(); i++) {
                DeliveryTicket latest = getDeliveryTicket(deliveryTickets.get(i).getId());
                if (latest != null) {
                    deliveryTickets.set(i, latest);
                }
            }
            boolean isPass = Boolean.FALSE;
            // The first ticket already holding the target value stops the scan. For example,
            // freezing three tickets whose frozen flags are "0", "1", "0" stops at the second and
            // returns false, and none of the three is changed.
            for (DeliveryTicket deliveryTicket : deliveryTickets) {
                if ("frozen".equals(optType)) {
                    if (checkStatus.equals(deliveryTicket.getFrozen())) {
                        isPass = Boolean.TRUE;
                        break;
                    }
                } else if ("isInvalid".equals(optType)) {
                    if (checkStatus.equals(deliveryTicket.getInvalid())) {
                        isPass = Boolean.TRUE;
                        break;
                    }
                } else if ("returnStatus".equals(optType)) {
                    if (checkStatus.equals(deliveryTicket.getReturnStatus())) {
                        isPass = Boolean.TRUE;
                        break;
                    }
                } else if ("delivery".equals(optType)) {
                    if (checkStatus.equals(deliveryTicket.getDelivery())) {
                        isPass = Boolean.TRUE;
                        break;
                    }
                } else if ("exchange".equals(optType)) {
                    if (checkStatus.equals(deliveryTicket.getExchange())) {
                        isPass = Boolean.TRUE;
                        break;
                    }
                } else if ("distribution".equals(optType)) {
                    if (checkStatus.equals(deliveryTicket.getDistribution())) {
                        isPass = Boolean.TRUE;
                        break;
                    }
                }
            }
            if (isPass) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Wraps any failure from locking or reloading in an unchecked exception; the status
            // methods catch it and answer "-3".
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes one "ObjLogType_deliveryTicket_update" entry for the ticket. It reads modifyUserId,
     * so callers set that field before calling. Failures are printed and swallowed, so a logging
     * problem never undoes or aborts a change already saved.
     */
    private void addToLogs(DeliveryTicket deliveryTicket, String oldValue, String newValue, String reason) {
        try {
            JSONObject objectLog = new JSONObject();
            JSONObject jLogUser = IsoneModulesEngine.userService.getUser(deliveryTicket.getModifyUserId());
            String realNameStr = UserUtil.getRealName(jLogUser);
            objectLog.put("modifyUser", realNameStr);
            // Time of the log entry in epoch milliseconds, stored as a string.
            objectLog.put("modifyTime", String.valueOf(System.currentTimeMillis()));
            objectLog.put("ip", "127.0.0.1");
            objectLog.put("description", "修改提货券:" + reason);
            objectLog.put("oldValue", oldValue);
            objectLog.put("newValue", newValue);
            // The log is filed under the ticket id, so each ticket's history can be read
            // separately.
            ObjectLogHelper.addLog("objectLog", deliveryTicket.getId(), "ObjLogType_deliveryTicket_update",
                    objectLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject freezeDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception {
        if (ids == null || ids.size() == 0) {
            // Status "-1" is used across these methods for a null or empty id list.
            return setResultInfo("-1", "提货券不存在");
        }
        List<DeliveryTicket> deliveryTickets = getDeliveryTicketByIds(ids);
        StringBuffer msgBuffer = new StringBuffer();
        try {

            // Passes only when no ticket is frozen yet; a single frozen ticket rejects the whole
            // batch with "-2" before any change.
            boolean isOk = checkUnanimous(deliveryTickets, "1", "frozen");
            if (!isOk) {
                return setResultInfo("-2", "提货券已被冻结过");
            }
            for (DeliveryTicket deliveryTicket : deliveryTickets) {
                // Invalid tickets are skipped rather than failing the batch; their numbers are
                // collected into the message that comes back with status "0".
                if ("1".equals(deliveryTicket.getInvalid())) {
                    msgBuffer.append("卡号:" + deliveryTicket.getTicketNumber() + "已作废,不能修改\n");
                } else {
                    deliveryTicket.setFrozen("1");
                    deliveryTicket.setModifyUserId(operatorId);
                    deliveryTicket.setFrozenTime(new Date());
                    deliveryTicket.setFrozenUserId(operatorId);
                    // Saving also moves the ticket to the "N" usable list, since its frozen flag
                    // is no longer "0".
                    updateDeliveryTicket(deliveryTicket);
                    addToLogs(deliveryTicket, "未冻结", "已冻结", reason);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return setResultInfo("-3", "出现异常");
        } finally {
            // Runs on every exit after the ids check, including the "-2" and "-3" returns, so the
            // locks taken in checkUnanimous are released. The list holds the reloaded tickets,
            // whose ids match those locked.
            if (deliveryTickets != null) {
                for (DeliveryTicket deliveryTicket : deliveryTickets) {
                    getLock().Unlock(deliveryTicket.getId());
                }
            }
        }
        // Status "0" with an empty message means every ticket was frozen; otherwise the message
        // lists the invalid ones that were skipped.
        return setResultInfo("0", msgBuffer.toString());
    }

    @Override
    public JSONObject unFreezeDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception {
        if (ids == null || ids.size() == 0) {
            return setResultInfo("-1", "提货券不存在");
        }
        StringBuffer msgBuffer = new StringBuffer();
        List<DeliveryTicket> deliveryTickets = getDeliveryTicketByIds(ids);
        try {
            // Passes only when no ticket is already unfrozen ("0"), mirroring the freeze check.
            boolean isOk = checkUnanimous(deliveryTickets, "0", "frozen");
            if (!isOk) {
                return setResultInfo("-2", "提货券已被解冻过");
            }
            for (DeliveryTicket deliveryTicket : deliveryTickets) {
                if ("1".equals(deliveryTicket.getInvalid())) {
                    msgBuffer.append("卡号:" + deliveryTicket.getTicketNumber() + "已作废,不能修改\n");
                } else {
                    // Unfreezing overwrites frozenTime and frozenUserId with this operation's time
                    // and operator rather than clearing them.
                    deliveryTicket.setFrozen("0");
                    deliveryTicket.setModifyUserId(operatorId);
                    deliveryTicket.setFrozenTime(new Date());
                    deliveryTicket.setFrozenUserId(operatorId);
                    // A ticket whose other flags are all "0" returns to the "Y" list through this
                    // save.
                    updateDeliveryTicket(deliveryTicket);
                    addToLogs(deliveryTicket, "已冻结", "未冻结", reason);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return setResultInfo("-3", "出现异常");
        } finally {
            if (deliveryTickets != null) {
                for (DeliveryTicket deliveryTicket : deliveryTickets) {
                    getLock().Unlock(deliveryTicket.getId());
                }
            }
        }
        return setResultInfo("0", msgBuffer.toString());
    }

    @Override
    public JSONObject activatedDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception {
        if (ids == null || ids.size() == 0) {
            return setResultInfo("-1", "提货券不存在");
        }
        String activated = "";
        StringBuffer msgBuffer = new StringBuffer();
        List<DeliveryTicket> deliveryTickets = getDeliveryTicketByIds(ids);
        for (DeliveryTicket deliveryTicket : deliveryTickets) {
            activated = deliveryTicket.getActivated();
            // Already active tickets are skipped silently, so repeating the call is harmless and
            // still returns "0".
            if ("1".equals(activated)) {
                continue;
            }
            if ("1".equals(deliveryTicket.getInvalid())) {
                msgBuffer.append("卡号:" + deliveryTicket.getTicketNumber() + "已作废,不能修改\n");
            } else {
                deliveryTicket.setActivated("1");
                deliveryTicket.setActivatedTime(new Date());
                deliveryTicket.setActivatedUserId(operatorId);
                deliveryTicket.setModifyUserId(operatorId);
                // Activation is not one of the flags ticketDispatchToAbleUseList tests, so this
                // save leaves the ticket's Y/N placement as it was.
                updateDeliveryTicket(deliveryTicket);
                addToLogs(deliveryTicket, "未激活", "已激活", reason);
            }
        }
        return setResultInfo("0", msgBuffer.toString());
    }

    @Override
    public JSONObject invalidDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception {
        if (ids == null || ids.size() == 0) {
            return setResultInfo("-1", "提货券不存在");
        }
        List<DeliveryTicket> deliveryTickets = getDeliveryTicketByIds(ids);
        try {
            // Any ticket already invalid rejects the whole batch.
            boolean isOk = checkUnanimous(deliveryTickets, "1", "isInvalid");
            if (!isOk) {
                return setResultInfo("-2", "提货券已被作废过");
            }
            for (DeliveryTicket deliveryTicket : deliveryTickets) {
                // Unlike freezing, every ticket in the batch is changed; there is no per-ticket
                // skip.
                deliveryTicket.setInvalid("1");
                deliveryTicket.setModifyUserId(operatorId);
                updateDeliveryTicket(deliveryTicket);
                addToLogs(deliveryTicket, "未作废", "已作废", reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return setResultInfo("-3", "出现异常");
        } finally {
            if (deliveryTickets != null) {
                for (DeliveryTicket deliveryTicket : deliveryTickets) {
                    getLock().Unlock(deliveryTicket.getId());
                }
            }
        }
        return setResultInfo("0", "");
    }

    @Override
    public JSONObject unInvalidDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception {
        if (ids == null || ids.size() == 0) {
            return setResultInfo("-1", "提货券不存在");
        }
        List<DeliveryTicket> deliveryTickets = getDeliveryTicketByIds(ids);
        try {
            // Passes only when no ticket is already valid ("0").
            boolean isOk = checkUnanimous(deliveryTickets, "0", "isInvalid");
            if (!isOk) {
                return setResultInfo("-2", "提货券不存在");
            }
            for (DeliveryTicket deliveryTicket : deliveryTickets) {
                deliveryTicket.setInvalid("0");
                deliveryTicket.setModifyUserId(operatorId);
                // Clearing the flag can move the ticket back to the "Y" list if its other four
                // tested flags are "0".
                updateDeliveryTicket(deliveryTicket);
                addToLogs(deliveryTicket, "已作废", "未作废", reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return setResultInfo("-3", "出现异常");
        } finally {
            if (deliveryTickets != null) {
                for (DeliveryTicket deliveryTicket : deliveryTickets) {
                    getLock().Unlock(deliveryTicket.getId());
                }
            }
        }
        return setResultInfo("0", "");
    }

    @Override
    public JSONObject returnStatusDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception {
        if (ids == null || ids.size() == 0) {
            return setResultInfo("-1", "提货券不存在");
        }
        List<DeliveryTicket> deliveryTickets = getDeliveryTicketByIds(ids);
        try {
            // Any ticket already returned rejects the batch.
            boolean isOk = checkUnanimous(deliveryTickets, "1", "returnStatus");
            if (!isOk) {
                return setResultInfo("-2", "提货券已被回券过");
            }
            for (DeliveryTicket deliveryTicket : deliveryTickets) {
                deliveryTicket.setReturnStatus("1");
                // Records when the ticket was returned; unReturnStatusDeliveryTicket overwrites
                // this field with its own time rather than clearing it.
                deliveryTicket.setReturnStatusTime(new Date());
                deliveryTicket.setModifyUserId(operatorId);
                updateDeliveryTicket(deliveryTicket);
                addToLogs(deliveryTicket, "未回券", "已回券", reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return setResultInfo("-3", "出现异常");
        } finally {
            if (deliveryTickets != null) {
                for (DeliveryTicket deliveryTicket : deliveryTickets) {
                    getLock().Unlock(deliveryTicket.getId());
                }
            }
        }
        return setResultInfo("0", "");
    }

    @Override
    public JSONObject unReturnStatusDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception {
        if (ids == null || ids.size() == 0) {
            return setResultInfo("-1", "提货券不存在");
        }
        List<DeliveryTicket> deliveryTickets = getDeliveryTicketByIds(ids);
        try {
            // Passes only when no ticket already has returnStatus "0".
            boolean isOk = checkUnanimous(deliveryTickets, "0", "returnStatus");
            if (!isOk) {
                return setResultInfo("-2", "提货券已被回券过");
            }
            for (DeliveryTicket deliveryTicket : deliveryTickets) {
                deliveryTicket.setReturnStatus("0");
                deliveryTicket.setReturnStatusTime(new Date());
                deliveryTicket.setModifyUserId(operatorId);
                updateDeliveryTicket(deliveryTicket);
                addToLogs(deliveryTicket, "已回券", "未回券", reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return setResultInfo("-3", "出现异常");
        } finally {
            if (deliveryTickets != null) {
                for (DeliveryTicket deliveryTicket : deliveryTickets) {
                    getLock().Unlock(deliveryTicket.getId());
                }
            }
        }
        return setResultInfo("0", "");
    }

    @Override
    public JSONObject initStatusDeliveryTicket(List<String> ids, String operatorId, String reason)
            throws Exception {
        if (ids == null || ids.size() == 0) {
            return setResultInfo("-1", "提货券不存在");
        }
        StringBuffer msgBuffer = new StringBuffer();
        List<DeliveryTicket> deliveryTickets = getDeliveryTicketByIds(ids);
        try {
            // Uses the same ordering as checkUnanimous, so this method and the status methods take
            // overlapping locks in one order.
            Collections.sort(deliveryTickets, new DeliveryTicketComparator());
            for (DeliveryTicket deliveryTicket : deliveryTickets) {
                getLock().Lock(deliveryTicket.getId());
            }

            StringBuffer buffer = new StringBuffer();
            for (DeliveryTicket deliveryTicket : deliveryTickets) {
                // One buffer is reused across tickets, so it is emptied before each ticket's
                // old-state text is built.
                buffer.delete(0, buffer.length());
                String frozen = deliveryTicket.getFrozen();
                String activated = deliveryTicket.getActivated();
                String returnStatus = deliveryTicket.getReturnStatus();
                String isInvalid = deliveryTicket.getInvalid();
                String isDelivery = deliveryTicket.getDelivery();
                String isExchange = deliveryTicket.getExchange();
                String distribution = deliveryTicket.getDistribution();
                // Tickets already at "0" everywhere are left untouched and get no log entry. A
                // ticket with any null flag does not match, because "0".equals(null) is false, so
                // it is reset.
                if ("0".equals(activated) && "0".equals(frozen) && "0".equals(returnStatus) && "0".equals(isInvalid)
                        && "0".equals(isDelivery) && "0".equals(isExchange) && "0".equals(distribution)) {
                    continue;
                }
                // Invalid tickets are never reset here; they are reported in the message, and the
                // batch continues.
                if ("1".equals(deliveryTicket.getInvalid())) {
                    msgBuffer.append("卡号:" + deliveryTicket.getTicketNumber() + "已作废,不能修改\n");
                    continue;
                }
                deliveryTicket.setFrozen("0");
                deliveryTicket.setActivated("0");
                deliveryTicket.setReturnStatus("0");
                deliveryTicket.setInvalid("0");
                deliveryTicket.setExchange("0");
                deliveryTicket.setDelivery("0");
                deliveryTicket.setDistribution("0");
                deliveryTicket.setDistributionTime(null);
                deliveryTicket.setExchangeTime(null);
                deliveryTicket.setActivatedTime(null);
                deliveryTicket.setFrozenTime(null);
                deliveryTicket.setReturnStatusTime(null);
                // User ids are blanked to empty strings, while the times are set to null.
                deliveryTicket.setActivatedUserId("");
                deliveryTicket.setFrozenUserId("");

                buffer.append("状态:");
                // The old values are read before the setters above ran, so the log records the
                // pre-reset state. For example, frozen "1" and activated "1" give
                // "状态:已冻结,已激活,未回券,...".
                buffer.append("1".equals(frozen) ? "已冻结" : "未冻结").append(",");
                buffer.append("1".equals(activated) ? "已激活" : "未激活").append(",");
                buffer.append("1".equals(returnStatus) ? "已回券" : "未回券").append(",");
                buffer.append("1".equals(isInvalid) ? "已作废" : "未作废");
                buffer.append("1".equals(isExchange) ? "已兑换" : "未兑换");
                buffer.append("1".equals(isDelivery) ? "已发货" : "未发货");
                buffer.append("1".equals(distribution) ? "已分配" : "未分配");

                // With all five tested flags now "0", this save places the ticket in the "Y" list.
                updateDeliveryTicket(deliveryTicket);
                addToLogs(deliveryTicket, buffer.toString(), "未激活,未冻结,未作废,未回券,未兑换,未发货,未分配", reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return setResultInfo("-3", "出现异常");
        } finally {
            if (deliveryTickets != null) {
                for (DeliveryTicket deliveryTicket : deliveryTickets) {
                    getLock().Unlock(deliveryTicket.getId());
                }
            }
        }
        return setResultInfo("0", msgBuffer.toString());
    }

    @Override
    public String resetDeliveryTicketPwd(String newPwd, List<String> ids, String operatorId, String reason)
            throws Exception {
        // Returns plain status strings instead of JSON: "-1" for no ids or a blank password, and
        // "0" otherwise.
        if (ids == null || ids.size() == 0) {
            return "-1";
        }
        if (StringUtils.isBlank(newPwd)) {
            return "-1";
        }
        String ran = "";
        String passran = "";
        String passwordsha = "";
        List<DeliveryTicket> deliveryTickets = getDeliveryTicketByIds(ids);
        // No locking is done, and tickets that could not be loaded are silently skipped.
        for (DeliveryTicket deliveryTicket : deliveryTickets) {
            // Each ticket gets its own salt, the string form of a random double. Two tickets given
            // the same password therefore store different hashes.
            ran = String.valueOf(PWD_RANDOM.nextDouble());
            passran = newPwd + ran;
            // The hash is taken over password followed by salt. For example, password "abc" with
            // salt "0.5" hashes "abc0.5", so a later check must rebuild the same concatenation
            // using the stored pwdRandom.
            passwordsha = DigestUtil.digestString(passran, "SHA");
            deliveryTicket.setPwdRandom(ran);
            deliveryTicket.setPwdHash(passwordsha);
            deliveryTicket.setModifyUserId(operatorId);
            updateDeliveryTicket(deliveryTicket);
            // Old and new values are logged as empty strings, so neither the password nor its hash
            // reaches the log.
            addToLogs(deliveryTicket, "", "", reason);
        }
        return "0";
    }

    @Override
    public JSONObject deliveryDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception {
        if (ids == null || ids.size() == 0) {
            return setResultInfo("-1", "提货券不存在");
        }
        List<DeliveryTicket> deliveryTickets = getDeliveryTicketByIds(ids);
        try {
            // Any ticket already delivered rejects the batch.
            boolean isOk = checkUnanimous(deliveryTickets, "1", "delivery");
            if (!isOk) {
                return setResultInfo("-2", "提货券已被发货过");
            }
            for (DeliveryTicket deliveryTicket : deliveryTickets) {
                deliveryTicket.setDelivery("1");
                deliveryTicket.setModifyUserId(operatorId);
                // A delivered ticket fails the usable test and moves to the "N" list on save.
                updateDeliveryTicket(deliveryTicket);
                addToLogs(deliveryTicket, "未发货", "已发货", reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return setResultInfo("-3", "出现异常");
        } finally {
            if (deliveryTickets != null) {
                for (DeliveryTicket deliveryTicket : deliveryTickets) {
                    getLock().Unlock(deliveryTicket.getId());
                }
            }
        }
        return setResultInfo("0", "");
    }

    @Override
    public JSONObject unDeliveryDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception {
        if (ids == null || ids.size() == 0) {
            return setResultInfo("-1", "提货券不存在");
        }
        List<DeliveryTicket> deliveryTickets = getDeliveryTicketByIds(ids);
        try {
            // Passes only when no ticket already has delivery "0".
            boolean isOk = checkUnanimous(deliveryTickets, "0", "delivery");
            if (!isOk) {
                return setResultInfo("-2", "提货券已被取消发货过");
            }
            for (DeliveryTicket deliveryTicket : deliveryTickets) {
                deliveryTicket.setDelivery("0");
                deliveryTicket.setModifyUserId(operatorId);
                updateDeliveryTicket(deliveryTicket);
                addToLogs(deliveryTicket, "已发货", "未发货", reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return setResultInfo("-3", "出现异常");
        } finally {
            if (deliveryTickets != null) {
                for (DeliveryTicket deliveryTicket : deliveryTickets) {
                    getLock().Unlock(deliveryTicket.getId());
                }
            }
        }
        return setResultInfo("0", "");
    }

    @Override
    public JSONObject exchangeDeliveryTicket(List<String> ids, String operatorId, String reason, boolean isInvalid)
            throws Exception {
        if (ids == null || ids.size() == 0) {
            return setResultInfo("-1", "提货券不存在");
        }
        List<DeliveryTicket> deliveryTickets = getDeliveryTicketByIds(ids);
        try {
            // Any ticket already exchanged rejects the batch with "-2".
            boolean isOk = checkUnanimous(deliveryTickets, "1", "exchange");
            if (!isOk) {
                return setResultInfo("-2", "提货券已被兑换过");
            }
            for (DeliveryTicket deliveryTicket : deliveryTickets) {
                deliveryTicket.setExchange("1");
                deliveryTicket.setExchangeTime(new Date());
                // When the flag is set, the exchange also invalidates the ticket in the same save,
                // so it never needs a separate invalidDeliveryTicket call.
                if (isInvalid) {
                    deliveryTicket.setInvalid("1");
                }
                deliveryTicket.setModifyUserId(operatorId);
                updateDeliveryTicket(deliveryTicket);
                addToLogs(deliveryTicket, "未兑换", "已兑换", reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return setResultInfo("-3", "出现异常");
        } finally {
            if (deliveryTickets != null) {
                for (DeliveryTicket deliveryTicket : deliveryTickets) {
                    getLock().Unlock(deliveryTicket.getId());
                }
            }
        }
        return setResultInfo("0", "");
    }

    @Override
    public JSONObject unExchangeDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception {
        if (ids == null || ids.size() == 0) {
            return setResultInfo("-1", "提货券不存在");
        }
        List<DeliveryTicket> deliveryTickets = getDeliveryTicketByIds(ids);
        try {
            // Passes only when no ticket already has exchange "0".
            boolean isOk = checkUnanimous(deliveryTickets, "0", "exchange");
            if (!isOk) {
                return setResultInfo("-2", "提货券已被取消兑换过");
            }
            for (DeliveryTicket deliveryTicket : deliveryTickets) {
                deliveryTicket.setExchange("0");
                // Clears the exchange time, while the invalid flag an exchange may have set stays
                // as it was.
                deliveryTicket.setExchangeTime(null);
                deliveryTicket.setModifyUserId(operatorId);
                updateDeliveryTicket(deliveryTicket);
                addToLogs(deliveryTicket, "已兑换", "取消兑换", reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return setResultInfo("-3", "出现异常");
        } finally {
            if (deliveryTickets != null) {
                for (DeliveryTicket deliveryTicket : deliveryTickets) {
                    getLock().Unlock(deliveryTicket.getId());
                }
            }
        }
        return setResultInfo("0", "");
    }

    @Override
    public JSONObject distributionDeliveryTicket(List<String> ids, String operatorId, String reason) throws Exception {
        if (ids == null || ids.size() == 0) {
            return setResultInfo("-1", "提货券不存在");
        }
        List<DeliveryTicket> deliveryTickets = getDeliveryTicketByIds(ids);
        try {
            // Any ticket already distributed rejects the batch.
            boolean isOk = checkUnanimous(deliveryTickets, "1", "distribution");
            if (!isOk) {
                return setResultInfo("-2", "提货券已被分配过");
            }
            for (DeliveryTicket deliveryTicket : deliveryTickets) {
                deliveryTicket.setDistribution("1");
                deliveryTicket.setDistributionTime(new Date());
                deliveryTicket.setModifyUserId(operatorId);
                updateDeliveryTicket(deliveryTicket);
                addToLogs(deliveryTicket, "未分配", "已分配", reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return setResultInfo("-3", "出现异常");
        } finally {
            if (deliveryTickets != null) {
                for (DeliveryTicket deliveryTicket : deliveryTickets) {
                    getLock().Unlock(deliveryTicket.getId());
                }
            }
        }
        return setResultInfo("0", "");
    }

    @Override
    public JSONObject unDistributionDeliveryTicket(List<String> ids, String operatorId, String reason)
            throws Exception {
        if (ids == null || ids.size() == 0) {
            return setResultInfo("-1", "提货券不存在");
        }
        List<DeliveryTicket> deliveryTickets = getDeliveryTicketByIds(ids);
        try {
            // Passes only when no ticket already has distribution "0".
            boolean isOk = checkUnanimous(deliveryTickets, "0", "distribution");
            if (!isOk) {
                return setResultInfo("-2", "提货券已被取消分配过");
            }
            for (DeliveryTicket deliveryTicket : deliveryTickets) {
                deliveryTicket.setDistribution("0");
                // Clears the distribution time; the save may return the ticket to the "Y" list.
                deliveryTicket.setDistributionTime(null);
                deliveryTicket.setModifyUserId(operatorId);
                updateDeliveryTicket(deliveryTicket);
                addToLogs(deliveryTicket, "已分配", "取消分配", reason);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return setResultInfo("-3", "出现异常");
        } finally {
            if (deliveryTickets != null) {
                for (DeliveryTicket deliveryTicket : deliveryTickets) {
                    getLock().Unlock(deliveryTicket.getId());
                }
            }
        }
        return setResultInfo("0", "");
    }

    @Override
    public ISortList getSalesTicketList(String objId) throws Exception {
        // Per-object list named objId plus "_AllTicketList", filled by addToSalesTicketList.
        String listName = objId + "_AllTicketList";
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public void addToSalesTicketList(String objId, String ticketId) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(ticketId);
        // The sort key is the current time in whole seconds, built in the same form as the batch
        // list's creation-time key.
        sobj.setKey(CommonTools.getComparableString(System.currentTimeMillis() / 1000L, 10));
        getSalesTicketList(objId).add(sobj);
    }

    @Override
    public String modifyTicketEffectedTime(List<String> ids, String beginTime, String endTime, String operatorId,
                                           String reason) throws Exception {
        // Returns plain status strings: "-1" for no ids or a blank bound, "0" otherwise.
        if (ids == null || ids.size() == 0) {
            return "-1";
        }
        if ((StringUtils.isBlank(beginTime)) || (StringUtils.isBlank(endTime))) {
            return "-1";
        }
        // Both bounds are epoch-millisecond strings. A non-numeric value throws
        // NumberFormatException out of the method before any ticket is touched. For example, "0"
        // and "86400000" set a span of one day.
        long l_beginTime = Long.parseLong(beginTime);
        long l_endTime = Long.parseLong(endTime);
        String oldBeginTime = "";
        String oldEndTime = "";
        String newTime = "";
        List<DeliveryTicket> deliveryTickets = getDeliveryTicketByIds(ids);
        for (DeliveryTicket deliveryTicket : deliveryTickets) {
            oldBeginTime = DateUtil.getLongDate(deliveryTicket.getEffectiveBegin());
            oldEndTime = DateUtil.getLongDate(deliveryTicket.getEffectiveEnd());
            // The variable now holds the whole old range, "begin至end", which is logged as the old
            // value.
            oldBeginTime = oldBeginTime + "至" + oldEndTime;
            deliveryTicket.setEffectiveBegin(new Date(l_beginTime));
            deliveryTicket.setEffectiveEnd(new Date(l_endTime));
            deliveryTicket.setModifyUserId(operatorId);
            // Every ticket receives the same new range, so the new-value text is the same on each
            // pass.
            newTime = DateUtil.getLongDate(new Date(l_beginTime)) + "至" + DateUtil.getLongDate(new Date(l_endTime));
            updateDeliveryTicket(deliveryTicket);
            addToLogs(deliveryTicket, oldBeginTime, newTime, reason);
        }
        return "0";
    }

    @Override
    public ISortList getTicketAbleUseList(String ticketBatchId, String status) throws Exception {
        // List names combine batch id and status. This file uses only "Y" (usable) and "N" (not
        // usable); for example, batch "b1" with "Y" gives "b1_Y_AbleUseTicketList".
        String listName = ticketBatchId + "_" + status + "_AbleUseTicketList";
        return pigeon.getListFactory().getList(listName, true);
    }

    private void addToTicketAbleUseList(String ticketBatchId, String objId, String status) throws Exception {
        ISortList iSortList = getTicketAbleUseList(ticketBatchId, status);
        // Skipping ids that are already present keeps the list free of duplicates, so calling this
        // repeatedly on each update is harmless.
        SortListObject sObj1 = iSortList.getSortListObject(objId);
        if (sObj1 != null) {
            return;
        }
        SortListObject sobj = new SortListObject();
        sobj.setObjid(objId);
        // The key is the ticket id itself, so lookups by objId work through getSortListObject.
        sobj.setKey(objId);
        iSortList.add(sobj);
    }

    private void removeFormTicketAbleUseList(String ticketBatchId, String objId, String status) throws Exception {
        ISortList iSortList = getTicketAbleUseList(ticketBatchId, status);
        // Removing an absent id does nothing.
        SortListObject sObj1 = iSortList.getSortListObject(objId);
        if (sObj1 != null) {
            iSortList.delete(sObj1);
        }
    }

    /**
     * Puts the ticket in exactly one of the batch's Y and N lists: it is added to one and removed
     * from the other. Activation and return status play no part in the choice.
     */
    public void ticketDispatchToAbleUseList(DeliveryTicket deliveryTicket) throws Exception {
        // A null flag fails its "0" test. For example, a ticket with frozen "1" lands in "N" and
        // leaves "Y", and unfreezing it moves it back if the other four flags are "0".
        if ("0".equals(deliveryTicket.getInvalid()) && "0".equals(deliveryTicket.getFrozen())
                && "0".equals(deliveryTicket.getDistribution()) && "0".equals(deliveryTicket.getDelivery())
                && "0".equals(deliveryTicket.getExchange())) {
            addToTicketAbleUseList(deliveryTicket.getTicketBatchId(), deliveryTicket.getId(), "Y");
            removeFormTicketAbleUseList(deliveryTicket.getTicketBatchId(), deliveryTicket.getId(), "N");
        } else {
            addToTicketAbleUseList(deliveryTicket.getTicketBatchId(), deliveryTicket.getId(), "N");
            removeFormTicketAbleUseList(deliveryTicket.getTicketBatchId(), deliveryTicket.getId(), "Y");
        }
    }

    ISortList getTicketNumberUniqueList(String objType) throws Exception {
        // One list of ticket numbers per object type, shared by all batches of that type.
        String listName = objType + "_ticketNumberUnique";
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * Both the object and the key are the ticket number, which is what checkTicketNumberUnique
     * looks up.
     */
    void addToTicketNumberList(String objType, String ticketNumber) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(ticketNumber);
        sobj.setKey(ticketNumber);
        getTicketNumberUniqueList(objType).add(sobj);
    }

    /**
     * Reads the stored "interObjTypes" object and turns any failure into an unchecked exception.
     */
    public JSONObject getInterObjTypes() {
        try {
            return CommonTools.getObject("interObjTypes", pigeon.getFlexObjectFactory());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public JSONObject getInterObjTypeById(String objId) throws Exception {
        JSONObject types = getInterObjTypes();
        // Null comes back when no types are stored or the id is blank.
        if (types == null || (StringUtils.isBlank(objId))) {
            return null;
        }
        // Copying the entries into a TreeMap makes the scan run in key order, so if two entries
        // share an "id" the one with the smaller key is returned.
        TreeMap treeMap = new TreeMap(types.getObjectMap());
        Iterator it = treeMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            JSONObject value = (JSONObject) entry.getValue();
            if (objId.equals(value.optString("id"))) {
                return value;
            }
        }
        return null;
    }

    @Override
    public boolean checkTicketNumberUnique(String objType, String ticketNumber) throws Exception {
        // Returns true when the number is already recorded for the type and false when it is not
        // yet present.
        ISortList iSortList = getTicketNumberUniqueList(objType);
        SortListObject sObj1 = iSortList.getSortListObject(ticketNumber);
        if (sObj1 == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void saveRandomNumber(String objType, String key, String number) throws Exception {
        // The same id scheme as getRandomNumber98to99, so a save and a later read with the same
        // objType and key meet at one entry.
        String id = objType + "_" + key + "_randomNumber";
        pigeon.getFlexObjectFactory().saveContent(id, number);
    }

    @Override
    public String getRandomNumber98to99(String objType, String key) throws Exception {
        String id = objType + "_" + key + "_randomNumber";
        // Reads back the content saved by saveRandomNumber under the matching objType and key.
        return pigeon.getFlexObjectFactory().getContent(id);
    }

    /**
     * Builds the {status, msg} reply used by all the JSON-returning status methods.
     */
    private JSONObject setResultInfo(String status, String msg) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("status", status);
        jResult.put("msg", msg);
        return jResult;
    }
}
