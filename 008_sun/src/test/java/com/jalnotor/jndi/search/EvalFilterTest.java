/*
 * Checks EvalFilter, which parses an LDAP filter string, or builds one from an attribute set, and
 * evaluates it against an entry. Every check calls evaluate with an array of names, a flag that
 * the dn-match test shows makes name comparison case-exact, and the entry's attributes. Most
 * checks use the one sample entry built by alice(). The tests cover equality, presence and
 * substring matches, numeric and textual ordering, and, or and not, placeholder parameters, dn
 * matches, approximate matching, and refusal of malformed filters.
 */
package com.jalnotor.jndi.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InvalidSearchFilterException;

import org.junit.Test;

/** The rules by which an LDAP filter is parsed and evaluated against an entry's attributes. */
public class EvalFilterTest {

    /** An entry as a case-keeping attribute set, the way callers such as DSUtils build one. */
    static Attributes alice() {
        // The no-argument BasicAttributes keeps attribute names case-sensitive, so matching
        // "objectclass" against "objectClass" shows the filter itself ignores the case of names.
        Attributes a = new BasicAttributes();
        BasicAttribute oc = new BasicAttribute("objectClass");
        oc.add("top");
        oc.add("inetOrgPerson");
        a.put(oc);
        a.put("cn", "Alice Liddell");
        a.put("mail", "alice@example.com");
        // age is held as an Integer rather than a string, so ordering must cope with non-string
        // values.
        a.put("age", Integer.valueOf(10));
        a.put("room", "042");
        return a;
    }

    static boolean matches(String filter) throws NamingException {
        // With an empty names array, only the attributes can decide the result.
        return new EvalFilter(filter).evaluate(new String[0], false, alice());
    }

    @Test
    public void comparisonsMatchTheEntryIgnoringCaseOfNamesAndValues() throws Exception {
        assertTrue(matches("(objectclass=INETORGPERSON)"));
        assertFalse(matches("(objectclass=organization)"));
        assertTrue(matches("(mail=*)"));
        assertFalse(matches("(telephoneNumber=*)"));
        assertFalse(matches("(telephoneNumber=1)"));
        assertTrue(matches("(cn=alice*)"));
        assertTrue(matches("(cn=*LIDD*)"));
        // "a" is taken as the prefix of "alice liddell", "i" is found after it, and "l" must be
        // the final suffix, all ignoring case.
        assertTrue(matches("(cn=a*i*l)"));
        assertFalse(matches("(cn=*bob*)"));
        // the parts must follow each other without overlapping
        assertFalse(matches("(cn=alice*ice liddell)"));
    }

    @Test
    public void orderingComparesNumbersAsNumbersAndTextAsText() throws Exception {
        assertTrue(matches("(age>=9)"));
        assertTrue(matches("(age>=10)"));
        assertFalse(matches("(age>=11)"));
        assertTrue(matches("(age<=10)"));
        assertFalse(matches("(age<=9)"));
        // "042" is 42 as a number, although it sorts before "9" as text
        assertTrue(matches("(room>=9)"));
        assertTrue(matches("(room=42)"));
        // As text, "alice liddell" sorts after "alice", so >= holds and <= fails.
        assertTrue(matches("(cn>=alice)"));
        assertFalse(matches("(cn<=alice)"));
    }

    @Test
    public void logicalOperationsCombineTheirOperands() throws Exception {
        assertTrue(matches("(&(objectclass=inetOrgPerson)(mail=*))"));
        assertFalse(matches("(&(objectclass=inetOrgPerson)(cn=bob))"));
        assertTrue(matches("(|(cn=bob)(mail=alice@example.com))"));
        assertFalse(matches("(|(cn=bob)(mail=bob@example.com))"));
        assertTrue(matches("(!(cn=bob))"));
        // The inner or is true through age=10, so its negation fails.
        assertFalse(matches("(!(|(cn=bob)(age=10)))"));
        // a filter built from attributes needs each of their values; an empty one matches every entry
        Attributes wanted = new BasicAttributes(true);
        wanted.put("objectClass", "inetOrgPerson");
        assertTrue(new EvalFilter(wanted).evaluate(new String[0], false, alice()));
        wanted.put("cn", "bob");
        assertFalse(new EvalFilter(wanted).evaluate(new String[0], false, alice()));
        assertTrue(new EvalFilter((Attributes) null).evaluate(new String[0], false, alice()));
    }

