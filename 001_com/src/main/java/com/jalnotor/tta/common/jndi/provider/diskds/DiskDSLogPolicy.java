/*
 * Structured log entry points for a disk-backed directory store, covering scavenge phases,
 * database loading, audited create/modify/delete/rename outcomes, cache synchronisation,
 * replication events and error reports. Most events come as a trio of methods: one returns the
 * LogEvent at a fixed level ("info", "auditinfo", "debug" or "error"), one builds the LogMessage
 * with an explanation and named fields, and a void method tests the event and logs that message
 * only when the test passes. Every caller goes through the single shared instance POLICY, built
 * under CATEGORY, because the constructor is private. Convenience overloads turn path strings into
 * File objects and box primitive counts and versions, then delegate to the main form.
 */
package com.jalnotor.tta.common.jndi.provider.diskds;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.io.File;

import javax.naming.Name;
import javax.naming.directory.Attributes;

/**
 * Every method here is final and reads no fields of its own; the level lookup and the message and
 * explanation builders come from the LogPolicy base through getLogEvent, getMessage,
 * getExplanation, getErrorMessage and getErrorExplanation.
 */
public class DiskDSLogPolicy extends LogPolicy {

    /**
     * Private so that POLICY stays the only instance; the policy is registered under the category
     * string declared below.
     */
    private DiskDSLogPolicy() { 
	// CATEGORY is declared after POLICY but already holds its value here. A static final String
	// set from a literal is a compile-time constant and is inlined. If it were computed at run
	// time instead, this call would receive null during class initialisation.
	super(CATEGORY); 
    }

    /**
     * Created once, when the class is initialised; callers write
     * DiskDSLogPolicy.POLICY.eventName(...) rather than building their own policy.
     */
    public static final DiskDSLogPolicy POLICY = new DiskDSLogPolicy();

 
  /**
   * Category under which every event of this policy is looked up; changing it moves all of these
   * events to another logging category at once.
   */
  public static final String CATEGORY = "server/diskds";

 

 
  /**
   * Each ...Event method asks the base class for the event afresh on every call, always at the
   * same fixed level; the scavenge and database loading progress events all use info.
   */
  public final LogEvent startedDiskCleanEvent() {
    return getLogEvent("info");
  }

