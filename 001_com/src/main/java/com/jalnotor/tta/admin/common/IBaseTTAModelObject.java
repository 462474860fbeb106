package com.jalnotor.tta.admin.common;

/**
 * An object of the TTA administration model, such as a search result that SearchLogicImp places
 * among its parent and linked objects.
 */
public interface IBaseTTAModelObject {
}
