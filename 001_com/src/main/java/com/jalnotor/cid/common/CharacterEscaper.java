package com.jalnotor.cid.common;

public interface CharacterEscaper
{

/**
 * goodpattern lists the characters to escape; the escape character itself is always escaped.
 */
public String escape(String unescaped, String goodpattern);
public String unescape(String escaped);

}
