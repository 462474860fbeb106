/*
 * Byte-array helpers plus two migrations for passcache data. migrate searches the passcache
 * service root for every passcache entry and collects the names that a regular expression changes.
 * Only after the search has been read does it bind each entry's attributes under the new name and
 * unbind the old one. migrateLegacyEntry parses legacy bytes through PasscacheValuesLegacy and
 * copies the fields into a PasscacheValues, filling the fields the legacy layout lacks with fixed
 * values.
 */
package com.jalnotor.tta.common.jndi.provider.passcache;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.jndi.search.Filter;
import com.jalnotor.jndi.search.IFilterNode;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BasicServerPolicy;

import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class PasscacheUtil {

    /**
     * Keeps the first from bytes of b; from above b.length makes arraycopy throw.
     */
    public static byte[] arrayTruncate(byte[] b, int from) {
        byte[] bb = new byte[from];
        System.arraycopy(b, 0, bb, 0, bb.length);
        return bb;
    }

    /**
     * Drops the first upto bytes, e.g. a 10-byte array with upto 3 leaves the last 7.
     */
    public static byte[] arrayTruncateHead(byte[] b, int upto) {
        byte[] bb = new byte[b.length-upto];
        System.arraycopy(b, upto, bb, 0, bb.length);
        return bb;
    }

    public static byte[] arrayCopy(byte[] b) {
        byte[] bb = new byte[b.length];
        System.arraycopy(b, 0, bb, 0, bb.length);
        return bb;
    }

    /**
     * A null a counts as empty. With minimum_length 0 the result is a followed by all of b.
     * Otherwise the result is exactly minimum_length long and takes only the first minimum_length
     * - a.length bytes of b, so b must hold that many. For example, a of 2 bytes, b of 5 and
     * minimum_length 4 give a's 2 bytes then b's first 2.
     */
    public static byte[] arrayExtend(byte[] a, byte[] b, int minimum_length) {

        int aa;

        aa = a == null ? 0 : a.length;
        byte[] r = new byte[minimum_length != 0 ? minimum_length : aa + b.length];
        if (a != null) {
            System.arraycopy(a, 0, r, 0, aa);
        }
        System.arraycopy(b, 0, r, aa, minimum_length != 0 ? minimum_length-aa : b.length);
        return r;
    }

    public static byte[] arrayExtend(byte[] a, byte[] b) {
        return arrayExtend(a, b, 0);
    }

    /**
     * Two hex digits make each byte, e.g. "0aff" gives {0x0a, (byte)0xff}; an odd trailing
     * character is ignored and a non-hex pair throws NumberFormatException.
     */
    public static byte[] unhexString(String s) {
        byte[] b = new byte[s.length()/2];
        for (int i=0;i<s.length()/2;i++) {
            b[i] = (byte)Integer.parseInt(s.substring(i*2, i*2+2), 16);
        }
        return b;
    }

    /**
     * Renames passcache entries whose names match a regexp, rebinding
     * their attributes under the new name.<br>
     * <br>
     * Example:
     * migrate("cn=SerNum[0-9]*","cn=3948389");
     *
     * @param from regexp to match
     * @param to replacement for the matched part of the name<br>
     */
    public static void migrate(String from, String to) throws Exception {

        String[] search_return_attributes;
        SearchControls search_controls;
        DirContext dircontext;
        NamingEnumeration namingenumeration;
        IFilterNode search_filter;
        Vector filter_items;
        String search_filter_formatted;
        Object[] filter_array;
        Vector from_names, to_names, attrs;

        dircontext = CCContextProvider.resolveToContextInTFN(BasicServerPolicy.getBasicServerPolicy()
                .getTFNGlobalServiceRoot("passcache").toString());
        // A null attribute list is passed so that all attributes are returned.
        search_return_attributes = null;
        // Subtree search with no count or time limit; objects are not returned and links are not
        // dereferenced.
        search_controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0L, 0, search_return_attributes, false, false);
        search_filter = new Filter("(&({0}={1}))", new Object[] { "objectClass", "scottapasscacheentry" } );
        filter_items = new Vector();
        search_filter_formatted = search_filter.formatAsRFC2254Search(filter_items);
        filter_array = new Object[filter_items.size()];
        filter_items.copyInto(filter_array);
        from_names = new Vector();
        to_names = new Vector();
        attrs = new Vector();
        namingenumeration = dircontext.search("", search_filter_formatted, filter_array, search_controls);
        while (namingenumeration.hasMore()) {
            SearchResult searchresult;
            String name;
            CompositeName cname;
            String r,rr;
            CompositeName crr;
            Attributes yy;
            searchresult = (SearchResult)namingenumeration.next();
            name = searchresult.getName();
            cname = new CompositeName(name);
            r = cname.toString();
            // The regexp rewrites the whole name string, and names it leaves unchanged are
            // skipped.
            rr = r.replaceAll(from, to);
            if (r.equals(rr)) continue;
            crr = new CompositeName(rr);
            yy = searchresult.getAttributes();
            from_names .add(cname);
            to_names   .add(crr);
            attrs      .add(yy);
        }
        // Renames run only after the enumeration is exhausted, so the directory does not change
        // while results are read; a failure on one entry is swallowed and the next is tried.
        for (int i=0;i<from_names.size();i++) try {
            CompositeName frm = (CompositeName)from_names.get(i);
            dircontext.bind((CompositeName)to_names.get(i),null,(Attributes)attrs.get(i));
            // Unbinding after the bind means an entry whose bind throws keeps its old name.
            dircontext.unbind(frm); // do last
        } catch (Exception e) {
            // ignore, keep 'em coming
        }
    }

    /**
     * Returns null if the bytes are not a valid legacy record.
     */
    public static PasscacheValues migrateLegacyEntry(byte[] raw_entry) {
        return migrateLegacyEntry(new PasscacheValuesLegacy(new TvPacket(raw_entry)));
    }

    public static PasscacheValues migrateLegacyEntry(PasscacheValuesLegacy old) {
        PasscacheValues values = new PasscacheValues();
        if (!old.isValid()) return null;

        // Each length is recomputed from the copied packet's howBig() rather than taken from the
        // legacy length fields.
        values.resource(old.resource());
        values.resource_length(values.resource().howBig());

        values.flag_IsDomainPW(old.flag_IsDomainPW());

        values.user(old.user());
        values.user_length(values.user().howBig());

        values.passwd(old.passwd());
        values.passwd_length(values.passwd().howBig());

        values.timetolive(old.timetolive());

        values.passwdsalt(new TvPacket());
        values.passwdsalt_length(values.passwdsalt().howBig());

        // The legacy record has no salt or scope, so salt is an empty packet and scope is
        // ScopeForever; the type is set to TypeStandard rather than copied from the legacy type.
        values.scope(PassprotConstants.ScopeForever);
        values.type(PassprotConstants.TypeStandard);

        values.flag_other_info(old.flag_other_info());
        // other_info_length is taken from the copied other_info, like the other length fields.
        values.other_info(old.other_info());
        values.other_info_length(values.other_info().howBig());

        return values;
    }

}
