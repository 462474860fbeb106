/*
 * Holds one pairing of a syntax OID string with its integer syntax code.
 */
package com.jalnotor.tta.server.schema;

class AttributeSyntaxTableEntry {
  int syntax;
  String oid;

  AttributeSyntaxTableEntry( String oid, int syntax) {
    this.syntax = syntax;
    this.oid = oid;
  }
}
