/*
 * Routes region monitoring events from a platform session to the tasks that registered each
 * region, tracking per-region inside/outside state. Incoming messages arrive in
 * handleUnknownMessage, which dispatches on message type to private handlers that look the region
 * name up in the geozone or beacon maps and forward a RegionEvent to the owning task. Enter, exit,
 * state and state-failed events for a name with no record yet are parked in pendingEvents for up
 * to 5000 ms and re-enqueued by flushPending once the region gets a non-null handle. Cell regions
 * are keyed by cell so that a cell change can fan out exit, enter and periodic change events. All
 * handlers share the PropertyStore session opened in isOpen and cleared in close, so region
 * messages expect an open task.
 */
package app.region;

import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.meltevan.GeoPosition;
import app.store.Completion;
import app.store.PropertyStore;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs as the REGIONS managed task; every map and flag below is touched only from the synchronized
 * message handler and the close/isOpen lifecycle calls.
 */
public class RegionMonitor extends ManagedTask
{
   public RegionMonitor()
   {
      super(TaskId.REGIONS);
   }
   
   /**
    * Reports whether the device is inside a region; it can be parked as pending, so it carries the
    * creation time and a replaceable callback.
    */
   public static class RegionStateEvent extends Message2
                                        implements PendingEvent
   {
      public RegionStateEvent(String regionName,
                              boolean inside,
                              Completion callback)
      {
         this.regionName = regionName;
         this.inside = inside;
         this.callback = callback;
         // Server time at creation, used by purgeExpiredPending to drop the event once 5000 ms
         // have passed while it waits for its region.
         timestamp = SessionUtils.getServerTimeMillis();
      }
      public void setCallback(Completion callback)
      {
         this.callback = callback;
      }
      public long getTimestamp()
      {
         return timestamp;
      }
      public String getEventName()
      {
         return "REGION_STATE";
      }
      
      String regionName;
      boolean inside;
      Completion callback;
      long timestamp;
   }
   
   /**
    * Reports that the platform could not determine a region's state; queued like the other pending
    * events if the region is not yet known.
    */
   public static class RegionStateFailedEvent extends Message2
                                              implements PendingEvent
   {
      public RegionStateFailedEvent(String regionName,
                                    Completion callback)
      {
         this.regionName = regionName;
         this.callback = callback;
         timestamp = SessionUtils.getServerTimeMillis();
      }
      public void setCallback(Completion callback)
      {
         this.callback = callback;
      }
      public long getTimestamp()
      {
         return timestamp;
      }
      public String getEventName()
      {
         return "REGION_STATE_FAILED";
      }

      
      String regionName;
      Completion callback;
      long timestamp;
   }
   
   /**
    * Enter and exit notifications carry a final region name because the name is the key under
    * which they may be parked in pendingEvents.
    */
   public static class RegionEnterEvent extends Message2
                                        implements PendingEvent
   {
      public RegionEnterEvent(String regionName,
                              Completion callback)
      {
         this.regionName = regionName;
         this.callback = callback;
         timestamp = SessionUtils.getServerTimeMillis();
      }
      public void setCallback(Completion callback)
      {
         this.callback = callback;
      }
      public long getTimestamp()
      {
         return timestamp;
      }
      public String getEventName()
      {
         return "REGION_ENTERED_EVENT";
      }

      final String regionName;
      Completion callback;
      long timestamp;
   }
   
   public static class RegionExitEvent extends Message2
                                        implements PendingEvent
   {
      public RegionExitEvent(String regionName,
                              Completion callback)
      {
         this.regionName = regionName;
         this.callback = callback;
         timestamp = SessionUtils.getServerTimeMillis();
      }
      public void setCallback(Completion callback)
      {
         this.callback = callback;
      }
      public long getTimestamp()
      {
         return timestamp;
      }
      public String getEventName()
      {
         return "REGION_EXITED_EVENT";
      }

      final String regionName;
      Completion callback;
      long timestamp;
   }
   
   /**
    * Not a PendingEvent, so a cell change is handled at once and never queued for later.
    */
   public static class CellChangeEvent extends Message2
   {
      public CellChangeEvent(CellIdentity cell,
                             Completion callback)
      {
         this.cell = cell;
         this.callback = callback;
      }

      final CellIdentity  cell;
      final Completion    callback;
   }
   
