package com.jalnotor.tta.server.controls;

/**
 * Inherits the interface defaults, which permit every operation.
 */
public class DefaultCommandConstraints implements CommandConstraints {
    // constraints are defaulted to the interface
}
