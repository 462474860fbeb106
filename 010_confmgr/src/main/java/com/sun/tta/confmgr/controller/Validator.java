package com.sun.tta.confmgr.controller;

import com.sun.tta.confmgr.faces.Context;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;

/**
 * JSF validator methods bound by method expression; each takes the submitted value as a String and
 * signals rejection only by throwing ValidatorException with a localized message.
 */
public class Validator {

    public void validateIP(FacesContext context, UIComponent component,
            Object value) throws ValidatorException {
        FacesMessage errmsg =
                new FacesMessage(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                        "validate_IP_error_label"));
        String ip = (String)value;
        
        // check for subnet portion. if there is, check for IP
        // portion of the address.
        if (ip.contains("/")) {
        	String subnet = ip.substring(ip.indexOf("/") + 1);
        	int i = 0;
    	    ip = ip.substring(0, ip.indexOf("/"));
        	try {
        		i = Integer.parseInt(subnet);
        	} catch (NumberFormatException ex) {
        		// invalid subnet
        		throw new ValidatorException(errmsg);
        	}
        	
        	// A prefix length is a bit count of a 32-bit address, so only 0 to 32 pass.
        	if (i < 0 || i > 32)
        		throw new ValidatorException(errmsg);
        }
        
    	// StringTokenizer skips empty tokens, so "1..2.3.4" counts four tokens and passes; a plain
    	// split would not.
    	StringTokenizer st = new StringTokenizer(ip, ".");
    	int octet = 0;
    	int cnt = st.countTokens();
    
    	
    	// make sure there are four tokens for the dotted quad IP
    	if (cnt != 4)
    		throw new ValidatorException(errmsg);
    	
