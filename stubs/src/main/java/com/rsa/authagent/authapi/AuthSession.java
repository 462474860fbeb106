/*
 * Stand-in for com.rsa.authagent.authapi.AuthSession of the RSA SecurID authentication API, which no registry
 * serves (see the README, "Stand-ins in stubs/"). One user's sign-in exchange, checked against the setting that
 * AuthSessionFactory read; the status codes are the ones the SecurID login code acts on.
 */
package com.rsa.authagent.authapi;

import java.security.SecureRandom;

public class AuthSession {

    public static final int ACCESS_OK = 0;
    public static final int ACCESS_DENIED = 1;
    public static final int NEXT_CODE_REQUIRED = 2;
    public static final int NEW_PIN_REQUIRED = 5;
    public static final int PIN_ACCEPTED = 6;
    public static final int PIN_REJECTED = 7;

    /** PIN modes, as PinData.getUserSelectable() gives them. */
    public static final int PIN_SYSTEM = 0;
    public static final int PIN_CAN_CHOOSE = 1;
    public static final int PIN_USER = 2;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String DIGITS = "0123456789";
    private static final String ALPHANUMERIC = DIGITS + "abcdefghijklmnopqrstuvwxyz";

    private final AuthSessionFactory factory;
    private String user;
    private int status = -1;
    private boolean closed;
    private String systemPin;

    AuthSession(AuthSessionFactory factory) {
        this.factory = factory;
    }

    /** Reserves the session for the user. */
    public void lock(String userId) throws AuthAgentException {
        checkOpen();
        user = userId;
    }

    /** Checks the passcode, PIN followed by tokencode, or the tokencode alone for a user who has no PIN yet. */
    public int check(String userId, String passcode) throws AuthAgentException {
        checkOpen();
        if (user != null && !user.equals(userId)) {
            return status = ACCESS_DENIED;
        }
        user = userId;
        String tokencode = setting("tokencode");
        String pin = setting("pin");
        if (tokencode == null || passcode == null) {
            status = ACCESS_DENIED;
        } else if (pin == null) {
            status = passcode.equals(tokencode) ? NEW_PIN_REQUIRED : ACCESS_DENIED;
        } else if (passcode.equals(pin + tokencode)) {
            status = (setting("nexttokencode") != null) ? NEXT_CODE_REQUIRED : ACCESS_OK;
        } else {
            status = ACCESS_DENIED;
        }
        return status;
    }

    /** Checks the next tokencode asked for by NEXT_CODE_REQUIRED. */
    public int next(String tokencode) throws AuthAgentException {
        checkOpen();
        String expected = setting("nexttokencode");
        status = (status == NEXT_CODE_REQUIRED && expected != null && expected.equals(tokencode))
                ? ACCESS_OK : ACCESS_DENIED;
        return status;
    }

    /** Sets the new PIN asked for by NEW_PIN_REQUIRED, if it keeps the PIN rules. */
    public int pin(String newPin) throws AuthAgentException {
        checkOpen();
        PinData rules = getPinData();
        boolean valid = status == NEW_PIN_REQUIRED && newPin != null
                && newPin.length() >= rules.getMinPinLength() && newPin.length() <= rules.getMaxPinLength()
                && newPin.chars().allMatch(c -> rules.isAlphanumeric() ? Character.isLetterOrDigit(c)
                        : Character.isDigit(c))
                && (rules.getUserSelectable() != PIN_SYSTEM || newPin.equals(systemPin));
        if (!valid) {
            return status = PIN_REJECTED;
        }
        factory.storePin(user, newPin);
        return status = PIN_ACCEPTED;
    }

    public int getAuthStatus() {
        return status;
    }

    public PinData getPinData() throws AuthAgentException {
        checkOpen();
        int min = factory.getInt("pin.minlength", 4);
        int max = factory.getInt("pin.maxlength", 8);
        boolean alphanumeric = Boolean.parseBoolean(factory.get("pin.alphanumeric"));
        int mode = factory.getInt("pin.mode", PIN_USER);
        if (mode == PIN_SYSTEM && systemPin == null) {
            String chars = alphanumeric ? ALPHANUMERIC : DIGITS;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < max; i++) {
                sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
            }
            systemPin = sb.toString();
        }
        return new PinData(min, max, alphanumeric, mode, mode == PIN_SYSTEM ? systemPin : null);
    }

    public void close() throws AuthAgentException {
        checkOpen();
        closed = true;
    }

    private void checkOpen() throws AuthAgentException {
        if (closed) {
            throw new AuthAgentException("the SecurID session is closed");
        }
        factory.checkOpen();
    }

    private String setting(String name) {
        return (user == null) ? null : factory.get("user." + user + "." + name);
    }
}