   /**
    * The three constructors record which optional beacon identifiers were reported; hasMajor and
    * hasMinor are the real markers and the zero values are only placeholders.
    */
   public static class BeaconRangeEvent extends Message2
   {
      public BeaconRangeEvent(String regionName,
                              String uuid,
                              float accuracy, 
                              int rssi,
                              Completion callback)
      {
         this.regionName = regionName;
         this.uuid = uuid;
         this.hasMajor = false;
         this.major = 0;
         this.hasMinor = false;
         this.minor = 0;
         this.accuracy = accuracy;
         this.rssi = rssi;
         this.callback = callback;
      }
      public BeaconRangeEvent(String regionName,
                              String uuid,
                              int major,
                              float accuracy, 
                              int rssi,
                              Completion callback)
      {
         this.regionName = regionName;
         this.uuid = uuid;
         this.hasMajor = true;
         this.major = major;
         this.hasMinor = false;
         this.minor = 0;
         this.accuracy = accuracy;
         this.rssi = rssi;
         this.callback = callback;
      }
      /**
       * Only this constructor sets hasMinor, so a minor value always comes with a major value,
       * which rangeBeacon relies on when it tests minor first.
       */
      public BeaconRangeEvent(String regionName,
                              String uuid,
                              int major,
                              int minor,
                              float accuracy, 
                              int rssi,
                              Completion callback)
      {
         this.regionName = regionName;
         this.uuid = uuid;
         this.hasMajor = true;
         this.major = major;
         this.hasMinor = true;
         this.minor = minor;
         this.accuracy = accuracy;
         this.rssi = rssi;
         this.callback = callback;
      }

      final String     regionName;
      final String     uuid;
      final boolean    hasMajor;
      final int        major;
      final boolean    hasMinor;
      final int        minor;
      final float      accuracy;
      final int        rssi;
      final Completion callback;
   }
   
   /**
    * Common view of the four queued event types, letting purgeExpiredPending read their age and
    * flushPending swap in a fresh callback before re-enqueueing.
    */
   interface PendingEvent
   {
      public void setCallback(Completion callback);
      public String getEventName();
      public long getTimestamp();
   }
   
   public static class RegionsAuthorizedEvent extends Message2
   {
      public RegionsAuthorizedEvent(Completion callback)
      {
         this.callback = callback;
      }

      final Completion    callback;
   }

   /**
    * Carries no data; receiving it makes the task reopen its session and re-register every region
    * via reset.
    */
   static class RefreshEvent extends Message2
   {      
   }
   
   static class RemoveCellRegionEvent extends Message2
   {  
      RemoveCellRegionEvent(String regionName)
      {
         this.regionName = regionName;
      }

      String regionName;
   }
   
   /**
    * Requests registration of a circular region; the listener is stored in the record and passed
    * back in every RegionEvent for that region.
    */
   static class AddGeozoneEvent extends Message2
   {  
      AddGeozoneEvent(String regionName,
                      GeoPosition center, 
                      float radius, 
                      TaskId owner,
                      RegionListener callback)
      {
         this.regionName = regionName;
         this.center = center;
         this.radius = radius;
         this.owner = owner;
         this.callback = callback;
      }

      String regionName;
      GeoPosition center;
      float radius;
      TaskId owner;
      RegionListener callback;
   }
   
   static class RemoveRegionEvent extends Message2
   {  
      RemoveRegionEvent(String regionName)
      {
         this.regionName = regionName;
      }

      String regionName;
   }
   
   /**
    * Requests a state check for a geozone or beacon region by name.
    */
   static class CheckRegionStateEvent extends Message2
   {  
      CheckRegionStateEvent(String regionName)
      {
         this.regionName = regionName;
      }

      String regionName;
   }
   
   /**
    * Per-region bookkeeping shared by the enter, exit, state and range handlers; handle holds
    * whatever the session returned when the region was registered.
    */
   private static class RegionRecord
   {  
      RegionRecord(String name,
                   GeoPosition center,
                   float radius,
                   Object value,
                   TaskId owner,
                   RegionListener callback)
      {  
         this.name = name;
         this.owner = owner;
         this.callback = callback;
         this.center = center;
         this.radius = radius;
         // initialized stays false until the first enter or exit is applied, so inside is only
         // meaningful once initialized is true; ranged starts false and rangeBeacon forwards
         // nothing while it is false.
         this.initialized = false;
         this.inside = false;
         this.ranged = false;
         // This constructor always leaves cell and beacon null, and as final fields they cannot be
         // set later.
         this.cell = null;
         this.beacon = null;
         this.handle = value;
      }
      
