/*
 * Enriches Solr documents during indexing by sending text taken from each added document to a
 * remote enhancement service, then writing the returned entities and facts back into fields of
 * that document. The factory reads its configuration once in init and builds several shared
 * pieces: an Input that picks the text, an OutputFields set that lists target fields and builds an
 * LDPath program, a Turtle parser and a pooled HTTP client. For each update request it creates an
 * EnhancerProcessor, whose processAdd asks Input for the text and hands it to an Enhancer. The
 * Enhancer posts the text and parses the Turtle reply into a Model. It copies entity values and
 * formatted fact values into the document, which then continues down the update chain.
 */
package quamerio;

import com.google.common.base.Joiner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;
import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.model.util.GraphUtil;
import org.openrdf.model.util.GraphUtilException;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.helpers.BasicParserSettings;
import org.openrdf.rio.helpers.StatementCollector;
import org.openrdf.rio.turtle.TurtleParser;
import org.openrdf.rio.turtle.TurtleWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * use this processor to use automatic tagging by sending your
 * content to the QuameRio Cloud API. The results of the analysis will be included
 * to the document on index time.
 * <p>
 * The factory requires a configuration with
 * - key: required
 * - analysis: required
 * - input: optional (default field "input_field"): either a single field or multiple fields with optional join
 * and an optional format (sprintf-like)
 * - profile: optional ("production" or "staging")
 * - output/entities: list of tuples {field, type, path}
 * - facts: list of tuples {field, type, path, format}
 */
public class EnhancerProcessorFactory extends UpdateRequestProcessorFactory {

    /**
     * The inner classes use this logger too, so processors and fact fields log under this
     * factory's name.
     */
    private Logger log = LoggerFactory.getLogger(EnhancerProcessorFactory.class);

    /**
     * All processors of this factory read this one value. It is true unless
     * quamerio.internal.exception says otherwise.
     */
    private boolean exceptionOnError;

    /**
     * This is the ldpath for an entity field without quamerio.path. It takes the first value found
     * among rdfs:label, dcterms:title, skos:prefLabel and foaf:name.
     */
    private static final String DEFAULT_PATH = "fn:first(<http://www.w3.org/2000/01/rdf-schema#label>," +
            "<http://purl.org/dc/terms/title>," +
            "<http://www.w3.org/2004/02/skos/core#prefLabel>," +
            "<http://xmlns.com/foaf/0.1/name>)";

    /**
     * Splits a prefixed name into prefix and local part, so "ex:Person" gives group 1 "ex" and
     * group 2 "Person". The character after the colon may not be ':' or '/', so a scheme colon
     * followed by "//" does not match there.
     */
    private static final Pattern PREFIX_REGEX = Pattern.compile("(\\w+):([^:/].*)");

    /**
     * Label predicates tried in this order when a fact value is a URI: skos:prefLabel first, then
     * rdfs:label.
     */
    private static final URI[] DEFAULT_LABELS = {
            ValueFactoryImpl.getInstance().createURI("http://www.w3.org/2004/02/skos/core#prefLabel"),
            ValueFactoryImpl.getInstance().createURI("http://www.w3.org/2000/01/rdf-schema#label"),
    };

    /**
     * Built in init from quamerio.input and read by every processor to turn a document into the
     * request text.
     */
    private Input input;


    /**
     * quamerio.internal.profile is matched by Profile.valueOf against these constant names. The
     * value must be exactly "production" or "staging"; anything else fails init with
     * IllegalArgumentException.
     */
    public static enum Profile {
        /**
         * The version becomes the first path segment of every request, giving paths of the form
         * /1.0/analysis/<analysis>/enhance on the constant's host.
         */
        production("https", "api.quamerio.io", "1.0"),
        staging("https", "api.staging.quamerio.io", "1.0");

        private String scheme;
        private String host;
        private String version;

        private Profile(String scheme, String host, String version) {
            this.scheme = scheme;
            this.host = host;
            this.version = version;
        }
    }

    /**
     * Filled in init and finished by prepare; processors only read it after that.
     */
    private OutputFields outputFields = new OutputFields();
    private String key;
    private Profile profile;
    private String analysis;
    private HashMap<String, String> prefixes = new HashMap<>();
    /**
     * One pooled client shared by all processors of this factory; its pool bounds how many
     * enhancement requests run at once.
     */
    private HttpClient client;