    @Test
    public void placeholdersTakeTheirValuesFromTheParameters() throws Exception {
        // {0}, {1} and {2} index into the parameter array, and {0} fills an attribute-name
        // position.
        EvalFilter f = new EvalFilter("(&({0}={1})(cn={2}))", new Object[] { "mail", "alice@example.com", "alice liddell" });
        assertTrue(f.evaluate(new String[0], false, alice()));
        // a parameter is a value as it stands: its `*' is no wildcard
        assertFalse(new EvalFilter("(cn={0})", new Object[] { "Alice*" }).evaluate(new String[0], false, alice()));
        // Two attributes are needed: mail, taken from {0}, and cn.
        assertEquals(2, f.getAttributesNeededForMatch().length);
        assertFalse(new EvalFilter("({0}={1})", new Object[] { "mail", "bob@example.com" })
                .evaluate(new String[0], false, alice()));
    }

    @Test
    public void dnMatchesTestTheNamesOfTheEntry() throws Exception {
        // With no attribute type, :dn: matches against the names passed, hence nameNeededForMatch.
        // The filter's own * is a wildcard, so "jserver1234_error.log.gz" fails for not ending in
        // ".log".
        EvalFilter f = new EvalFilter("(:dn:=jserver*.log)");
        assertTrue(f.nameNeededForMatch());
        assertTrue(f.evaluate(new String[] { "jserver1234.log" }, false, new BasicAttributes()));
        assertFalse(f.evaluate(new String[] { "jserver1234_error.log.gz" }, false, new BasicAttributes()));
        // alice's cn is not Bob, so the names decide: "bob" matches only while the case-exact flag
        // is false.
        EvalFilter exact = new EvalFilter("(cn:dn:=Bob)");
        assertTrue(exact.evaluate(new String[] { "bob" }, false, alice()));
        assertFalse(exact.evaluate(new String[] { "bob" }, true, alice()));
        assertTrue(exact.evaluate(new String[] { "Bob" }, true, alice()));
        // Without :dn:, the match is made on the cn attribute, so the unrelated name "x" does not
        // matter.
        assertTrue(new EvalFilter("(cn:=Alice Liddell)").evaluate(new String[] { "x" }, false, alice()));
    }

    @Test
    public void approximateMatchesUseTheApproximatorWhenOneIsSet() throws Exception {
        EvalFilter f = new EvalFilter("(cn~=Alise Lidel)");
        // With no approximator set, the misspelling does not match.
        assertFalse(f.evaluate(new String[0], false, alice()));
        f.setStringApproximator(SplitSoundexApproximator.SPLIT_SOUNDEX_APPROXIMATOR);
        assertTrue(f.evaluate(new String[0], false, alice()));
        assertFalse(new EvalFilter("(cn~=Bob)").evaluate(new String[0], false, alice()));
    }

    /** As in soundex, an h or w between two letters of one code keeps them one digit. */
    @Test
    public void approximateMatchesSkipHAndW() throws Exception {
        EvalFilter f = new EvalFilter("(sn~=Ascroft)");
        f.setStringApproximator(SplitSoundexApproximator.SPLIT_SOUNDEX_APPROXIMATOR);
        // Ashcraft and Ascroft agree only if the s, h, c run yields a single code.
        assertTrue(f.evaluate(new String[0], false, new BasicAttributes("sn", "Ashcraft", true)));
    }

    @Test
    public void malformedFiltersAreRefused() throws Exception {
        // Each string breaks one rule: no parentheses, unclosed, two top-level filters, an
        // unclosed and, an empty attribute, not with two operands, too many colon parts in an
        // extensible match, and a placeholder without a number.
        for (String bad : new String[] { "cn=alice", "(cn=alice", "(cn=alice)(sn=x)", "(&(cn=alice)", "(=alice)",
                "(!(cn=a)(cn=b))", "(cn:foo:bar:=x)", "(cn={x})" }) {
            try {
                // One parameter is given, so a numbered placeholder would have a value; only the
                // parse can fail.
                new EvalFilter(bad, new Object[] { "a" });
                fail("accepted " + bad);
            } catch (InvalidSearchFilterException e) {
                // refused as the parser refuses it
            }
        }
    }
}
