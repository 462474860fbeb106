/*
 * Integer codes for passcache scope and type, with conversions between each code and its name.
 */
package com.jalnotor.tta.common.jndi.provider.passcache;

public class PassprotConstants {

    public static final int ScopeForever = 0;
    public static final int ScopeNever = 1;
    public static final int ScopeSession = 2;
    /**
     * ScopesLast has no name case, so stringOfScopes(3) gives "Unknown Scopes (3)".
     */
    public static final int ScopesLast = 3;

    /**
     * Type codes skip 1 and 4; stringOfTypes(1) gives "Unknown Types (1)".
     */
    public static final int TypeStandard = 0;
    public static final int TypeSSO = 2;
    public static final int TypePersistent = 3;
    public static final int TypeSecurid = 5;
    public static final int TypeSmartCard = 6;
    public static final int TypesLast = 7;

    public static final String stringOfScopes(int i) {
        switch (i) {
        case ScopeForever : return "ScopeForever";
        case ScopeNever   : return "ScopeNever";
        case ScopeSession : return "ScopeSession";
        default : return "Unknown Scopes ("+i+")";
        }
    }

    /**
     * Needs an exact, case-sensitive match; any other string throws ArrayIndexOutOfBoundsException
     * carrying that string, and a null one throws NullPointerException.
     */
    public static final int getScopesFromString(String s) throws ArrayIndexOutOfBoundsException {
        if (s.equals("ScopeForever")) return ScopeForever;
        if (s.equals("ScopeNever"  )) return ScopeNever;
        if (s.equals("ScopeSession")) return ScopeSession;
        throw new ArrayIndexOutOfBoundsException(s);
    }

    public static final String stringOfTypes(int i) {
        switch (i) {
        case TypeStandard : return "TypeStandard";
        case TypeSSO : return "TypeSSO";
        case TypePersistent : return "TypePersistent";
        case TypeSecurid : return "TypeSecurid";
        case TypeSmartCard : return "TypeSmartCard";
        default : return "Unknown Types ("+i+")";
        }
    }

    /**
     * Matches names exactly as getScopesFromString does and throws the same way for unknown names.
     */
    public static final int getTypesFromString(String s) throws ArrayIndexOutOfBoundsException {
        if (s.equals("TypeStandard"  )) return TypeStandard;
        if (s.equals("TypeSSO"       )) return TypeSSO;
        if (s.equals("TypePersistent")) return TypePersistent;
        if (s.equals("TypeSecurid"   )) return TypeSecurid;
        if (s.equals("TypeSmartCard" )) return TypeSmartCard;
        throw new ArrayIndexOutOfBoundsException(s);
    }

}
