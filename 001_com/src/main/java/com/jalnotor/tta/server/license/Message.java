package com.jalnotor.tta.server.license;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Message is used to hold a simple message made up of attribute/value pairs.
 *
 * This class also has the code to build and check messages in the
 * signed format
 *
 * The contents of this class are not synchronized, so if needed, external
 * synchronization need to be provided
 *
 *
 */
 class Message
{
		// start value for decoding the secrets
		private static final int SECRET_INIT = 23;

		// secrets used for signatures (placeholder values)
		private static final int[][] SECRETS   =
		{
			{0},
			{0},
			{0}
		};

		public static final String COLON_SPACE = ": ";
		public static final String COLON = ":";
		public static final String DOUBLE_COLON_SPACE = ":: ";
		public static final String LF = "\012";
		public static final int LINE_LENGTH = 70;
		public static final String LICENSE_KEY = "License-Key";
		public static final String INVALID_LICENSE_KEY = "Invalid-License-Key";
		public static final String ARRAY_PRIMARY = "Array-Primary";
		public static final String ARRAY_SECONDARY = "Array-Secondary";
		public static final String ARRAY_SIZE = "Array-Members";
		public static final String DATE = "Date";  
		public static final String SIGNATURE = "Signature";
		public static final String VERSION = "Version";
		public static final String SECRET = "Secret";
		public static final String BEGIN   ="--- BEGIN LORRANIX SIGNED MESSAGE ---";
		public static final String END     ="--- END LORRANIX SIGNED MESSAGE ---";

		//Index's for the 2D Secrets array.  Used to tell getMessage()
		//which secret to use
		public static final int USERTOWEBSITE = 0;
		public static final int WEBSITETOUSER = 1;
		public static final int JSERVERLICKEYLIST = 2;

		private Vector tags = new Vector();
		private Vector values = new Vector();

		private String extraLines;

		Message(Message copyMe)
		{
			tags = (Vector)copyMe.tags.clone();
			values = (Vector)copyMe.values.clone();
			extraLines = copyMe.extraLines;
		}

		/**
		 * Adds another pair of strings to the message
		 *
		 */
	  public void addPair(final String tag,
	                      final String value)
	  {
		tags.addElement(tag);
		values.addElement(value);
	  }

		/**
		 * Get the message string including the Signed Message header and footer, and add the
		 * Signature attribute
		 * @param index the index into the 2D Secrets array to use that represents
		 * which secret should be used to sign the message.
		 * @return the signed message as a string
		 */
		public String getMessage(int index)
			{
			Message copy = new Message(this);
			Message signed = new Message(this);

			copy.addPair(SECRET, getSecret(index));

			signed.addPair(SIGNATURE, getSignature(copy.getString()));

		  	String returnString = BEGIN + LF
		      + signed.getString()
		      + END
		      + LF;
		  	return returnString;
		}

		/**
		 * Allows arbitrary lines to be placed at the *top* of the
		 * message in order to simulate old behavior that we need to
		 * be compatible with.  Only one "extra line group" is possible.
		 */
		public void addExtraLines(String lines){
		    extraLines = lines;
		}

	  /**
	   * Returns the message as a printable string.
	   *
	   * @return message
	   */
	  public String getString()
	  {
		StringBuilder sb =
		    extraLines == null
		    ?new StringBuilder()
		    :new StringBuilder(extraLines);

		sb.append(getStringFromLists());

		String mess = handleLongLines(sb);

		return mess;
      }

      StringBuilder getStringFromLists()
      {
	StringBuilder theList = new StringBuilder();

		for (int i = 0; i < tags.size(); i++)
		{
    		theList.append(tags.elementAt(i));
    		theList.append(COLON_SPACE);
    		theList.append(values.elementAt(i));
    		theList.append(LF);
		}
	return theList;
	  }

	  /**
	   * Get the secret that corresponds to the specified 'index'
	   * @param index (0 for user to web site, 1 for web site to user)
	   * @return
	   */
	  private static String getSecret(int index)
	  {
		int[] codes = SECRETS[index];
		StringBuilder secret = new StringBuilder();
		int val = SECRET_INIT;

		for (int i = 0; i < codes.length; i++) {
			val += codes[i];
			if(val == 0) break;
			secret.append((char)val);
		}

		return secret.toString();
	  }

  	/**
  	 * Convert a byte to a hexadecimal number represented by a character
  	 * @param b
  	 * @return the character representing the hexadecimal number
  	 */
	static char hexCharacter(final byte b)
	{
	    char c = (char)(b & 15);
	    return (c < 10) ?
		        (char)('0' + c)
		       :(char)('a' + c - 10);
	}

	  /**
       * Sign the string that is passed in
       *
       * This routine in perl is: `echo -ne \"$m\" | sha1sum - | awk \'{ print $1 }\'`
       * @param theMessage
       * @return the signature
       */
	  private static String getSignature(final String theMessage)  {
  		MessageDigest alg = null;
  		byte buf[] = null;
  		byte digest[] = null;

  		buf = theMessage.getBytes();		
			StringBuilder hexstr = new StringBuilder();

  		try {
  			alg = MessageDigest.getInstance("SHA-1");

  			alg.reset();
  			digest = alg.digest(buf);

  			for(int i = 0; i < digest.length; i++){
		      	char ch = hexCharacter((byte)(digest[i] >> 4));
		      	hexstr.append(ch);

		      	ch   = hexCharacter(digest[i]);
		      	hexstr.append(ch);
    		}
    	}  catch(NoSuchAlgorithmException nsa) {
    	}

    	return hexstr.toString();
  	}


