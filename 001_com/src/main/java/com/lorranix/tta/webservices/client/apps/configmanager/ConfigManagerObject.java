/*
 * Holds the input for one configuration-manager operation as plain strings: the command and target
 * name, plus identification, application, person and character-terminal fields, and three lists of
 * server, user and group names. The constructor runs reset() first, so each string field starts
 * empty rather than null and each list starts empty; after that, setters store whatever they are
 * given, including null. The list methods only ever append, and getters read the lists back by
 * index or as an Enumeration. reset() swaps in fresh lists, while the reset* methods empty the
 * current ones in place.
 */
package com.lorranix.tta.webservices.client.apps.configmanager;

import java.util.Enumeration;
import java.util.Vector;

public class ConfigManagerObject {

        private String previousPage;
        /**
         * This is the only field the constructor can preset; reset() blanks it, so a later reset()
         * also drops the cookie, and it must be set again with setSessionCookie.
         */
        private String sessionCookie;

        private String objectCmd;       // new_windowsapp, new_xapp, new_charapp, new_host, new_person,
                                        // new_group, add_link, add_member, remove_link, remove_member, remove_host, delete
				
  private String objectName;      // The name of the folder/host/group/user being created 
				
  // Identification
  private String displayName;
  private String description;
  private String newHostName;
  private String newHostdescription;
 
  // Application details
  private String applicationPath;
  private String commandLineParameters;
  /**
   * Width and height are kept as text and never parsed here, so a non-numeric value is stored as
   * given.
   */
  private String width;
  private String height;
  private String applicationResume;
  private String applicationDisplay;
  private String applicationType;
  
  // Person details
  private String role; 
  private String surname;
  private String loginname;
  private String address;
  private String ntdomain;
  private String location;

  // Character details
  private String emulator;
  private String termtype;

  // Person, Group details
  private Vector userNameList;
  private Vector groupNameList;

  // Application details
  private Vector serverNameList;


 /***************************************************************************
  * ConfigManagerObject()
  */
 

  public ConfigManagerObject(String sessionCookie) {

            // reset() clears the session cookie, so the argument is applied afterwards; a null
            // argument leaves it empty.
            reset();
            if (sessionCookie != null)
                this.sessionCookie = sessionCookie;
  }

 /***************************************************************************
  * reset()
  */
 
  public void reset() {

            objectCmd         = "";
            objectName        = "";
            previousPage      = "";
            sessionCookie     = "";

		displayName = "";
		description = "";
		newHostName = "";
		newHostdescription = "";

	    	applicationPath        = "";
		commandLineParameters  = "";
		width                  = "";
		height                 = "";
		applicationResume      = "";
		applicationDisplay     = "";
		applicationType        = "";

		surname   = "";
		loginname = "";
		address   = "";
		ntdomain  = "";
		location  = "";

		emulator = "";
		termtype = "";

		role     = "";

		userNameList  = new Vector(10);
		groupNameList = new Vector(10);
		serverNameList = new Vector(10);	
  }
		
 
 /***************************************************************************
  * setPreviousPage(String in)
  */
 

  public void setPreviousPage(String in) {
      previousPage = in;
  }

 /***************************************************************************
  * getPreviousPage()
  */
 
  
  public String getPreviousPage() {
      return previousPage;
  }

 /***************************************************************************
 * setSessionCookie(String in)
 */
 
 
 public void setSessionCookie(String in) {
   sessionCookie = in;
 }

 /***************************************************************************
  * getSessionCookie()
  */
 
  
  public String getSessionCookie() {
      return sessionCookie;
  }

 /***************************************************************************
  * setObjectName(String in)
  */


  public void setObjectName(String in) {
      objectName = in;
  }

 /***************************************************************************
  * setObjectCmd(String in)
  */


  public void setObjectCmd(String in) {
      objectCmd = in;
  }

 /***************************************************************************
  * getObjectCmd()
  */
 
  
  public String getObjectCmd() {
      return objectCmd;
  }

 /***************************************************************************
  * getObjectName()
  */
 
  
  public String getObjectName() {
      return objectName;
  }



 /***************************************************************************
  * setDisplayName(String in)
  */


  public void setDisplayName(String in) {
      displayName = in;
  }
  
 /***************************************************************************
  * getDisplayName()
  */
 
  
  public String getDisplayName() {
      return displayName;
  }


 /***************************************************************************
  * setDescription(String in)
  */


  public void setDescription(String in) {
      description = in;
  }

 /***************************************************************************
  * getDescription()
  */
 
  
  public String getDescription() {
      return description;
  }


 /***************************************************************************
  * setNewHostName(String in)
  */


  public void setNewHostName(String in) {
      newHostName = in;
  }

 /***************************************************************************
  * getNewHostName()
  */
 
  
  public String getNewHostName() {
      return newHostName;
  }

 /***************************************************************************
  * setNewHostDescription(String in)
  */


  public void setNewHostDescription(String in) {
      newHostdescription = in;
  }

 /***************************************************************************
  * getNewHostDescription()
  */
 
  
  public String getNewHostDescription() {
      return newHostdescription;
  }

 /***************************************************************************
  * setApplicationType(String in)
  */


  public void setApplicationType(String in) {
      applicationType = in;
  }

 /***************************************************************************
  * getApplicationType()
  */
 
  
  public String getApplicationType() {
      return applicationType;
  }

 /***************************************************************************
  * setApplicationPath(String in)
  */


  public void setApplicationPath(String in) {
      applicationPath = in;
  }

 /***************************************************************************
  * getApplicationPath()
  */
 
  
  public String getApplicationPath() {
      return applicationPath;
  }


 /***************************************************************************
  * setCommandLineParameters(String in)
  */


  public void setCommandLineParameters(String in) {
      commandLineParameters = in;
  }

