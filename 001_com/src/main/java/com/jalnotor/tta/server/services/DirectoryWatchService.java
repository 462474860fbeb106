package com.jalnotor.tta.server.services;

import com.jalnotor.cid.common.Scheduler;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.common.DelaySchedule;
import com.jalnotor.tta.server.common.SwitchedComponent;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.watch.FileWatcher;
import com.jalnotor.tta.server.watch.RegisteredListenerEntry;
import com.jalnotor.tta.server.watch.WatchLogPolicy;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.directory.DirContext;

/**
 * Polls one WatchService per watched directory on a scheduler thread and tells listeners
 * registered for the full path of a modified file.
 */
public class DirectoryWatchService extends BaseService implements Runnable, SwitchedComponent
{
	public static final String DIRNAME = "/var/watchers";
	private transient Scheduler sched;
  private static final int POLL = 30;
  /**
   * Atomic so a setter on one thread is seen by the scheduler start on another; it is read only
   * when the scheduler starts, so later changes do not retime a running schedule.
   */
  private final AtomicInteger pollIntervalSeconds  = new AtomicInteger(POLL);
  private Path pathToWatch;
  private CopyOnWriteArrayList<WatchService> watchers = new CopyOnWriteArrayList<WatchService>();
  private CopyOnWriteArrayList<Path> directoriesToWatch = new CopyOnWriteArrayList<Path>();
  private ConcurrentMap<String, CopyOnWriteArrayList<FileWatcher>> registeredListeners = new ConcurrentHashMap<String, CopyOnWriteArrayList<FileWatcher>>();
	
	private static final String SERVICENAME = DirectoryWatchService.class.getName();
	
	public static DirectoryWatchService getService(IServerPolicy policy)
	  throws ClassNotFoundException, ServiceException, IOException, ConfigException
	      {return (DirectoryWatchService) policy.getServiceRegister().getService(SERVICENAME);}
	
	/**
	 * Zero or negative is rejected; only values set before start() take effect.
	 */
	public void setPollInterval(final int interval) throws ServiceException
	{
	  if (interval > 0) this.pollIntervalSeconds.set(interval);
	  else throw new ServiceException("Invalid poll interval");
	}

	@Override
	public void start(IServerPolicy policy, DirContext config)
	    throws ServiceException
	{
	  // The install directory is joined to "/var/watchers" by plain string concatenation.
	  this.pathToWatch = Paths.get(policy.getBootstrapValues().getInstallDir() + DIRNAME);
    if (Files.notExists(pathToWatch)) throw new ServiceException("The directory does not exist: " + this.pathToWatch);
    try
    {
      this.startWatchService(this.pathToWatch);
      this.startSchedulerThread();
    }
    catch (IOException e) {throw new ServiceException(e.getMessage());}
	}
	
	/**
	 * addIfAbsent makes a repeat call for the same directory do nothing, so each directory gets
	 * exactly one watch service, in step with the watchers list.
	 */
	private void startWatchService(Path dir) throws IOException
	{
    // don't set up the same watcher twice
    if (this.directoriesToWatch.addIfAbsent(dir))
    {
      WatchLogPolicy.POLICY.startWatching(dir.toString());
      WatchService watchService = null;
      try
      {
        watchService = FileSystems.getDefault().newWatchService();

        // Register the directory with the watch service for file modifications
        dir.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
      }
      catch (IOException | RuntimeException e)
      {
        this.directoriesToWatch.remove(dir);
        if (watchService != null) watchService.close();
        throw e;
      }
      this.watchers.add(watchService);
    }
	}
	
	private void startSchedulerThread()
	{
    // First run at once, then every pollIntervalSeconds seconds.
    this.sched = new Scheduler(new DelaySchedule(0, 0, this.pollIntervalSeconds.get()), this);
    WatchLogPolicy.POLICY.schedulingWatch(this.pollIntervalSeconds.get());
    Thread schedThread = new Thread(this.sched, "DirectoryWatchService");
    schedThread.start();
	}

  @Override
  public void run()
  {
    // iterate over the watch services to check for changes.
    // there is one watch service for each watched directory.
    for (WatchService wService : this.watchers)
    {
      checkWatcher(wService);
    }
  }