	/**
	 * Check if the signature for the string that was passed in is
	 * correct.
	 * @param theMessage
	 * @param theIndex
	 */
	public static boolean signatureValid(final String theMessage,int theIndex)
	{
  		Vector messageVector = new Vector();
  		int firstBegin = 0;
  		int nextBegin = 0;
  		String theLine;
  		boolean theSignature;

		// Add the messages to the vector, one line at a time
 		while(firstBegin != -1)
 		{
 			nextBegin = firstBegin; 			
 			firstBegin = theMessage.indexOf(LF, nextBegin);

 			// If this is the last line
 			if(firstBegin == -1)
 			{
 				// Add the last part
 				messageVector.addElement(theMessage.substring(nextBegin,
 				                                              theMessage.length())
 				                                              .trim());
 				break;
 			}

 			else
 			 messageVector.addElement(
 			   theMessage.
   			  substring(nextBegin, firstBegin)
   			  .trim());
   			  
 			// Skip past the LF
 			firstBegin += LF.length();

 		}
	// At this point the Message vector is filled with the enter message.

 		 int beginPosition = -1;
 		 int endPosition = -1;
 		 int signaturePosition = -1;
 		 for(int i = 0; i < messageVector.size(); i++)
 		 {
			theLine = (String)messageVector.elementAt(i);

			if(theLine.equals(BEGIN))
			 beginPosition = i;

			if(theLine.equals(END))
			 endPosition = i;

			if(theLine.startsWith(SIGNATURE + COLON_SPACE))
			 signaturePosition = i;
		}

		// If BEGIN, END , or the SIGNATURE where not found.  The
		// signature is invalid
		if(beginPosition == -1 || endPosition == -1
		   || signaturePosition == -1)
		{
			return false;
		}



		// Collect the message vector into a string to calculate
		// the signature.  Don't include the BEGIN, also do not include
		// the signature
		int startString = beginPosition + 1;
		int endString = signaturePosition;
		StringBuilder theMessageString = new StringBuilder();
		for (int i = startString; i < endString; i++) {
		    theMessageString.append((String)messageVector.elementAt(i));
			// Make sure to add back in the line feeds
		    theMessageString.append(LF);
		}

		// Now get the secret and format it as a message
		StringBuilder theMessageSecretStringBuffer = new StringBuilder();
		theMessageSecretStringBuffer.append(SECRET);
		theMessageSecretStringBuffer.append(COLON_SPACE);
		theMessageSecretStringBuffer.append(getSecret(theIndex));
		theMessageSecretStringBuffer.append(LF);

		theMessageString.append(handleLongLines(theMessageSecretStringBuffer));

		// This is the message the signature is calculated over
		String calculatedSignature = SIGNATURE + COLON_SPACE +  getSignature(theMessageString.toString());

		theSignature = calculatedSignature.equals(messageVector.elementAt(signaturePosition));

		return theSignature;
	  }	

/**
 * Return the current date in the format yyyy-MM-dd HH:mm:ss
 * @return the date
 */
	public static String getDate() {
		final String pattern = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(pattern);
		Date date = new Date();

		String dateFormatted = dateFormat.format(date);
		return dateFormatted;
	}

	/**
	 * Returns colon_space if lineNo is 0 otherwise returns ":: "
	 * @param lineNo
	 * @return the separator for the line
	 */
	protected static String sepForLine (final int lineNo){
		if ( 0 != lineNo ){
			return DOUBLE_COLON_SPACE;
		}
		return COLON_SPACE;
	}

	/**
	 * Breaks long lines in messages based on HTTP continuation lines
	 *
	 * @param sb the message
	 * @return the new message after the long lines are handled
	 */
	protected static String handleLongLines(StringBuilder sb){
		StringBuilder newString = new StringBuilder();

		String oldString = sb.toString();
		int [] index = {0};

		while ( index [0] < oldString.length() )
		{
			String tagString = getChar( oldString, index, ": " );
			String value = getChar( oldString, index, "\n" );

			int getTo = 0;
			int lineNo = 0;
			do {
				newString.append(tagString).append(sepForLine(lineNo));
				int getFrom = getTo;
				getTo = getFrom + LINE_LENGTH - tagString.length() - sepForLine(lineNo).length();
				if(getTo > value.length()) getTo = value.length();
			    String gotten = value.substring(getFrom,getTo);
				// - in the middle of long lines, add an extra colon to the end
			    if ( getTo < value.length() ) gotten += ":";
				newString.append(gotten);
				newString.append(LF);
				++lineNo;
			} while ( getTo < value.length() );
		}

		return newString.toString();
	}

	static String getChar(final String message, int[] place, final String seperator){
		final int startAt = place [0];
		place[0] = message.indexOf(seperator, startAt);
		if ( -1 == place[0] ){
			place[0] = message.length();
		}
		final String returnString = message.substring(startAt, place[0]);
		place[0] += seperator.length();
		return  returnString;
	}
}  /* end class Message */
