/*
 * Maps the numeric codes for license components, products, versions and manufacturers to and from
 * their text names. It also groups component codes into fixed sets that callers test for
 * membership. Each family has int constants, a stringOfX method whose default branch returns an
 * "Unknown ... (n)" text instead of failing, and a getXFromString method that reverses the same
 * names. That method throws ArrayIndexOutOfBoundsException carrying the unmatched text. For every
 * code that has a case, passing stringOfX's result to getXFromString gives the code back, while
 * the Unknown texts are never accepted. Everything is static, and the class holds no state beyond
 * its constants.
 */
package com.jalnotor.tta.server.license;

public class LicenseValues
{

	/**
	 * Used in the following collections to represent all the base license types
	 */
	public static final int Cpntbase = 0;
	
	/**
	 * Codes 0 to 12 run without gaps; 13 to 36 have no constant, so stringOfComponent(20) returns
	 * "Unknown Component (20)".
	 */
	public static final int Cpntunix = 1;
	public static final int Cpnt3270 = 2;
	
	public static final int Cpnttsp = 3;
	public static final int Cpnttsp_exp = 4;
	
	public static final int Cpntwindows = 5;
	public static final int Cpnt5250 = 6;
	public static final int Cpnttsp_firewall = 7;
	public static final int Cpnttier3lb = 8;
	public static final int Cpnttsp_rsa = 9;
	public static final int Cpntldap_webtop = 10;
	public static final int Cpntarray = 11;
	public static final int Cpntportal = 12;

	/**
	 * These three start at 37, after the unused range 13 to 36.
	 */
	public static final int Cpntmaintenance = 37;
	public static final int Cpntright_to_upgrade = 38;
	public static final int Cpntactivation_pack = 39;
	
	/**
	 * One above the highest component code (39) and not a count, since only 16 codes are defined;
	 * every defined code is below it.
	 */
	public static final int ComponentLast = 40;
	

	/**
	 * Components that may have discrete counts to show
	 */
	public static final int[] VisibleComponents = {
			Cpntbase, Cpntunix, Cpnt3270, Cpntwindows, Cpnt5250
	};
	

	/**
	 * These components are counted directly, so they are capped by the number of
	 * concurrent used tsp users and unix users. 3270 and 5250 also live here.
	 */

	public static final int[] UserCountedComponents = {
			Cpntbase, Cpntunix, Cpnt3270, Cpntwindows, Cpnt5250
	};
		
	/**
	 * Like UserCounted, but capped by array count, not concurrent users
	 */

	public static final int[] ArrayCountedComponents = {
			Cpntarray
	};	
	
	/**
	 * Empty, so containsLicensedToBaseComponents returns false for every value while no codes are
	 * listed here.
	 */
	public static final int[] LicensedToBaseComponents = {
	};
	

	/**
	 * Components included in an evaluation license
	 */
	public static final int[] EvalComponents =
	{
			Cpntbase, Cpntunix, Cpnt3270, Cpntwindows, Cpnt5250
	};

	/**
	 * There is only one evaluation product for "base" components. For this
	 * product, an eval key should include "base" components. Otherwise, it
	 * should only include "extended" components.
	 */
	public static final int[] EvalProduct = {
		Cpnttsp
	};


	// Products of an extended evaluation
	public static final int[] ExtendedEvalProduct = {
		Cpntldap_webtop
	};

	
  /**
   * Holds the same five codes as EvalComponents (0, 1, 2, 5, 6), but each set is tested by its own
   * method, so changing one leaves the other as it is.
   */
  public static final int[] ExtendedEvalComponents = {
		Cpntbase, Cpntunix, Cpnt3270, Cpntwindows, Cpnt5250
  };

  /**
   * Returns the lower-case name for each defined code; codes without a case, such as 13 or -1,
   * yield descriptive text that getComponentFromString rejects.
   */
  public static final String stringOfComponent(final int component)
  {
		switch (component) {
			case Cpntbase: return "base" ;
			
			case Cpntunix: return "unix";
			case Cpnt3270: return "3270";
			
			case Cpntwindows: return "windows";
			case Cpnt5250: return "5250";
					
			case Cpnttsp: return "tsp";
			case Cpnttsp_exp: return "tsp_exp";
			
			case Cpnttsp_firewall: return "tsp_firewall";
			case Cpnttier3lb: return "tier3lb";
			case Cpnttsp_rsa: return "tsp_rsa";
			case Cpntldap_webtop: return "ldap_webtop";
			case Cpntarray: return "array";
			case Cpntportal: return "portal";
					
			case Cpntmaintenance: return "maintenance";
			case Cpntright_to_upgrade: return "right_to_upgrade";
			case Cpntactivation_pack: return "activation_pack";

			default: return "Unknown Component (" + component + ")";
		}
	}

