/*
 * Holds the plugin's defaults and the URIs of the fact vocabulary used in the enhancement answer.
 * Every fact URI is made by fact(), which appends a local name to one shared namespace, so all of
 * them stay in that namespace.
 */
package quamerio;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.openrdf.model.impl.ValueFactoryImpl;

/**
 * Defaults of the factory and the fact vocabulary of the QuameRio Cloud API's answer.
 */
public class Constants {

    public static class Defaults {

        /**
         * used when quamerio.internal.profile is absent
         */
        public static final EnhancerProcessorFactory.Profile PROFILE = EnhancerProcessorFactory.Profile.production;

        /**
         * charset of the request body and of the debug output
         */
        public static final Charset REQUEST_CHARSET = StandardCharsets.UTF_8;
    }

    public static class URI {

        /**
         * This is a constant expression, so it is set before the static URI fields below call
         * fact(), whatever their order.
         */
        private static final String FACT = "urn:quamerio.analyzer.fact:";

        public static final org.openrdf.model.URI FACT_ANNOTATION_TYPE = fact("FactAnnotation");
        public static final org.openrdf.model.URI FACT_HAS_TYPE = fact("hasType");
        public static final org.openrdf.model.URI FACT_HAS_VALUE = fact("hasValue");
        public static final org.openrdf.model.URI FACT_HAS_NUMERIC_VALUE = fact("hasNumericValue");
        public static final org.openrdf.model.URI FACT_LOWER_BOUND = fact("lowerBound");
        public static final org.openrdf.model.URI FACT_UPPER_BOUND = fact("upperBound");
        public static final org.openrdf.model.URI FACT_LENGTH = fact("length");
        public static final org.openrdf.model.URI FACT_WIDTH = fact("width");
        public static final org.openrdf.model.URI FACT_HEIGHT = fact("height");

        /**
         * createURI(namespace, localName) joins the two strings, so fact("hasType") yields
         * urn:quamerio.analyzer.fact:hasType. The namespace already ends with a colon, so no
         * separator is added here.
         */
        private static org.openrdf.model.URI fact(String name) {
            return ValueFactoryImpl.getInstance().createURI(FACT, name);
        }
    }
}
