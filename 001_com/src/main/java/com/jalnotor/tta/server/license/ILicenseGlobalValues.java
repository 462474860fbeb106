/*
 * Two shared int constants: SECUREANDRUNNING is 1, NONSECURE is 0.
 */
package com.jalnotor.tta.server.license;

public interface ILicenseGlobalValues {
    int SECUREANDRUNNING = 1;
    int NONSECURE = 0;
}
