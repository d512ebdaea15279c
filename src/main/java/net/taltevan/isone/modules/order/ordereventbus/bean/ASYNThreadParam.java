/*
 * Plain holder of three int sizes with getters and setters; each is 0 until set, and nothing here
 * checks that maxThreadNum is at least coreThreadNum or that any value is positive.
 */
package net.taltevan.isone.modules.order.ordereventbus.bean;

/**
 * Sizes of the thread pool that runs asynchronous order events.
 */
public class ASYNThreadParam {
    int coreThreadNum;
    int maxThreadNum;
    int threadKeepAliveTime;

    public int getCoreThreadNum() {
        return coreThreadNum;
    }

    public void setCoreThreadNum(int coreThreadNum) {
        this.coreThreadNum = coreThreadNum;
    }

    public int getMaxThreadNum() {
        return maxThreadNum;
    }

    public void setMaxThreadNum(int maxThreadNum) {
        this.maxThreadNum = maxThreadNum;
    }

    public int getThreadKeepAliveTime() {
        return threadKeepAliveTime;
    }

    public void setThreadKeepAliveTime(int threadKeepAliveTime) {
        this.threadKeepAliveTime = threadKeepAliveTime;
    }
}