  /**
   * Exact, case-sensitive match against the names stringOfComponent produces, so "Base" or " base"
   * fail; a null argument throws NullPointerException from equals before any match.
   */
  public static final int getComponentFromString(final String component)
    throws ArrayIndexOutOfBoundsException
  {
    if (component.equals("base")) {
      return Cpntbase;
    } else if (component.equals("unix")) {
      return Cpntunix;
    } else if (component.equals("3270")) {
      return Cpnt3270;
    } else if (component.equals("tsp")) {
      return Cpnttsp;
    } else if (component.equals("tsp_exp")) {
      return Cpnttsp_exp;
    } else if (component.equals("windows")) {
      return Cpntwindows;
    } else if (component.equals("5250")) {
      return Cpnt5250;
    } else if (component.equals("tsp_firewall")) {
      return Cpnttsp_firewall;
    } else if (component.equals("tier3lb")) {
      return Cpnttier3lb;
    } else if (component.equals("tsp_rsa")) {
      return Cpnttsp_rsa;
    } else if (component.equals("ldap_webtop")) {
      return Cpntldap_webtop;
    } else if (component.equals("array")) {
      return Cpntarray;
    } else if (component.equals("portal")) {
      return Cpntportal;
    } else if (component.equals("maintenance")) {
      return Cpntmaintenance;
    } else if (component.equals("right_to_upgrade")) {
      return Cpntright_to_upgrade;
    } else if (component.equals("activation_pack")) {
      return Cpntactivation_pack;
    }
    
    // Reached only when no name matched; the exception message is the rejected text itself.
    throw new ArrayIndexOutOfBoundsException(component);
  }
	
