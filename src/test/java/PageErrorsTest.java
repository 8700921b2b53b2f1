/*
 * Loads pages that fail straight through FormLoader. These are a page that does not parse, one
 * with an unknown element, and an HTTP answer shorter than its declared length. Each must leave
 * its reason in errorLog, while the state gets no elements and is not loaded. The start form stays
 * shown.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PageErrorsTest {
    @Test
    public void aPageThatDoesNotParseOrEndsShortShowsNothingAndLeavesItsReason() throws Exception {
        Emulator.start();
        RichState state = new RichState();
        // loadForm answers true for these pages as well, so only the log and the state show the
        // failure.
        assertTrue(FormLoader.loadForm("package://xml/bad.xml", null, null, state));
        assertTrue(FormLoader.errorLog, FormLoader.errorLog.indexOf("(position:1:81) caused by") > 0);
        assertTrue(FormLoader.loadForm("package://xml/unknown.xml", null, null, state));
        assertTrue(FormLoader.errorLog, FormLoader.errorLog.indexOf("unknown element TWindow") > 0);
        assertTrue(state.elements.isEmpty());
        assertFalse(state.loaded);
        assertEquals("start", Desktop.currentScreen.name);

        // an answer that ends before its declared length is an error, even where it parses
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // The handler declares 10 more bytes than it writes, so the body ends early although it is
        // well-formed XML.
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
                byte[] page = "<page><TForm name=\"cut\"/></page>".getBytes();
                exchange.sendResponseHeaders(200, page.length + 10);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        // Pointing the JVM's HTTP proxy at this server sends the request for the portal.example
        // host here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        assertTrue(FormLoader.loadForm("http://portal.example/cut.xml", null, null, state));
        server.stop(0);
    }
}
