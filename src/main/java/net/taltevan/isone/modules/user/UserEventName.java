/*
 * Names user-process events, each constant giving its description through getDesc.
 */
package net.taltevan.isone.modules.user;

public enum UserEventName {
    userProcess_event() {
        @Override
        public String getDesc() {
            return "用户处理事件";
        }
    };

    public abstract String getDesc();
}
