/*
 * Runs WSIQuery against ServiceStandIn, which is started once as a separate java process on port
 * 18080, and checks both the options returned and what gets logged. A handler on the
 * com.sun.wsi.scm logger copies each record into LOGGED as "LEVEL message". Before each call,
 * query clears that list and then builds the Properties, so every assertion sees only the records
 * of its own call.
 */
package com.sun.wsi.scm.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WSIQueryTest {
    /**
     * The logger is kept in a static field so that it, and the handler added to it, cannot be
     * garbage-collected between tests, since Logger.getLogger holds only weak references.
     */
    static final Logger LOGGER = Logger.getLogger("com.sun.wsi.scm");
    static final List<String> LOGGED = new ArrayList<String>();
    static final String URL = "http://localhost:18080";
    static Process standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new ProcessBuilder("java", "stubs/ServiceStandIn.java", "18080").start();
        // This blocks until the child prints its first byte, which happens only after its server
        // has started, so no test connects too early.
        standIn.getInputStream().read();
        LOGGER.addHandler(new StreamHandler() {
            public void publish(LogRecord record) {
                LOGGED.add(record.getLevel() + " " + record.getMessage());
            }
        });
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.destroy();
    }

    static ConfigOptionsType query(String... properties) {
        LOGGED.clear();
        Properties props = new Properties();
        // Arguments alternate between key and value, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < properties.length; i += 2) {
            props.setProperty(properties[i], properties[i + 1]);
        }
        return new WSIQuery(props).getConfigurationOptions();
    }

    @Test
    public void webserviceModeReturnsTheConfiguratorsOptions() {
        String found = "";
        for (ConfigOptionType option : query("endpoint", URL + "/wsi-server/scm/configurator").getConfigOption()) {
            EndpointRole role = option.getConfigurationEndpoint().getRole();
            found += option.getName() + " " + option.getConfigurationEndpoint().get_value() + " " + (role == null ? null : role.getValue()) + ", ";
        }
        assertEquals("Retailer http://localhost/retailer Retailer, Logging http://localhost/logging null, Factory http://localhost/factory Manufacturer, ", found);
    }

    @Test
    public void sunModeLogsOnlyTheCaseSensitiveMatches() {
        assertNull(query("mode", "sun", "query.manager", URL + "/uddi/inquiry", "lifecycle.manager", URL));
        assertEquals("[INFO 1th org: Sun Microsystems Web Services Demo, INFO Key: org-1, INFO \t1th service: Retailer, "
            + "INFO \t2th service: Logging, WARNING No services found]", LOGGED.subList(2, LOGGED.size()).toString());
    }

    @Test
    public void unsupportedModesFallBackAndFailuresAreLoggedNotThrown() {
        // Mode matching is case-sensitive, so "Sun" is rejected and logged, and the webservice
        // default still returns all three options.
        assertEquals(3, query("mode", "Sun", "endpoint", URL + "/wsi-server/scm/configurator").getConfigOption().length);
        assertEquals("WARNING \"Sun\" mode not supported; setting to default \"webservice\"", LOGGED.get(0));
        // An unreachable endpoint on port 1, and sun mode with no manager URLs, must each end in
        // null plus a SEVERE and then a WARNING record, not an exception.
        for (String[] properties : new String[][] {{"endpoint", "http://localhost:1/"}, {"mode", "sun"}}) {
            assertNull(query(properties));
            assertEquals("SEVERE", LOGGED.get(LOGGED.size() - 2).split(" ")[0]);
            assertEquals("WARNING No services found", LOGGED.get(LOGGED.size() - 1));
        }
    }
}
