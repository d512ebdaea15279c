package net.taltevan.isone.commons;

import java.io.IOException;

/**
 * Runs an external command line (split at spaces, no shell) and waits for it.
 */
public class RunTimeUtil {

    /** The exit value of the command; its output and error output are dropped. */
    public static int run(String command) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(command.trim().split("\\s+"));
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        return pb.start().waitFor();
    }
}