 /***************************************************************************
  * getCommandLineParameters()
  */
 
  
  public String getCommandLineParameters() {
      return commandLineParameters;
  }
		
 /***************************************************************************
  * setWidth(String in)
  */


  public void setWidth(String in) {
      width = in;
  }

 /***************************************************************************
  * getWidth()
  */
 
  
  public String getWidth() {
      return width;
  }

	
 /***************************************************************************
  * setHeight(String in)
  */


  public void setHeight(String in) {
      height = in;
  }

 /***************************************************************************
  * getHeight()
  */
 
  
  public String getHeight() {
      return height;
  }

		
 /***************************************************************************
  * setResume(String in)
  */


  public void setResume(String in) {
      applicationResume = in;
  }

 /***************************************************************************
  * getResume()
  */
 
  
  public String getResume() {
      return applicationResume;
  }
		
 /***************************************************************************
  * setDisplayUsing(String in)
  */


  public void setDisplayUsing(String in) {
      applicationDisplay = in;
  }

 /***************************************************************************
  * getDisplayUsing()
  */
 
  
  public String getDisplayUsing() {
      return applicationDisplay;
  }
			
 /***************************************************************************
  * setSurname(String in)
  */


  public void setSurname(String in) {
      surname = in;
  }

 /***************************************************************************
  * getSurname()
  */
 
  
  public String getSurname() {
      return surname;
  }
			

 /***************************************************************************
  * setLoginname(String in)
  */


  public void setLoginname(String in) {
      loginname = in;
  }

 /***************************************************************************
  * getLoginname()
  */
 
  
  public String getLoginname() {
      return loginname;
  }
					

 /***************************************************************************
  * setNTDomain(String in)
  */


  public void setNTDomain(String in) {
      ntdomain = in;
  }

 /***************************************************************************
  * getNTDomain()
  */
 
  
  public String getNTDomain() {
      return ntdomain;
  }

			
 /***************************************************************************
  * setLocation(String in)
  */


  public void setLocation(String in) {
      location = in;
  }

 /***************************************************************************
  * getLocation()
  */
 
  
  public String getLocation() {
      return location;
  }
				
	

 /***************************************************************************
  * setAddress(String in)
  */


  public void setAddress(String in) {
      address = in;
  }

 /***************************************************************************
  * getAddress()
  */
 
  
  public String getAddress() {
      return address;
  }


 /***************************************************************************
  * setEmulator(String in)
  */


  public void setEmulator(String in) {
      emulator = in;
  }

 /***************************************************************************
  * getEmulator()
  */
 
  
  public String getEmulator() {
      return emulator;
  }
			
 /***************************************************************************
  * setTermtype(String in)
  */


  public void setTermtype(String in) {
      termtype = in;
  }

 /***************************************************************************
  * getTermtype()
  */
 
  
  public String getTermtype() {
      return termtype;
  }
					
 /***************************************************************************
  * setRole(String in)
  */


  public void setRole(String in) {
      role = in;
  }

 /***************************************************************************
  * getRole()
  */
 
  
  public String getRole() {
      return role;
  }
					
  /**
   * The index argument is not used and the name is always appended, so after setServerName(5, "a")
   * on an empty list, "a" sits at index 0 and getServerNameCount() returns 1.
   */
  public void setServerName(int i, String server) {
     serverNameList.addElement(server);
  }


  public int getServerNameCount () {
  
    return(serverNameList.size());
  }



  /**
   * Returns null only when the list is empty; otherwise elementAt(i) is used directly, so with two
   * names stored, i = 0 or 1 returns a name and i = 2 or a negative i throws
   * ArrayIndexOutOfBoundsException.
   */
  public String getServerName (int i) {
  
    String name = null;
  
    if (getServerNameCount() > 0)
      name = (String)serverNameList.elementAt(i);
    
    return(name);
  }

  /**
   * The Enumeration reads the live Vector, so names appended after this call, before the
   * enumeration finishes, are also returned.
   */
  public Enumeration getEnumServers() {
      return serverNameList.elements();
  }

  /**
   * Empties the existing Vector in place, so unlike reset() an Enumeration already taken from
   * getEnumServers sees no further elements.
   */
  public void resetServers() {
      serverNameList.removeAllElements();
  }


  /**
   * Same append-only behaviour as setServerName: i is ignored, and names are kept in call order,
   * duplicates included.
   */
  public void setUserName(int i, String user) {
     userNameList.addElement(user);
  }
				

  public int getUserNameCount () {
  
    return(userNameList.size());
  }


  /**
   * Null for an empty list; any other out-of-range i throws, as with getServerName.
   */
  public String getUserName (int i) {
  
    String name = null;
  
    if (getUserNameCount() > 0)
      name = (String)userNameList.elementAt(i);

    return(name);
  }
					

  public Enumeration getEnumUsers() {
      return userNameList.elements();
  }
	

  public void resetUsers() {
      userNameList.removeAllElements();
  }
			

  /**
   * Appends regardless of i; adding the same group twice stores it twice, and getGroupNameCount
   * counts both.
   */
  public void setGroupName(int i, String group) {
     groupNameList.addElement(group);
  }


  public int getGroupNameCount () {
  
    return(groupNameList.size());
  }


  /**
   * Returns null only when no group is stored; with one group stored, i = 1 throws rather than
   * returning null.
   */
  public String getGroupName (int i) {
  
    String name = null;
  
    if (getGroupNameCount() > 0)
      name = (String)groupNameList.elementAt(i);
  
    return(name);
  }


  public Enumeration getEnumGroups() {
      return groupNameList.elements();
  }


  /**
   * Clears only the group list in place; the other lists and all string fields are left as they
   * are.
   */
  public void resetGroups() {
      groupNameList.removeAllElements();
  }

    
}
