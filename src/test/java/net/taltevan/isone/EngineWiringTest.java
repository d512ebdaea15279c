/*
 * Checks two things about the Spring wiring. First, it loads the program context once and uses
 * reflection to check that every static field behind a one-argument public setter in the listed
 * classes holds a value. Second, it writes raw JSON objects through the pigeon engine's object
 * factory and reads them back through services of several engines, and it submits one task and
 * checks the size of the "slow" list. This shows that those services and the task runner share
 * that store.
 */
package net.taltevan.isone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.json.JSONObject;
import org.junit.Test;

/** The Spring XML sets every static service of every engine, and the services share the one store. */
public class EngineWiringTest {

    /**
     * Each name is loaded with Class.forName, so a name that no longer resolves fails the test
     * with ClassNotFoundException instead of being skipped.
     */
    static final String[] ENGINES = {
        "net.taltevan.isone.base.IsoneBaseEngine", "net.taltevan.isone.modules.IsoneModulesEngine",
        "net.taltevan.isone.lucene.IsoneFulltextSearchEngine", "net.taltevan.isone.modules.IsoneOrderEngine",
        "net.taltevan.thirdinterface.IsoneThirdInterfacesEngine", "net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx",
        "net.taltevan.isone.modules.IsoneProductEngine", "net.taltevan.isone.modules.jobs.IsoneJobsEngine",
        "net.taltevan.isone.modules.IsoneCreditEngine", "net.taltevan.isone.modules.IsoneMovieEngine",
        "net.taltevan.isone.modules.appmarket.Is1AppMarketEngine", "net.taltevan.isone.modules.IsoneOpenPlatformEngine",
        "net.taltevan.saas.SaasPrivilegeEngine", "net.taltevan.isone.modules.IsoneInteractionEngine",
        "net.taltevan.isone.openapi.IsoneOpenApiEngine", "net.taltevan.isone.modules.machineRecommend.IsoneMachineRecommendEngine",
        "net.taltevan.isone.modules.appEditor20.IsoneAppEditor2Engine", "net.taltevan.isone.modules.task.IsoneTaskEngine",
        "net.taltevan.isone.im.IsoneIMEngine", "net.taltevan.cms.adapter.CMSEngine",
        "net.taltevan.isone.modules.appEditor.IsoneAppEditorEngine", "net.taltevan.isone.templates.TemplateEngine",
        "net.taltevan.userinterface.GXTUIEngine", "net.taltevan.isone.tags.dynaattr.DynaAttrRendererEngine",
        "net.taltevan.pigeonAdapter.PigeonEngines", "net.taltevan.isone.modules.filemanagement.image.ImageSizeConfig",
        "net.taltevan.isone.modules.task.service.TaskQueFactory", "net.taltevan.isone.commons.HttpUtil"};

    @Test
    public void everyEngineSetterIsCalled() throws Exception {
        // The context must be built before any field is read, because building it is what calls
        // the setters; later calls return the same context.
        ProgramContext.get();
        List<String> unset = new ArrayList<String>();
        for (String name : ENGINES) {
            Class<?> engine = Class.forName(name);
            // getMethods also returns inherited public setters, but getDeclaredField looks only in
            // this class, so a setter whose field is declared elsewhere finds no field and is
            // skipped below.
            for (Method m : engine.getMethods()) {
                if (!m.getName().startsWith("set") || m.getParameterTypes().length != 1) {
                    continue;
                }
                // For setColumnService, prop is "ColumnService", and the loop tries the field
                // "columnService" first, then "ColumnService", stopping at the first that exists.
                String prop = m.getName().substring(3);
                Field f = null;
                for (String fieldName : new String[] {Character.toLowerCase(prop.charAt(0)) + prop.substring(1), prop}) {
                    try {
                        f = engine.getDeclaredField(fieldName);
                        break;
                    } catch (NoSuchFieldException e) {
                        // try the other spelling
                    }
                }
                // Only static fields are checked; setters without a matching field here, or that
                // set an instance field, are ignored.
                if (f == null || !Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                // setAccessible lets private static fields be read, and get(null) reads a static
                // field without an instance.
                f.setAccessible(true);
                if (f.get(null) == null) {
                    unset.add(engine.getSimpleName() + "." + f.getName());
                }
            }
        }
        // Every unset field is collected first, so one failure names all of them, e.g. "unset:
        // [IsoneBaseEngine.columnService]".
        assertTrue("unset: " + unset, unset.isEmpty());
    }

    @Test
    public void servicesReadAndWriteTheOneStore() throws Exception {
        ProgramContext.get();
        IPigeonEngine pigeon = StaticPigeonEngine.pigeon;
        // nanoTime makes the id new on each run, so objects left in the store by earlier runs
        // cannot answer these reads.
        String id = "wiring_" + System.nanoTime();
        // The object is written straight into the store, not through any service, so the reads
        // below succeed only if each service reads that same store.
        pigeon.getFlexObjectFactory().saveContent(id, new JSONObject().put("id", id).put("name", "x").toString());

        assertEquals(id, IsoneBaseEngine.columnService.getColumn(id).getString("id"));
        assertEquals(id, IsoneOrderEngine.orderService.getOrder(id).getString("id"));
        // a merchant is versioned: its head copy is stored under <id>_hd
        pigeon.getFlexObjectFactory().saveContent(id + "_hd", new JSONObject().put("id", id).toString());
        assertEquals(id, IsoneModulesEngine.merchantService.getMerchant(id).getString("id"));
        assertEquals(id, IsoneCreditEngine.productAppraiseService.getAppraise(id).getString("id"));

        // The list size is taken before submitting, so only the growth by exactly one is checked,
        // whatever the list already held.
        long before = pigeon.getListFactory().getList("slow", true).getSize();
        assertNotNull(IsoneJobsEngine.slowTaskRunner.submitTask("net.taltevan.isone.modules.jobs.impl.JavascriptTask", "{}", System.currentTimeMillis()));
        assertEquals(before + 1, pigeon.getListFactory().getList("slow", true).getSize());
    }
}
