package net.taltevan.isone.modules.deliveryticket.service;

import org.json.JSONObject;

/**
 * Builds ticket numbers from an organisation prefix, a type coding and a random part, and checks
 * whether a number already exists.
 */
public interface IGenerateTicketNumberRule {

    /**
     * 生成ticketNumber
     *
     * @param pOrgPrefix          机构代码
     * @param pTicketTypeCoding   提货券类型代码
     * @param pRandomPart         随机部分 (注意：pOrgPrefix,pTicketTypeCoding和pRandomPart合起来构成券编码，最好不要相同)
     * @return
     * @throws Exception
     */
    String generateCardNumber(String pOrgPrefix, String pTicketTypeCoding, JSONObject pRandomPart) throws Exception;

    /**
     * ticketNumber是否已经存在
     * @param ticketNumber
     * @return
     * @throws Exception
     */
    boolean isExist(String ticketNumber) throws Exception;
}
