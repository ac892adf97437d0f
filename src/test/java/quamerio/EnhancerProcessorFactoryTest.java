/*
 * Runs the update processor against a fresh copy of the shipped Solr core and a local HTTPS API
 * started by ApiStandIn with the test key. One API server, one core and one embedded client are
 * shared by all tests; they are created in start and released in stop. Tests either index through
 * the client, so the core's own quamerio chain runs, or build a factory from a hand-made
 * configuration. In the second case they drive its processor directly and capture what it hands on
 * instead of indexing it.
 */
package quamerio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.file.PathUtils;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.SolrCore;
import org.apache.solr.request.LocalSolrQueryRequest;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import quamerio.api.ApiStandIn;

import static org.junit.Assert.*;

/**
 * The jobs of the plugin, run through the shipped Solr core and the QuameRio Cloud API stand-in.
 */
public class EnhancerProcessorFactoryTest {

    /**
     * The local API accepts this key; tests that pass "wrong" instead get status 401 from it.
     */
    private static final String KEY = "test-key";

    private static HttpServer api;
    private static SolrCore core;
    private static EmbeddedSolrServer solr;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the cores are loaded below, so the property is already in place when the
        // shipped configuration is read.
        System.setProperty("quamerio.key", KEY);
        api = ApiStandIn.start(KEY);