  /**
   * Builds the message for scavenge phase 1. The explanation is an anonymous object whose toString
   * does the concatenation, so the text is assembled only when something calls toString on it. The
   * parameter is final because the anonymous class captures it. The structured fields are
   * event=startedDiskClean and file.
   */
  public final LogMessage startedDiskCleanMessage(final File file) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Scavenge phase 1: Cleaning corrupt files from the database rooted at:\n"+
				       LogPolicy.toString(file);
        }}))
        .setField("event","startedDiskClean")				              
        .setField("file", file);
  }

  /**
   * The void form is the normal entry point: it fetches the event and builds and logs the message
   * only when test() passes, so a disabled event costs a lookup and no message allocation.
   */
  public final void startedDiskClean(File file) {
    LogEvent event = startedDiskCleanEvent();
    // The guard comes before message construction; calling startedDiskCleanMessage directly skips
    // this check and always builds the message.
    if ( event.test() ) {			
        event.log( startedDiskCleanMessage(file) );	
    }				
  }				


  /**
   * Path-string overloads wrap the string in new File(path) and delegate, so the logged file field
   * is always a File. A null path makes the File constructor throw NullPointerException before any
   * logging happens.
   */
  public final LogMessage startedDiskCleanMessage(String path) {
    return startedDiskCleanMessage(new File(path));
  }

  /**
   * The File is created before the event test runs, so this overload allocates even when the event
   * turns out to be disabled.
   */
  public final void startedDiskClean(String path) {
    startedDiskClean( new File(path));
  }


 
  public final LogEvent startedLinkRemovalEvent() {
    return getLogEvent("info");
  }

  /**
   * Scavenge phase 2 uses the same layout as phase 1; only the explanation text and
   * event=startedLinkRemoval differ.
   */
  public final LogMessage startedLinkRemovalMessage(final File file) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Scavenge phase 2: Removing invalid links from the database rooted at:\n"+
                       LogPolicy.toString(file);
        }}))
        .setField("event","startedLinkRemoval")                                     
        .setField("file", file);
  }

  /**
   * The same test-then-log guard as startedDiskClean, so the phase 2 text is never built while the
   * event is off.
   */
  public final void startedLinkRemoval(File file) {
    LogEvent event = startedLinkRemovalEvent();
    if ( event.test() ) {                       
        event.log( startedLinkRemovalMessage(file) );   
    }                               
  }                               


  public final LogMessage startedLinkRemovalMessage(String path) {
    return startedLinkRemovalMessage(new File(path));
  }

  public final void startedLinkRemoval(String path) {
    startedLinkRemoval( new File(path));
  }


 
  public final LogEvent startedLinkAdditionEvent() {
    return getLogEvent("info");
  }

  /**
   * Phase 3. Read in order in a log, the phase texts number startedDiskClean, startedLinkRemoval
   * and startedLinkAddition as 1, 2 and 3.
   */
  public final LogMessage startedLinkAdditionMessage(final File file) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Scavenge phase 3: Adding missing links from the database rooted at:\n"+
				       LogPolicy.toString(file);
        }}))
        .setField("event","startedLinkAddition")				              
        .setField("file", file);
  }

  public final void startedLinkAddition(File file) {
    LogEvent event = startedLinkAdditionEvent();
    if ( event.test() ) {			
        event.log( startedLinkAdditionMessage(file) );	
    }				
  }				


  public final LogMessage startedLinkAdditionMessage(String path) {
    return startedLinkAdditionMessage(new File(path));
  }

  public final void startedLinkAddition(String path) {
    startedLinkAddition( new File(path));
  }


 
  public final LogEvent finishedScavengeEvent() {
    return getLogEvent("info");
  }

  /**
   * Closing message of a scavenge; unlike the three phase messages its text carries no phase
   * number. The start of a scavenge is announced by the error-level startedScavenge event further
   * down.
   */
  public final LogMessage finishedScavengeMessage(final File file) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Finished scavenging the database rooted at:\n"+
				       LogPolicy.toString(file);
        }}))
        .setField("event","finishedScavenge")				              
        .setField("file", file);
  }

  public final void finishedScavenge(File file) {
    LogEvent event = finishedScavengeEvent();
    if ( event.test() ) {			
        event.log( finishedScavengeMessage(file) );	
    }				
  }				


  public final LogMessage finishedScavengeMessage(String path) {
    return finishedScavengeMessage(new File(path));
  }

  public final void finishedScavenge(String path) {
    finishedScavenge( new File(path));
  }


 
  public final LogEvent startedLoadingDatabaseEvent() {
    return getLogEvent("info");
  }

  /**
   * The loading start message carries the same single file field as
   * finishedLoadingDatabaseMessage, so both ends of a load record the same root.
   */
  public final LogMessage startedLoadingDatabaseMessage(final File file) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Started to load the database rooted at:\n"+
				       LogPolicy.toString(file);
        }}))
        .setField("event","startedLoadingDatabase")				              
        .setField("file", file);
  }

  public final void startedLoadingDatabase(File file) {
    LogEvent event = startedLoadingDatabaseEvent();
    if ( event.test() ) {			
        event.log( startedLoadingDatabaseMessage(file) );	
    }				
  }				


  public final LogMessage startedLoadingDatabaseMessage(String path) {
    return startedLoadingDatabaseMessage(new File(path));
  }

  public final void startedLoadingDatabase(String path) {
    startedLoadingDatabase( new File(path));
  }


 
  public final LogEvent finishedLoadingDatabaseEvent() {
    return getLogEvent("info");
  }

  /**
   * Same layout as the start message, with event=finishedLoadingDatabase.
   */
  public final LogMessage finishedLoadingDatabaseMessage(final File file) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Finished loading the database rooted at:\n"+
				       LogPolicy.toString(file);
        }}))
        .setField("event","finishedLoadingDatabase")				              
        .setField("file", file);
  }

  public final void finishedLoadingDatabase(File file) {
    LogEvent event = finishedLoadingDatabaseEvent();
    if ( event.test() ) {			
        event.log( finishedLoadingDatabaseMessage(file) );	
    }				
  }				


  public final LogMessage finishedLoadingDatabaseMessage(String path) {
    return finishedLoadingDatabaseMessage(new File(path));
  }

  public final void finishedLoadingDatabase(String path) {
    finishedLoadingDatabase( new File(path));
  }


 
  /**
   * ioError and securityError are both fetched at the info level; the error-level reports are the
   * report... and related methods near the end.
   */
  public final LogEvent ioErrorEvent() {
    return getLogEvent("info");
  }

  /**
   * The exception appears twice: once rendered into the explanation text and once stored whole
   * under java-exception, so structured consumers get the Throwable object, not only its text.
   */
  public final LogMessage ioErrorMessage(final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "An IO Error has occurred:\n"+
				       LogPolicy.toString(java_exception);
        }}))
        .setField("event","ioError")				              
        .setField("java-exception", java_exception);
  }

  public final void ioError(Throwable java_exception) {
    LogEvent event = ioErrorEvent();
    if ( event.test() ) {			
        event.log( ioErrorMessage(java_exception) );	
    }				
  }				


 
  public final LogEvent securityErrorEvent() {
    return getLogEvent("info");
  }

  /**
   * Same layout as ioErrorMessage, with event=securityError; the exception is both printed and
   * stored.
   */
  public final LogMessage securityErrorMessage(final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "An Security Error has occurred:\n"+
				       LogPolicy.toString(java_exception);
        }}))
        .setField("event","securityError")				              
        .setField("java-exception", java_exception);
  }

  public final void securityError(Throwable java_exception) {
    LogEvent event = securityErrorEvent();
    if ( event.test() ) {			
        event.log( securityErrorMessage(java_exception) );	
    }				
  }				


 
  /**
   * The create, modify, delete and rename success and failure events are fetched at the auditinfo
   * level. Each of their messages adds a keyword field equal to its event name, for example
   * keyword=createSuccess.
   */
  public final LogEvent createSuccessEvent() {
    return getLogEvent("auditinfo");
  }

  /**
   * The explanation gives tfn_name first, then the namespace, the JNDI name and the attributes.
   * The created object goes only into the java-object field and is never rendered into the text.
   */
  public final LogMessage createSuccessMessage(final String namespace, final String tfn_name, final Name jndi_name, final Object java_object, final Attributes attributes) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return LogPolicy.toString(tfn_name)  + " \ncreated an object in "+ LogPolicy.toString(namespace) +":\n"+
				       LogPolicy.toString(jndi_name) +"\n\n"+ LogPolicy.toString(attributes) ;
        }}))
        .setField("event","createSuccess")				              
        .setField("namespace", namespace)				              
        .setField("tfn-name", tfn_name)				              
        .setField("jndi-name", jndi_name)				              
        .setField("java-object", java_object)				              
        .setField("attributes", attributes)				              
        .setField("keyword", "createSuccess");
  }

  public final void createSuccess(String namespace, String tfn_name, Name jndi_name, Object java_object, Attributes attributes) {
    LogEvent event = createSuccessEvent();
    if ( event.test() ) {			
        event.log( createSuccessMessage(namespace, tfn_name, jndi_name, java_object, attributes) );	
    }				
  }				


 
  /**
   * Audit failures use the same auditinfo level as the successes, so both outcomes of an operation
   * share one level.
   */
  public final LogEvent createFailureEvent() {
    return getLogEvent("auditinfo");
  }

  /**
   * The failure text names only the actor, the namespace and the JNDI name. The exception, object
   * and attributes are available solely through fields, so a reader of the plain text does not see
   * the cause.
   */
  public final LogMessage createFailureMessage(final String namespace, final String tfn_name, final Name jndi_name, final Object java_object, final Attributes attributes, final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return LogPolicy.toString(tfn_name)  + " failed to create an object in "+ LogPolicy.toString(namespace) +": "+
				       LogPolicy.toString(jndi_name) ;
        }}))
        .setField("event","createFailure")				              
        .setField("namespace", namespace)				              
        .setField("tfn-name", tfn_name)				              
        .setField("jndi-name", jndi_name)				              
        .setField("java-object", java_object)				              
        .setField("attributes", attributes)				              
        .setField("java-exception", java_exception)				              
        .setField("keyword", "createFailure");
  }

  public final void createFailure(String namespace, String tfn_name, Name jndi_name, Object java_object, Attributes attributes, Throwable java_exception) {
    LogEvent event = createFailureEvent();
    if ( event.test() ) {			
        event.log( createFailureMessage(namespace, tfn_name, jndi_name, java_object, attributes, java_exception) );	
    }				
  }				


 
  /**
   * Fetched at auditinfo like the other audit events.
   */
  public final LogEvent modifySuccessEvent() {
    return getLogEvent("auditinfo");
  }

  /**
   * Paired arguments are packed into arrays with fixed positions: java-object is {old, new} and
   * attributes is {old, new, removed, added}. For example, modifySuccess(ns, who, n, a, b, oa, na,
   * r, ad) stores attributes as [oa, na, r, ad], and code reading these fields relies on that
   * order. The explanation prints only the removed and added sets.
   */
  public final LogMessage modifySuccessMessage(final String namespace, final String tfn_name, final Name jndi_name, final Object old_java_object, final Object new_java_object, final Attributes old_attributes, final Attributes new_attributes, final Attributes attributes__removed, final Attributes attributes__added) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return LogPolicy.toString(tfn_name) + "\nchanged an object in "+ LogPolicy.toString(namespace) + ":\n"+ 
				        LogPolicy.toString(jndi_name) +"\n\nRemoved:\n"+ LogPolicy.toString( attributes__removed ) +"\n\nAdded:\n"+ 
				       LogPolicy.toString( attributes__added ) ;
        }}))
        .setField("event","modifySuccess")				              
        .setField("namespace", namespace)				              
        .setField("tfn-name", tfn_name)				              
        .setField("jndi-name", jndi_name)				              
        .setField("java-object", new Object[]{ old_java_object, new_java_object })				              
        .setField("attributes", new Attributes[]{ old_attributes, new_attributes, attributes__removed, attributes__added })				              
        .setField("keyword", "modifySuccess");
  }

  /**
   * Nine positional arguments of similar types. Swapping old and new, or removed and added, still
   * compiles and shows up only as mislabelled data in the log.
   */
  public final void modifySuccess(String namespace, String tfn_name, Name jndi_name, Object old_java_object, Object new_java_object, Attributes old_attributes, Attributes new_attributes, Attributes attributes__removed, Attributes attributes__added) {
    LogEvent event = modifySuccessEvent();
    if ( event.test() ) {			
        event.log( modifySuccessMessage(namespace, tfn_name, jndi_name, old_java_object, new_java_object, old_attributes, new_attributes, attributes__removed, attributes__added) );	
    }				
  }				


 
  public final LogEvent modifyFailureEvent() {
    return getLogEvent("auditinfo");
  }

  /**
   * The modify failure keeps no object or attribute fields, only the names and the exception, and
   * the text omits the exception.
   */
  public final LogMessage modifyFailureMessage(final String namespace, final String tfn_name, final Name jndi_name, final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return LogPolicy.toString(tfn_name)  + " \nfailed to change an object in "+ LogPolicy.toString(namespace) +":\n"+
				       LogPolicy.toString(jndi_name) ;
        }}))
        .setField("event","modifyFailure")				              
        .setField("namespace", namespace)				              
        .setField("tfn-name", tfn_name)				              
        .setField("jndi-name", jndi_name)				              
        .setField("java-exception", java_exception)				              
        .setField("keyword", "modifyFailure");
  }

  public final void modifyFailure(String namespace, String tfn_name, Name jndi_name, Throwable java_exception) {
    LogEvent event = modifyFailureEvent();
    if ( event.test() ) {			
        event.log( modifyFailureMessage(namespace, tfn_name, jndi_name, java_exception) );	
    }				
  }				


 
  public final LogEvent deleteSuccessEvent() {
    return getLogEvent("auditinfo");
  }

  /**
   * Mirrors createSuccessMessage with the delete wording: the attributes are printed and stored,
   * while the object is stored only as a field.
   */
  public final LogMessage deleteSuccessMessage(final String namespace, final String tfn_name, final Name jndi_name, final Object java_object, final Attributes attributes) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return LogPolicy.toString(tfn_name) + "\ndeleted an object in "+ LogPolicy.toString(namespace) +":\n"+
				       LogPolicy.toString(jndi_name) +"\n\n"+ LogPolicy.toString(attributes) ;
        }}))
        .setField("event","deleteSuccess")				              
        .setField("namespace", namespace)				              
        .setField("tfn-name", tfn_name)				              
        .setField("jndi-name", jndi_name)				              
        .setField("java-object", java_object)				              
        .setField("attributes", attributes)				              
        .setField("keyword", "deleteSuccess");
  }

  public final void deleteSuccess(String namespace, String tfn_name, Name jndi_name, Object java_object, Attributes attributes) {
    LogEvent event = deleteSuccessEvent();
    if ( event.test() ) {			
        event.log( deleteSuccessMessage(namespace, tfn_name, jndi_name, java_object, attributes) );	
    }				
  }				


 
  public final LogEvent deleteFailureEvent() {
    return getLogEvent("auditinfo");
  }

  /**
   * As with the other audit failures, the exception is stored under java-exception but left out of
   * the explanation.
   */
  public final LogMessage deleteFailureMessage(final String namespace, final String tfn_name, final Name jndi_name, final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return LogPolicy.toString(tfn_name)  + " \nfailed to delete an object in "+ LogPolicy.toString(namespace) +": \n"+
				       LogPolicy.toString(jndi_name) ;
        }}))
        .setField("event","deleteFailure")				              
        .setField("namespace", namespace)				              
        .setField("tfn-name", tfn_name)				              
        .setField("jndi-name", jndi_name)				              
        .setField("java-exception", java_exception)				              
        .setField("keyword", "deleteFailure");
  }

  public final void deleteFailure(String namespace, String tfn_name, Name jndi_name, Throwable java_exception) {
    LogEvent event = deleteFailureEvent();
    if ( event.test() ) {			
        event.log( deleteFailureMessage(namespace, tfn_name, jndi_name, java_exception) );	
    }				
  }				


 
  public final LogEvent renameSuccessEvent() {
    return getLogEvent("auditinfo");
  }

  /**
   * Here jndi-name becomes a two-element Name array {old, new}, whereas create, modify and delete
   * store a single Name under the same key, so consumers of jndi-name must handle both shapes.
   * Objects and attributes are stored as {old, new} pairs but are not printed.
   */
  public final LogMessage renameSuccessMessage(final String namespace, final String tfn_name, final Name old_jndi_name, final Name new_jndi_name, final Object old_java_object, final Object new_java_object, final Attributes old_attributes, final Attributes new_attributes) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return LogPolicy.toString(tfn_name)  + " \nrenamed an object in "+ LogPolicy.toString(namespace) +" from\n"+ LogPolicy.toString(old_jndi_name) +" to\n"+ 
				       LogPolicy.toString(new_jndi_name) +"." ;
        }}))
        .setField("event","renameSuccess")				              
        .setField("namespace", namespace)				              
        .setField("tfn-name", tfn_name)				              
        .setField("jndi-name", new Name[]{ old_jndi_name, new_jndi_name })				              
        .setField("java-object", new Object[]{ old_java_object, new_java_object })				              
        .setField("attributes", new Attributes[]{ old_attributes, new_attributes })				              
        .setField("keyword", "renameSuccess");
  }

  public final void renameSuccess(String namespace, String tfn_name, Name old_jndi_name, Name new_jndi_name, Object old_java_object, Object new_java_object, Attributes old_attributes, Attributes new_attributes) {
    LogEvent event = renameSuccessEvent();
    if ( event.test() ) {			
        event.log( renameSuccessMessage(namespace, tfn_name, old_jndi_name, new_jndi_name, old_java_object, new_java_object, old_attributes, new_attributes) );	
    }				
  }				


 
  public final LogEvent renameFailureEvent() {
    return getLogEvent("auditinfo");
  }

  /**
   * Keeps the {old, new} name pair used by renameSuccess but adds no object or attribute fields.
   */
  public final LogMessage renameFailureMessage(final String namespace, final String tfn_name, final Name old_jndi_name, final Name new_jndi_name, final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return LogPolicy.toString(tfn_name) + " \nfailed to rename an object in "+ LogPolicy.toString(namespace) +" from\n"+
				       LogPolicy.toString(old_jndi_name) +" to\n"+ LogPolicy.toString(new_jndi_name) +"." ;
        }}))
        .setField("event","renameFailure")				              
        .setField("namespace", namespace)				              
        .setField("tfn-name", tfn_name)				              
        .setField("jndi-name", new Name[]{ old_jndi_name, new_jndi_name })				              
        .setField("java-exception", java_exception)				              
        .setField("keyword", "renameFailure");
  }

  public final void renameFailure(String namespace, String tfn_name, Name old_jndi_name, Name new_jndi_name, Throwable java_exception) {
    LogEvent event = renameFailureEvent();
    if ( event.test() ) {			
        event.log( renameFailureMessage(namespace, tfn_name, old_jndi_name, new_jndi_name, java_exception) );	
    }				
  }				


 
  /**
   * The cache synchronisation, replication, deletion, creation, loading and listing events that
   * follow are fetched at the debug level, down to createFailed.
   */
  public final LogEvent synchObjectsEvent() {
    return getLogEvent("debug");
  }

  /**
   * Announces a cache synchronisation, with both sizes kept as Integer fields named currentdssize
   * and newdssize. For example, synchObjects(10, 12) logs "Current cache size : 10" and "New cache
   * size : 12".
   */
  public final LogMessage synchObjectsMessage(final Integer currentdssize, final Integer newdssize) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Starting to synchronise caches.\nCurrent cache size : "+ LogPolicy.toString(currentdssize) +"\nNew cache size : "+ 
				       LogPolicy.toString(newdssize) ;
        }}))
        .setField("event","synchObjects")				              
        .setField("currentdssize", currentdssize)				              
        .setField("newdssize", newdssize);
  }

  public final void synchObjects(Integer currentdssize, Integer newdssize) {
    LogEvent event = synchObjectsEvent();
    if ( event.test() ) {			
        event.log( synchObjectsMessage(currentdssize, newdssize) );	
    }				
  }				


  /**
   * With the overloads at 499 and 514, this covers every mix of primitive and boxed sizes, so a
   * caller passing (int, Integer) needs no cast. Each variant boxes only its int arguments with
   * Integer.valueOf and forwards to the all-Integer version.
   */
  public final LogMessage synchObjectsMessage(int currentdssize, Integer newdssize) {
    return synchObjectsMessage( Integer.valueOf(currentdssize), newdssize);
  }


  /**
   * For two plain ints, Java picks this overload in its first, no-boxing phase of resolution, so
   * such calls never reach the mixed forms.
   */
  public final LogMessage synchObjectsMessage(int currentdssize, int newdssize) {
    return synchObjectsMessage( Integer.valueOf(currentdssize), Integer.valueOf(newdssize));
  }


  /**
   * Boxes the first size and forwards to the void all-Integer form, so the event test still
   * happens once, in that method.
   */
  public final void synchObjects(int currentdssize, Integer newdssize) {
    synchObjects( Integer.valueOf(currentdssize), newdssize);
  }


  public final void synchObjects(int currentdssize, int newdssize) {
    synchObjects( Integer.valueOf(currentdssize), Integer.valueOf(newdssize));
  }


  public final LogMessage synchObjectsMessage(Integer currentdssize, int newdssize) {
    return synchObjectsMessage( currentdssize, Integer.valueOf(newdssize));
  }


  public final void synchObjects(Integer currentdssize, int newdssize) {
    synchObjects( currentdssize, Integer.valueOf(newdssize));
  }


 
  public final LogEvent synchObjectsChangedEvent() {
    return getLogEvent("debug");
  }

  /**
   * The argument order is modified, created, deleted, but the explanation lists created first,
   * then modified, then deleted. For synchObjectsChanged(2, 5, 1) the text reads "Objects created:
   * 5", "Objects modified: 2", "Objects deleted: 1", and each field keeps its own name.
   */
  public final LogMessage synchObjectsChangedMessage(final Integer objectsmodified, final Integer objectscreated, final Integer objectsdeleted) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Synchronisation has detected the following changes:\nObjects created: "+ LogPolicy.toString(objectscreated) +"\nObjects modified: "+ 
				       LogPolicy.toString(objectsmodified) +"\nObjects deleted: "+ LogPolicy.toString(objectsdeleted) ;
        }}))
        .setField("event","synchObjectsChanged")				              
        .setField("objectsmodified", objectsmodified)				              
        .setField("objectscreated", objectscreated)				              
        .setField("objectsdeleted", objectsdeleted);
  }

  public final void synchObjectsChanged(Integer objectsmodified, Integer objectscreated, Integer objectsdeleted) {
    LogEvent event = synchObjectsChangedEvent();
    if ( event.test() ) {			
        event.log( synchObjectsChangedMessage(objectsmodified, objectscreated, objectsdeleted) );	
    }				
  }				


  /**
   * Six int/Integer message variants and six matching void variants follow. Each boxes only its
   * int arguments and forwards to the all-Integer form, so all of them share one layout and one
   * event test.
   */
  public final LogMessage synchObjectsChangedMessage(int objectsmodified, Integer objectscreated, Integer objectsdeleted) {
    return synchObjectsChangedMessage( Integer.valueOf(objectsmodified), objectscreated, objectsdeleted);
  }


  public final LogMessage synchObjectsChangedMessage(int objectsmodified, int objectscreated, Integer objectsdeleted) {
    return synchObjectsChangedMessage( Integer.valueOf(objectsmodified), Integer.valueOf(objectscreated), objectsdeleted);
  }


  /**
   * Taken for three plain ints without any boxing during resolution; this variant boxes all three
   * counts at once.
   */
  public final LogMessage synchObjectsChangedMessage(int objectsmodified, int objectscreated, int objectsdeleted) {
    return synchObjectsChangedMessage( Integer.valueOf(objectsmodified), Integer.valueOf(objectscreated), Integer.valueOf(objectsdeleted));
  }


  public final void synchObjectsChanged(int objectsmodified, Integer objectscreated, Integer objectsdeleted) {
    synchObjectsChanged( Integer.valueOf(objectsmodified), objectscreated, objectsdeleted);
  }


  public final void synchObjectsChanged(int objectsmodified, int objectscreated, Integer objectsdeleted) {
    synchObjectsChanged( Integer.valueOf(objectsmodified), Integer.valueOf(objectscreated), objectsdeleted);
  }


  public final void synchObjectsChanged(int objectsmodified, int objectscreated, int objectsdeleted) {
    synchObjectsChanged( Integer.valueOf(objectsmodified), Integer.valueOf(objectscreated), Integer.valueOf(objectsdeleted));
  }


  public final LogMessage synchObjectsChangedMessage(Integer objectsmodified, int objectscreated, Integer objectsdeleted) {
    return synchObjectsChangedMessage( objectsmodified, Integer.valueOf(objectscreated), objectsdeleted);
  }


  public final LogMessage synchObjectsChangedMessage(Integer objectsmodified, int objectscreated, int objectsdeleted) {
    return synchObjectsChangedMessage( objectsmodified, Integer.valueOf(objectscreated), Integer.valueOf(objectsdeleted));
  }


  public final void synchObjectsChanged(Integer objectsmodified, int objectscreated, Integer objectsdeleted) {
    synchObjectsChanged( objectsmodified, Integer.valueOf(objectscreated), objectsdeleted);
  }


  public final void synchObjectsChanged(Integer objectsmodified, int objectscreated, int objectsdeleted) {
    synchObjectsChanged( objectsmodified, Integer.valueOf(objectscreated), Integer.valueOf(objectsdeleted));
  }


  public final LogMessage synchObjectsChangedMessage(Integer objectsmodified, Integer objectscreated, int objectsdeleted) {
    return synchObjectsChangedMessage( objectsmodified, objectscreated, Integer.valueOf(objectsdeleted));
  }


  public final void synchObjectsChanged(Integer objectsmodified, Integer objectscreated, int objectsdeleted) {
    synchObjectsChanged( objectsmodified, objectscreated, Integer.valueOf(objectsdeleted));
  }


 
  /**
   * The deleteObjects and createObjects start and end markers take no arguments and store only the
   * event field, so each pair brackets a stretch of work in a debug log without any counts.
   */
  public final LogEvent deleteObjectsStartEvent() {
    return getLogEvent("debug");
  }

  public final LogMessage deleteObjectsStartMessage() {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Starting deletion of objects." ;
        }}))
        .setField("event","deleteObjectsStart");
  }

  public final void deleteObjectsStart() {
    LogEvent event = deleteObjectsStartEvent();
    if ( event.test() ) {			
        event.log( deleteObjectsStartMessage() );	
    }				
  }				


 
  public final LogEvent deleteObjectsEndEvent() {
    return getLogEvent("debug");
  }

  /**
   * Closing marker matching deleteObjectsStartMessage, with event=deleteObjectsEnd.
   */
  public final LogMessage deleteObjectsEndMessage() {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Deletion of objects is complete." ;
        }}))
        .setField("event","deleteObjectsEnd");
  }

  public final void deleteObjectsEnd() {
    LogEvent event = deleteObjectsEndEvent();
    if ( event.test() ) {			
        event.log( deleteObjectsEndMessage() );	
    }				
  }				


 
  public final LogEvent createObjectsStartEvent() {
    return getLogEvent("debug");
  }

  /**
   * Opening marker for object creation; it has the same shape as the deletion markers.
   */
  public final LogMessage createObjectsStartMessage() {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Starting creation of objects." ;
        }}))
        .setField("event","createObjectsStart");
  }

  public final void createObjectsStart() {
    LogEvent event = createObjectsStartEvent();
    if ( event.test() ) {			
        event.log( createObjectsStartMessage() );	
    }				
  }				


 
  public final LogEvent createObjectsEndEvent() {
    return getLogEvent("debug");
  }

  public final LogMessage createObjectsEndMessage() {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Creation of objects is complete." ;
        }}))
        .setField("event","createObjectsEnd");
  }

  public final void createObjectsEnd() {
    LogEvent event = createObjectsEndEvent();
    if ( event.test() ) {			
        event.log( createObjectsEndMessage() );	
    }				
  }				


 
  public final LogEvent synchObjectsEndEvent() {
    return getLogEvent("debug");
  }

  /**
   * Closes a synchronisation and records the replica version that the top-level data version was
   * reset to, as a Long under repl-replica-version. The long overloads below box it with
   * Long.valueOf.
   */
  public final LogMessage synchObjectsEndMessage(final Long repl_replica_version) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Synchronisation of caches is complete.\nReset the top-level dataversion to "+ LogPolicy.toString(repl_replica_version) +".\t" ;
        }}))
        .setField("event","synchObjectsEnd")				              
        .setField("repl-replica-version", repl_replica_version);
  }

  public final void synchObjectsEnd(Long repl_replica_version) {
    LogEvent event = synchObjectsEndEvent();
    if ( event.test() ) {			
        event.log( synchObjectsEndMessage(repl_replica_version) );	
    }				
  }				


  public final LogMessage synchObjectsEndMessage(long repl_replica_version) {
    return synchObjectsEndMessage( Long.valueOf(repl_replica_version));
  }


  public final void synchObjectsEnd(long repl_replica_version) {
    synchObjectsEnd( Long.valueOf(repl_replica_version));
  }


 
  public final LogEvent rebindEvtEvent() {
    return getLogEvent("debug");
  }

  /**
   * Rebind and create events carry the JNDI name and the new replica version; in the text the
   * version is labelled "New serial".
   */
  public final LogMessage rebindEvtMessage(final Name jndi_name, final Long repl_replica_version) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Received a rebind event for "+ LogPolicy.toString(jndi_name) +".\nNew serial: "+ LogPolicy.toString(repl_replica_version) +"." ;
        }}))
        .setField("event","rebindEvt")				              
        .setField("jndi-name", jndi_name)				              
        .setField("repl-replica-version", repl_replica_version);
  }

  public final void rebindEvt(Name jndi_name, Long repl_replica_version) {
    LogEvent event = rebindEvtEvent();
    if ( event.test() ) {			
        event.log( rebindEvtMessage(jndi_name, repl_replica_version) );	
    }				
  }				


  /**
   * The primitive long overload boxes the version and forwards, so a plain long needs no cast.
   */
  public final LogMessage rebindEvtMessage(Name jndi_name, long repl_replica_version) {
    return rebindEvtMessage( jndi_name, Long.valueOf(repl_replica_version));
  }


  public final void rebindEvt(Name jndi_name, long repl_replica_version) {
    rebindEvt( jndi_name, Long.valueOf(repl_replica_version));
  }


 
  public final LogEvent createEvtEvent() {
    return getLogEvent("debug");
  }

  public final LogMessage createEvtMessage(final Name jndi_name, final Long repl_replica_version) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Received a create event for "+ LogPolicy.toString(jndi_name) +".\nNew serial: "+ LogPolicy.toString(repl_replica_version) +"." ;
        }}))
        .setField("event","createEvt")				              
        .setField("jndi-name", jndi_name)				              
        .setField("repl-replica-version", repl_replica_version);
  }

  public final void createEvt(Name jndi_name, Long repl_replica_version) {
    LogEvent event = createEvtEvent();
    if ( event.test() ) {			
        event.log( createEvtMessage(jndi_name, repl_replica_version) );	
    }				
  }				


  public final LogMessage createEvtMessage(Name jndi_name, long repl_replica_version) {
    return createEvtMessage( jndi_name, Long.valueOf(repl_replica_version));
  }


  public final void createEvt(Name jndi_name, long repl_replica_version) {
    createEvt( jndi_name, Long.valueOf(repl_replica_version));
  }


 
  public final LogEvent deleteEvtEvent() {
    return getLogEvent("debug");
  }

  /**
   * A delete event carries only the name and has no replica version, so no long overloads exist
   * for it.
   */
  public final LogMessage deleteEvtMessage(final Name jndi_name) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Received a delete event for "+ LogPolicy.toString(jndi_name) +"." ;
        }}))
        .setField("event","deleteEvt")				              
        .setField("jndi-name", jndi_name);
  }

  public final void deleteEvt(Name jndi_name) {
    LogEvent event = deleteEvtEvent();
    if ( event.test() ) {			
        event.log( deleteEvtMessage(jndi_name) );	
    }				
  }				


 
  public final LogEvent renameEvtEvent() {
    return getLogEvent("debug");
  }

  /**
   * Like the rename audit entries, this stores jndi-name as a {from, to} array rather than a
   * single Name.
   */
  public final LogMessage renameEvtMessage(final Name from_jndi_name, final Name to_jndi_name) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Received a rename evt.\nFrom: "+ LogPolicy.toString(from_jndi_name) +".\nTo: "+ 
				       LogPolicy.toString(to_jndi_name) +"." ;
        }}))
        .setField("event","renameEvt")				              
        .setField("jndi-name", new Name[]{from_jndi_name, to_jndi_name} );
  }

  public final void renameEvt(Name from_jndi_name, Name to_jndi_name) {
    LogEvent event = renameEvtEvent();
    if ( event.test() ) {			
        event.log( renameEvtMessage(from_jndi_name, to_jndi_name) );	
    }				
  }				


 
  public final LogEvent loaderThreadsEvent() {
    return getLogEvent("debug");
  }

  /**
   * worker_count is stored under worker-count; for example, loaderThreads(4) logs "Setting the
   * number of ENS loader threads to 4."
   */
  public final LogMessage loaderThreadsMessage(final Integer worker_count) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Setting the number of ENS loader threads to "+ LogPolicy.toString(worker_count) +"." ;
        }}))
        .setField("event","loaderThreads")				              
        .setField("worker-count", worker_count);
  }

  public final void loaderThreads(Integer worker_count) {
    LogEvent event = loaderThreadsEvent();
    if ( event.test() ) {			
        event.log( loaderThreadsMessage(worker_count) );	
    }				
  }				


  public final LogMessage loaderThreadsMessage(int worker_count) {
    return loaderThreadsMessage( Integer.valueOf(worker_count));
  }


  public final void loaderThreads(int worker_count) {
    loaderThreads( Integer.valueOf(worker_count));
  }


 
  public final LogEvent loadingCompleteEvent() {
    return getLogEvent("debug");
  }

  /**
   * number_of_entries is the count reported once loading finishes; loadingComplete(0) still logs,
   * as "ENS objects loaded : 0."
   */
  public final LogMessage loadingCompleteMessage(final Integer number_of_entries) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "ENS objects loaded : "+ LogPolicy.toString(number_of_entries) +"." ;
        }}))
        .setField("event","loadingComplete")				              
        .setField("number-of-entries", number_of_entries);
  }

  public final void loadingComplete(Integer number_of_entries) {
    LogEvent event = loadingCompleteEvent();
    if ( event.test() ) {			
        event.log( loadingCompleteMessage(number_of_entries) );	
    }				
  }				


  public final LogMessage loadingCompleteMessage(int number_of_entries) {
    return loadingCompleteMessage( Integer.valueOf(number_of_entries));
  }


  public final void loadingComplete(int number_of_entries) {
    loadingComplete( Integer.valueOf(number_of_entries));
  }


 
  public final LogEvent loadErrorEvent() {
    return getLogEvent("debug");
  }

  /**
   * Argument order is the exception first, then the entry name, which is the reverse of
   * deleteFailedMessage and createFailedMessage further down.
   */
  public final LogMessage loadErrorMessage(final Throwable java_exception, final String entryname) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Error loading ENS object, "+ LogPolicy.toString(entryname) +", from disk.\n"+
				       LogPolicy.toString(java_exception) +"." ;
        }}))
        .setField("event","loadError")				              
        .setField("java-exception", java_exception)				              
        .setField("entryname", entryname);
  }

  public final void loadError(Throwable java_exception, String entryname) {
    LogEvent event = loadErrorEvent();
    if ( event.test() ) {			
        event.log( loadErrorMessage(java_exception, entryname) );	
    }				
  }				


 
  public final LogEvent listStartedEvent() {
    return getLogEvent("debug");
  }

  /**
   * listStarted, listError and listComplete cover the directory listing; only listComplete carries
   * a count, and only listError carries an exception.
   */
  public final LogMessage listStartedMessage() {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Generating a list of all ENS objects." ;
        }}))
        .setField("event","listStarted");
  }

  public final void listStarted() {
    LogEvent event = listStartedEvent();
    if ( event.test() ) {			
        event.log( listStartedMessage() );	
    }				
  }				


 
  public final LogEvent listErrorEvent() {
    return getLogEvent("debug");
  }

  public final LogMessage listErrorMessage(final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Error listing ENS directories.\n"+
				       LogPolicy.toString(java_exception) +"." ;
        }}))
        .setField("event","listError")				              
        .setField("java-exception", java_exception);
  }

  public final void listError(Throwable java_exception) {
    LogEvent event = listErrorEvent();
    if ( event.test() ) {			
        event.log( listErrorMessage(java_exception) );	
    }				
  }				


 
  public final LogEvent listCompleteEvent() {
    return getLogEvent("debug");
  }

  /**
   * For example, listComplete(7) logs "Found 7 objects." and stores 7 under number-of-entries, the
   * same key that loadingComplete uses.
   */
  public final LogMessage listCompleteMessage(final Integer number_of_entries) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "List of ENS objects complete.\nFound "+ LogPolicy.toString(number_of_entries) +" objects." ;
        }}))
        .setField("event","listComplete")				              
        .setField("number-of-entries", number_of_entries);
  }

  public final void listComplete(Integer number_of_entries) {
    LogEvent event = listCompleteEvent();
    if ( event.test() ) {			
        event.log( listCompleteMessage(number_of_entries) );	
    }				
  }				


  public final LogMessage listCompleteMessage(int number_of_entries) {
    return listCompleteMessage( Integer.valueOf(number_of_entries));
  }


  public final void listComplete(int number_of_entries) {
    listComplete( Integer.valueOf(number_of_entries));
  }


 
  public final LogEvent deleteFailedEvent() {
    return getLogEvent("debug");
  }

  /**
   * The entry name comes before the exception here and in createFailedMessage, unlike
   * loadErrorMessage.
   */
  public final LogMessage deleteFailedMessage(final String entryname, final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Failed to delete "+ LogPolicy.toString(entryname) +".\nException: "+ 
				       LogPolicy.toString(java_exception) ;
        }}))
        .setField("event","deleteFailed")				              
        .setField("entryname", entryname)				              
        .setField("java-exception", java_exception);
  }

  public final void deleteFailed(String entryname, Throwable java_exception) {
    LogEvent event = deleteFailedEvent();
    if ( event.test() ) {			
        event.log( deleteFailedMessage(entryname, java_exception) );	
    }				
  }				


 
  public final LogEvent createFailedEvent() {
    return getLogEvent("debug");
  }

  public final LogMessage createFailedMessage(final String entryname, final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        public String toString() { return "Failed to create "+ LogPolicy.toString(entryname) +".\nException: "+ 
				       LogPolicy.toString(java_exception) ;
        }}))
        .setField("event","createFailed")				              
        .setField("entryname", entryname)				              
        .setField("java-exception", java_exception);
  }

  public final void createFailed(String entryname, Throwable java_exception) {
    LogEvent event = createFailedEvent();
    if ( event.test() ) {			
        event.log( createFailedMessage(entryname, java_exception) );	
    }				
  }				


 
  /**
   * From here on the events are fetched at the error level and built with getErrorMessage and
   * getErrorExplanation. The explanation is a String concatenated at once rather than a lazily
   * rendered object, so calling a Message method directly always builds the text; the void wrapper
   * still skips it when the test fails.
   */
  public final LogEvent reportLoadErrorEvent() {
    return getLogEvent("error");
  }

  /**
   * getErrorExplanation receives the description with the file and the exception, then a line
   * stating the consequence for the reader.
   */
  public final LogMessage reportLoadErrorMessage(final Throwable java_exception, final File file) {
    return getErrorMessage().setExplanation(getErrorExplanation("Error whilst loading the ENS datastore.\nObject: "+ LogPolicy.toString(file) +"\nException: "+ 
				       LogPolicy.toString(java_exception) ,"The object may not be accessible. ","" ))
        .setField("event","reportLoadError")				              
        .setField("java-exception", java_exception)				              
        .setField("file", file);
  }

  public final void reportLoadError(Throwable java_exception, File file) {
    LogEvent event = reportLoadErrorEvent();
    if ( event.test() ) {			
        event.log( reportLoadErrorMessage(java_exception, file) );	
    }				
  }				


  /**
   * As with the other path overloads, a null path throws from the File constructor before the
   * event is even fetched.
   */
  public final LogMessage reportLoadErrorMessage(Throwable java_exception, String path) {
    return reportLoadErrorMessage(java_exception, new File(path));
  }

  public final void reportLoadError(Throwable java_exception, String path) {
    reportLoadError(java_exception, new File(path));
  }


 
  public final LogEvent reportListErrorEvent() {
    return getLogEvent("error");
  }

  /**
   * The consequence line warns that parts of the datastore may not be loaded; the exception is
   * printed and also stored under java-exception.
   */
  public final LogMessage reportListErrorMessage(final Throwable java_exception) {
    return getErrorMessage().setExplanation(getErrorExplanation("Error whilst listing the ENS datastore from disk.\nException: "+ LogPolicy.toString(java_exception) ,"Parts of the datastore may not be loaded.","" ))
        .setField("event","reportListError")				              
        .setField("java-exception", java_exception);
  }

  public final void reportListError(Throwable java_exception) {
    LogEvent event = reportListErrorEvent();
    if ( event.test() ) {			
        event.log( reportListErrorMessage(java_exception) );	
    }				
  }				


 
  public final LogEvent reportSynchErrorEvent() {
    return getLogEvent("error");
  }

  /**
   * Same shape as reportListErrorMessage, with a consequence line saying the datastore may not be
   * in synch.
   */
  public final LogMessage reportSynchErrorMessage(final Throwable java_exception) {
    return getErrorMessage().setExplanation(getErrorExplanation("Error whilst synchronising the datastore.\nException: "+ LogPolicy.toString(java_exception) ,"The datastore may not be in synch.","" ))
        .setField("event","reportSynchError")				              
        .setField("java-exception", java_exception);
  }

  public final void reportSynchError(Throwable java_exception) {
    LogEvent event = reportSynchErrorEvent();
    if ( event.test() ) {			
        event.log( reportSynchErrorMessage(java_exception) );	
    }				
  }				


 
  public final LogEvent startedScavengeEvent() {
    return getLogEvent("error");
  }

  /**
   * Announces at the error level that the given root will be scavenged; the steps of that scavenge
   * are logged by the info-level phase events at the top of the class.
   */
  public final LogMessage startedScavengeMessage(final File file) {
    return getErrorMessage().setExplanation(getErrorExplanation("The database rooted at:\n"+ LogPolicy.toString(file) +"\nhas become corrupt or inconsistent and will be scavenged." ,"Inconsistencies will be removed.","" ))
        .setField("event","startedScavenge")				              
        .setField("file", file);
  }

  public final void startedScavenge(File file) {
    LogEvent event = startedScavengeEvent();
    if ( event.test() ) {			
        event.log( startedScavengeMessage(file) );	
    }				
  }				


  public final LogMessage startedScavengeMessage(String path) {
    return startedScavengeMessage(new File(path));
  }

  public final void startedScavenge(String path) {
    startedScavenge( new File(path));
  }


 
  public final LogEvent removingCorruptObjectEvent() {
    return getLogEvent("error");
  }

  /**
   * One entry per call, naming the removed file; the consequence line states that part of the
   * database was lost.
   */
  public final LogMessage removingCorruptObjectMessage(final File file) {
    return getErrorMessage().setExplanation(getErrorExplanation("Removing corrupt object: "+ LogPolicy.toString(file) ,"Part of the database was lost.","" ))
        .setField("event","removingCorruptObject")				              
        .setField("file", file);
  }

  public final void removingCorruptObject(File file) {
    LogEvent event = removingCorruptObjectEvent();
    if ( event.test() ) {			
        event.log( removingCorruptObjectMessage(file) );	
    }				
  }				


  public final LogMessage removingCorruptObjectMessage(String path) {
    return removingCorruptObjectMessage(new File(path));
  }

  public final void removingCorruptObject(String path) {
    removingCorruptObject( new File(path));
  }


 
  public final LogEvent runtimeErrorEvent() {
    return getLogEvent("error");
  }

  /**
   * The description and the consequence both say that an unexpected runtime error occurred, but
   * only the description includes the exception text.
   */
  public final LogMessage runtimeErrorMessage(final Throwable java_exception) {
    return getErrorMessage().setExplanation(getErrorExplanation("An unexpected runtime error occurred: "+ LogPolicy.toString(java_exception) ,"An unexpected runtime error occurred.","" ))
        .setField("event","runtimeError")				              
        .setField("java-exception", java_exception);
  }

  public final void runtimeError(Throwable java_exception) {
    LogEvent event = runtimeErrorEvent();
    if ( event.test() ) {			
        event.log( runtimeErrorMessage(java_exception) );	
    }				
  }				


 
  public final LogEvent movingDuplicateObjectEvent() {
    return getLogEvent("error");
  }

  /**
   * file becomes a two-element File array {duplicate, destination}. The explanation reads "Moving
   * duplicate object: " with the duplicate, then "to: " with the destination.
   */
  public final LogMessage movingDuplicateObjectMessage(final File duplicate, final File file) {
    return getErrorMessage().setExplanation(getErrorExplanation("Moving duplicate object: "+ LogPolicy.toString(duplicate) +"\nto: "+ 
				       LogPolicy.toString(file) ,"An unexpected duplicate object was found.","" ))
        .setField("event","movingDuplicateObject")				              
        .setField("file", new File[]{ duplicate, file });
  }

  public final void movingDuplicateObject(File duplicate, File file) {
    LogEvent event = movingDuplicateObjectEvent();
    if ( event.test() ) {			
        event.log( movingDuplicateObjectMessage(duplicate, file) );	
    }				
  }				


  /**
   * Together with the overloads at 1198 and 1213, these cover every mix of String and File for the
   * two paths. Each String is wrapped in new File, and a null String throws NullPointerException
   * from the File constructor.
   */
  public final LogMessage movingDuplicateObjectMessage(String path, File file) {
    return movingDuplicateObjectMessage(new File(path), file);
  }


  public final LogMessage movingDuplicateObjectMessage(String path, String path1) {
    return movingDuplicateObjectMessage(new File(path), new File(path1));
  }


  public final void movingDuplicateObject(String path, File file) {
    movingDuplicateObject( new File(path), file);
  }


  /**
   * Both paths are converted before the event test, so two File objects are allocated even when
   * the event is disabled.
   */
  public final void movingDuplicateObject(String path, String path1) {
    movingDuplicateObject( new File(path), new File(path1));
  }


  public final LogMessage movingDuplicateObjectMessage(File duplicate, String path) {
    return movingDuplicateObjectMessage( duplicate, new File(path));
  }


  public final void movingDuplicateObject(File duplicate, String path) {
    movingDuplicateObject( duplicate, new File(path));
  }


   
}
