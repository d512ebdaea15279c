/*
 * A unit of scheduled work: getParams() is stored, and later fed to init() before exec().
 */
package net.taltevan.isone.modules.jobs;

public interface ITask {

    void init(String params) throws Exception;

    String getParams() throws Exception;

    void exec() throws Exception;
}
