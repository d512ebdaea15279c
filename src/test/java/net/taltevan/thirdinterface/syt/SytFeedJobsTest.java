/*
 * Checks that BuildEtaoSearchProcess writes product item files and taobao/FullIndex.xml under the
 * folder named by the 360GooddoctorSearchUrl setting, but only while Bulid360GooddoctorSearch is
 * "true". Each test adds a head_merchant product with a unique name, points the folder setting at
 * a fresh temp directory, runs the process and reads the files back. Because the switch is a
 * stored setting, each test sets it back to "false" in finally.
 */
package net.taltevan.thirdinterface.syt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.thirdinterface.syt.process.BuildEtaoSearchProcess;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The search-engine product feed the SYT integration writes to a local folder. */
public class SytFeedJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Getting the program context starts the program, so the engine services and settings are
        // ready; these tests need no partner server.
        ProgramContext.get();
    }

    // with the feed switched on, the platform's products are written as item files with a full index
    @Test
    public void etaoFeedListsPlatformProducts() throws Exception {
        // A new temp folder per test means files from another test or run cannot make the checks
        // pass.
        File folder = Files.createTempDirectory("etao").toFile();
        // nanoTime makes the name unique, so finding it in the item files proves this run's
        // product was written.
        String name = "feed" + System.nanoTime();
        JSONObject jProduct = new JSONObject().put("name", name).put("columnId", "c_product").put("merchantId", "head_merchant");
        IsoneModulesEngine.productService.addProduct(jProduct, "u_1", "c_product", "head_merchant");

        SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", "360GooddoctorSearchUrl", folder.getPath());
        // With the switch "false" the run writes no index, as the next assertion checks.
        SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", "Bulid360GooddoctorSearch", "false");
        BuildEtaoSearchProcess.run(new String[0]);
        assertFalse(new File(folder, "taobao/FullIndex.xml").exists());

        SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", "Bulid360GooddoctorSearch", "true");
        try {
            BuildEtaoSearchProcess.run(new String[0]);
        } finally {
            // The switch is reset even if the run throws, so other tests are not left with the
            // feed on.
            SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", "Bulid360GooddoctorSearch", "false");
        }
        assertTrue(new File(folder, "taobao/FullIndex.xml").exists());
        StringBuilder items = new StringBuilder();
        // listFiles returns null when taobao/item is missing, so the loop then throws and the test
        // fails instead of passing on empty text.
        File[] files = new File(folder, "taobao/item").listFiles();
        for (File f : files) {
            items.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        // On failure, the assertion message shows all the item text that was gathered.
        assertTrue(items.toString(), items.toString().contains(name));
    }

    // a product name with markup characters still gives item files that parse as XML, with the name as written
    @Test
    public void etaoFeedEscapesMarkupInNames() throws Exception {
        File folder = Files.createTempDirectory("etao").toFile();
        // The ampersand and angle brackets must be escaped in the XML; left raw, parsing the item
        // file below would throw.
        String name = "A&B <feed" + System.nanoTime() + ">";
        IsoneModulesEngine.productService.addProduct(new JSONObject().put("name", name).put("columnId", "c_product")
                .put("merchantId", "head_merchant"), "u_1", "c_product", "head_merchant");
        SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", "360GooddoctorSearchUrl", folder.getPath());
        SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", "Bulid360GooddoctorSearch", "true");
        try {
            BuildEtaoSearchProcess.run(new String[0]);
        } finally {
            SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", "Bulid360GooddoctorSearch", "false");
        }
        StringBuilder titles = new StringBuilder();
        for (File f : new File(folder, "taobao/item").listFiles()) {
            // getTextContent on the root joins all of its text, and the parser turns escapes back
            // into characters, so the name appears exactly as written.
            titles.append(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement().getTextContent());
        }
        assertTrue(titles.toString().contains(name));
    }
}
