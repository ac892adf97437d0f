/*
 * Stand-in for the QuameRio Cloud API, which cannot be reached from here. It serves
 * POST /1.0/analysis/{name}/enhance over HTTPS on 127.0.0.1:443 and answers in Turtle: it links
 * the resources of kb.ttl whose labels occur in the text, evaluates the request's LDPath program on
 * them, and finds the facts that the text states about the knowledge base's fact properties.
 */
package quamerio.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.apache.marmotta.ldpath.LDPath;
import org.apache.marmotta.ldpath.backend.sesame.SesameRepositoryBackend;
import org.openrdf.model.BNode;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.SKOS;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;
import org.openrdf.sail.memory.MemoryStore;

import static quamerio.Constants.URI.*;

public class ApiStandIn {

    private static final Pattern PATH = Pattern.compile("/1\\.0/analysis/[^/]+/enhance");

    private static final String NUMBER = "(\\d+(?:\\.\\d+)?)";

    private static final URI[] LABELS = {SKOS.PREF_LABEL, RDFS.LABEL};

    private final ValueFactory factory = ValueFactoryImpl.getInstance();
    private final String key;
    private final Repository kb = new SailRepository(new MemoryStore());
    private final LDPath<Value> ldpath = new LDPath<>(new SesameRepositoryBackend(kb));

    private ApiStandIn(String key) throws Exception {
        this.key = key;
        kb.initialize();
        RepositoryConnection connection = kb.getConnection();
        try {
            connection.add(ApiStandIn.class.getResource("/kb.ttl"), "", RDFFormat.TURTLE);
        } finally {
            connection.close();
        }
    }

    /**
     * Starts the stand-in; it accepts requests with the given key. TLS uses the JVM's default
     * key store (javax.net.ssl.keyStore).
     */
    public static HttpServer start(String key) throws Exception {
        ApiStandIn api = new ApiStandIn(key);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", api::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(System.getProperty("quamerio.key"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw != null ? raw.split("&") : new String[0]) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }

            if (!"POST".equals(exchange.getRequestMethod()) || !PATH.matcher(exchange.getRequestURI().getPath()).matches()) {
                exchange.sendResponseHeaders(404, -1);
            } else if (!key.equals(query.get("key"))) {
                exchange.sendResponseHeaders(401, -1);
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Rio.write(enhance(text, query.get("enhancer.engines.dereference.ldpath")), out, RDFFormat.TURTLE);

                exchange.getResponseHeaders().set("Content-Type", "text/turtle; charset=UTF-8");
                exchange.sendResponseHeaders(200, out.size());
                exchange.getResponseBody().write(out.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private Model enhance(String text, String program) throws Exception {
        Model answer = new LinkedHashModel();
        RepositoryConnection connection = kb.getConnection();
        try {
            // linked resources by their labels found in the text, lower case
            Map<String, Resource> linked = new HashMap<>();

            for (URI predicate : LABELS) {
                for (Statement s : connection.getStatements(null, predicate, null, false).asList()) {
                    String label = s.getObject().stringValue();
                    boolean property = connection.hasStatement(s.getSubject(), RDF.TYPE, RDF.PROPERTY, false);

                    if (!property && Pattern.compile("(?i)\\b" + Pattern.quote(label) + "\\b").matcher(text).find()) {
                        linked.put(label.toLowerCase(), s.getSubject());
                    }
                }
            }

            for (Resource resource : new HashSet<>(linked.values())) {
                for (Map.Entry<String, Collection<?>> field : ldpath.programQuery(resource, new StringReader(program)).entrySet()) {
                    for (Object value : field.getValue()) {
                        answer.add(resource, factory.createURI(field.getKey()), (Value) value);
                    }
                }
            }

            // a fact property's label, then its value: A x B x C, A-B or A to B, a number, or a
            // linked resource's label
            String names = linked.isEmpty() ? "(?!)" : linked.keySet().stream().map(Pattern::quote).collect(Collectors.joining("|"));

            for (Statement s : connection.getStatements(null, RDF.TYPE, RDF.PROPERTY, false).asList()) {
                for (Statement label : connection.getStatements(s.getSubject(), RDFS.LABEL, null, false).asList()) {
                    Matcher m = Pattern.compile("(?i)\\b" + Pattern.quote(label.getObject().stringValue()) + "\\W+(?:"
                            + NUMBER + "\\s*x\\s*" + NUMBER + "\\s*x\\s*" + NUMBER + "|" + NUMBER + "\\s*(?:-|to)\\s*" + NUMBER
                            + "|" + NUMBER + "\\b|(" + names + ")\\b)").matcher(text);

                    while (m.find()) {
                        BNode fact = factory.createBNode();
                        answer.add(fact, RDF.TYPE, FACT_ANNOTATION_TYPE);
                        answer.add(fact, FACT_HAS_TYPE, s.getSubject());

                        int group = 1;
                        while (m.group(group) == null) {
                            group++;
                        }
                        Resource value = group == 7 ? linked.get(m.group(7).toLowerCase()) : factory.createBNode();
                        answer.add(fact, FACT_HAS_VALUE, value);

                        if (group == 7) {
                            for (URI predicate : LABELS) {
                                answer.addAll(connection.getStatements(value, predicate, null, false).asList());
                            }
                        } else {
                            URI[] parts = group == 1 ? new URI[]{FACT_LENGTH, FACT_WIDTH, FACT_HEIGHT}
                                    : group == 4 ? new URI[]{FACT_LOWER_BOUND, FACT_UPPER_BOUND} : new URI[]{FACT_HAS_NUMERIC_VALUE};
                            for (int i = 0; i < parts.length; i++) {
                                answer.add(value, parts[i], factory.createLiteral(m.group(group + i), XMLSchema.DECIMAL));
                            }
                        }
                    }
                }
            }
        } finally {
            connection.close();
        }
        return answer;
    }
}
