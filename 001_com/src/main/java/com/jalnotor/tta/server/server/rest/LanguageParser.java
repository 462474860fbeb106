package com.jalnotor.tta.server.server.rest;

import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;

/**
 * This class picks a single preferred language from the Accept-Language request header.
 */
public class LanguageParser {
    private static final String LANG_DELIMITER = ";";
    private static final String QUALITY_PREFIX = "q=";
    private static final Logger LOG = Logger.getLogger(LanguageParser.class.getName());

    /**
     * Extract the language in the request header. It will scan all language and select the last one available, by quality.
     * If there is no quality, it will return the first language
     * @param requestContext Get the accept-language header
     * @return preferred language NULL if there is none
     */
    public static String getPreferredLanguage(ContainerRequestContext requestContext) {
        String acceptLanguage = requestContext.getHeaderString(HttpHeaders.ACCEPT_LANGUAGE);
        if (acceptLanguage == null || acceptLanguage.isEmpty()) {
            // An empty header is treated the same as an absent one and gives null.
            return null;
        } else {
            LOG.log(Level.FINEST, "Extracting preferred language from {0}", acceptLanguage);

            return parseHeader(acceptLanguage);
        }
    }

    /**
     *
     * The accept-language header looks like
     *
     * en, es;q=0.9, fr;q=0.8, ja;q=0.7, *;q=0.5
     *
     * (note the space character after the comma)
     *
     * The algorithm is to store each language/quality pair, into a tree map to sort them by quality.
     * The first in the list  with the higher quality is  sent. If no quality is specified, the first one is send.
     *
     * @param acceptLanguage e.g "fr, en"
     * @return the language e.g. "fr"
     */
    protected static String parseHeader(String acceptLanguage) {
        String language = null;

        // split each language
        String languageArray[] = acceptLanguage.split(",");

        // treemap sort automatically the keys, the quality. Use the default comparator, that sort the double from lower to higher.
        // so the highest priority is the last
        TreeMap<Double, String> languageMap = new TreeMap<Double, String>();
                
        for (String lang : languageArray) {
            // split the quality
            String[] langAndQ = lang.trim().split(LANG_DELIMITER);

            // This checks how many parts one entry has after splitting on ";". With one part (no
            // quality) the method returns at once; with two it records the quality; with more it
            // gives up.
            switch (langAndQ.length) {
                case 1:
                // if there is only 1 language, take it
                language = langAndQ[0];
                LOG.log(Level.FINEST, "Set client language to {0}", language);
                return language;

                case 2:
                    // if there is several languages, sort them by quality. add them to the treemap
                    if (!langAndQ[1].startsWith(QUALITY_PREFIX)) {
                        LOG.log(Level.FINEST, "Invalid data in language header: {0}", lang);
                        continue;
                    }
                    try {
                        // replaceAll treats "q=" as a regular expression, which here matches only
                        // the literal text. For example "q=0.8" parses to 0.8.
                        Double quality = Double.parseDouble(langAndQ[1].replaceAll(QUALITY_PREFIX, ""));
                        // When two languages share a quality, putIfAbsent keeps the earlier one.
                        // For example "es;q=0.9, de;q=0.9" keeps "es".
                        languageMap.putIfAbsent(quality, langAndQ[0]);
                    } catch (NumberFormatException nfe) {
                        // if the quality is not a number, just continue
                        LOG.log(Level.FINEST, "Invalid quality in language header: {0}", lang);
                        continue;
                    }
                    break;
                default:
                    LOG.log(Level.FINEST, "Invalid language header: {0}", acceptLanguage);
                    // One malformed entry, such as "en;q=1;x", makes the whole header give null,
                    // even if other entries were already valid.
                    return null;
            }
        }

        // select the higher quality language
        if (languageMap.lastEntry() != null) {
            language = languageMap.lastEntry().getValue();
            LOG.log(Level.FINEST, "Preferred language is {0}", language);
        } else {
            LOG.log(Level.FINEST, "No valid language defined: {0}", acceptLanguage);
        }

        return language;
    }
}
