package net.taltevan.thirdinterface.Invitation;

/**
 * Windows Live delegated authentication, as far as the contacts import uses it: the consent a
 * user gave, which names the account (location ID) and carries the token that authorises the
 * requests made for it.
 */
public class WindowsLiveLogin {

    public static class ConsentToken {
        private final String delegationToken;
        private final String locationID;

        public ConsentToken(String delegationToken, String locationID) {
            this.delegationToken = delegationToken;
            this.locationID = locationID;
        }

        public String getDelegationToken() {
            return delegationToken;
        }

        public String getLocationID() {
            return locationID;
        }
    }
}