      final String          name;
      final TaskId          owner;
      final RegionListener  callback;
      final GeoPosition     center;
      final float           radius;
      boolean               initialized;
      boolean               inside;
      boolean               ranged;
      final CellIdentity    cell;
      final BeaconIdentifier beacon;
      Object                handle;
   }

   /**
    * The session is only closed once the base task agrees to close; on a refused close the monitor
    * stays in place.
    */
   @Override
   public boolean close(boolean forceClose)
   {
      if (!super.close(forceClose))
         return false;
      
      // Nulling the field makes a later addGeozone report that no region monitor is available
      // instead of using a closed session.
      monitor.close();
      monitor = null;
      
      return true;
   }
   
   /**
    * Each call that passes the base check opens a new session for this task id and replaces the
    * monitor field with it.
    */
   @Override
   public boolean isOpen()
   {
      if (!super.isOpen())
         return false;
      monitor = LibraryLoader.getLibrary().openSession(getTaskId());
      monitor.release();

      return true;
   }
   
   /**
    * Synchronized so that the region maps, pendingEvents and the cell fields see one message at a
    * time.
    */
   @Override
   protected synchronized void handleUnknownMessage(TaskId source, Message2 message)
   {
      // Expired pending events are dropped before the new message is handled, so a stale event is
      // not flushed by a region added in this same message.
      purgeExpiredPending();

      if (message instanceof RegionStateEvent)
      {
         RegionStateEvent event = (RegionStateEvent)message;
         // The original callback is completed before queuing, so the sender is released now and
         // flushPending later attaches a fresh callback instead.
         if (!handleRegionState(event.regionName, event.inside, event.callback))
         {
            logger.warn(this, "no region yet with name: " + event.regionName +
                        "; queuing pending region state event");
            event.callback.complete();
      
            // Events for the same region queue in arrival order in one list, which flushPending
            // later re-enqueues in that same order.
            List list = (List)pendingEvents.get(event.regionName);
            if (list == null)
            {
               list = new ArrayList();
               pendingEvents.put(event.regionName, list);
            }
            list.add(message);
         }
      }
      else if (message instanceof RegionEnterEvent)
      {
         RegionEnterEvent event = (RegionEnterEvent)message;
         // enterRegion also returns false when the region is already initialized and inside, so
         // such a repeat is queued here in the same way as an event for an unknown region.
         if (!enterRegion(event.regionName, event.callback))
         {
            logger.warn(this, "no region yet with name: " + event.regionName +
                        "; queuing pending region enter event");
            event.callback.complete();
            
            List list = (List)pendingEvents.get(event.regionName);
            if (list == null)
            {
               list = new ArrayList();
               pendingEvents.put(event.regionName, list);
            }
            list.add(message);
         }
      }
      else if (message instanceof RegionExitEvent)
      {
         RegionExitEvent event = (RegionExitEvent)message;
         // Likewise, exitRegion returns false for a region already known to be outside, which
         // sends the event down this queuing path.
         if (!exitRegion(event.regionName, event.callback))
         {
            logger.warn(this, "no region yet with name: " + event.regionName +
                        "; queuing pending region exit event");
            event.callback.complete();
            
            List list = (List)pendingEvents.get(event.regionName);
            if (list == null)
            {
               list = new ArrayList();
               pendingEvents.put(event.regionName, list);
            }
            list.add(message);
         }
      }
      else if (message instanceof RegionStateFailedEvent)
      {
         RegionStateFailedEvent event = (RegionStateFailedEvent)message;
         if (!regionStateFailed(event.regionName, event.callback))
         {
            logger.warn(this, "no region yet with name: " + event.regionName +
                        "; queuing pending region state failed event");
            event.callback.complete();
            
            List list = (List)pendingEvents.get(event.regionName);
            if (list == null)
            {
               list = new ArrayList();
               pendingEvents.put(event.regionName, list);
            }
            list.add(message);
         }
      }
      else if (message instanceof CellChangeEvent)
      {
         CellChangeEvent event = (CellChangeEvent)message;
         handleCellChange(event.cell,
                          event.callback);
      }
      else if (message instanceof BeaconRangeEvent)
      {
         BeaconRangeEvent event = (BeaconRangeEvent)message;
         // Boxing to null marks an identifier that was not reported, letting rangeBeacon choose
         // the matching BeaconIdentifier form.
         Integer major = event.hasMajor ? event.major : null;
         Integer minor = event.hasMinor ? event.minor : null;
         if (!rangeBeacon(event.regionName,
                          event.uuid,
                          major,
                          minor,
                          event.accuracy,
                          event.rssi,
                          event.callback))
         {
            logger.warn(this, "unable to handle beacon range change event with name: " +
                        event.regionName);
            // Beacon range events are not PendingEvents, so a failure is logged and the callback
            // completed, but nothing is queued.
            event.callback.complete();
         }
      }
      else if (message instanceof RegionsAuthorizedEvent)
      {
         RegionsAuthorizedEvent event = (RegionsAuthorizedEvent)message;
         // authorizeRegions returns true on every path and completes the callback itself, so this
         // branch only logs if that changes.
         if (!authorizeRegions(event.callback))
         {
            logger.warn(this, "unable to handle regions authorized event");
            event.callback.complete();
         }
      }
      else if (message instanceof RefreshEvent)
      {
         reset();
      }
      else if (message instanceof RemoveCellRegionEvent)
      {
         removeCellRegion(((RemoveCellRegionEvent)message).regionName);
      }
      else if (message instanceof AddGeozoneEvent)
      {
         AddGeozoneEvent event = (AddGeozoneEvent)message;
         // Failure here is logged at error level because it means no session was open; add events
         // are not retried.
         if (!addGeozone(event.regionName, event.center, event.radius, event.owner, event.callback))
         {
            logger.error(this, "unable to add geozone region: " + event.regionName); 
         }
      }
      else if (message instanceof RemoveRegionEvent)
      {
         removeRegion(((RemoveRegionEvent)message).regionName);
      }
      else if (message instanceof CheckRegionStateEvent)
      {
         CheckRegionStateEvent event = (CheckRegionStateEvent)message;
         if (!checkRegionState(event.regionName))
         {
            logger.error(this, "unable to initiate region state check: " + event.regionName); 
         }
      }
      else
         logger.warn(this, "Unrecognized message: " +
                     "source task = " + source.getName() +
                     " message type = " + message.getClass().getName());
   }
   
