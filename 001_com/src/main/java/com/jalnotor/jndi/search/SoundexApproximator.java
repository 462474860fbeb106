package com.jalnotor.jndi.search;

import java.io.Serializable;

/**
the basic class for performing soundex type comparisons. It
creates tokens based upon the <code>TOKEN_LENGTH</code>
length soundex algorithm where the first letter in the text
is used as the first character of the token (that is, it
uses the first letter rather than replacing it with a number.

*/
public class SoundexApproximator
implements StringApproximator, Serializable {

	private static final long serialVersionUID = 6662757009050312527L;

	private final static int TOKEN_LENGTH = 3;

    private static int[] map = {0, 1, 2, 3, 0, 1, 2, -1, 0, 2, 2, 4, 5, 5, 0, 1, 2, 6, 2, 3, 0, 1, -1, 2, 0, 2};
	
    protected static final Object DEFAULT_TOKEN = "000";

    protected SoundexApproximator() {
    }
	
	/**
	 * Builds a TOKEN_LENGTH soundex token keeping the first letter as is; non-letters are skipped
	 * and short results are padded with '0'. For "Robert" the result is "R16".
	 */
	public Object tokeniseString(String name, String text) {
		StringBuilder result = new StringBuilder();
		int prevCode = -1;
        char c;
        String upperText = text.toUpperCase();

		for (int i = 0; i < upperText.length(); i++) {
			c = upperText.charAt(i);
			if (c < 'A' || c > 'Z') {
				continue;
			}
			// Letters mapped to -1 or 0 append no digit, but a 0 still resets prevCode so a
			// repeated code after it is written again.
			int newcode = map[c - 'A'];
			if (result.length() == 0) {
				result.append(c);
				prevCode = newcode;
			}
			else if (newcode != prevCode && newcode >= 0) {
				prevCode = newcode;
				if (newcode > 0) {
					result.append((char) ('0' + newcode));
				}
				if (result.length() >= TOKEN_LENGTH) {
					break;
				}
			}
		}

		for (int len = result.length(); len < TOKEN_LENGTH; len++) {
			result.append('0');
		}

		return result.toString();
	}
	
	/**
	 * Token and value are compared with equals, so value must already be in token form.
	 */
	public boolean compare(String name, Object token, String value) {
		return token.equals(value);
	}
}
