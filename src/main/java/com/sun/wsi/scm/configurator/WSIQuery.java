/*
 * Queries for WS-I supply chain configuration options and logs what it finds, taking one of two
 * paths chosen by the supplied properties. The "mode" property selects either a JAXR registry
 * search for organizations whose names match a fixed pattern, or a call to a configurator web
 * service port. All the work runs inside the constructor, so creating the object performs the
 * query. Only the web service path stores its result in configOptions, which the constructor then
 * prints and the getter returns. Query failures are logged rather than thrown.
 */
package com.sun.wsi.scm.configurator;

import com.sun.wsi.scm.util.JAXRConstants;
import com.sun.wsi.scm.util.WSIConstants;
import com.sun.xml.rpc.client.StubBase;
import com.sun.xml.rpc.client.http.HttpClientTransportFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.Connection;
import javax.xml.registry.ConnectionFactory;
import javax.xml.registry.JAXRException;
import javax.xml.registry.RegistryService;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.Service;
import javax.xml.rpc.Stub;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WSIQuery implements JAXRConstants, WSIConstants {
    Log logger = null;
    /**
     * Stays null after the sun path or a failed call, which sends the constructor to its "No
     * services found" warning.
     */
    ConfigOptionsType configOptions = null;

    /**
     * Uses the JVM system properties, so options are passed as -D flags, for example -Dmode=sun
     * -Drefresh=false.
     */
    public static void main(String[] args) {
        new WSIQuery(System.getProperties());
    }

    public WSIQuery(Properties props) {
        logger = LogFactory.getFactory().getInstance("com.sun.wsi.scm");
        String mode = props.getProperty("mode");
        if (mode == null) {
            logger.warn("No registry \"mode\" specified; setting to default \"webservice\" mode");
            mode = "webservice";
        }
        // The comparison is case-sensitive, so "Sun" or "WebService" is also replaced by the
        // webservice default.
        if (!(mode.equals("sun") || mode.equals("webservice"))) {
            logger.warn("\"" + mode + "\" mode not supported; setting to default \"webservice\"");
            mode = "webservice";
        } 
        logger.info("Starting in \"" + mode + "\" mode");
        try {
            if (mode.equals("sun")) {
                logger.info("Querying for \"Sun Microsystems\" WS-I services ...");
                // Properties.setProperty rejects null values, so a missing query.manager or
                // lifecycle.manager ends in an exception that the catch below logs.
                queryOnSun(props.getProperty("query.manager"), props.getProperty("lifecycle.manager"));
            } else if (mode.equals("webservice")) {
                logger.info("Querying for all WS-I services (web service mode) ...");
                ConfiguratorService_Impl service = new ConfiguratorService_Impl();
                ConfiguratorPortType port = service.getConfiguratorPort();
                String endpoint = props.getProperty("endpoint");
                if (endpoint == null) {
                    logger.warn("No configurator endpoint specified. Setting to default configurator endpoint: \"http://localhost:8080/wsi-server/scm/configurator\"");
                    endpoint = "http://localhost:8080/wsi-server/scm/configurator";
                }
                ((Stub)port)._setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, endpoint);
                // At trace level, the transport is given System.out as its output stream, so the
                // HTTP exchange can be written to the console.
                if (logger.isTraceEnabled()) {
                    ((StubBase)port)._setTransportFactory(new HttpClientTransportFactory(System.out));
                }
                // Refresh defaults to true when the property is absent. Any other value, such as
                // "TRUE" or "yes", turns it off.
                boolean refresh = true;
                if (props.getProperty("refresh") != null) {
                    refresh = props.getProperty("refresh").equals("true");
                }
                configOptions = port.getConfigurationOptions(refresh);
            }
        } catch (ConfiguratorFailedFault ex) {
            logger.error(ex);
        } catch (Exception ex) {
            logger.error(ex);
        }
        if (configOptions != null) {
            ConfigOptionType[] configOption = configOptions.getConfigOption();
            logger.info(configOption.length + " services found");
            for (int i=0; i<configOption.length; i++) {
                // Prints each option as {name}endpoint. The selection parameters and role are
                // printed only at debug level.
                logger.info("{" + configOption[i].getName() + "}" + configOption[i].getConfigurationEndpoint().get_value());
                if (logger.isDebugEnabled()) { 
                    logger.debug("Params: " + configOption[i].getSelectionParms()); 
                }
                // The role is optional, so it is checked for null before its value is read.
                if (configOption[i].getConfigurationEndpoint().getRole() != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Role: " + configOption[i].getConfigurationEndpoint().getRole().getValue());
                    }
                }
            }
            logger.info(configOption.length + " services displayed successfully.");
        } else {
            logger.warn("No services found");
        }
    }
    public ConfigOptionsType getConfigurationOptions() {
        return configOptions;
    }
    /**
     * Opens a JAXR connection to the given query and lifecycle URLs, then searches for matching
     * organizations and logs each one with its key and services. Results are only logged, never
     * stored.
     */
    void queryOnSun(String queryManagerProperty, String lifecycleManagerProperty) throws JAXRException {
        Properties props = new Properties();
        props.setProperty("javax.xml.registry.queryManagerURL", queryManagerProperty);
        props.setProperty("javax.xml.registry.lifeCycleManagerURL", lifecycleManagerProperty);
        ConnectionFactory connectionFactory = ConnectionFactory.newInstance();
        connectionFactory.setProperties(props);
        Connection   connection = connectionFactory.createConnection();
        try {
        RegistryService        rs = connection.getRegistryService();
        BusinessQueryManager        bqm = rs.getBusinessQueryManager();
        rs.getBusinessLifeCycleManager();
        Collection findQualifiers = new ArrayList();
        findQualifiers.add("caseSensitiveMatch");
        Collection namePatterns = new ArrayList();
        // In JAXR name patterns, % is a wildcard, so this matches any organization name that
        // contains the phrase, with exact case because of the qualifier above.
        namePatterns.add("%Sun Microsystems Web Services%");
        BulkResponse response = bqm.findOrganizations(findQualifiers, namePatterns, null, null, null, null);
        Collection orgs = response.getCollection();
        int orgCount = 0;
        Iterator iter = orgs.iterator();
        while (iter.hasNext()) {
            Organization org = (Organization)iter.next();
            // The pre-increment numbers organizations from 1, so the first line reads "1th org:
            // ...".
            logger.info(++orgCount + "th org: " + org.getName().getValue());
            logger.info("Key: " + org.getKey().getId());
            Collection services = org.getServices();
            Iterator serviceIter = services.iterator();
            int count = 0;
            while (serviceIter.hasNext()) {
                Service service = (Service)serviceIter.next();
                logger.info("\t" + ++count + "th service: " + service.getName().getValue());
            }
        }
        } finally {
            // Runs whether or not the search throws, so the registry connection is always
            // released.
            connection.close();
        }
    }
}