    /**
     * One parser serves the whole factory; parseStream locks it and sets a new handler on it for
     * each response.
     */
    RDFParser parser;

    /**
     * Reads the whole configuration once, and the order matters. Prefixes come first because fact
     * fields resolve against them. All output fields must be added before outputFields.prepare
     * builds the LDPath string, and the client is made last. Configuration errors leave init in
     * three ways: IllegalArgumentException directly, SolrException from Input, or a
     * RuntimeException wrapping a checked exception.
     */
    @Override
    public void init(NamedList values) {
        super.init(values);

        try {
            parser = new TurtleParser();
            // Datatype value verification problems are registered as non-fatal for the shared
            // parser.
            parser.getParserConfig().addNonFatalError(BasicParserSettings.VERIFY_DATATYPE_VALUES);

            // Each entry maps a prefix name to its namespace; a later duplicate key overwrites an
            // earlier one.
            if (values.get("quamerio.prefixes") != null) {
                Iterator<Map.Entry<String, String>> iterator = ((NamedList) values.get("quamerio.prefixes")).iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> e = iterator.next();
                    prefixes.put(e.getKey(), e.getValue());
                }
            }

            // whether a failed enhancement aborts the update or is only logged
            exceptionOnError = (values.get("quamerio.internal.exception") != null ? Boolean.parseBoolean((String) values.get("quamerio.internal.exception")) : true);

            // Input checks the shape of its own configuration and throws SolrException when it is
            // wrong.
            input = new Input(values.get("quamerio.input"));
            analysis = StringUtils.defaultIfBlank((String) values.get("quamerio.analysis"), null);
            key = StringUtils.defaultIfBlank((String) values.get("quamerio.key"), null);

            if (key == null) {
                throw new IllegalArgumentException("value quamerio.key has to be set!");
            }

            if (analysis == null) {
                throw new IllegalArgumentException("value quamerio.analysis has to be set!");
            }

            profile = (values.get("quamerio.internal.profile") != null ? Profile.valueOf((String) values.get("quamerio.internal.profile")) : Constants.Defaults.PROFILE);


            Object entities = values.get("quamerio.entities");
            Object outputs = values.get("quamerio.output");

            // quamerio.entities takes precedence. quamerio.output is read only when entities is
            // absent, and it also accepts a single field name as a String.
            if (entities != null) {
                if (entities instanceof List) {
                    processOutputFields("quamerio.entities", (List) entities);
                } else {
                    throw new IllegalArgumentException("quamerio.entities is not defined properly (should be a List/Array)");
                }
            } else if (outputs != null) {
                log.warn("used deprecated '{}' configuration, only '{}' is going to be supported in future versions", "quamerio.output", "quamerio.entities");
                if (outputs instanceof List) {
                    processOutputFields("quamerio.output", (List) outputs);
                } else if (outputs instanceof String) {
                    outputFields.addEntityField((String) outputs, null, null);
                } else {
                    throw new IllegalArgumentException("quamerio.output is not defined properly (should be a List/Array)");
                }
            } else {
                // Without either setting, results go into one entity field named output_field,
                // with no type filter and the default label path.
                outputFields.addEntityField("output_field", null, null);
            }

            Object facts = values.get("quamerio.facts");

            if (facts != null) {
                if (facts instanceof List) {
                    processOutputFields("quamerio.facts", (List) facts);
                } else {
                    throw new IllegalArgumentException("quamerio.facts is not defined properly (should be a List/Array)");
                }
            }

            // Must follow every add above, because prepare reads the final entity list once to
            // build the LDPath parameter sent with each request.
            outputFields.prepare();

        } catch (UnsupportedEncodingException | ConfigurationException e) {
            // Wraps checked configuration errors, such as an undefined fact prefix, so Solr sees
            // init fail.
            throw new RuntimeException("EnhancerProcessorFactory could not be initialized", e);
        }

