package net.taltevan.isone.base.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import net.taltevan.isone.ProgramContext;

import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;

/** The program's start: the real Spring XML, then EnvServlet.init, as web.xml runs them. */
public class EnvServletTest {

    @Test
    public void initHoldsSpringContextAndParameters() throws Exception {
        WebApplicationContext appCtx = ProgramContext.get();

        Environment env = Environment.getEnv();
        assertSame(appCtx, env.getAppCtx());
        assertNotNull(env.getBean("templateEngine"));
        // servlet init-params win over context params of the same name
        assertEquals("true", env.getAttribute("enable_OneMerchant"));
        assertNotNull(env.getAttribute("WebAppPath"));
    }
}
