package net.taltevan.isone.modules.interaction.reader;

import java.util.List;

/**
 * 数据读取管理器: runs each configured reader in turn.
 */
public class DataReadManager {

    private List<IReader> readers;

    /**
     * A reader that fails is printed and skipped, so the others still run.
     */
    public void readData() throws Exception {
        if (readers == null) {
            return;
        }
        for (IReader reader : readers) {
            try {
                reader.readData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setReaders(List<IReader> readers) {
        this.readers = readers;
    }
}