        try {
            client = createHttpClient();
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            throw new RuntimeException("EnhancerProcessorFactory could not be initialized", e);
        }
    }

    /**
     * Each list item must be a NamedList. Blank values of quamerio.field, path, type and format
     * become null, which later selects defaults; for example, a missing path selects DEFAULT_PATH.
     * The list name decides whether the items become entity or fact fields.
     */
    private void processOutputFields(String name, List items) throws UnsupportedEncodingException, ConfigurationException {
        for (Object item : items) {
            if (item instanceof NamedList) {
                NamedList fieldConfig = (NamedList) item;
                String field = StringUtils.defaultIfBlank((String) fieldConfig.get("quamerio.field"), null);
                String path = StringUtils.defaultIfBlank((String) fieldConfig.get("quamerio.path"), null);
                String type = StringUtils.defaultIfBlank((String) fieldConfig.get("quamerio.type"), null);
                String format = StringUtils.defaultIfBlank((String) fieldConfig.get("quamerio.format"), null);

                outputFields.addField(name, field, path, type, format);
            } else {
                throw new IllegalArgumentException(String.format("%s item is not defined properly (should be a NamedList)", name));
            }
        }
    }

    /**
     * Builds the client with a user agent, long read and connect timeouts, up to three followed
     * redirects, and a connection pool registered for both http and https.
     */
    private HttpClient createHttpClient() throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreProtocolPNames.USER_AGENT, "QuameRio Solr Plugin");

        //socket timeout: 20 min
        httpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 20 * 60000);
        //connection timeout: 2 min
        httpParams.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 2 * 60000);

        httpParams.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);
        httpParams.setIntParameter(ClientPNames.MAX_REDIRECTS, 3);

        SchemeRegistry schemeRegistry = new SchemeRegistry();

        schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory
                .getSocketFactory()));

        schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory
                .getSocketFactory()));
        // Requests from all processors share this pool. Requests of one factory go to the single
        // host of its profile, so the per-route limit of 10, not the total of 20, is what bounds
        // parallel calls to that host.
        PoolingClientConnectionManager cm = new PoolingClientConnectionManager(schemeRegistry);
        //maximum number of connections allowed across all routes
        cm.setMaxTotal(20);
        //maximum number of connections for a specific route
        cm.setDefaultMaxPerRoute(10);

        return new DefaultHttpClient(cm, httpParams);
    }

    /**
     * Called once per update request. Each processor gets its own Enhancer but shares the
     * factory's client, parser, input and output field configuration.
     */
    @Override
    public UpdateRequestProcessor getInstance(SolrQueryRequest req, SolrQueryResponse rsp, UpdateRequestProcessor next) {
        return new EnhancerProcessor(next);
    }

    /**
     * Update processor that enriches each added document before passing it along the chain.
     */
    class  EnhancerProcessor extends UpdateRequestProcessor {

        private Enhancer enhancer;

        public EnhancerProcessor( UpdateRequestProcessor next ) {
            super( next );
            this.enhancer = new Enhancer(key, analysis, profile);
        }

        /**
         * Makes at most one enhancement request per added document. When prepare returns null, as
         * when the single input field is absent, no request is made and the document is forwarded
         * untouched. On failure, exceptionOnError decides the outcome. If true, an IOException
         * fails the add and the document is not forwarded. If false, the failure is logged and the
         * document is forwarded, possibly already carrying entity fields added before the failure.
         */
        @Override
        public void processAdd(AddUpdateCommand cmd) throws IOException {

            SolrInputDocument doc = cmd.getSolrInputDocument();

            // Yields the raw single-field value, or in multi-field mode a formatted string that is
            // never null.
            Object value = input.prepare(doc);

            if (value != null) {
              try {
                  enhancer.run(value.toString(), doc);
              } catch (EnhancementException e) {
                log.debug("Enhancement failed: {}", e.getMessage());
                // if required, throw exception, else only log the failure
                if (exceptionOnError) {
                    throw new IOException(String.format("Enhancement for document with id %s failed: %s", cmd.getPrintableId(), e.getMessage()));
                } else {
                    log.error("Enhancement for document with id {} failed: {}", cmd.getPrintableId(), e.getMessage());
                }
                }
             }

                // Reached on success, when there is no input text, and after a logged failure.
                super.processAdd(cmd);
            }
     }

    /**
     * Makes one HTTP enhancement call and maps the Turtle reply onto a document. It holds the key,
     * the request path derived from the analysis name, and the profile; the LDPath program and
     * field lists come from the factory's outputFields.
     */
    class Enhancer {

        private final String key;
        private final String path;

        private Profile profile;

        public Enhancer(String key, String analysis, Profile profile) {
            this.key = key;

            // For analysis "news" and version "1.0" the path becomes "/1.0/analysis/news/enhance".
            this.path = String.format("/%s/analysis/%s/enhance", profile.version, analysis);
            this.profile = profile;
        }

        /**
         * Checked failures along the way, including a status other than 200, are rethrown as
         * EnhancementException. Whenever a response was obtained, it is closed in finally so its
         * pooled connection is released.
         */
        public void run( String input, SolrInputDocument doc ) throws EnhancementException{
            java.net.URI uri = null;
            HttpResponse response = null;
            try {

                // URIBuilder encodes the key and the LDPath program from outputFields.prepare as
                // query parameters.
                uri = new URIBuilder()
                        .setScheme(profile.scheme)
                        .setHost(profile.host)
                        .setPath(path)
                        .setParameter("key", key)
                        .setParameter("enhancer.engines.dereference.fields", "rdfs:ruperticus")
                        .setParameter("enhancer.engines.dereference.ldpath", outputFields.path_parameter)

                        .build();

                HttpPost post = new HttpPost( uri );

                // The text is sent as text/plain in the configured request charset, which write
                // also uses for its debug output.
                post.setEntity( new StringEntity(input, ContentType.create("text/plain", Constants.Defaults.REQUEST_CHARSET)) );

                post.setHeader( "Accept", "text/turtle" );

                if (log.isDebugEnabled()) {
                    // the API key is masked in the logged request
                    java.net.URI loggedUri = new URIBuilder(uri).setParameter("key", "***").build();
                    log.debug("\n\ncurl -X POST -H 'Accept:text/turtle' -H 'Content-Type:text/plain' -d '{}' '{}'\n\n", input, loggedUri);
                }

                long start = System.currentTimeMillis();
                response = client.execute(post);

                // Only status 200 counts as success; the failure message includes the whole
                // document.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new IOException(String.format("Could not enhance doc %s. Server request failed (Status %s) %s",
                            doc.toString(),
                            response.getStatusLine().getStatusCode(),
                            response.getStatusLine().getReasonPhrase()));
                }


                // The parser reads this stream to its end before finally closes the response.
                InputStream in = response.getEntity().getContent();

                Model model = parseStream(in);

                if (log.isDebugEnabled()) {
                    log.debug("Enhancement query took {} ms: {}", System.currentTimeMillis() - start, write(model));
                }

                // field.uri equals the predicate that prepare defines for this field. Both must
                // keep the form "urn:quamerio.analyzer.result:" + name.
                for ( OutputFields.EntityField field : outputFields.entities) {

                    // Statements are matched by predicate only, on any subject. Values are
                    // collected as a set of strings, so repeated results appear once; for example,
                    // two subjects that both give "Paris" add a single "Paris".
                    Set<Value> values = model.filter(null, field.uri, null).objects();
                   Set<String> strings = new HashSet<>();

                    for (Value value : values) {
                        strings.add(value.stringValue());
                    }

                    log.debug("enhancement results for field {}: {}", field.name, Joiner.on(", ").join(strings));

                    if (!strings.isEmpty()) {
                        // Fields with no results are left out rather than added empty.
                        doc.addField(field.name, strings);
                    }

                }

                // Each fact is a subject typed with the fact annotation class, with its type and
                // values attached as separate triples.
                Set<Resource> statements = model.filter(null, RDF.TYPE, Constants.URI.FACT_ANNOTATION_TYPE).subjects();
                HashMap<String, Set<String>> map =
                        new HashMap<>();

                // Every configured fact field gets a set up front. map.get below therefore never
                // returns null for a matched field, and values from several facts of the same type
                // are merged and deduplicated.
                for (OutputFields.FactField field : outputFields.facts) {
                    map.put(field.name, new HashSet<String>());
                }

                for (Resource statement : statements) {

                    Set<Value> values = model.filter(statement, Constants.URI.FACT_HAS_TYPE, null).objects();

                    // A fact needs exactly one type; with none or several, it is skipped.
                    if (values.size() == 0 || values.size() > 1) {
                        continue;
                    }

                    // The type object is expected to be a URI, and its string form is compared
                    // with each fact field's expanded type.
                    URI type = (URI) values.iterator().next();

                    values = model.filter(statement, Constants.URI.FACT_HAS_VALUE, null).objects();

                    if (values.size() == 0) {
                        continue;
                    }

                    // Each value is handled on its own. A URI contributes its label and a blank
                    // node its structured numbers, while any other value gives an empty result and
                    // is skipped.
                    for (Value value : values) {
                        ArrayList<String> results = new ArrayList<String>();

                        if (value instanceof URI) {
                            results = getFieldValue(model, (Resource) value);
                        } else if (value instanceof BNode) {
                            results = getListValues(model, (BNode) value);
                        }

                        if (results.isEmpty()) {
                            continue;
                        }

                        // One value may feed several fact fields that share the same type, each
                        // applying its own format.
                        for (OutputFields.FactField field : outputFields.facts) {


                            if (field.type.equals(type.stringValue())) {
                                String formated_value = field.format(results);

                                if (formated_value != null) {
                                    map.get(field.name).add(formated_value);
                                }
                            }

                        }

                        log.debug("add field -> name: {}, value: {}", type.stringValue(), Joiner.on(",").join(results));
                    }
                }


                // Only non-empty sets are written, so a configured fact field with no matching
                // fact adds nothing to the document.
                for(String key: map.keySet()) {
                    if (!map.get(key).isEmpty()) {
                        doc.addField(key, map.get(key));
                    }
                }

            } catch (URISyntaxException | IOException | RDFHandlerException | RDFParseException | GraphUtilException e) {
                throw new EnhancementException( e );
            } finally {
                if (response != null) {
                    HttpClientUtils.closeQuietly( response );
                }
            }
        }

        /**
         * Reads a structured value from a blank node by trying three shapes in order: a single
         * numeric value, a lower and upper bound pair, and length, width and height. Each checked
         * predicate must have exactly one object. The first complete shape returns; a partial
         * shape leaves its values in the list and the next shape is still tried. Example: lower 3
         * and upper 5 give ["3","5"], which the format "%s-%s" turns into "3-5".
         */
        private ArrayList<String> getListValues(Model model, Resource value) {
            ArrayList<String> list = new ArrayList<String>();
            Set<Value> values = model.filter(value, Constants.URI.FACT_HAS_NUMERIC_VALUE, null).objects();

            if (values.size() == 1) {
                list.add(values.iterator().next().stringValue());

                return list;
            }

            values = model.filter(value, Constants.URI.FACT_LOWER_BOUND, null).objects();

            if (values.size() == 1) {
                list.add(values.iterator().next().stringValue());

                values = model.filter(value, Constants.URI.FACT_UPPER_BOUND, null).objects();

                if (values.size() == 1) {
                    list.add(values.iterator().next().stringValue());

                    return list;
                }
            }

            values = model.filter(value, Constants.URI.FACT_LENGTH, null).objects();

            if (values.size() == 1) {
                list.add(values.iterator().next().stringValue());

                values = model.filter(value, Constants.URI.FACT_WIDTH, null).objects();

                if (values.size() == 1) {
                    list.add(values.iterator().next().stringValue());

                    values = model.filter(value, Constants.URI.FACT_HEIGHT, null).objects();

                    if (values.size() == 1) {
                        list.add(values.iterator().next().stringValue());

                        return list;
                    }
                }
            }

            return list;
        }

        private Model parseStream(InputStream in) throws RDFParseException, IOException, RDFHandlerException {

            Model model = new LinkedHashModel();
            // Parallel requests share the parser, so each holds it for its whole parse.
            synchronized (parser) {
                parser.setRDFHandler(new StatementCollector(model));
                // The empty base URI is used to resolve any relative IRIs in the reply, and each
                // call collects into its own fresh model.
                parser.parse(in, "");
            }

            return model;
        }

        /**
         * Serialises the model to Turtle only for debug logging. A serialisation failure yields a
         * fixed message instead of an exception, so logging cannot fail the enhancement.
         */
        private String write( Model model ) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                TurtleWriter w = new TurtleWriter( out );
                w.startRDF();
                for ( Statement s : model ) {
                    w.handleStatement( s );
                }
                w.endRDF();
                return out.toString(Constants.Defaults.REQUEST_CHARSET.name());
            } catch ( IOException | RDFHandlerException e ) {
                return "ERROR: cannot be serialized to turtle";
            }
        }

        /**
         * Tries the predicates of DEFAULT_LABELS in order and returns a one-element list with the
         * first literal label found. If no predicate has a literal, the list is empty and run
         * skips that value.
         */
        private ArrayList getFieldValue(Model model, Resource subject) throws GraphUtilException {

            for (URI predicate : DEFAULT_LABELS) {
                Literal value = getOptionalObjectLiteral(model, subject, predicate);

                if (value != null) {
                    return new ArrayList<String>(Arrays.asList(value.stringValue()));
                }
            }

            return new ArrayList<String>();
        }

        /**
         * Returns an optional object literal
         */
        private Literal getOptionalObjectLiteral(Model model, Resource subject,
                                                 URI predicate) {
            Set<Value> objects = GraphUtil.getObjects(model, subject, predicate);
            Literal result = null;

            // Non-literal objects are ignored; when there are several literals, the first in the
            // set's iteration order wins.
            for (Value nextValue : objects) {
                if (nextValue instanceof Literal) {
                    Literal literal = (Literal) nextValue;

                    if (result == null) {
                        result = literal;
                    }
                }
            }

            return result;
        }

    }

    /**
     * Wraps the checked failures of run so processAdd can handle them in one place.
     */
    class EnhancementException extends Exception {

        public EnhancementException(Exception e) {
            super(e);
        }
    }

    /**
     * Turns a document into the text to send. In single-field mode inputField is set; in
     * multi-field mode fields and pattern are set instead, and prepare picks the mode by checking
     * whether inputField is null.
     */
    class Input {

        class InputField {

            private String name;
            private String join;

            /**
             * A field without quamerio.join joins its values with a single space.
             */
            public InputField(String name) {
                this(name, " ");
            }

            public InputField(String name, String join) {
                this.name = name;
                this.join = join;
            }
        }

        private String inputField;
        private String pattern;
        private List<InputField> fields = new ArrayList<InputField>();

        /**
         * we allow several ways to configure the input field
         * str:     input_field
         * or
         * arr: [{str: input_field, str: join},[...]]
         * lst: quamerio.format str %s
         * lst: quamerio.format str (%s) (%s)
         */
        public Input(Object config) {

            // Three forms are accepted. Absent gives the field "input_field", a String names one
            // field, and a NamedList lists several fields under quamerio.fields with an optional
            // quamerio.format.
            if (config == null) {
                this.inputField = "input_field";
            } else if (config instanceof String) {
                this.inputField = (String) config;
            } else if (config instanceof NamedList) {

                NamedList configList = (NamedList) config;

                // quamerio.fields must be a list of NamedLists, and each needs quamerio.field or
                // construction fails with SolrException.
                for (Object x : (List) configList.get("quamerio.fields")) {

                    NamedList fieldList = (NamedList) x;

                    if (fieldList.get("quamerio.field") != null) {
                        if (fieldList.get("quamerio.join") != null) {
                            fields.add(new InputField((String) fieldList.get("quamerio.field"), (String) fieldList.get("quamerio.join")));
                        } else {
                            fields.add(new InputField((String) fieldList.get("quamerio.field")));
                        }
                    } else {
                        throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, "Cannot instantiate, input field is wrongly defined");
                    }
                }

                // Without quamerio.format only the first field's text is used, because "%s"
                // consumes one argument.
                this.pattern = (configList.get("quamerio.format") != null ? (String) configList.get("quamerio.format") : "%s");

            } else {
                throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, "Cannot instantiate, input fields are wrongly defined");
            }
        }

        /**
         * In single-field mode this returns the stored field value, or null if the field is
         * absent. In multi-field mode each field's values are joined by its join string, a missing
         * field contributes "", and the parts fill the pattern in order. Example: fields title
         * (join " ") and body with format "(%s) (%s)", title ["A","B"] and no body give "(A B)
         * ()".
         */
        public Object prepare(SolrInputDocument doc) {
            if (this.inputField != null) {
                return doc.getFieldValue(this.inputField);
            } else {
                String[] parts = new String[fields.size()];

                for (int i = 0; i < fields.size(); i++) {
                    InputField field = fields.get(i);
                    Collection<Object> fieldValues = doc.getFieldValues(field.name);

                    if (fieldValues != null) {
                        parts[i] = Joiner.on(field.join).join(fieldValues);
                    } else {
                        parts[i] = "";
                    }
                }

                // Extra parts beyond the pattern's placeholders are ignored; more placeholders
                // than fields throws MissingFormatArgumentException.
                return String.format(pattern, parts);
            }
        }
    }

    /**
     * Holds the configured output fields and the LDPath program derived from them. Entity fields
     * are filled from the reply by predicate, and fact fields from fact annotations by type.
     */
    class OutputFields {


        /**
         * an entity of the enhancement analysis
         */
        class EntityField {

            String name;
            String path;
            String type;
            URI uri;

            EntityField(String name, String path, String type) {
                this.name = name;
                this.path = path;
                this.type = type;
                // For example, name "persons" gives <urn:quamerio.analyzer.result:persons>, the
                // predicate that prepare defines for this field.
                this.uri = ValueFactoryImpl.getInstance().createURI("urn:quamerio.analyzer.result:", name);
            }

        }


        /**
         * a fact of the enhancement analysis
         */
        class FactField {

            String name;
            String path;
            String type;

            private String _format;

            /**
             * A prefixed type is expanded with the configured prefixes: with prefix ex mapped to
             * namespace N, "ex:Size" becomes N followed by "Size". An unknown prefix fails with
             * ConfigurationException, and a type that does not match the pattern is kept as
             * written. A fact item without quamerio.type makes the matcher throw
             * NullPointerException. The format is stored unchecked and used only by format.
             */
            FactField(String name, String path, String type, String format) throws ConfigurationException {
                this.name = name;
                this.path = path;

                Matcher matcher = PREFIX_REGEX.matcher(type);

                if (matcher.find()) {
                    if (!prefixes.containsKey(matcher.group(1))) {
                        throw new ConfigurationException(String.format("prefix for %s is not defined", type));
                    } else {
                        this.type = prefixes.get(matcher.group(1)) + matcher.group(2);
                    }
                } else {
                    this.type = type;
                }

                this._format = format;
            }

          /**
           * Without quamerio.format the values are comma-joined, so ["3","5"] gives "3,5"; with "%s
           * x %s" it gives "3 x 5". Too few values for the placeholders is logged and gives null;
           * extra values are ignored.
           */
          public String format(ArrayList data) {
                if (_format != null) {
                    try {
                        return String.format(_format, data.toArray());
                    } catch (IllegalFormatException e) {
                        log.error("Cannot format array with {} slots to {} ({})", data.size(), name, _format);
                        return null;
                    }
                } else {
                    return Joiner.on(",").join(data);
                }
            }

        }

        /**
         * Built once by prepare and sent unchanged with every request.
         */
        String path_parameter = "";

        List<EntityField> entities = new ArrayList<>();
        List<FactField> facts = new ArrayList<>();

        void addEntityField(String field, String path, String type) throws UnsupportedEncodingException {
            entities.add(new EntityField(field, path, type));
        }

        void addFactField(String field, String path, String type, String format) throws UnsupportedEncodingException, ConfigurationException {
            facts.add(new FactField(field, path, type, format));
        }

        /**
         * The list name from init chooses the kind of field, and field is the Solr field name to
         * fill.
         */
        void addField(String name, String field, String path, String type, String format) throws UnsupportedEncodingException, ConfigurationException {
            // quamerio.output is handled the same way as quamerio.entities.
            if ("quamerio.facts".equals(name)) {
                addFactField(field, path, type, format);
            } else if ("quamerio.entities".equals(name) || "quamerio.output".equals(name)) {
                addEntityField(field, path, type);
            } else {
                throw new ConfigurationException("unknown field '" + field + "'");
            }
        }


        void prepare() {
            for (String key : prefixes.keySet()) {
                path_parameter += "@prefix " + key + ": <" + prefixes.get(key) + "> ; ";
            }

            for (EntityField field : entities) {
                path_parameter += "<urn:quamerio.analyzer.result:" + field.name + ">=";
                path_parameter += (field.type != null ? ".[is-a " + field.type + "]/" : "");
                path_parameter += (field.path != null ? field.path : DEFAULT_PATH);
                path_parameter += ";";

            }
        }
    }
}
