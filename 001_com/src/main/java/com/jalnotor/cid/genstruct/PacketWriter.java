package com.jalnotor.cid.genstruct;

/**
 * Interface used internally by Genstruct classes.
 * 
 * Users should rarely implement this interface in anger.
 */

public interface PacketWriter
{
	void skip(int bytes);

    /**
     * Emits one named field, and the alias string travels with its value.
     */
    void field(int designation, String name, String st, String aliasString);

    void paramfield(String aliasName, String aliasValue, String value);
    
    /**
     * Nested writeable packets are handed over whole rather than flattened into fields.
     */
    void userfield(String aliasName, String aliasValue, WriteablePacket ut);
}
