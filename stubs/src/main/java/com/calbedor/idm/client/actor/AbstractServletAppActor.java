/* Stand-in for the IDM single sign-on client (not served by any registry): a sign-in service, not rebuilt; only the members this project uses. */
package com.calbedor.idm.client.actor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** What an application implements so that the sign-on client can log its users in and out and keep them in step. */
public abstract class AbstractServletAppActor {
    public abstract boolean checkLocalLogin(HttpServletRequest request) throws ActorException;

    public abstract String getSessionId(HttpServletRequest request, HttpServletResponse response, boolean create) throws ActorException;

    public abstract boolean useStandardHttpSession();

    public abstract void loadAnonymous(HttpServletRequest request) throws ActorException;

    public abstract void loadLoginUser(HttpServletRequest request, HttpServletResponse response, SSOUser user) throws ActorException;

    public abstract void logout(HttpServletRequest request, HttpServletResponse response) throws ActorException;

    public abstract boolean userExist(SSOUser user) throws ActorException;

    public abstract boolean removeUser(SSOUser user, HttpServletRequest request) throws ActorException;

    public abstract boolean updateUser(SSOUser user, HttpServletRequest request) throws ActorException;

    public abstract boolean addUser(SSOUser user, HttpServletRequest request) throws ActorException;

    public abstract String extractUserPwd(HttpServletRequest request) throws ActorException;

    public abstract String extractUserName(HttpServletRequest request) throws ActorException;
}