   /**
    * Requires an open session; the record is stored even if the session returns a null handle, but
    * pending events are flushed only once a handle exists.
    */
   private boolean addGeozone(String regionName,
                              GeoPosition center,
                              float radius,
                              TaskId owner,
                              RegionListener callback)
   {
      if (monitor == null)
      {
         logger.error(this, "no region monitor available, unable to set region: " + regionName);
         return false;
      }
      
      // A duplicate name replaces the old geozone, and removeRegion hands the old record's handle
      // to the session before the new region is registered.
      if (geozoneRegions.containsKey(regionName))
      {
         logger.warn(this, "duplicate region name detected: " + regionName +
                     " : replacing old region");
         removeRegion(regionName);
      }
      
      Object value = monitor.getValue(regionName, center, radius, callback);
      geozoneRegions.put(regionName, new RegionRecord(regionName, 
                                                      center, 
                                                      radius, 
                                                      value,
                                                      owner,
                                                      callback));
      // With a null handle the pending events stay parked and may still be flushed by a later
      // authorizeRegions, if they have not expired.
      if (value != null)
         flushPending(regionName);

      return true;
   }
   
   /**
    * Drops queued events at least 5000 ms old and removes region entries whose lists become empty.
    */
   private void purgeExpiredPending()
   {
      ArrayList expired = new ArrayList();
      Iterator i = pendingEvents.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry e = (Map.Entry)i.next();
         String regionName = (String)e.getKey();
         List pendingList = (List)e.getValue();
         // Walking the list from the end keeps the indices still to be visited valid after
         // remove(k) shifts later elements down.
         for (int k=pendingList.size() - 1; k >= 0; k--)
         {
            PendingEvent pending = (PendingEvent)pendingList.get(k);
            // Example: an event stamped at 10000 is kept at now 14999, since 15000 > 14999, and
            // removed at now 15000, since 15000 is not greater than 15000.
            if ((pending.getTimestamp() + 5000) > SessionUtils.getServerTimeMillis()) continue;
            
            logger.info(this, "removing state pending event " + pending.getEventName() + 
                        " for region " + regionName);
            pendingList.remove(k);
         }

         // Names are collected and removed after the loop, because removing map entries directly
         // while its entry-set iterator is open would throw ConcurrentModificationException.
         if (pendingList.size() == 0)
         {
            logger.info(this, "no pending events left for region " + regionName);
            expired.add(regionName);
         }
      }
      
