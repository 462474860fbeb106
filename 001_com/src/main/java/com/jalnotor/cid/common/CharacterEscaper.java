package com.jalnotor.cid.common;

public interface CharacterEscaper
{

/**
 * goodpattern lists the characters left as they are. Everything else is escaped.
 */
public String escape(String unescaped, String goodpattern);
public String unescape(String escaped);

}
