package com.jalnotor.tta.client.so.lwplugin.soap2;

/**
 * An abstract XmlNode.
 */
public abstract class SoapNodeBase
    extends XmlNode
    {
    }
