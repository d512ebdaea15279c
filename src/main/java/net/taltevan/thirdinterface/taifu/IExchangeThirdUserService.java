/*
 * Declares lookups of offline users and updates to a user's downline-member flag.
 */
package net.taltevan.thirdinterface.taifu;

import java.util.List;

/**
 * 第三方用户信息接口SERVICE
 */
public interface IExchangeThirdUserService {

    public List<String> searchNoOnlineMember() throws Exception;

    public void updateUserIsDownMember(String userId,String userType,String chkType,String isDownMember) throws  Exception;

    public boolean checkIsDownLineMember(String userId) throws Exception;

}
