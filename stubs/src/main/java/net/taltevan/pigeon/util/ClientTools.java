/* Stand-in for the maker's pigeon store (not served by any registry): running pigeon scripts (JavaScript, by Rhino), only the members this project calls. */
package net.taltevan.pigeon.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ClientTools {

    /** What a script sees as "ps20": the engine and the lists its messages go to. */
    public static class PigeonScript20 {
        private IPigeonEngine pigeon;
        private List<String> outMsgs;
        private List<String> errMsgs;

        public IPigeonEngine getPigeon() {
            return pigeon;
        }

        public void setPigeon(IPigeonEngine pigeon) {
            this.pigeon = pigeon;
        }

        public List<String> getOutMsgs() {
            return outMsgs;
        }

        public void setOutMsgs(List<String> outMsgs) {
            this.outMsgs = outMsgs;
        }

        public List<String> getErrMsgs() {
            return errMsgs;
        }

        public void setErrMsgs(List<String> errMsgs) {
            this.errMsgs = errMsgs;
        }
    }

    /**
     * Runs script with the non-null entries of extra and "ps20" as globals. A line
     * "//#import name" is replaced by the file of that name in the first of serverLibs (folders)
     * that holds it, once per file. What goes wrong is added to errs.
     */
    public static void executePigeonScript20(String script, List<String> errs, List serverLibs, IPigeonEngine pigeon, Map extra) {
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            PigeonScript20 ps20 = new PigeonScript20();
            ps20.setPigeon(pigeon);
            ps20.setOutMsgs(new ArrayList<String>());
            ps20.setErrMsgs(errs);
            ScriptableObject.putProperty(scope, "ps20", Context.javaToJS(ps20, scope));
            if (extra != null) {
                for (Object k : extra.keySet()) {
                    Object value = extra.get(k);
                    if (value != null) {
                        ScriptableObject.putProperty(scope, (String) k, Context.javaToJS(value, scope));
                    }
                }
            }
            StringBuilder source = new StringBuilder();
            expand(script, serverLibs, new ArrayList<String>(), source);
            cx.evaluateString(scope, source.toString(), "pigeonScript20", 1, null);
        } catch (Exception e) {
            errs.add(String.valueOf(e.getMessage()));
        } finally {
            Context.exit();
        }
    }

    private static void expand(String script, List serverLibs, List<String> done, StringBuilder out) throws IOException {
        for (String line : script.split("\n", -1)) {
            if (!line.startsWith("//#import")) {
                out.append(line).append('\n');
                continue;
            }
            String name = line.substring("//#import".length()).trim();
            for (Object lib : serverLibs == null ? new ArrayList() : serverLibs) {
                File f = new File((String) lib, name);
                if (f.isFile()) {
                    if (!done.contains(f.getCanonicalPath())) {
                        done.add(f.getCanonicalPath());
                        expand(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), serverLibs, done, out);
                    }
                    break;
                }
            }
        }
    }
}
