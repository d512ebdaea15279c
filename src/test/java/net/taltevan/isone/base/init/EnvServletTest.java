package net.taltevan.isone.base.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.core.io.FileSystemResourceLoader;

/** The program's start: the real Spring XML, then EnvServlet.init, as web.xml runs them. */
public class EnvServletTest {

    @Test
    public void initHoldsSpringContextAndParameters() throws Exception {
        MockServletContext context = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        context.addInitParameter(ContextLoader.CONFIG_LOCATION_PARAM, "/WEB-INF/applicationContext.xml");
        context.addInitParameter("enable_OneMerchant", "false");
        WebApplicationContext appCtx = new ContextLoader().initWebApplicationContext(context);
        try {
            MockServletConfig config = new MockServletConfig(context, "EnvServlet");
            config.addInitParameter("enable_OneMerchant", "true");
            new EnvServlet().init(config);

            Environment env = Environment.getEnv();
            assertNotNull(env.getBean("templateEngine"));
            assertEquals("true", env.getAttribute("enable_OneMerchant"));
            assertNotNull(env.getAttribute("WebAppPath"));
        } finally {
            ((org.springframework.context.ConfigurableApplicationContext) appCtx).close();
        }
    }
}
