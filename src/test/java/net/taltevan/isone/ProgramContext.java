package net.taltevan.isone;

import net.taltevan.isone.base.init.EnvServlet;
import net.taltevan.isone.base.init.ProcessScheduler;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/**
 * The program as web.xml starts it, once per test run: the real WEB-INF/applicationContext.xml
 * (which sets every engine and the pigeon engine), then EnvServlet. The background schedule is
 * stopped so that tests run the processes themselves.
 */
public final class ProgramContext {

    private static WebApplicationContext context;

    private ProgramContext() {
    }

    public static synchronized WebApplicationContext get() throws Exception {
        if (context == null) {
            MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
            servletContext.addInitParameter(ContextLoader.CONFIG_LOCATION_PARAM, "/WEB-INF/applicationContext.xml");
            servletContext.addInitParameter("enable_OneMerchant", "false");
            context = new ContextLoader().initWebApplicationContext(servletContext);
            context.getBean(ProcessScheduler.class).stop();
            MockServletConfig config = new MockServletConfig(servletContext, "EnvServlet");
            config.addInitParameter("enable_OneMerchant", "true");
            new EnvServlet().init(config);
        }
        return context;
    }
}
