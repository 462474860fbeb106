/*
 * Root context of the disk-backed directory store, which adds startup checks, index building, a
 * version counter and replication to DiskDSContext. init checks the root entry under the read
 * lock. It repairs the root with fixRoot, or calls scavenge when the root's dataversion and
 * lastScavenge attributes disagree. It then registers name and attribute indices and bulk-loads
 * the tree through DiskDSLoader. The root's dataversion attribute is the serial that
 * incrementSerial advances and that synchroniseIn compares with a master snapshot. The public
 * readers here take the guard's read lock, and the update paths take its write lock through
 * getWriteLock and freeWriteLock, passing the thread's read hold count.
 */
package com.jalnotor.tta.common.jndi.provider.diskds;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.Schema;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.tta.common.jndi.provider.diskds.index.CaseInsensitiveNameIndex;
import com.jalnotor.tta.common.jndi.provider.diskds.index.CaseInsensitiveStringIndex;
import com.jalnotor.tta.common.jndi.provider.diskds.index.CaseSensitiveNameIndex;
import com.jalnotor.tta.common.jndi.provider.diskds.index.CaseSensitiveStringIndex;
import com.jalnotor.tta.common.jndi.provider.diskds.index.DistinguishedNameIndex;
import com.jalnotor.tta.common.jndi.replication.SynchronisableContext;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class DiskDSInitialContext extends DiskDSContext implements SynchronisableContext
{
    /**
     * Name of the root attribute holding the dataversion value that was current at the last
     * scavenge. When referential integrity is maintained, init scavenges if the two values differ
     * and repairs the root if either one is missing.
     */
    public static final String LAST_SCAVENGE_ATTRIBUTE = "lastScavenge";

    /**
     * Set by the first init and by the copy constructor, so the root check and index loading in
     * init run once per instance; super.init() still runs on every call.
     */
    private boolean                initialised;
    /**
     * pauseSynch is tried after every this many deletes, and separately after every this many
     * creates.
     */
    private static final int       SYNCH_OPERATIONS         = 500;
    /**
     * Milliseconds per sleep in pauseSynch; with at most ten sleeps, one pause lasts up to five
     * seconds.
     */
    private static final int       SYNCH_PAUSE              = 500;
    private static final boolean   STORE_LONGS_AS_STRINGS   = false;
    
    protected DiskDSInitialContext(Hashtable environment) throws NamingException
    {
        this(environment, null);
    }
    
    protected DiskDSInitialContext(Hashtable environment, File dir) throws NamingException
    {
        super(environment, null, dir, null);
    }
    
    protected void init() throws NamingException
    {
        super.init();
        
        // The flag is set before any work is done, so a failure later in this call is not retried
        // by a second init.
        if (initialised) return;
        initialised = true;
        DiskDSCacheObject obj = null;

        boolean needsLoad = false;
        // The read lock is held for the whole root check, and fixRoot and scavenge are called
        // while it is still held.
        ReadLock rlock = guard().readLock();
        rlock.lock();
        try {
            // An empty CompositeName resolves to the root directory.
            obj = getCache().lookup(dir(new CompositeName()));
            // A DiskAsadObject root is only checked for validity; the dataversion and lastScavenge
            // comparison applies only to other roots.
            if (obj instanceof DiskAsadObject)
            {
                if (!(((DiskAsadObject) obj).loadAsadObject().isValid()))
                    fixRoot(obj);
            } else {
                Attributes root = obj.loadAttributes();
                if (maintainReferentialIntegrity()) {
                    Attribute dv = root.get("dataversion");
                    Attribute ls = root.get(LAST_SCAVENGE_ATTRIBUTE);
                    // A missing attribute means the root must be rewritten, so fixRoot sets both
                    // values to 0. Differing values mean updates have happened since the last
                    // scavenge, so scavenge runs.
                    if (dv == null || ls == null)
                        fixRoot(obj);
                    else if (!dv.get().equals(ls.get()))
                        scavenge();
                }
            }
        }
        catch (IOException failure) {
            // fix the root directory
            if (obj != null)
                fixRoot(obj);
            else System.out.println("DiskDSInitialContext<init>: obj is null");
        } finally {
            rlock.unlock();
        }

        // indices lists attribute names separated by commas, semicolons or whitespace, each
        // optionally suffixed with ':approx'. Nothing is indexed unless the indexing property is
        // also true.
        String indices = getPropertyString("indices");
        if (indices != null && getPropertyBoolean("indexing",false)) {
            DirContext s = null;
            // The approximator's list is rebuilt on each such init: ':dn:' comes first, followed
            // by every attribute marked approx below.
            this.approximator.attributes = new ArrayList<String>();
            this.approximator.attributes.add(":dn:");

            CaseSensitiveNameIndex nameIndex = null;
            // An existing name index on the shared cache is kept. nameIndex stays null here, so
            // that index is neither replaced nor counted as a reason to reload.
            if (getCache().getNameIndex() != null) {
                nameIndex = null;
            }
            else if (useDistinguishedNames()) {
                nameIndex = new DistinguishedNameIndex(this.approximator);
            }
            else if (useCaseInsensitiveNames()) {
                nameIndex = new CaseInsensitiveNameIndex(this.approximator);
            }
            else {
                nameIndex = new CaseSensitiveNameIndex(this.approximator);
            }
            if (nameIndex != null) {
                getCache().setNameIndex(nameIndex);
                needsLoad = true;
            }
            // aliasedObjectName is always indexed first. Example: indices 'cn:approx, mail' yields
            // the tokens aliasedObjectName, cn:approx and mail.
            String definedIndices = "aliasedObjectName "+indices;  
            StringTokenizer tok = new StringTokenizer(definedIndices,",; \t\n\r");
            // The shared cache is locked so that the existence check and addAttributeIndex for
            // each name happen together.
            synchronized(getCache()) {
                while (tok.hasMoreTokens()) {
                    CaseSensitiveStringIndex index = null;
                    String name = tok.nextToken();
                    String extra = null;
                    String syntax = null;

                    // For 'cn:approx', name becomes 'cn' and extra becomes 'approx'. Only names
                    // that contain a colon are lowercased, so a plain 'Mail' keeps its case.
                    int pos = name.indexOf(':');
                    if (pos >= 0) {
                        extra = name.substring(pos + 1);
                        name = name.substring(0, pos).toLowerCase();
                    }

                    // Attributes already indexed in the cache are skipped and do not set
                    // needsLoad.
                    if (getCache().getAttributeIndex(name) != null) {
                        // Already indexed
                        continue;
                    }

                    Approximator approx = null;
                    if ("approx".equalsIgnoreCase(extra)) {
                        this.approximator.attributes.add(name);
                        approx = this.approximator;
                    }
                    // The schema's AttributeDefinition context is fetched once per init and reused
                    // for every later token.
                    if (useSchemaChecking()) {
                        // Find out what kind of index to build based on syntax
                        if (s == null)
                            s = (DirContext)getSchema("").lookup("AttributeDefinition");

                        syntax = s.getAttributes(name).get("SYNTAX").get().toString();
                        // Case-ignoring syntaxes get a case-insensitive index, and the one other
                        // syntax OID tested gets a case-sensitive one. Any other syntax, or schema
                        // checking being off, leaves index null.
                        if (Schema.syntaxIsCIS(syntax)) {
                            index = new CaseInsensitiveStringIndex(name, approx);

                        } else if (syntax.equals("1.3.6.1.4.1.1466.115.121.1.26")) {
                            index = new CaseSensitiveStringIndex(name, approx);
                        }
                    }
                    // With no index object, the cache receives the name and the syntax, which is
                    // null when schema checking is off.
                    if (index == null) {
                        getCache().addAttributeIndex(name, syntax);
                    }
                    else {
                        getCache().addAttributeIndex(name, index);
                    }
                    needsLoad = true;
                }
            }
        }
        // A full load runs only when a name index or at least one attribute index was newly added,
        // so that the new indices are filled from every entry on disk.
        if (needsLoad) {
            LogEvent event = null;
            rlock.lock();
            try {
                event = POLICY.startedLoadingDatabaseEvent();
                if (event.test())
                    event.log(POLICY.startedLoadingDatabaseMessage(dir(null)));
                loadAll(getCache());
            } catch (NamingException failure) {
                throw failure;
            } finally {
                rlock.unlock();
                // The finished message is considered only when the started event was obtained,
                // which keeps the two log lines paired.
                if (event != null) {
                    LogEvent event2 = POLICY.finishedLoadingDatabaseEvent();
                    if (event2.test())
                        event2.log(POLICY.finishedLoadingDatabaseMessage(dir(null)));
                }
            }
        }
    }

    /**
     * Resets the root entry to the rootClass object class, with dataversion and lastScavenge both
     * '0', then scavenges. IOException becomes CommunicationException and SecurityException
     * becomes NoPermissionException; the write lock is freed in every case.
     */
    private void fixRoot(DiskDSCacheObject obj) throws NamingException
    {
        // Need write lock.
        ReentrantReadWriteLock lock = guard();
        // The read hold count is passed to both getWriteLock and freeWriteLock, because init
        // reaches this method while already holding the read lock.
        int count = lock.getReadHoldCount();
        getWriteLock(lock,count).lock();
        try {
            Attributes attrs;
            // With schema checking on, the new attributes follow the root schema; otherwise a
            // case-ignoring BasicAttributes is used.
            if (useSchemaChecking()) {
                attrs = new SchemaBasedAttributes(getSchema(""));
            }
            else {
                attrs = new BasicAttributes(true);
            }
            attrs.put(simpleObjectclass(getPropertyString("rootClass")));
            attrs.put("dataversion", "0");
            attrs.put(LAST_SCAVENGE_ATTRIBUTE, "0");
            obj.saveAttributes(addPrefix(getLocalName()), attrs);
            scavenge();
        } catch (IOException ioe) {
            throw namingException(CommunicationException.class, ioe, null);
        } catch (SecurityException se) {
            // insufficient permissions
            throw namingException(NoPermissionException.class, se, null);
        } finally {
            freeWriteLock(lock,count);
        }
    }
    
    /**
     * Blocks until the DiskDSLoader worker threads have read every directory under the root into
     * the cache and its indices.
     */
    private void loadAll(DiskDSCache cache) throws NamingException
    {
        DiskDSLoader l = new DiskDSLoader(cache);
        l.load(dir(null));
    }
    
    /**
     * Copies an existing root context. initialised is set so that init on the copy skips the root
     * check and index loading.
     */
    public DiskDSInitialContext(DiskDSInitialContext ctx) throws NamingException
    {
        super(ctx);
        initialised = true;
    }
    
    /**
     * Deletes the whole store under the write lock. dataversion is set to 0 and saved before the
     * delete. If the first delete reports failure, scavenge runs and the delete is retried once.
     * If the retry also fails, a CommunicationException is thrown that carries any exception
     * scavenge raised.
     */
    public void purge() throws NamingException
    {
        ReentrantReadWriteLock lock = guard();
        int count = lock.getReadHoldCount();
        getWriteLock(lock,count).lock();
        try {
            File dir = dir(new CompositeName());
            DiskDSCacheObject obj = getCache().lookup(dir);
            Attributes backup = obj.loadAttributes();
            NamingException cause = null;
            
            // A clone is changed and saved, while backup is left as loaded.
            Attributes attrs = (Attributes)backup.clone();
            attrs.put("dataversion", Long.valueOf(0));
            obj.saveAttributes(addPrefix(getLocalName()),attrs);

            
            boolean deleted = getCache().delete(dir, true, true, false);
            if (deleted) return; // Success
            
            try
            {   // Try to fix (and scavenge)
                scavenge();
                deleted = getCache().delete(dir, true, true, false);
            }
            catch (NamingException e) { cause = e; }

            if (!deleted) {
                // Complain
                throw namingException(CommunicationException.class, "Failed to purge.", cause, null);    
            }
        }
        catch (IOException ioe)
        {
            NamingException e = new CommunicationException();
            e.setRootCause(ioe);
            throw e;
        } catch (SecurityException se) {
            NamingException e = new NoPermissionException();
            e.setRootCause(se);
            // insufficient permissions
            throw e;
        } finally {
            freeWriteLock(lock,count);
        }
    }

    /**
     * The version argument is not used; both string-version forms delegate to the unversioned
     * methods.
     */
    public long serial(String version) throws NamingException
    {
        return serial();
    }
    public long incrementSerial(String version, long scavenge) throws NamingException
    {
        return incrementSerial(scavenge);
    }
    
    /**
     * Reads the root dataversion under the read lock. A NamingException propagates; any other
     * failure, such as a missing attribute or a non-numeric value, yields 0.
     */
    public long serial() throws NamingException
    {
        ReadLock lock = guard().readLock();
        lock.lock();
        try {
            return Long.parseLong(getAttributes("",new String[] {"dataversion"}).get("dataversion").get().toString());
        }
        catch (NamingException e) { throw e;}
        catch (Exception e) { }
        finally {
            lock.unlock();
        }
        return 0;
    }
    
    public long lastScavenge() throws NamingException
    {
        ReadLock lock = guard().readLock();
        lock.lock();
        try {
            return lastScavenge(getAttributes(""));
        } catch (NamingException e) {
            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads lastScavenge without locking. A missing or non-numeric value yields -1, unlike serial,
     * which yields 0.
     */
    long lastScavenge(Attributes attrs) throws NamingException
    {
        try {
            return Long.parseLong(attrs.get("lastScavenge").get().toString());
        } catch (NamingException e) {
            throw e;
        } catch (Exception e) { }
        return -1;
    }
    
    /**
     * Advances the serial and, when referential integrity is maintained, records the new value as
     * the last scavenge as well.
     */
    public long incrementSerial(long uptoScavenge) throws NamingException
    {
        return incrementSerial(uptoScavenge, true);
    }

    /**
     * Reads dataversion directly from the cache object without locking; the callers here hold the
     * write lock. A missing attribute (NullPointerException) or a non-numeric value gives 0, while
     * an IOException from loading propagates.
     */
    private long serial(DiskDSCacheObject root) throws NamingException, IOException
    {
        Attribute data = root.loadAttributes().get("dataversion");
        try {
            return Long.parseLong(data.get().toString());
        } catch (NullPointerException e) {
            return 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Chooses uptoScavenge if the stored version is below it, otherwise the current time in
     * milliseconds if the version is below that, otherwise version + 1, so the result always
     * exceeds the stored version. Example: version 5 with uptoScavenge 10 gives 10; version 10
     * with uptoScavenge 0 gives the current time.
     */
    protected long incrementSerial(long uptoScavenge, boolean updateScavenge) throws NamingException
    {
        ReentrantReadWriteLock lock = guard();
        int count = lock.getReadHoldCount();
        getWriteLock(lock, count).lock();
        try {
            // Update version
            DiskDSCacheObject root = getCache().lookup(dir(new CompositeName()));
            Attributes attrs = root.loadAttributes();
            long next;
            long version = serial(root);
            long time = System.currentTimeMillis();
            if (version < uptoScavenge) next = uptoScavenge;
            else if (version < time) next = time;
            else next = version + 1L;
            // The value is stored as a Long, whereas fixRoot writes the string '0'; both readers
            // parse it through toString.
            Long nextStore = Long.valueOf(next);
            attrs = (Attributes)attrs.clone();
            attrs.put("dataversion", nextStore);
            if (maintainReferentialIntegrity() && updateScavenge) {
                attrs.put(LAST_SCAVENGE_ATTRIBUTE, nextStore);
            }
            root.saveAttributes(addPrefix(getLocalName()), attrs);
            return next;
        } catch (IOException e) {
            throw namingException(CommunicationException.class, e, null);
        } finally {
            freeWriteLock(lock, count);
        }
    }
    
    /**
     * Does nothing unless referential integrity is maintained. If synchScavenge is non-negative
     * and differs from the local lastScavenge, a scavenge runs and the method returns without
     * writing; otherwise lastScavenge is set to the current dataversion. A negative synchScavenge,
     * such as the -1 reported for a missing value, skips the comparison.
     */
    protected void synchroniseLastScavenge(long synchScavenge) throws NamingException
    {
        if (!maintainReferentialIntegrity()) return;
        ReentrantReadWriteLock lock = guard();
        int count = lock.getReadHoldCount();
        getWriteLock(lock, count).lock();
        try {
            // Update version
            DiskDSCacheObject root = getCache().lookup(dir(new CompositeName()));
            Attributes attrs = root.loadAttributes();
            long localScavenge = lastScavenge(attrs);
            if (synchScavenge >= 0L && synchScavenge != localScavenge) {
                // Need to scavenge first
                scavenge();
                return;
            }
            long version = serial(root);
            Long nextStore = Long.valueOf(version);
            attrs = (Attributes)attrs.clone();
            attrs.put(LAST_SCAVENGE_ATTRIBUTE, nextStore);
            root.saveAttributes(addPrefix(getLocalName()), attrs);
        } catch (IOException e) {
            throw namingException(CommunicationException.class, e, null);
        } finally {
            freeWriteLock(lock, count);
        }   
    }
    
    /**
     * Returns the root cache object as the snapshot for a peer's synchroniseIn, which reads its
     * root attributes and its cache table.
     */
    public Serializable synchroniseOut() throws NamingException
    {
        ReadLock lock = guard().readLock();
        lock.lock();
        try {
            return getCache().lookup(dir(null));
        } catch (IOException failure) {
            throw namingException(CommunicationException.class, failure, null);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Makes this store match the master snapshot obj, and returns null on every path that returns.
     * Unless force is set, nothing is done when both roots report the same serial. After
     * synchObjects, the master's dataversion is written to the local root, along with a matching
     * lastScavenge when referential integrity is maintained. On failure, fixRoot resets the local
     * root before the exception is rethrown.
     */
    public Runnable synchroniseIn(Object obj, boolean force)
        throws NamingException
    {
        if (!(obj instanceof DiskDSCacheObject))
            throw new NamingException("Bad object "+obj.getClass());

        DiskDSCacheObject localRoot = null;
        DiskDSCacheObject dobj = (DiskDSCacheObject)obj;
        try {
            ReentrantReadWriteLock lock = guard();
            int count = lock.getReadHoldCount();
            WriteLock wlock = null;
            // readOnly is raised under readOnlyMonitor before waiting for the write lock. The
            // outer finally lowers it again and wakes all threads waiting on the monitor,
            // including after the early return.
            synchronized(readOnlyMonitor) {
                wlock = getWriteLock(lock, count);
                readOnly = true;
            }
            wlock.lock();
            try {        
                localRoot = getCache().lookup(dir(null));
                try {
                    // Errors while reading either serial are ignored, so an unreadable serial
                    // leads to a full synchronisation rather than a skip.
                    if (!force) {
                        if (serial(localRoot) == serial(dobj)) return null;
                    }
                }
                catch (IOException io) { }
                catch (NamingException ne) { }
                
                
                
                // Continue with synch
                removeAllListenersToNameSpace();
                Attributes attrs = dobj.loadAttributes();
                attrs = (Attributes)attrs.clone();
                // The master's dataversion is kept aside and written last, so the local serial
                // changes only after synchObjects returns without an exception.
                Attribute attr = attrs.get("dataversion"); // keep to update at end of synch
                
                try {
                    synchObjects(dobj, lock, wlock);                    
                } catch (Exception ex) {
                    DiskDSLogPolicy.POLICY.reportSynchError(ex);
                    // Reset root
                    if (localRoot != null) {
                        fixRoot(localRoot);
                    }
                    throw namingException(Exception.class, ex, null);
                }
                
                // successfuly
                attrs = localRoot.loadAttributes();
                // Only dataversion, and possibly lastScavenge, come from the master here; the
                // other root attributes are the ones just reloaded locally.
                attrs.put(attr);
                if (maintainReferentialIntegrity()) {
                    attrs.put(LAST_SCAVENGE_ATTRIBUTE, attr.get());                    
                }
                localRoot.saveAttributes(addPrefix(getLocalName()), attrs);
                LogEvent endSynchEnd = DiskDSLogPolicy.POLICY.synchObjectsEndEvent();
                if (endSynchEnd.test()) { // test here to avoid parsing the version
                    long v = Long.parseLong(attr.get().toString());
                    DiskDSLogPolicy.POLICY.synchObjectsEnd(v);
                }
            } catch (IOException failure) {
                if (localRoot != null) {
                    fixRoot(localRoot);
                }
                throw namingException(CommunicationException.class, failure, null);
            } catch (NamingException failure) {
                if (localRoot != null) 
                {
                    fixRoot(localRoot);
                }
                throw failure;
            } finally {
                freeWriteLock(lock,count);
            }
        } finally {
            synchronized(readOnlyMonitor) {
                readOnly = false;
                readOnlyMonitor.notifyAll();
            }
        }
        return null;
    }
    /**
     * Brings the local cache table in line with the master's in three passes. Local entries whose
     * lastModified differs from the master's take the master's attributes and timestamp. Local
     * entries absent from the master are deleted, and master entries absent locally are created
     * under their parents. Each failure is logged and the passes continue; the last exception is
     * thrown at the end.
     */
    private void synchObjects(DiskDSCacheObject master, ReentrantReadWriteLock lock, WriteLock wlock) throws Exception
    {
        Hashtable<String,DiskDSCacheObject> masterMap = master.getCache().getTable();
        Hashtable<String,DiskDSCacheObject> map = getCache().getTable();

        DiskDSLogPolicy.POLICY.synchObjects(map.size(), masterMap.size());
        
        TreeMap<String, DiskDSCacheObject> toDelete = new TreeMap<String, DiskDSCacheObject>();
        
        Exception lastException = null;
        // synch values
        int changed = 0;
        for (Map.Entry<String,DiskDSCacheObject> entry : map.entrySet()) {
            // Remove corresponding from master map
            String name = entry.getKey();
            // Removing each matched name from masterMap leaves only the names that need creating
            // once this loop ends.
            DiskDSCacheObject entryObject = masterMap.remove(name);
            if (entryObject == null) 
            {
                toDelete.put(name, entry.getValue());
                continue;
            }
            long millisLocal = entry.getValue().getLastModified();
            long millisMaster = entryObject.getLastModified();
            // Any difference in timestamps counts as a change, whichever side is newer; the
            // master's timestamp is saved along with its attributes.
            if (millisLocal != millisMaster) {
                entry.getValue().saveAttributes(null, entryObject.loadAttributes(), millisMaster);
                changed++;
            }
        }
        
        DiskDSLogPolicy.POLICY.synchObjectsChanged(changed, masterMap.size(), toDelete.size());
        
        int count = 0;
        
        boolean haveDels = (toDelete.size()>0);
        if (haveDels) DiskDSLogPolicy.POLICY.deleteObjectsStart();
        // Deletes run from the highest key down, so children ("a/b") go before their parent ("a").
        // A failed delete is logged and its key is removed, so each entry is tried once.
        while (toDelete.size()>0)
        {
            String tdName = toDelete.lastKey();
            try {                
                DiskDSCacheObject tdObj = toDelete.get(tdName);
                getCache().delete(tdObj.getDirectory(), false, false, false);
                toDelete.remove(tdName);
            } catch (Exception ex)
            {
                DiskDSLogPolicy.POLICY.deleteFailed(tdName, ex);
                lastException = ex;
                toDelete.remove(tdName);
            }
            count++;
            if (count % SYNCH_OPERATIONS == 0)
                pauseSynch(lock,wlock);
        }
        if (haveDels) DiskDSLogPolicy.POLICY.deleteObjectsEnd();
        
        // now create remaining
        boolean haveAdds = (masterMap.size() > 0);
        if (haveAdds) DiskDSLogPolicy.POLICY.createObjectsStart();
        
        TreeMap<String, DiskDSCacheObject> sortedMap;
        // Creating in ascending key order puts a parent such as 'a' before its child 'a/b', so
        // parents are created before their children.
        sortedMap = new TreeMap<String, DiskDSCacheObject>();
        for (String key: masterMap.keySet())
        {
            sortedMap.put(key, masterMap.get(key));
        }
        
        count = 0;
        for (String obj: sortedMap.keySet())
        {
            try {
                // Example: 'a/b/c' splits into parent 'a/b' and child 'c'. The parent is taken
                // from the local table.
                String[] parentAndLocal = getParentAndChildNames(obj);
                DiskDSCacheObject parent = map.get(parentAndLocal[0]);
                DiskDSCacheObject content = sortedMap.get(obj);
                parent.createChild(parentAndLocal[1], null, content.loadAttributes(), content.getLastModified());                
            } catch (Exception ex)
            {
                DiskDSLogPolicy.POLICY.createFailed(obj, ex);                
                lastException = ex;
            }
            count++;
            // count was reset above, so creates are counted toward pauses separately from deletes.
            if (count % SYNCH_OPERATIONS == 0)
                pauseSynch(lock,wlock);
        }
        
        if (haveAdds) DiskDSLogPolicy.POLICY.createObjectsEnd();
        
        // Report last exception as SynchError
        if (lastException != null) {
            throw lastException;
        }
    }
    
    private String[] getParentAndChildNames(String fullName)
    {
        int lastSlash = fullName.lastIndexOf("/");
        String[] elems = new String[2];
        elems[0] = fullName.substring(0,lastSlash);
        elems[1] = fullName.substring(lastSlash+1, fullName.length());
        return elems;
    }
    
    /**
     * Acts only when other threads are queued on the lock. One hold of the write lock is released,
     * and up to ten sleeps of SYNCH_PAUSE follow, stopping early once no thread is queued. The
     * write lock is taken again in the finally, and an exception during a sleep is swallowed.
     */
    private void pauseSynch(ReentrantReadWriteLock lock, WriteLock wlock)
    {
        if (lock.hasQueuedThreads()) {
            try {
                wlock.unlock();
                for (int i = 0; i < 10; i++) {
                    try {
                        Thread.sleep(SYNCH_PAUSE);
                        if (!lock.hasQueuedThreads()) break;
                    } catch (Exception e) { }
                }
            } finally {
                wlock.lock(); // Try and wait to acquire write lock again before doing more updates
            }
        }        
    }
    
    public void flush() throws NamingException
    {
        // Acts as a barrier: waits until no writer holds the lock
        ReadLock lock = guard().readLock();
        lock.lock();
        // Release everything
        lock.unlock();
    }
    
    /**
     * Reads attributes under the read lock. For the root name only, it fills requested ids the
     * superclass did not return: 'index<attr>' gives the cache's index for that attribute, and
     * 'nameindex' gives the name index. Ids are lowercased first, so 'indexCN' asks for the index
     * of 'cn'.
     */
    protected Attributes pc_getAttributes(CompositeName name,
            String[] ids,
            Continuation cont)
        throws NamingException
    {
        ReadLock lock = guard().readLock();
        lock.lock();
        try
        {
            Attributes result = super.pc_getAttributes(name, ids, cont);
            if (isEmpty(name) && ids != null) {
                for (int i=0; i< ids.length;i++) {
                    String id = ids[i].toLowerCase();
                    if (null == result.get(id)) {
                        if (id.startsWith("index")) {
                            String attName = id.substring("index".length());
                            result.put(id, getCache().getAttributeIndex(attName));
                        }
                        else if (id.equals("nameindex")) {
                            result.put(id, getCache().getNameIndex());
                        }
                    }
                }
            }
            return result;
        }
        finally
        {
            lock.unlock();
        }      
    }
}
