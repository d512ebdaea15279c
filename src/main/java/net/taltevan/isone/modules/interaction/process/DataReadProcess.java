/*
 * Process step that asks an injected DataReadManager to read data. execute does nothing when no
 * manager is set, and it prints and swallows any exception, so the caller never sees a failure.
 */
package net.taltevan.isone.modules.interaction.process;

import net.taltevan.isone.modules.interaction.reader.DataReadManager;

/**
 * 读取数据的处理程序.
 */
public class DataReadProcess implements IProcess {

    private DataReadManager readManager;


    @Override
    public void execute() throws Exception {
        try {
            if (readManager != null) {
                readManager.readData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DataReadManager getReadManager() {
        return readManager;
    }

    public void setReadManager(DataReadManager readManager) {
        this.readManager = readManager;
    }

}
