package net.taltevan.thirdinterface;

import net.taltevan.isone.modules.order.ShopFixture;

import org.junit.rules.ExternalResource;

import com.sun.net.httpserver.HttpServer;

/**
 * A test class's partner stand-ins (stubs/partners): the program (ShopFixture.start), then the partner server in-process
 * on the port the shipped settings name, stopped after the class.
 */
public class PartnerStandIns extends ExternalResource {

    private HttpServer server;

    @Override
    protected void before() throws Throwable {
        ShopFixture.start();
        server = partners.PartnerServer.start(9090);
    }

    @Override
    protected void after() {
        server.stop(0);
    }
}
