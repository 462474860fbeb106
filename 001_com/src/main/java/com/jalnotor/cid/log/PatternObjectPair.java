/*
 * Pairs a glob pattern with any object; match tests a category name against the pattern using
 * Match.matchGlob.
 */
package com.jalnotor.cid.log;

import com.jalnotor.cid.common.Match;

class PatternObjectPair {
    
	String pattern;
	Object object;
	
	public String getPattern()
	{
		return pattern;
	}
	
	public Object getObject() {
		return object;
	}

	public PatternObjectPair(String pattern, Object object) {
		super();
		this.pattern = pattern;
		this.object = object;
	}
	
	public boolean match(String cg) {
		return Match.matchGlob(pattern,cg);
	}
	
}
