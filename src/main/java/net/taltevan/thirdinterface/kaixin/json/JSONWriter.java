package net.taltevan.thirdinterface.kaixin.json;

import java.io.Writer;

/**
 * The writer that JSONStringer builds on: the Writer it reads its text back from and the mode,
 * 'i' until a value is written ('d' once the outermost value is done). Nothing in the program
 * writes through it, so it has no writing calls.
 */
public class JSONWriter {
    protected char mode;
    protected Writer writer;

    public JSONWriter(Writer w) {
        this.mode = 'i';
        this.writer = w;
    }
}
