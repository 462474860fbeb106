/*
 * Stand-in for what AuthSession.getPinData() of the RSA SecurID authentication API returns; no registry serves
 * that API (see the README, "Stand-ins in stubs/"). The PIN rules of the stand-in's setting, and in the system PIN
 * mode a PIN made for the user.
 */
package com.rsa.authagent.authapi;

public class PinData {

    private final int minPinLength;
    private final int maxPinLength;
    private final boolean alphanumeric;
    private final int userSelectable;
    private final String systemPin;

    PinData(int minPinLength, int maxPinLength, boolean alphanumeric, int userSelectable, String systemPin) {
        this.minPinLength = minPinLength;
        this.maxPinLength = maxPinLength;
        this.alphanumeric = alphanumeric;
        this.userSelectable = userSelectable;
        this.systemPin = systemPin;
    }

    public int getMinPinLength() {
        return minPinLength;
    }

    public int getMaxPinLength() {
        return maxPinLength;
    }

    public boolean isAlphanumeric() {
        return alphanumeric;
    }

    /** {@link AuthSession#PIN_SYSTEM}, {@link AuthSession#PIN_CAN_CHOOSE} or {@link AuthSession#PIN_USER}. */
    public int getUserSelectable() {
        return userSelectable;
    }

    /** The PIN made for the user in the system PIN mode, else null. */
    public String getSystemPin() {
        return systemPin;
    }
}
