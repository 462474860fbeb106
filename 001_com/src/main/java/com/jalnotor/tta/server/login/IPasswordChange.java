package com.jalnotor.tta.server.login;

/**
 * Allows for changing of a password for an expired password.
 *
 */
public interface IPasswordChange {
    /**
     * Allows for changing of a password for an expired password.
     * 
     * @param candidate
     *            The candidate to change the password for.
     */
    void changePassword(Candidate candidate);
}
