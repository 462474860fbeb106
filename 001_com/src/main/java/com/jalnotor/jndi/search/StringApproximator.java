package com.jalnotor.jndi.search;

/**
this interface defines what is required to perform string
approximate searches. To avoid the heavy computations of
some approximate search algorithms the approximate search
is performed in two phases. In the first enumeration the
candidate entries from the tree are tokenised. When
comparing attribute values which are also tokenised, then
tokens are compared. If any token matches the condition is
evaluated to true.

The creation of the tokens is done by the <code>tokeniseString</code>
method.

The comparison of tokens is done by the <code>compare</code>
method.
*/
public interface StringApproximator {
/**
is called to generate a token from a string value present in the
tree. The token is not further interpreted or modified. It will
be passed back to the compare routine.

@param matchingRuleOID the matching rule to use. Note one can customise
what is used as a search token if one supports different matching rules.
This is particularly appropriate if one is taking different schemes for
indexing different types of attribute values, like numbers, string, etc.

@param attributeValue the value of the attribute which is being token-ised.

@return the token to be stored in the tree and used in a later comparison.
*/
	public Object tokeniseString (String matchingRuleOID, String attributeValue);

/**
a token which comes from the search phrase is to be compared with a token
that has been generated from an attribute value present in the tree. The
result of the test determines if the attribute is selected.
   
To perform substring matches using approximate also needs to be able to
examine the attribute value when using the tokens, so the value is passed
as well.

@param matchingRuleOID The matching rule to use.
@param token The token from the <b>search phrase</b>.
@param value The value of the attribute being tested. (Useful with substring
  searches).
@return true if the token from the search phrase matches that from the attribute
  value.
 */
	public boolean compare (String matchingRuleOID, Object token, String value);
}
