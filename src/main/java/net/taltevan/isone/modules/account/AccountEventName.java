/*
 * Defines the account event names; each constant supplies its own readable description through
 * getDesc.
 */
package net.taltevan.isone.modules.account;

public enum AccountEventName {
    // 各种帐户的事件，如果有新的事件应加到这里进行定义
    /**
     * accountUpdate_event：帐户充值更新事件
     */
    accountUpdate_event() {
        public String getDesc() {
           return "帐户充值更新事件";
        }
    },
    ;

    public abstract String getDesc();
}
