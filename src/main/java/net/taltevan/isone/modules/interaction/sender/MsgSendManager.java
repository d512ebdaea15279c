/*
 * Routes sending to the IMsgSendPolicy registered for a business type. Both send methods first
 * rebuild the objType-to-policy map from the injected policy list. The one-argument method runs
 * the single matching policy and lets its exceptions reach the caller. The no-argument method runs
 * every mapped policy in turn, printing and skipping any that throws so the rest still run.
 */
package net.taltevan.isone.modules.interaction.sender;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 消息发送管理器
 *
 *
 */
public class MsgSendManager {

    private List<IMsgSendPolicy> msgSendPolicys;//实现类

    /**
     * Rebuilt on each send call. When two policies share an objType, the one later in the list
     * replaces the earlier one.
     */
    private Map<String, IMsgSendPolicy> objType2PolicyMap;

    private boolean deleteSendedMsg; //是否删除已发送的消息

    //根据业务类型发送消息
    public void sendMsg(String objType) throws Exception {
        this.register();
        IMsgSendPolicy msgSendPolicy = objType2PolicyMap.get(objType);
        if (msgSendPolicy == null) {
            throw new Exception("没有该消息的发送配置");
        }
        msgSendPolicy.sendMsg();
    }

    public void sendMsg() throws Exception {
        this.register();
        // Iteration follows HashMap order, so policies run in no fixed sequence.
        Iterator iterator = objType2PolicyMap.keySet().iterator();
        while(iterator.hasNext()){
            String objType=iterator.next().toString();
            IMsgSendPolicy msgSendPolicy = objType2PolicyMap.get(objType);
            if (msgSendPolicy != null) {
                try {
                    msgSendPolicy.sendMsg();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void register() {
        // With a null or empty list, the map built by an earlier call, if any, is kept as it was.
        if (msgSendPolicys != null && msgSendPolicys.size() > 0) {
            objType2PolicyMap = new HashMap<String, IMsgSendPolicy>();
            for (IMsgSendPolicy msgSendPolicy : msgSendPolicys) {
                objType2PolicyMap.put(msgSendPolicy.getObjType(), msgSendPolicy);
            }
        }
    }

    public List<IMsgSendPolicy> getMsgSendPolicys() {
        return msgSendPolicys;
    }

    public void setMsgSendPolicys(List<IMsgSendPolicy> msgSendPolicys) {
        this.msgSendPolicys = msgSendPolicys;
    }

    public boolean isDeleteSendedMsg() {
        return deleteSendedMsg;
    }

    public void setDeleteSendedMsg(boolean deleteSendedMsg) {
        this.deleteSendedMsg = deleteSendedMsg;
    }

}
