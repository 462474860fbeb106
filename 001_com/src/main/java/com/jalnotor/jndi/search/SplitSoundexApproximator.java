package com.jalnotor.jndi.search;

import java.util.StringTokenizer;
import java.util.Vector;

/**
a soundex approximator which splits the text into whitespace
separated words and creates one soundex token per word. Words
yielding only the default token are left out.

*/
public class SplitSoundexApproximator
extends SoundexApproximator {

	private static final long serialVersionUID = -3579745159291764166L;

	public static final StringApproximator SPLIT_SOUNDEX_APPROXIMATOR = new SplitSoundexApproximator();

    protected SplitSoundexApproximator() {
    	super();
    }
	
	/**
	 * Returns a Vector of per-word tokens and never an empty one: if every word yields
	 * DEFAULT_TOKEN, that single token is returned.
	 */
	public Object tokeniseString(String name, String text) {

		Vector result = new Vector();
		StringTokenizer st = new StringTokenizer(text); 
		
		while (st.hasMoreTokens()) {
			Object item = super.tokeniseString(name, st.nextToken());
			if (!item.equals(DEFAULT_TOKEN)) {
				result.addElement(item);
			}
		}
		if (result.size() == 0) {
			result.addElement(DEFAULT_TOKEN);
		}		
		return result;
	}
	
	/**
	 * Matches when each search token occurs in the value tokens in the same order, gaps allowed;
	 * the search starts at the last matched index, so one value token can satisfy repeated search
	 * tokens.
	 */
	public boolean compare(String name, Object token, String value) {
		Vector valueTokens = (Vector)tokeniseString(name, value);
		Vector tokenTokens = (Vector)token;
		int valuePos = 0;
		for (int tokenPos = 0; tokenPos < tokenTokens.size();) {
			valuePos = valueTokens.indexOf (tokenTokens.elementAt(tokenPos++), valuePos);
			if (valuePos < 0) {
				return false;
			}
		}
		return true;
	}
}
