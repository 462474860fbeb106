package com.jalnotor.tta.common.jndi.util;

import com.jalnotor.jndi.toolkit.utils.AggregatedAttributeValuesEnumeration;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Utility class used for retrieving attribute
 * values of lorranix objects (configuration data)
 * that have otherwise simple attributes, but are
 * multivalued as the configuration data is scattered
 * across multiple objects in order to assist with
 * management of the lorranix namespace.<br/>
 * e.g. server.access,
 *      server.authentication.type,
 *      server.authentication.params,
 * all exist as seperate objects.<br/>
 *
 */

public class ENSAttributeAggregation
            extends AggregatedAttributeValuesEnumeration {

    /**
     * Create a ENSAttributeAggregation instance using given
     * <em>ctx</em> at <em>objectname</em> for attribute values
     * of <em>attributename</em> falling under <em>rootname</em>
     *
     * @param ctx             the DirContext in which to perform lookups
     * @param attributename   the attribute name to extract values from
     * @param objectname      the name to be looked up in <em>ctx</em>
     * @param rootname        the root name of the context to limit search range to
     *
     * @throws NamingException if an error occurs
     *
     */
    public ENSAttributeAggregation(DirContext ctx,
                                   String attributename,
                                   Name objectname,
                                   Name rootname)
                    throws NamingException {
        // The root name is looked up in the given context first, so ctx must resolve rootname to a
        // DirContext or a ClassCastException follows.
        this((DirContext)ctx.lookup(rootname),
             attributename,
             objectname,
             rootname,
             true);
    }

    /**
     * Create a ENSAttributeAggregation instance using given
     * <em>rootContext</em> at <em>objectName</em> for attribute values
     * of <em>attrName</em> falling under calculated root
     *
     * @param rootContext     the DirContext in which to perform lookups
     * @param attrName        the attribute name to extract values from
     * @param objectName      the name to be looked up in <em>rootContext</em>
     *
     * @throws NamingException if an error occurs
     *
     */
    public ENSAttributeAggregation(DirContext rootContext,
                                   String attrName,
                                   Name objectName)
                                  throws NamingException {
        // getPrefix(0) is always an empty name, so the range given to the superclass is the whole
        // of rootContext.
        super(rootContext,
              attrName,
              objectName,
              objectName.getPrefix(0));
    }

    /**
     * Create a ENSAttributeAggregation instance using given
     * <em>beginAt</em> at <em>objectName</em> for attribute values
     * of <em>attributeName</em>, limiting search range to sub-contexts of <em>subContextOf</em>
     *
     * @param beginAt         the DirContext in which to perform lookups
     * @param attributeName   the attribute name to extract values from
     * @param objectName      the name of the object to retrieve attribute of
     * @param subContextOf    the root name of the context to limit search range to
     * @param expectsAttrName not used
     *
     * @throws NamingException if an error occurs
     *
     */
    public ENSAttributeAggregation(DirContext beginAt,
                                   String attributeName,
                                   Name objectName,
                                   Name subContextOf,
                                   boolean expectsAttrName)
                                   throws NamingException {
        // The TFN name is turned into a name relative to beginAt before delegating;
        // expectsAttrName is ignored and only tells this constructor apart from the others.
        this(beginAt,
             attributeName,
             ENSAttributeAggregation.calculateENSName(beginAt,
                                                      objectName,
                                                      subContextOf));
    }

    /**
     * Given a tfn name and the root context under which the tfn name is
     * resolvable, calculate the ENS name
     *
     * @param rootContext    the DirContext in which to perform lookups
     * @param tfnName        the tfn name (full)
     * @param tfnRoot        the root name under which one can resolve the tfn name
     *
     * @return the calculated ENS name
     *
     * @throws NamingException if an error occurs
     */
    private static Name calculateENSName(Context rootContext,
                                         Name tfnName,
                                         Name tfnRoot)
                                         throws NamingException {

        //
        // ENS name must start with tfn root
        //
        if (!tfnName.startsWith(tfnRoot)) {
            // Thrown when tfnName lies outside the root, e.g. "o=apps/x" against root ".../_ens".
            // An empty root matches every name.
            throw new InvalidNameException("TFN name does not start with: "+tfnRoot);
        }

        //
        // The part of the tfn name below the root
        //
        Name ensName = tfnName.getSuffix(tfnRoot.size());

        //
        // A single remaining component is parsed with the root
        // context's own name parser. The parsed name is only used
        // if it is not a composite name; otherwise, or if parsing
        // fails, the suffix is kept as it is.
        //
        if (ensName.size() == 1) {
            // Example: TFN ".../_ens/o=applications" minus a two-component root leaves one
            // component, which a hierarchical parser may split into a non-composite name.
            try {
                NameParser parser = rootContext.getNameParser("");
                Name leafName = parser.parse(ensName.get(0));

                // A composite result adds no structure over the suffix, so the suffix is kept.
                if (!(leafName instanceof CompositeName)) {
                    ensName = leafName;
                }
            } catch (NamingException e) {
                // keep the suffix as the ENS name
            }
        }
        return ensName;
    }
}