  /**
   * Non-blocking: poll() returns null when nothing is pending, so a quiet directory costs one call
   * per tick.
   */
  @SuppressWarnings("unchecked")
  public void checkWatcher(WatchService wService)
  {
    WatchKey key = null;
    try
    {
      key = wService.poll();
      if (key == null) return;
    }
    catch (ClosedWatchServiceException e)
    {
      // nothing to do - the watch service has been closed
      return;
    }

    // poll all pending events for this watcher
    for (WatchEvent<?> event : key.pollEvents())
    {
      // ignore overflow events. only interested in modification
      if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY)
      {
        final WatchEvent<Path> ev = (WatchEvent<Path>) event;
        final Path fileName = ev.context();
        // The key for the listener map is the watched directory joined with the event's relative
        // file name; it must match the string form used at registration, or no listener is found.
        final String watchableName = Paths.get(((Path) key.watchable()).toString(), fileName.toString()).toString();
        WatchLogPolicy.POLICY.changeDetected(watchableName);
        // see if there is a registered listener for this watchable path
        CopyOnWriteArrayList<FileWatcher> listeners = this.registeredListeners.get(watchableName);
        // if there is, notify the listeners
        if (listeners != null)
        {
          for (FileWatcher listener : listeners)
          {
            listener.fileChanged();
            WatchLogPolicy.POLICY.informedListener(listener.getClass().getSimpleName());
          }
        }
      }
    }

    // reset the key
    boolean valid = key.reset();
    // An invalid key means the directory is gone or unregistered; that watch service gets no more
    // events.
    if (!valid)
    {
      // the key is no longer valid
      return;
    }
  }

	/**
	 * Same as shutdownNicely().
	 */
	public void shutdownNow() throws ServiceException
	{
		shutdownNicely();
	}

	/**
	 * Stops the scheduler and closes all watch services.
	 */
	public void shutdownNicely() throws ServiceException
	{
		// Nulled after abort so a second shutdown call skips this step.
		if (this.sched != null)
		{
			// stop the scheduled polling
      this.sched.abort();
			this.sched = null;
    }

    // One close failure ends the loop, so later watch services are left open.
    try
    {
      for (WatchService wService : this.watchers)
      {
        wService.close();
      }
    }
    catch (IOException e)
    {
      WatchLogPolicy.POLICY.closeError(e);
    }
  }

	/**
	 * Always returns true; this service has no separate enabled and
	 * disabled mode.
	 */
   public boolean isEnabled()
   {
     return true;
   }
   
   /**
    * Call this method to register interest in receiving notifications of file
    * modifications for a file in /var/watchers.
    */
   public void addListener(FileWatcher listener) throws ServiceException
   {
	   final String filename = listener.getFilename();
     if ((filename != null) && (!filename.isEmpty()))
     {
  	   Path pathToListen = Paths.get(this.pathToWatch.toString(), listener.getFilename());
  	   // compute merges the listener into the existing list for this path, so several listeners
  	   // can share one file.
  	   this.registeredListeners.compute(pathToListen.toString(), new RegisteredListenerEntry(listener));
       WatchLogPolicy.POLICY.registeredListener(listener.getClass().getSimpleName());
     }
     else throw new ServiceException("Filename is required for registration.");
   }

   /**
    * Call this method to get a listener for a specific file name.
    * The file must be listed by its full file path name.
    * The file's directory is watched if it isn't already.
    */
  public void addListener(String watchableName, FileWatcher listener)
      throws ServiceException
    {
      final String filename = listener.getFilename();
      if ((filename != null) && (!filename.isEmpty()))
      {
        try
        {
          startWatchService(Paths.get(watchableName).getParent());
          this.registeredListeners.compute(watchableName, new RegisteredListenerEntry(listener));
          WatchLogPolicy.POLICY.registeredListener(listener.getClass().getSimpleName());
        }
        catch (IOException e)
        {
          throw new ServiceException(e.getMessage());
        }
      }
      else throw new ServiceException("Filename is required for registration.");
    }
	
}
