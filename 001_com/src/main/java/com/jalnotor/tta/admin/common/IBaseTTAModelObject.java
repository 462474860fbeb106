package com.jalnotor.tta.admin.common;

/**
 * An object of the administration model found by a search.
 */
public interface IBaseTTAModelObject {
}