	/**
	 * Returns <code>true</code> if this is the index for a license type that should be displayed to the user  
	 * 
	 * @param license
	 * @return
	 */
	public static final boolean containsVisibleComponents(final int license) {
		// Linear scan, for example 5 matches the fourth entry and returns true, while 3 is checked
		// against all five and returns false.
		for (int i = 0; i < VisibleComponents.length ; i++) {
			if(VisibleComponents[i] == license) return true; 
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if this is the index for a license type that is directly counted  
	 * 
	 * @param license
	 * @return
	 */
	public static final boolean containsUserCountedComponents(final int license) {
		// Same five codes as VisibleComponents, so both methods currently give the same answer for
		// any value.
		for (int i = 0; i < UserCountedComponents.length ; i++) {
			if(UserCountedComponents[i] == license) return true; 
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if this is the index for a license type that is counted per array  
	 * 
	 * @param license
	 * @return
	 */
	public static final boolean containsArrayCountedComponents(final int license) {
		// Only Cpntarray (11) is listed, so this returns true for 11 alone.
		for (int i = 0; i < ArrayCountedComponents.length ; i++) {
			if(ArrayCountedComponents[i] == license) return true; 
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if this is the index for a license type that is licensed along with the base component  
	 * 
	 * @param license
	 * @return
	 */
	public static final boolean containsLicensedToBaseComponents(final int license) {
		// The loop body never runs while the array is empty.
		for (int i = 0; i < LicensedToBaseComponents.length ; i++) {
			if(LicensedToBaseComponents[i] == license) return true; 
		}
		return false;
	}
		
	/**
	 * Returns <code>true</code> if this is the index for an eval license type  
	 * 
	 * @param license
	 * @return
	 */
	public static final boolean containsEvalComponents(final int license) {
		for (int i = 0; i < EvalComponents.length ; i++) {
			if(EvalComponents[i] == license) return true; 
		}
		return false;
	}

	/**
	 * Compares against component codes: the set holds Cpnttsp (3), so containsEvalProduct(3) is
	 * true and any other value is false.
	 */
	public static final boolean containsEvalProduct(final int product){
		for (int i = 0; i < EvalProduct.length ; i++) {
			if(EvalProduct[i] == product) return true; 
		}
		return false;
	}

	/**
	 * True only for Cpntldap_webtop (10).
	 */
	public static final boolean containsExtendedEvalProduct(final int product){
		for (int i = 0; i < ExtendedEvalProduct.length ; i++) {
			if(ExtendedEvalProduct[i] == product) return true; 
		}
		return false;
	}
	
	public static final boolean containsExtendedEvalComponents(final int license) {
		for (int i = 0; i < ExtendedEvalComponents.length ; i++) {
			if(ExtendedEvalComponents[i] == license) return true; 
		}
		return false;
	}
	

	


  /**
   * Product codes are 0 and 2 to 10; 1 has no constant, so stringOfProduct(1) returns "Unknown
   * Product (1)" and no text maps back to it.
   */
  public static final int PdctEnterprise_3 = 0;
  public static final int PdctStarterForLinux = 2;

  public static final int PdctDXConcurrent = 3;
  public static final int PdctDX1dayLease = 4;
  public static final int PdctDX3dayLease = 5;
  public static final int PdctDX7dayLease = 6;
  public static final int PdctEXConcurrent = 7;
  public static final int PdctEX1dayLease = 8;
  public static final int PdctEX3dayLease = 9;
  public static final int PdctEX7dayLease = 10;
	
	/**
	 * One above the highest product code (10), an exclusive bound rather than a count, since ten
	 * products are defined.
	 */
	public static final int ProductLast = 11; // remember to update this value



  /**
   * Returned names equal the constant suffixes, which keeps getProductFromString a direct inverse
   * of this method.
   */
  public static final String stringOfProduct(int prod)
  {
    switch (prod) {
      case PdctEnterprise_3   : return "Enterprise_3";
      case PdctStarterForLinux: return "StarterForLinux";

      case PdctDXConcurrent:    return "DXConcurrent";
      case PdctDX1dayLease:     return "DX1dayLease";
      case PdctDX3dayLease:     return "DX3dayLease";
      case PdctDX7dayLease:     return "DX7dayLease";
      
      case PdctEXConcurrent:    return "EXConcurrent";
      case PdctEX1dayLease:     return "EX1dayLease";
      case PdctEX3dayLease:     return "EX3dayLease";
      case PdctEX7dayLease:     return "EX7dayLease";
      default                 : return "Unknown Product ("+prod+")";
    }
  }

  /**
   * Case-sensitive inverse of stringOfProduct; unmatched text, including any Unknown Product text,
   * raises ArrayIndexOutOfBoundsException, and null raises NullPointerException.
   */
  public static final int getProductFromString(final String prod)
    throws ArrayIndexOutOfBoundsException
  {
    if (prod.equals("Enterprise_3")) {
      return PdctEnterprise_3;
    } else if (prod.equals("StarterForLinux")) {
      return PdctStarterForLinux;
    } else if (prod.equals("DXConcurrent")) {
      return PdctDXConcurrent;
    } else if (prod.equals("DX1dayLease")) {
      return PdctDX1dayLease;
    } else if (prod.equals("DX3dayLease")) {
      return PdctDX3dayLease;
    } else if (prod.equals("DX7dayLease")) {
			return PdctDX7dayLease;
    } else if (prod.equals("EXConcurrent")) {
			return PdctEXConcurrent;
    } else if (prod.equals("EX1dayLease")) {
			return PdctEX1dayLease;
    } else if (prod.equals("EX3dayLease")) {
			return PdctEX3dayLease;
    } else if (prod.equals("EX7dayLease")) {
			return PdctEX7dayLease;
		} else {
			throw new ArrayIndexOutOfBoundsException(prod);
		}
	}


  /**
   * Collapses the ten products into four families: each line's three leases and its concurrent
   * variant share "DX" or "EX", so stringOfProductType(PdctEX3dayLease) is "EX".
   */
  public final static String stringOfProductType(int prodType)
  {
    switch (prodType) {
      case PdctEnterprise_3   : return "Enterprise";
      case PdctStarterForLinux: return "StarterForLinux";
      
      case PdctDX1dayLease:
      case PdctDX3dayLease:
      case PdctDX7dayLease:
      case PdctDXConcurrent:    return "DX"; 
      case PdctEX1dayLease:
      case PdctEX3dayLease:
      case PdctEX7dayLease:
      case PdctEXConcurrent:    return "EX";
      
      default                 : return "Unknown ProductType ("+prodType+")";
    }
  }
  
	/**
	 * Returns the lease length as decimal text, the day count times 24 (1 day gives 24, 7 days
	 * give 7 × 24 = 168); concurrent and non-lease products give "0".
	 */
	public final static String stringOfExpireTime(int prodExpire) {
		switch (prodExpire) {
			case PdctEnterprise_3: return "0";
			case PdctStarterForLinux: return "0";

			case PdctDXConcurrent: return "0";
			case PdctDX1dayLease: return "24";
			case PdctDX3dayLease: return "72";
			case PdctDX7dayLease: return "168";
			
			case PdctEXConcurrent: return "0";
			case PdctEX1dayLease: return "24";
			case PdctEX3dayLease: return "72";
			case PdctEX7dayLease: return "168";
			
			// Unlike every other case this text is not a number, so a caller parsing the result
			// with Integer.parseInt would get NumberFormatException for an unknown product.
			default: return "Unknown ExpireTime ("+prodExpire+")";
		}
	}


  /**
   * Version codes are consecutive from 0 to 3, so VersionLast equals the number of versions.
   */
  public static final int  VJive           =0;
  public static final int  VVenezia        =1;
  public static final int  VPavia          =2;
  public static final int  VModena         =3;

   // remember to update this value!
  public static final int  VersionLast     =4;

  public static final String stringOfVersion(final int version)
  {
    switch(version) {
      case VJive        : return "Jive";
      case VVenezia     : return "Venezia";
      case VPavia       : return "Pavia";
      case VModena      : return "Modena";
      default           : return "Unknown Version ("+version+")";
    }
  }

  /**
   * Same exact-match rule as the other parsers; any text outside the four returned names throws
   * ArrayIndexOutOfBoundsException with that text.
   */
  public static final int getVersionFromString(final String version)
    throws ArrayIndexOutOfBoundsException
  {
    if (version.equals("Jive")) {
      return VJive;
    } else if (version.equals("Venezia")) {
      return VVenezia;
    } else if (version.equals("Pavia")) {
	    return VPavia;
    } else if (version.equals("Modena")) {
      return VModena;
    } else {
	    throw new ArrayIndexOutOfBoundsException(version);
    }
  }

	/**
	 * Manufacturer codes come in two blocks, 0 to 6 and 100 to 102, with nothing defined between
	 * them.
	 */
	public static final int Mfctsco                     =0;
	public static final int Mfctcaldera_pre311          =1;
        public static final int Mfctextended_evaluation     =2;
	public static final int Mfcttarantella              =3;
	public static final int Mfctcaldera                 =4;
	public static final int Mfctxtria                   =5;
	public static final int Mfctmarix                   =6;

	public static final int Mfcttarantella_inside_pre311  = 100;
	public static final int Mfcttarantella_inside_test    = 101;
	public static final int Mfcttarantella_inside         = 102;

	/**
	 * One above the highest code (102); it bounds the values but is far above the count of ten
	 * defined manufacturers.
	 */
	public static final int ManufacturerLast            =103;  // remember to update this value!



	/**
	 * Several returned names differ from the constant names (codes 3 and 100 to 102), so display
	 * text cannot be read off the identifier; getManufacturerFromString accepts exactly these
	 * returned names.
	 */
	public static final String stringOfManufacturer(final int m)
	{
		switch (m) {
    	case Mfctsco                       : return "sco";
    	case Mfctcaldera_pre311            : return "caldera_pre311";
        case Mfctextended_evaluation       : return "extended_evaluation";
    	case Mfcttarantella                : return "lorranix";
    	case Mfctcaldera                   : return "caldera";
    	case Mfctxtria                     : return "xtria";
    	case Mfctmarix                     : return "marix";
    	case Mfcttarantella_inside_pre311  : return "lorranix_inside_pre311";
   		case Mfcttarantella_inside_test    : return "lorranix_inside_test";
    	case Mfcttarantella_inside         : return "lorranix_inside";
    	default                            : return "Unknown Manufacturer ("+m+")";
		}
	}

  /**
   * Inverse of stringOfManufacturer for all ten codes, so the name returned for 101 parses back to
   * 101, while text such as "Unknown Manufacturer (7)" throws.
   */
  public static final int getManufacturerFromString(final String m)
    throws ArrayIndexOutOfBoundsException
  {
    if (m.equals("sco")) {
      return Mfctsco;
    } else if (m.equals("caldera_pre311")) {
      return Mfctcaldera_pre311;
    } else if (m.equals("extended_evaluation")) {
	    return Mfctextended_evaluation;
    } else if (m.equals("lorranix")) {
      return Mfcttarantella;
    } else if (m.equals("caldera")) {
      return Mfctcaldera;
    } else if (m.equals("xtria")) {
      return Mfctxtria;
    } else if (m.equals("marix")) {
      return Mfctmarix;
    } else if (m.equals("lorranix_inside_pre311")) {
      return Mfcttarantella_inside_pre311;
    } else if (m.equals("lorranix_inside_test")) {
      return Mfcttarantella_inside_test;
    } else if (m.equals("lorranix_inside")) {
      return Mfcttarantella_inside;
    } else {
      throw new ArrayIndexOutOfBoundsException(m);
    }
  }
}
