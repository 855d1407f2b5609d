// A stand-in for the configurator service and the UDDI version 2 registry that WSIQuery talks to,
// answering from the data file.
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServiceStandIn {
    static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    static File file;
    static Element data;

    public static void main(String[] args) throws Exception {
        String port = args.length > 0 ? args[0] : "8080";
        file = new File(args.length > 1 ? args[1] : "stubs/services.xml");
        factory.setNamespaceAware(true);
        data = factory.newDocumentBuilder().parse(file).getDocumentElement();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(port)), 0);
        server.createContext("/", exchange -> {
            try {
                Element request = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
                byte[] body = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + (exchange.getRequestURI().getPath().equals("/wsi-server/scm/configurator") ? configurator(request) : uddi(request))
                    + "</s:Body></s:Envelope>").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/xml");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception ex) {
                // Any failure is answered with 500 and no body, whereas a SOAP 1.1 service reports
                // errors as a Fault element inside a 500 response.
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Listening on port " + port);
    }

    static String configurator(Element request) throws Exception {
        if (texts(request, "refresh").get(0).trim().matches("true|1")) {
            data = factory.newDocumentBuilder().parse(file).getDocumentElement();
        }
        String out = "";
        for (Element service : elements(data, "service")) {
            out += "<configOption><name>" + attribute(service, "name") + "</name><selectionParms>" + attribute(service, "params")
                + "</selectionParms><configurationEndpoint" + (service.hasAttribute("role") ? " role=\"" + attribute(service, "role") + "\">" : ">")
                + attribute(service, "endpoint") + "</configurationEndpoint></configOption>";
        }
        return "<c:getConfigurationOptionsResponse xmlns:c=\"urn:wsi-query\"><configOptions>" + out + "</configOptions></c:getConfigurationOptionsResponse>";
    }

    static String uddi(Element request) {
        // Any request without find_business is answered as a lookup by businessKey, whatever its
        // element name.
        boolean find = !elements(request, "find_business").isEmpty();
        String flags = texts(request, "findQualifier").contains("caseSensitiveMatch") ? "" : "(?i)";
        List<String> names = texts(request, "name"), keys = texts(request, "businessKey");
        String out = "";
        for (Element organization : elements(data, "organization")) {
            String key = attribute(organization, "key");
            String head = " businessKey=\"" + key + "\"><name>" + attribute(organization, "name") + "</name>";
            if (find && names.stream().anyMatch(pattern -> organization.getAttribute("name").matches(flags + ("\\Q" + pattern + "\\E").replace("%", "\\E.*\\Q")))) {
                // serviceInfos is always empty here, while a UDDI businessInfo lists the
                // organization's services in it.
                out += "<businessInfo" + head + "<serviceInfos/></businessInfo>";
            } else if (!find && keys.contains(organization.getAttribute("key"))) {
                out += "<businessEntity" + head + "<businessServices>";
                for (Element service : elements(organization, "service")) {
                    out += "<businessService serviceKey=\"" + attribute(service, "key") + "\" businessKey=\"" + key + "\"><name>" + attribute(service, "name") + "</name></businessService>";
                }
                out += "</businessServices></businessEntity>";
            }
        }
        return find ? "<businessList xmlns=\"urn:uddi-org:api_v2\"><businessInfos>" + out + "</businessInfos></businessList>"
            : "<businessDetail xmlns=\"urn:uddi-org:api_v2\">" + out + "</businessDetail>";
    }

    static List<Element> elements(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        return IntStream.range(0, nodes.getLength()).mapToObj(i -> (Element) nodes.item(i)).collect(Collectors.toList());
    }

    static List<String> texts(Element parent, String name) {
        return elements(parent, name).stream().map(Element::getTextContent).collect(Collectors.toList());
    }

    static String attribute(Element element, String name) {
        return element.getAttribute(name).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
