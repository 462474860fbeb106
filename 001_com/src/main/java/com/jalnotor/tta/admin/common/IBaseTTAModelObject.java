package com.jalnotor.tta.admin.common;

/**
<<<<<<< HEAD
 * An object of the administration model found by a search.
=======
 * An object of the TTA administration model, such as a search result that SearchLogicImp places
 * among its parent and linked objects.
>>>>>>> core2
 */
public interface IBaseTTAModelObject {
}