    	// now verify each octet, that they are numbers between 0-255
    	while (st.hasMoreTokens()) {
    		String token = st.nextToken();
    		try {
    		    // parseInt accepts a leading sign, so "+1" passes and "-0" parses to 0; leading
    		    // zeros such as "010" also pass.
    		    octet = Integer.parseInt(token);
    		} catch (NumberFormatException ex) {
    			throw new ValidatorException(errmsg);
    		}
    		
    		if (octet < 0 || octet > 255)
    			throw new ValidatorException(errmsg);
    	}
	    	
    }
    
    public void validateDN(FacesContext context, UIComponent component,
            Object value) throws ValidatorException {
        FacesMessage errmsg =
                new FacesMessage(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                        "validate_DN_error_label"));
        String dn = (String)value;
        String label; 
        
        // 253 is the overall length limit checked before the trailing dot is removed, so "a." of
        // length 2 is allowed.
        if (dn.length() < 1 || dn.length() > 253)
        	throw new ValidatorException(errmsg);

        // strip off trailing '.', if it exists
        if (dn.endsWith("."))
            dn = dn.substring(0, dn.length()-1);
        
    	// Empty labels between consecutive dots are skipped by the tokenizer, so the 1-character
    	// minimum below never sees them.
    	StringTokenizer st = new StringTokenizer(dn, ".");

    	// now verify the length of each label
    	while (st.hasMoreTokens()) {
    		label = st.nextToken();
    		// Each label must be 1 to 63 characters; no character-set check is made, so any
    		// non-dot text counts as a label.
    		if (label.length() < 1 || label.length() > 63) {
    			throw new ValidatorException(errmsg);
    		}
    	}
    }


    public void validateSubnetMask(FacesContext context, UIComponent component,
            Object value) throws ValidatorException {
        FacesMessage errmsg =
                new FacesMessage(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                        "validate_SubnetMask_error_label"));
        
        String ip = (String)value;
              
        // min 7 chars "0.0.0.0"  max 15 chars "255.255.255.255"
        if (ip.length() < 7 || ip.length() > 15)
        	throw new ValidatorException(errmsg);

        
        try {
            // verify that all 4 octets are numbers between 0 - 255
        		int octet;
        		String [] octets;
        		StringBuilder addressBinary = new StringBuilder();
        		
        		// Unlike StringTokenizer, split keeps inner empty parts, so "1..2.3" gives an
        		// empty octet that parseInt rejects.
        		octets = ip.split("\\.");
        		
        		// split should have returned four elements
        		if (octets.length != 4)
        			throw new ValidatorException(errmsg);
        		
        		for (String ipoctet : octets) {
        		    try {
        		    	octet = Integer.parseInt(ipoctet);
        		    } catch (NumberFormatException ex) {
        		    	// invalid octet
        		    	throw new ValidatorException(errmsg);
        		    }
        		    
        		    if (octet < 0 || octet > 255) {
            			throw new ValidatorException(errmsg);
            		}

        		    // convert octet to binary and pad with leading 0's if necessary.
        		    String binary = Integer.toBinaryString(octet);
        		    // Octets are at most 255, so toBinaryString gives 1 to 8 digits; padding to 8
        		    // makes a 32-character string, e.g. 240 gives "11110000".
        		    char [] padding = new char[8 - binary.length()];
        		    
        		    Arrays.fill(padding, '0');
        		    addressBinary.append(padding);
        		    addressBinary.append(binary);
        		}
        		
        		// now we have the binary bits, validate
        		// there are no '0' bits before a '1' bit
        		
        		int zero_idx = addressBinary.toString().indexOf("0"); 
        		int one_idx = addressBinary.toString().lastIndexOf("1"); 

        		// all bits are 0 or all bits are 1
        		if (addressBinary.toString().matches("[0]+") || 
        				addressBinary.toString().matches("[1]+")) {
        			return;
        		}
        			
        		// if the zero bit or one bit is -1 (not found) then error
        		if (zero_idx == -1 || one_idx == -1) {
        		    // Unreachable after the all-same-bit return above, since a mixed string has
        		    // both a '0' and a '1'.
        		    throw new ValidatorException(errmsg);
        		}
        		
        		// if the index of the last 1 is bigger that the index of
        		// the first 0 then the bits are not formatted correctly.
        		// either zeros are in front of 1's or 0's wrap 1's
        		if (one_idx > zero_idx) {
        		    throw new ValidatorException(errmsg);		
        		} 
        		
        	} catch (NumberFormatException ex) {
        		// octet is not a number
        		throw new ValidatorException(errmsg);
        	}
    }

    public void validateIPandSubnetMask(FacesContext context, UIComponent component, Object value)
    		throws ValidatorException
    {    	
    	try {
    		// The value passes as a mask or as an address; failing both is reported with the
    		// combined IP-or-mask message instead.
    		validateSubnetMask(context, component, value);
    	} catch (ValidatorException ex) {
    		try {
    			validateIP(context, component, value);
    		} catch (ValidatorException ipEx) {
            FacesMessage errmsg =
                new FacesMessage(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                    "validate_IPorSubnetMask_error_label"));
    		throw new ValidatorException(errmsg);
    		}
    	}
    }

    public void validateIPorDN(FacesContext context, UIComponent component, Object value)
    		throws ValidatorException
    {
    	// Both checks always run; the value passes if either one accepts it.
    	boolean validateIP = true;
    	boolean validateDN = true;
    	
        try {
        	validateIP(context, component, value);
        } catch (ValidatorException ex) {
        	validateIP = false;
        }
        
        try {
        	validateDN(context, component, value);
        } catch (ValidatorException ex) {
        	validateDN = false;
        }
        
        if (!validateIP && !validateDN) {
            FacesMessage errmsg =
                new FacesMessage(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                    "validate_IPorDN_error_label"));
    		throw new ValidatorException(errmsg);        	
        }
    }
    
    
    /*
     * validate a string that should look like this:
	 * 10.1.2.3:host.example 
	 * (address : domain name)
	 */
	public void validateIPandDN(FacesContext context, UIComponent component, Object value)
	{
		// Expects lines of "address:name" separated by CRLF; lines split on bare LF stay joined
		// and are validated as one.
		FacesMessage errmsg =
				new FacesMessage(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
		                "validate_IPandDN_error_label"));
        String ip_DN_Info = (String) value;
        String lines[] = ip_DN_Info.split("\\r\\n");
        
        for (String line : lines) {
     
        	try {
                // A line without ':' makes indexOf return -1 and substring throw, which the catch
                // below turns into the validation error.
                String ip_part = line.substring(0, line.indexOf(":"));
                String dn_part = line.substring(line.indexOf(":") + 1);
                // The part after the first ':' may itself be an address or a name.
                validateIPorDN(context, component, dn_part);
                
                // A lone "*" matches any address; otherwise single '*' wildcards stand for one
                // octet.
                if (!ip_part.equals("*")) {
                	if (ip_part.contains("**")) {
                		throw new ValidatorException(errmsg);
                	} else {
                		// Each '*' is replaced with "1" so "10.*.2.*" is checked as a dotted quad;
                		// "**" was rejected first because it would become "11" inside a longer
                		// number.
                		String ip = ip_part.replace("*", "1");
                    	validateIP(context, component, ip);
                	}

                }
			} catch (Exception ex) {
				// Every failure in the line, including ClassCastException or index errors, is
				// reported with this one message.
				throw new ValidatorException(errmsg);
	        }
        }
    }

    public void validateAbsoluteURL(FacesContext context, UIComponent component, Object value) 
    	throws ValidatorException 
    {
    	FacesMessage errmsg =
            new FacesMessage(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
            "validate_AbsoluteURL_error_label"));
    	String url = (String) value;
    	
    	try {
    		// Only the java.net.URL parse is used: a known protocol and well-formed syntax; the
    		// host is not contacted.
    		URL absoluteUrl = new URL(url);
    	} catch (MalformedURLException ex) {
    		throw new ValidatorException(errmsg);
    	}
    }

    public void validateURL(FacesContext context, UIComponent component, Object value) 
    	throws ValidatorException 
    {
    	FacesMessage errmsg =
            new FacesMessage(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
            "validate_URL_error_label"));
    	String url = (String) value;
    	boolean absolute = true;
    	
    	try {
    		URL absoluteUrl = new URL(url);
    	} catch (MalformedURLException ex) {
    		absolute = false;
    	}
    	
    	if (!absolute) {
    		try {
    			// Relative input is resolved against a fixed base only to test that it parses; the
    			// base itself is never used otherwise.
    			URL baseUrl = new URL("http://www.test.org");
    			URL relativeUrl = new URL(baseUrl, url);
    		} catch (MalformedURLException ex) {
    			throw new ValidatorException(errmsg);
    		}
    	}
    }

    // email format: must have an '@' symbol that is neither first nor last,
    // minimum length is 3.
    public void validateEmail(FacesContext context, UIComponent component, Object value) 
    	throws ValidatorException 
    {
    	// This reuses the URL error message key, so an invalid email shows the URL text.
    	FacesMessage errmsg =
            new FacesMessage(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
            "validate_URL_error_label"));
    	String email = (String) value;
    	
    	// must have an '@' symbol
    	if (!email.contains("@") || email.startsWith("@") || email.endsWith("@")
    			|| email.length() < 3) {
    		throw new ValidatorException(errmsg);
    	}
    }
    
    // validate to make 24 hour format (15:59)
    public void validate24Hour(FacesContext context, UIComponent component, Object value) 
    	throws ValidatorException 
    {
    	FacesMessage errmsg =
            new FacesMessage(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
            "validate_24Hour_error_label"));
    	String time = (String) value;
    	
    	// must be in the format of xx:xx where the first set is between the 0 and 23
    	// and the second set is between 0 and 59.
    	try {
    		// A missing ':' gives indexOf -1 and substring throws, caught below; "7:5" and "07:05"
    		// both pass since digit count is not enforced.
    		int hour = Integer.parseInt(time.substring(0,  time.indexOf(":")));
    		int minute = Integer.parseInt(time.substring(time.indexOf(":") + 1));
    		
    		if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
    			throw new ValidatorException(errmsg);
    		}
    	} catch (Exception ex) {
    		throw new ValidatorException(errmsg);
    	}

    }
    
    
    public void validateLicense(FacesContext context, UIComponent component, Object value) 
    	throws ValidatorException 
    {
    	FacesMessage errmsg =
            new FacesMessage(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
            "validate_license_error_label"));
    	String license = (String) value;
    	
    	// must be in the format of xxxxx-xxxxx-xxxxx-xxxxx-xxxxx where each 'x' is an
    	// uppercase letter or a digit.
    	String licensePattern = "([A-Z0-9]{5}-){4}[A-Z0-9]{5}";
    	
    	if (!license.matches(licensePattern)) {
    		throw new ValidatorException(errmsg);
    	}
    }
   
public void validateIPorHostname(FacesContext context, UIComponent component, Object value)
throws ValidatorException
{
	FacesMessage errmsg =
			new FacesMessage(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
	                "validate_IPorDN_error_label"));
	
	String authority = (String) value;
	
	try {
		// the value must be usable as the host part of a URI
		URI uri = new URI(null, null, authority, -1, null, null, null);
		
		// it shouldn't have a ws path on it...
		if (authority.contains("/")) {
			throw new ValidatorException(errmsg);
		}
				
	} catch (URISyntaxException ex) {
		throw new ValidatorException(errmsg);
	}
}   
    
}