      for (int j = 0, len = expired.size(); j < len; j++)
      {
         String regionName = (String)expired.get(j);
         pendingEvents.remove(regionName);
      }
   }
   
   /**
    * Returns true only if the name is a known geozone or beacon region, after passing the name to
    * the session's remove call; unknown names return false for the caller to log.
    */
   private boolean checkRegionState(String regionName)
   {
      if (geozoneRegions.containsKey(regionName))
      {
         monitor.remove(regionName);
         return true;
      }
      
      if (beaconRegions.containsKey(regionName))
      {
         monitor.remove(regionName);
         return true;
      }
      
      return false;
   }
   
   /**
    * Sends exit events for regions tied to the previous cell, enter events for regions tied to the
    * new cell, and throttled change events for regions tied to the UNKNOWN cell, then completes
    * the caller's callback.
    */
   private void handleCellChange(CellIdentity cell, Completion callback)
   {
      // An UNKNOWN cell does not move currentCell and sends no enter or exit events, but still
      // reaches the change-event block below.
      if (!cell.equals(CellIdentity.UNKNOWN))
      {
         // currentCell is null until the first known cell arrives, so the first change sends enter
         // events only.
         if (currentCell != null)
         {
            Integer currentKey = currentCell.toKey();
            if (cellRegionsByCell.containsKey(currentKey))
            {
               Iterator i = ((List)cellRegionsByCell.get(currentKey)).iterator();
               while (i.hasNext())
               {
                  RegionRecord record = (RegionRecord)i.next();
                  // Each notification gets its own completion; if sendEvent refuses the message,
                  // that completion is finished here so it is not left open.
                  String regionName = record.name + "_EXITED_CELL_REGION";
                  Completion c = CompletionFactory.create(regionName, true);
                  if (!sendEvent(record.owner, 
                                 new RegionEvent(record.callback,
                                                 record.name,
                                                 RegionEvent.EXITED,
                                                 c)))
                     c.complete();
               }
            }
         }
 
         // Reporting the same cell twice sends an exit and then an enter for each of its regions,
         // since the two sets are not compared.
         Integer key = cell.toKey();
         if (cellRegionsByCell.containsKey(key))
         {
            Iterator i = ((List)cellRegionsByCell.get(key)).iterator();
            while (i.hasNext())
            {
               RegionRecord record = (RegionRecord)i.next();
               String regionName = record.name + "_ENTERED_CELL_REGION";  
               Completion c = CompletionFactory.create(regionName, true);
               if (!sendEvent(record.owner, 
                              new RegionEvent(record.callback,
                                              record.name,
                                              RegionEvent.ENTERED,
                                              c)))
                  c.complete();
            }
         }

         // Updated only after both rounds, so the exit round above still sees the previous cell's
         // key.
         currentCell = cell;
      }
      
      // Regions stored under the UNKNOWN key get a change event for any cell report, known or
      // unknown, limited by the 90000 ms window below.
      Integer key = CellIdentity.UNKNOWN.toKey();
      if (cellRegionsByCell.containsKey(key))
      {
         final long now = SessionUtils.getServerTimeMillis();
         // lastCellChangeTime starts at 0, so the first check fires for any server time above
         // 90000. Example: last 1000000 and now 1050000 gives 1090000 < 1050000, false, no events;
         // now 1100000 fires and stores 1100000.
         final boolean fire = lastCellChangeTime + 90000 < now;
         if (fire)
            lastCellChangeTime = now;
         Iterator i = ((List)cellRegionsByCell.get(key)).iterator();
         while (i.hasNext())
         {
            final RegionRecord record = (RegionRecord)i.next();
            String regionName = record.name + "_CHANGED_CELL_REGION";
            // lastCellChangeTime is a single field checked and updated once before the loop. So
            // within one call every record gets CELL_CHANGED when the 90000 ms window has passed.
            if (fire)
            {
               Completion c = CompletionFactory.create(regionName, true); 
               if (!sendEvent(record.owner, 
                              new RegionEvent(record.callback,
                                              record.name,
                                              RegionEvent.CELL_CHANGED,
                                              c)))
                  c.complete();
            }
         }
      }
      
      // Completed on every path, including an UNKNOWN cell with no matching regions.
      callback.complete();
   }
   
   /**
    * Marks the region inside and forwards ENTERED; returns false when the name is unknown or the
    * region is already initialized and inside, so the caller's callback is not used in those
    * cases.
    */
   private boolean enterRegion(String regionName, Completion callback)
   {
      if (geozoneRegions.containsKey(regionName))
      {
         RegionRecord record = (RegionRecord)geozoneRegions.get(regionName);
         if (record.initialized && record.inside) return false;
        
         // The state is updated before sending, so the record shows inside even if sendEvent
         // returns false.
         record.initialized = true;
         record.inside = true;
         return sendEvent(record.owner, 
                          new RegionEvent(record.callback,
                                          regionName,
                                          RegionEvent.ENTERED,
                                          callback));
      }
      
      if (beaconRegions.containsKey(regionName))
      {
         RegionRecord record = (RegionRecord)beaconRegions.get(regionName);
         if (record.initialized && record.inside) return false;
         
         record.initialized = true;
         record.inside = true;
         return sendEvent(record.owner, 
                          new RegionEvent(record.callback,
                                          regionName,
                                          RegionEvent.ENTERED,
                                          callback));
      }
      

      return false;
   }
   
   /**
    * Mirror of enterRegion: marks the region outside and forwards EXITED, returning false when the
    * name is unknown or the region is already initialized and outside.
    */
   private boolean exitRegion(String regionName, Completion callback)
   {
      if (geozoneRegions.containsKey(regionName))
      {
         RegionRecord record = (RegionRecord)geozoneRegions.get(regionName);
         // An uninitialized region always passes this check, so the first report of either state
         // is forwarded even though inside already defaults to false.
         if (record.initialized && !record.inside) return false;
         
         record.initialized = true;
         record.inside = false;
         return sendEvent(record.owner, 
                          new RegionEvent(record.callback,
                                          regionName,
                                          RegionEvent.EXITED,
                                          callback));
      }

      if (beaconRegions.containsKey(regionName))
      {
         RegionRecord record = (RegionRecord)beaconRegions.get(regionName);
         if (record.initialized && !record.inside) return false;
         
         record.initialized = true;
         record.inside = false;
         return sendEvent(record.owner, 
                          new RegionEvent(record.callback,
                                          regionName,
                                          RegionEvent.EXITED,
                                          callback));
      }
      
      return false;
   }
   
   /**
    * Forwards one ranging result to the owner of a beacon region, with as many identifiers as were
    * reported; returns false for unknown names and for records whose ranged flag is false.
    */
   private boolean rangeBeacon(String regionName,
                               String uuid,
                               Integer major,
                               Integer minor,
                               float accuracy, 
                               int rssi,
                               Completion callback)
   {
      if (beaconRegions.containsKey(regionName))
      {
         RegionRecord record = (RegionRecord)beaconRegions.get(regionName);
         if (!record.ranged) return false;

         // minor is checked first because a minor value is only ever set together with a major
         // value, so this picks the three-identifier form.
         if (minor != null)
            return sendEvent(record.owner, 
                             new RegionEvent(record.callback,
                                             regionName,
                                             new BeaconIdentifier(uuid, major, minor, accuracy, rssi),
                                             callback));
         else if (major != null)
            return sendEvent(record.owner,
                             new RegionEvent(record.callback,
                                             regionName,
                                             new BeaconIdentifier(uuid, major, accuracy, rssi),
                                             callback));
         else
            return sendEvent(record.owner,
                             new RegionEvent(record.callback,
                                             regionName,
                                             new BeaconIdentifier(uuid, accuracy, rssi),
                                             callback));
      }
      
      return false;
   }

   /**
    * Forwards a raw inside/outside report to the owner; for a region not yet initialized it first
    * applies a matching enter or exit so the owner gets an ENTERED or EXITED before the state
    * event.
    */
   private boolean handleRegionState(String regionName,
                                     boolean inside,
                                     Completion callback)
   {
      if (geozoneRegions.containsKey(regionName))
      {
         RegionRecord record = (RegionRecord)geozoneRegions.get(regionName);
         
         // handle deferred region state change in the init state
         if (!record.initialized)
         {
            if (!inside)
            {
               String eventName = regionName + "_GEOZONE_INIT_TO_OUTSIDE";
               exitRegion(regionName, CompletionFactory.create(eventName, true));
            }
            else
            {
               String eventName = regionName + "_GEOZONE_INIT_TO_INSIDE";
               enterRegion(regionName, CompletionFactory.create(eventName, true));
            }
         }
         
         // The state event is sent on every report for a known geozone, whether or not the
         // deferred enter or exit above was sent.
         return sendEvent(record.owner,
                          new RegionEvent(record.callback,
                                          regionName,
                                          inside,
                                          callback));
      }
      
      if (beaconRegions.containsKey(regionName))
      {
         RegionRecord record = (RegionRecord)beaconRegions.get(regionName);
         
         // handle deferred region state change in the init state
         if (!record.initialized)
         {
            if (!inside)
            {
               String eventName = regionName + "_BEACON_INIT_TO_OUTSIDE";
               exitRegion(regionName, CompletionFactory.create(eventName, true));
            }
            else
            {
               String eventName = regionName + "_BEACON_INIT_TO_INSIDE";
               enterRegion(regionName, CompletionFactory.create(eventName, true));
            }
         }
         
         return sendEvent(record.owner, 
                          new RegionEvent(record.callback,
                                          regionName,
                                          inside,
                                          callback));
      }
      
      return false;
   }
   
   /**
    * Tells the owner that state could not be determined; the record's initialized and inside flags
    * are left unchanged.
    */
   private boolean regionStateFailed(String regionName,
                                     Completion callback)
   {
      if (geozoneRegions.containsKey(regionName))
      {
         RegionRecord record = (RegionRecord)geozoneRegions.get(regionName);
         return sendEvent(record.owner,
                          new RegionEvent(record.callback,
                                          regionName,
                                          callback));
      }
      
      if (beaconRegions.containsKey(regionName))
      {
         RegionRecord record = (RegionRecord)beaconRegions.get(regionName);
         return sendEvent(record.owner, 
                          new RegionEvent(record.callback,
                                          regionName,
                                          callback));
      }
      
      return false;
   }
   
   /**
    * Re-registers every geozone and beacon region with the session and flushes pending events for
    * each one that receives a non-null handle.
    */
   private boolean authorizeRegions(Completion callback)
   {
      // The flush and isConnected calls on the session are made only when at least one cell region
      // is registered.
      if (cellRegionsByCell.size() > 0)
      {
         monitor.flush();
         monitor.isConnected();
      }
      
      Iterator i = geozoneRegions.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry e = (Map.Entry)i.next();
         // An existing handle is passed to the session before a new one is requested; the record
         // then holds whatever getValue returns, which may be null.
         if (((RegionRecord)e.getValue()).handle != null)
            monitor.setProperty(((RegionRecord)e.getValue()).name, ((RegionRecord)e.getValue()).handle);
         
         Object value = monitor.getValue(((RegionRecord)e.getValue()).name,
                                         ((RegionRecord)e.getValue()).center,
                                         ((RegionRecord)e.getValue()).radius,
                                         ((RegionRecord)e.getValue()).callback);
         ((RegionRecord)e.getValue()).handle = value;
         if (value != null)
            flushPending(((RegionRecord)e.getValue()).name);
      }
      
      // Beacon records are re-registered in the same way through put and getProperty, using the
      // record's beacon identifier.
      i = beaconRegions.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry e = (Map.Entry)i.next();
         if (((RegionRecord)e.getValue()).handle != null)
            monitor.put(((RegionRecord)e.getValue()).name, ((RegionRecord)e.getValue()).handle);
         
         Object value = monitor.getProperty(((RegionRecord)e.getValue()).name,
                                             ((RegionRecord)e.getValue()).beacon,
                                             ((RegionRecord)e.getValue()).callback);
         ((RegionRecord)e.getValue()).handle = value;
         if (value != null)
            flushPending(((RegionRecord)e.getValue()).name);
      }
      
      // Completed here, after all pending events have been re-enqueued.
      callback.complete();
      return true;
   }

   /**
    * Closes and releases the current session, then requests a new handle for every beacon and
    * geozone region, storing each result even if null; unlike authorizeRegions, it flushes no
    * pending events.
    */
   private void reset()
   {
      monitor.close();
      monitor.release();
      
      Iterator i = beaconRegions.values().iterator();
      while (i.hasNext())
      {
         RegionRecord r = (RegionRecord)i.next();
         r.handle = monitor.getProperty(r.name, r.beacon, r.callback);
      }
      
      i = geozoneRegions.values().iterator();
      while (i.hasNext())
      {
         RegionRecord r = (RegionRecord)i.next();
         r.handle = monitor.getValue(r.name, r.center, r.radius, r.callback);
      }
      
      // This check reads cellRegions, keyed by name, while authorizeRegions checks
      // cellRegionsByCell, keyed by cell.
      if (cellRegions.size() > 0)
         monitor.isConnected();
   }
   
   /**
    * Keeps the two cell maps in step: the record is removed from its cell's list, an emptied list
    * drops its key, and the name entry goes last; unknown names do nothing.
    */
   private void removeCellRegion(String regionName)
   {
      if (cellRegions.containsKey(regionName))
      {         
         RegionRecord record = (RegionRecord)cellRegions.get(regionName);
         
         // The key comes from the record's own cell, so the record is found in the list it was
         // filed under.
         Integer key = record.cell.toKey();
         List l = (List)cellRegionsByCell.get(key);
         l.remove(record);
         if (l.size() == 0)
            cellRegionsByCell.remove(key);
         
         // Once no cell in the map has a region left, the session's flush is called.
         if (cellRegionsByCell.size() == 0)
            monitor.flush();
         
         cellRegions.remove(regionName);
      }
   }
   
   /**
    * A known geozone hands its stored handle to the session's setProperty and is dropped from the
    * map; any other name, beacon regions included, passes null and leaves the maps untouched.
    */
   private void removeRegion(String regionName)
   {
      if (geozoneRegions.containsKey(regionName))
      {
         RegionRecord record = (RegionRecord)geozoneRegions.get(regionName);
         monitor.setProperty(regionName, record.handle);
         geozoneRegions.remove(regionName);
      }
      else
         monitor.setProperty(regionName, null);
   }
   
   /**
    * Re-enqueues every event parked for the region, in arrival order, then drops the list so it is
    * not replayed twice.
    */
   private void flushPending(String regionName)
   {
      List pendingList = (List)pendingEvents.get(regionName);
      if (pendingList != null)
      {
         Iterator i = pendingList.iterator();
         while (i.hasNext())
         {
            Message2 m = (Message2)i.next();
            // Each of the four queued event types implements PendingEvent; anything else is logged
            // and skipped.
            if (!(m instanceof PendingEvent))
            {
               logger.warn(this, "queued message not of a PendingEventBase type");
               continue;
            }
            
            PendingEvent pending = (PendingEvent)m;
            // The original callback was completed when the event was queued, so a fresh completion
            // takes its place before the event is sent again.
            pending.setCallback(CompletionFactory.create("PENDING_REGION_EVENT", true));
            enqueueMsg(m);
         }
         pendingEvents.remove(regionName);
      }
   }
   
   /**
    * Records the events that reach the fallback branches, such as queuing, purging and
    * unrecognized messages.
    */
   private final AppLogger                  logger = new AppLogger(Subsystem.REGIONS);
   /**
    * Null until isOpen succeeds and again after close; addGeozone checks it, while the other
    * handlers use it directly.
    */
   private PropertyStore                    monitor;
   /**
    * Region name to List of PendingEvent messages, in arrival order, waiting for that region to
    * exist; empty lists are removed.
    */
   private final HashMap                    pendingEvents = new HashMap();
   /**
    * Geozone region name to RegionRecord; names are unique, and addGeozone replaces a duplicate.
    */
   private final HashMap                    geozoneRegions = new HashMap();
   private final HashMap                    beaconRegions = new HashMap();
   private final HashMap                    cellRegions = new HashMap();
   /**
    * Integer cell key to List of RegionRecord; regions under the UNKNOWN key receive the throttled
    * change events.
    */
   private final HashMap                    cellRegionsByCell = new HashMap();
   /**
    * Last known cell other than UNKNOWN, used to find the regions to exit on the next change.
    */
   private CellIdentity                     currentCell;
   /**
    * Server time of the last change-event round, compared against a 90000 ms window in
    * handleCellChange.
    */
   private long                             lastCellChangeTime;
}