        Path home = Paths.get("target", "solr-test").toAbsolutePath();
        // Deleted first so that documents indexed by an earlier run cannot be found by getById,
        // and the copy starts from the shipped files only.
        if (Files.exists(home)) {
            PathUtils.deleteDirectory(home);
        }
        PathUtils.copyDirectory(Paths.get("solr"), home);
        // getCore takes a reference on the core, which stop releases with core.close() before the
        // client is closed.
        CoreContainer cores = CoreContainer.createAndLoad(home);
        core = cores.getCore("quamerio");
        solr = new EmbeddedSolrServer(cores, "quamerio");
    }

    @AfterClass
    public static void stop() throws Exception {
        core.close();
        solr.close();
        // A delay of zero stops the server without waiting for open exchanges.
        api.stop(0);
    }

    /**
     * Reads the arguments as alternating name and value, so config("a", 1, "b", 2) gives a=1, b=2.
     * An odd count throws ArrayIndexOutOfBoundsException, and a name that is not a String throws
     * ClassCastException. Values may be nested NamedLists or Lists, which is how prefixes and
     * facts are given.
     */
    private static NamedList<Object> config(Object... pairs) {
        NamedList<Object> config = new NamedList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            config.add((String) pairs[i], pairs[i + 1]);
        }
        return config;
    }

    /**
     * Adds the document as Solr does, through the processor of a factory with the given
     * configuration, and returns what the processor passes down the chain.
     */
    private static List<SolrInputDocument> add(SolrInputDocument doc, Object... config) throws IOException {
        return add(factory(config), doc);
    }

    /**
     * Only init is called, so the factory gets exactly the given configuration and nothing from
     * the shipped core.
     */
    private static EnhancerProcessorFactory factory(Object... config) {
        EnhancerProcessorFactory factory = new EnhancerProcessorFactory();
        factory.init(config(config));
        return factory;
    }

    /**
     * The terminal processor below fills this list. It therefore holds the document as the tested
     * processor passed it on, after any enhancement, and stays empty if nothing is passed on.
     */
    private static List<SolrInputDocument> add(EnhancerProcessorFactory factory, SolrInputDocument doc) throws IOException {
        List<SolrInputDocument> passed = new ArrayList<>();

        // A request with empty parameters on the shared core; try-with-resources closes it after
        // the add.
        try (SolrQueryRequest req = new LocalSolrQueryRequest(core, new ModifiableSolrParams())) {
            AddUpdateCommand cmd = new AddUpdateCommand(req);
            cmd.solrDoc = doc;
            // The anonymous processor ends the chain: it records the document and never calls a
            // next processor, so nothing reaches the index.
            factory.getInstance(req, new SolrQueryResponse(), new UpdateRequestProcessor(null) {
                @Override
                public void processAdd(AddUpdateCommand cmd) {
                    passed.add(cmd.getSolrInputDocument());
                }
            }).processAdd(cmd);
        }
        return passed;
    }

    /**
     * Compares against the cause's message when there is one, so the check holds whether init
     * throws the failure directly or wrapped in another RuntimeException.
     */
    private static void assertInitFails(String message, Object... config) {
        RuntimeException e = assertThrows(RuntimeException.class, () -> new EnhancerProcessorFactory().init(config(config)));
        assertEquals(message, e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
    }

    /**
     * Set.copyOf ignores order and duplicates. An absent field gives the empty set, so a missing
     * field compares equal to Set.of().
     */
    private static Set<Object> values(SolrDocument doc, String field) {
        return doc.getFieldValues(field) != null ? Set.copyOf(doc.getFieldValues(field)) : Set.of();
    }

    @Test
    public void initChecksTheConfiguration() {
        // Blank values count as unset: a single space gives the same message as an absent key or
        // analysis name.
        assertInitFails("value quamerio.key has to be set!", "quamerio.analysis", "news");
        assertInitFails("value quamerio.key has to be set!", "quamerio.key", " ", "quamerio.analysis", "news");
        assertInitFails("value quamerio.analysis has to be set!", "quamerio.key", KEY);
        assertInitFails("value quamerio.analysis has to be set!", "quamerio.key", KEY, "quamerio.analysis", " ");
        // An unknown profile name fails with the message of the enum lookup itself.
        assertInitFails("No enum constant quamerio.EnhancerProcessorFactory.Profile.test",
                "quamerio.key", KEY, "quamerio.analysis", "news", "quamerio.internal.profile", "test");
        // entities and facts must be lists, and each entity item must be a NamedList; a plain
        // string fails either check.
        assertInitFails("quamerio.entities is not defined properly (should be a List/Array)",
                "quamerio.key", KEY, "quamerio.analysis", "news", "quamerio.entities", "persons");
        assertInitFails("quamerio.facts is not defined properly (should be a List/Array)",
                "quamerio.key", KEY, "quamerio.analysis", "news", "quamerio.facts", "size");
        assertInitFails("quamerio.entities item is not defined properly (should be a NamedList)",
                "quamerio.key", KEY, "quamerio.analysis", "news", "quamerio.entities", List.of("persons"));

        // A prefixed type needs its prefix in quamerio.prefixes. The same fact fails on its own
        // and passes once kb is defined, where passing simply means init returns.
        NamedList<Object> fact = config("quamerio.field", "size", "quamerio.type", "kb:size");
        assertInitFails("prefix for kb:size is not defined", "quamerio.key", KEY, "quamerio.analysis", "news", "quamerio.facts", List.of(fact));
        new EnhancerProcessorFactory().init(config("quamerio.key", KEY, "quamerio.analysis", "news",
                "quamerio.prefixes", config("kb", "http://kb.example.org/"), "quamerio.facts", List.of(fact)));
    }

    @Test
    public void shippedCoreEnhancesEntities() throws Exception {
        // Confirms that the shipped core wires the factory into its quamerio chain, so the adds
        // below go through it.
        assertTrue(core.getUpdateProcessingChain("quamerio").getProcessors().stream().anyMatch(f -> f instanceof EnhancerProcessorFactory));

        // The expected sets depend on the labels the local API links in the title and body text,
        // and on the fields the shipped core maps them to. The Royal Society, for example, occurs
        // only in the body yet reaches entities.
        solr.add(List.of(new SolrInputDocument("id", "1", "title", "Ada Lovelace", "body", "She spoke to the Royal Society."),
                new SolrInputDocument("id", "2", "title", "Letters", "body", "Marie Curie wrote to Alan Turing")));
        solr.commit();

        SolrDocument first = solr.getById("1");
        assertEquals(Set.of("Ada Lovelace"), values(first, "persons"));
        assertEquals(Set.of("London"), values(first, "based_in"));
        assertEquals(Set.of("Ada Lovelace", "Royal Society"), values(first, "entities"));

        SolrDocument second = solr.getById("2");
        assertEquals(Set.of("Marie Curie", "Alan Turing"), values(second, "persons"));
        assertEquals(Set.of("Paris", "Manchester"), values(second, "based_in"));

        // parallel updates share the chain's factory, each document keeps its own entities
        List<String> people = List.of("Ada Lovelace", "Marie Curie", "Alan Turing");
        List<Callable<Object>> adds = new ArrayList<>();
        // Sixty documents cycle through the three names by i % 3, so p0, p3 and p6 carry Ada
        // Lovelace; eight threads add them at once.
        for (int i = 0; i < 60; i++) {
            SolrInputDocument doc = new SolrInputDocument("id", "p" + i, "title", people.get(i % 3), "body", "A letter");
            adds.add(() -> solr.add(doc));
        }
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // get() rethrows any failure of an add, so a failed add fails the test instead of being
        // lost.
        for (Future<Object> added : pool.invokeAll(adds)) {
            added.get();
        }
        pool.shutdown();
        solr.commit();
        // Each document must hold exactly its own title's name; a value leaking between concurrent
        // processors would add a second name.
        for (int i = 0; i < 60; i++) {
            assertEquals(Set.of(people.get(i % 3)), values(solr.getById("p" + i), "persons"));
        }
    }

    @Test
    public void factsFillFields() throws Exception {
        SolrInputDocument box = new SolrInputDocument("id", "3", "title", "Box");
        // body is multi-valued: size and weight come from the first value, price and colour from
        // the second.
        box.addField("body", List.of("size 3 x 4 x 5, weight 12.5", "price 10 to 20, colour: red"));
        solr.add(box);
        solr.commit();

        SolrDocument indexed = solr.getById("3");
        assertEquals(Set.of("3 x 4 x 5"), values(indexed, "size"));
        // The "10 to 20" range comes back with EUR appended rather than comma-joined, so the
        // shipped core's price fact is formatted.
        assertEquals(Set.of("10 to 20 EUR"), values(indexed, "price"));
        assertEquals(Set.of("12.5"), values(indexed, "weight"));
        // skos:prefLabel wins over rdfs:label
        assertEquals(Set.of("red"), values(indexed, "colour"));

        // without a format the values are comma-joined; a format wanting more values drops the value
        SolrInputDocument doc = add(new SolrInputDocument("id", "6", "input_field", "size 3 x 4 x 5 and price 10-20"),
                "quamerio.key", KEY, "quamerio.analysis", "news", "quamerio.prefixes", config("kb", "http://kb.example.org/"),
                "quamerio.facts", List.of(config("quamerio.field", "size", "quamerio.type", "kb:size"),
                        config("quamerio.field", "price", "quamerio.type", "http://kb.example.org/price", "quamerio.format", "%s x %s x %s"))).get(0);
        // Trace for size: it has no format, so its three parts 3, 4 and 5 are joined as "3,4,5".
        assertEquals(List.of("3,4,5"), List.copyOf(doc.getFieldValues("size")));
        // Trace for price: its format asks for three values but "10-20" gives only two, so nothing
        // is written. Its type is given as a full URI, showing that a prefix is not required.
        assertNull(doc.getFieldValues("price"));
    }

    @Test
    public void failurePolicy() throws Exception {
        // each factory keeps its own policy, whatever factories are set up after it
        EnhancerProcessorFactory logging = factory("quamerio.key", "wrong", "quamerio.analysis", "news", "quamerio.internal.exception", "false");
        // Under the default policy, the 401 caused by the wrong key surfaces as an IOException
        // that names the document id and the status.
        IOException failed = assertThrows(IOException.class, () -> add(new SolrInputDocument("id", "4", "input_field", "Acme"),
                "quamerio.key", "wrong", "quamerio.analysis", "news"));
        assertTrue(failed.getMessage(), failed.getMessage().startsWith("Enhancement for document with id 4 failed"));
        assertTrue(failed.getMessage(), failed.getMessage().contains("Status 401"));

        // With quamerio.internal.exception set to false the failure is not thrown, and the
        // document passes on with only its original fields.
        List<SolrInputDocument> passed = add(logging, new SolrInputDocument("id", "4", "input_field", "Acme"));
        assertEquals(Set.of("id", "input_field"), passed.get(0).getFieldNames());

        // no input field, no call: the wrong key would fail the add
        passed = add(new SolrInputDocument("id", "5", "title", "Acme"), "quamerio.key", "wrong", "quamerio.analysis", "news");
        // Only id and title remain. Without input_field no request is made, which is why the wrong
        // key does not fail this add.
        assertEquals(Set.of("id", "title"), passed.get(0).getFieldNames());
    }

    @Test
    public void inputAndOutputForms() throws Exception {
        // With no input or output option, the text is read from input_field and the linked names
        // are written to output_field.
        SolrInputDocument doc = add(new SolrInputDocument("id", "7", "input_field", "Alan Turing in Manchester"),
                "quamerio.key", KEY, "quamerio.analysis", "news").get(0);
        assertEquals(Set.of("Alan Turing", "Manchester"), Set.copyOf(doc.getFieldValues("output_field")));

        // quamerio.input and quamerio.output rename both fields, and staging is accepted as a
        // profile name.
        doc = add(new SolrInputDocument("id", "8", "text", "Marie Curie"), "quamerio.key", KEY, "quamerio.analysis", "news",
                "quamerio.internal.profile", "staging", "quamerio.input", "text", "quamerio.output", "names").get(0);
        assertEquals(Set.of("Marie Curie"), Set.copyOf(doc.getFieldValues("names")));
    }
}
