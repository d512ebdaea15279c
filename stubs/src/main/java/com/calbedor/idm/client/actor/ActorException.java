/* Stand-in for the IDM single sign-on client (not served by any registry): a sign-in service, not rebuilt; only the members this project uses. */
package com.calbedor.idm.client.actor;

public class ActorException extends Exception {
    public ActorException() {
    }

    public ActorException(String message) {
        super(message);
    }
}
