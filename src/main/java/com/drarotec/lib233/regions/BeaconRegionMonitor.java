/*
 * Monitors iBeacon regions over Bluetooth LE and turns sightings into enter, range and exit events
 * published through RegionManager2. addRegion stores a scan filter and a RegionTracker in one of
 * three maps, keyed by uuid, uuid-major or uuid-major-minor, and then restarts the scan.
 * Advertisements reach handleBeaconAdvertisement from scanCallback before API 26 and from the
 * broadcast receiver on API 26 and later. That method files each sighting under the most specific
 * matching tracker. A looper thread drops sightings older than 30 seconds in 5-second cycles and
 * publishes exits. start must run before sightings arrive, because it creates that thread and the
 * RegionStore.
 */
package com.drarotec.lib233.regions;

import scanning.AppProvider;
import scanning.RegionScanner;

import app.store.Platform;

import acorn.core.SessionUtils;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.http2.ProvisioningConfig;
import app.region.BeaconIdentifier;
import app.region.RegionListener;

import platform.OsVersionHelper;

import app.receiver.MamReceiver;
import intents.PendingIntentFactory;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class BeaconRegionMonitor implements RegionScanner {
	private final AppLogger                     logger = new AppLogger(Subsystem.REGIONS);
    private final Platform           contextSource;
    private final RegionManager2 regionManager;
    
    /**
     * Maps each region name to its current number of sightings. It is rebuilt by the cleanup pass
     * and written to the RegionStore only when OsVersionHelper.getVersion() returns 1.
     * removeRegion removes entries by requestId, which works because trackers use the requestId as
     * their region name.
     */
    private final Map                           regionCounts = new ConcurrentHashMap();
    /**
     * Keyed by requestId. It keeps each request's identifier and the exact ScanFilter object built
     * for it, so removeRegion can drop that filter from scanFilters.
     */
    private final Map<String, FilteredRegion>   requests = new ConcurrentHashMap<>();
    /**
     * Trackers for requests that name only a uuid, keyed by the uuid string. uuidMajorBuckets uses
     * "uuid-major" keys and uuidMajorMinorBuckets uses "uuid-major-minor" keys; for example, uuid
     * ABC with major 1 and minor 2 gives "ABC-1-2".
     */
    private final Map                           uuidBuckets = new ConcurrentHashMap();
    private final Map                           uuidMajorBuckets = new ConcurrentHashMap();
    private final Map                           uuidMajorMinorBuckets = new ConcurrentHashMap();
    /**
     * Total sightings held across all trackers. handleBeaconAdvertisement, the cleanup pass and
     * removeRegion change it under this object's monitor, and its rise from 0 to 1 starts the
     * cleanup cycle.
     */
    private int                                 activeCount = 0;
    
    private final AppProvider distanceTableLoader;
    private RegionStore       listener;
    private RegionLooperThread looper = null;

    private final MamReceiver                   valritorReceiver;
    private static final IntentFilter           SCAN_INTENT_FILTER = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    private PendingIntent                       scanPendingIntent;
    private final ScanCallback                  scanCallback;
    private final ScanSettings                  scanSettings;
    private static final String                 DISTANCE_URL = "https://" + ProvisioningConfig.provisioningHost + "/beacon/android-distance.json";
    
    static {
    	// Besides Bluetooth on/off changes, the receiver listens for these two custom actions: one
    	// asks for a scan restart and one carries batched scan results.
    	SCAN_INTENT_FILTER.addAction("com.cogosense.action.scan.restart");
    	SCAN_INTENT_FILTER.addAction("com.cogosense.action.scan.result");
    }
    
    private final ArrayList<ScanFilter>         scanFilters;

    private boolean hasRequests() {
    	return (requests.size() > 0);
    }
    
    /**
     * Parses the manufacturer data into a sighting and looks for a tracker in the order
     * uuid-major-minor, then uuid-major, then uuid. A first sighting in an empty tracker publishes
     * an enter event. A known beacon gets its raw RSSI added as a sample to the stored sighting. A
     * new beacon in a non-empty tracker is added. Both of those cases publish a range change when
     * notifyOnChange is set. The method is synchronized because the cleanup pass prunes the same
     * sets.
     */
    private synchronized void handleBeaconAdvertisement(int rssi, byte[] manData) {
        boolean wasEmpty = (activeCount == 0);
        BeaconSighting sighting = BeaconPackets.parse(manData, rssi, distanceTableLoader);
        RegionTracker rt;
        
        // An exact-match tracker can only ever hold this one beacon, so its first entry is the
        // stored sighting to update.
        if ((rt = (RegionTracker) uuidMajorMinorBuckets.get(sighting.getUuid() + "-" + sighting.getMajor() + "-" + sighting.getMinor())) != null) {
        	if (rt.sortedEntries.size() > 0) {
        		BeaconSighting sighting2 = rt.sortedEntries.first();
        		sighting2.addSample(sighting.getRawRssi());
        		if (rt.notifyOnChange) {
	                regionManager.publishRangeChange((Context) contextSource.getContext(), rt.regionName, sighting2.getUuid(), sighting2.getMajor(), sighting2.getMinor(), sighting2.getAccuracy(), sighting2.getRssi());
        		}
        	} else {
        		rt.sortedEntries.add(sighting);
        		activeCount++;
        		regionManager.publishRegionEntered((Context) contextSource.getContext(), rt.regionName);
        	}
        } else if ((rt = (RegionTracker) uuidMajorBuckets.get(sighting.getUuid() + "-" + sighting.getMajor())) != null) {
        	if (rt.sortedEntries.size() > 0) {
        		boolean foundUpdate = false;
        		BeaconSighting sighting2 = null;
        		for (BeaconSighting accSighting : rt.sortedEntries) {
        			if (accSighting.getMinor() == sighting.getMinor()) {
        				accSighting.addSample(sighting.getRawRssi());
        				sighting2 = accSighting;
        				foundUpdate = true;
        				break;
        			}
        		}
        		if (!foundUpdate) {
        			rt.sortedEntries.add(sighting);
        			activeCount++;
        			sighting2 = sighting;
        		}
        		if (rt.notifyOnChange) {
	                regionManager.publishRangeChange((Context) contextSource.getContext(), rt.regionName, sighting2.getUuid(), sighting2.getMajor(), sighting2.getMinor(), sighting2.getAccuracy(), sighting2.getRssi());
        		}
        	} else {
        		rt.sortedEntries.add(sighting);
        		activeCount++;
        		regionManager.publishRegionEntered((Context) contextSource.getContext(), rt.regionName);
        	}
        } else if ((rt = (RegionTracker) uuidBuckets.get(sighting.getUuid())) != null) {
        	if (rt.sortedEntries.size() > 0) {
        		boolean foundUpdate = false;
        		BeaconSighting sighting2= null;
        		for (BeaconSighting accSighting : rt.sortedEntries) {
        			if (accSighting.getMajor() == sighting.getMajor() &&
        				accSighting.getMinor() == sighting.getMinor()) {
        				accSighting.addSample(sighting.getRawRssi());
        				sighting2 = accSighting;
        				foundUpdate = true;
        				break;
        			}
        		}
        		if (!foundUpdate) {
        			rt.sortedEntries.add(sighting);
        			activeCount++;
        			sighting2 = sighting;
        		}
        		if (rt.notifyOnChange) {
	                regionManager.publishRangeChange((Context) contextSource.getContext(), rt.regionName, sighting2.getUuid(), sighting2.getMajor(), sighting2.getMinor(), sighting2.getAccuracy(), sighting2.getRssi());
        		}
        	} else {
        		rt.sortedEntries.add(sighting);
        		activeCount++;
        		regionManager.publishRegionEntered((Context) contextSource.getContext(), rt.regionName);
        	}
        } else {
        	stopScan();
        }
        // The cleanup cycle is started only on the first sighting after none were held, and the
        // pass then reschedules itself. Each extra call would queue another parallel cycle. looper
        // must already exist here, which start guarantees.
        if (wasEmpty && activeCount == 1) {
        	looper.scheduleCleanup();
        }
    }
    
    /**
     * Does nothing unless the adapter is on; the receiver calls this again when Bluetooth turns
     * on. Before API 26, results come to scanCallback in this process. From API 26, they are
     * delivered through a PendingIntent aimed at AcoBeaconService, which is built with
     * FLAG_CANCEL_CURRENT.
     */
    private void startScan() {
    	BluetoothAdapter adapter = null;
    	if ((adapter = BluetoothAdapter.getDefaultAdapter()).getState() == BluetoothAdapter.STATE_ON) {
    		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();    		
    		if (Build.VERSION.SDK_INT < 26) {
    			scanner.startScan(scanFilters, scanSettings, scanCallback);
    		} else {
    			Context context = (Context) contextSource.getContext();
    			scanPendingIntent = PendingIntentFactory.getBroadcast(context, 121212, new Intent(context, AcoBeaconService.class), PendingIntent.FLAG_CANCEL_CURRENT);
    			scanner.startScan(scanFilters, scanSettings, scanPendingIntent);
    		}
    	}
    }
    
	/**
	 * Creates the cleanup thread once, then checks isReady repeatedly, calling
	 * SessionUtils.isReady(100L) between checks, until run() has built both handlers. Without this
	 * wait, scheduleCleanup or requestQuit could reach a null handler.
	 */
	private void startLooper() {
		if (looper == null) {
			looper = new RegionLooperThread();
			looper.setName("REGIONS_BEACON_LOOPER");
			looper.start();
			while (!looper.isReady()) {
				SessionUtils.isReady(100L);
			}
		}
	}
    
    /**
     * Mirrors startScan and also requires the adapter to be on. On API 26 and later, a
     * PendingIntent with the same target and request code is rebuilt if none is held, so the stop
     * call can name the scan registered earlier.
     */
    private void stopScan() {
    	BluetoothAdapter adapter = null;
    	if ((adapter = BluetoothAdapter.getDefaultAdapter()).getState() == BluetoothAdapter.STATE_ON) {
    		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
    		if (Build.VERSION.SDK_INT < 26) {
    			scanner.stopScan(scanCallback);
    		} else {
    			if (scanPendingIntent == null) {
    				Context context = (Context) contextSource.getContext();
    				scanPendingIntent = PendingIntentFactory.getBroadcast(context, 121212, new Intent(context, AcoBeaconService.class), PendingIntent.FLAG_CANCEL_CURRENT);
    			}
    			scanner.stopScan(scanPendingIntent);
    		}
    	}
    }

    /**
     * If join is interrupted, looper is still cleared, so a later startLooper creates a fresh
     * thread instead of reusing the quitting one.
     */
    private void stopLooper() {
        if (looper != null) {
            // The quit message goes to the front of the queue, so a waiting cleanup message does
            // not run first, and join then waits for Looper.loop() to return.
            looper.requestQuit();    
            try {
                looper.join();
            } catch (InterruptedException exception) {
                logger.error(this, "failed to join regions looper thread: " + "interrupted");
            }
            looper = null;
        }
    }

    @Override
    public void start() {
    	Context context = (Context) contextSource.getContext();
    	valritorReceiver.register(context);
        (listener = new RegionStore(context)).load();
        if (OsVersionHelper.getVersion() == 1) {
            listener.save(regionCounts);
        }
        // This must happen before any sighting arrives, since handleBeaconAdvertisement calls
        // scheduleCleanup on this thread object.
        startLooper();
    }
    
    @Override
    public Object addRegion(String requestId, BeaconIdentifier beaconRequest, RegionListener listener) {
    	// Read before the new request is stored. A true value means a scan with the old filter
    	// list may be running and has to be stopped before restarting with the new list.
    	boolean restartScan = hasRequests();
    	// 76 is Apple's Bluetooth company identifier, used by iBeacon advertisements
    	ScanFilter scanFilter = BeaconPackets.createFilter(76, beaconRequest.getUuid(), (beaconRequest.hasMajor() ? beaconRequest.getMajor() : null), (beaconRequest.hasMinor() ? beaconRequest.getMinor() : null));
        requests.put(requestId, new FilteredRegion(beaconRequest, scanFilter));
        scanFilters.add(scanFilter);

    	// The tracker goes into the map that matches the request's specificity. A request with a
    	// minor but no major is tracked by uuid only. The region name is the requestId, which
    	// enter, exit and count entries all use.
    	if (beaconRequest.hasMinor() && beaconRequest.hasMajor()) {
    		uuidMajorMinorBuckets.put(beaconRequest.getUuid() + "-" + beaconRequest.getMajor() + "-" + beaconRequest.getMinor(), new RegionTracker(requestId, beaconRequest));
    	} else if (beaconRequest.hasMajor()) {
    		uuidMajorBuckets.put(beaconRequest.getUuid() + "-" + beaconRequest.getMajor(), new RegionTracker(requestId, beaconRequest));
    	} else {
    		uuidBuckets.put(beaconRequest.getUuid(), new RegionTracker(requestId, beaconRequest));    		
    	}

        if (restartScan) {
            stopScan();
        }
        startScan();
        // The identifier itself serves as the returned region id.
        return beaconRequest;
    }
    
    /**
     * Pairs a request with the ScanFilter built for it. The filter object is kept because
     * removeRegion removes that same object from scanFilters.
     */
    private static class FilteredRegion {
    	BeaconIdentifier request;
    	ScanFilter        filter;
    	
    	FilteredRegion(BeaconIdentifier request, ScanFilter filter) {
    		this.request = request;
    		this.filter = filter;
    	}
    }
    
    /**
     * Per-region state: the sightings currently counted inside the region, ordered by the
     * comparator below, and the name used in published events.
     */
    private static class RegionTracker {
    	boolean                 notifyOnChange;
    	TreeSet<BeaconSighting> sortedEntries;
    	String                  regionName;
    	BeaconIdentifier        request;

    	RegionTracker(String regionName, BeaconIdentifier request) {
    		// Orders by rounded RSSI difference, then major, then minor. For RSSI -60 against -70,
    		// the difference plus 0.5 is 10.5, cast to 10, so -70 sorts first. Sightings equal on
    		// all three compare as 0, and the set keeps only one of them.
    		sortedEntries = new TreeSet<BeaconSighting>((o1, o2) -> {
    			int c = (int) (o1.getRssi() - o2.getRssi() + 0.5);
    			if (c == 0) {
    				c = Integer.compare(o1.getMajor(), o2.getMajor());
    			}
    			if (c == 0) {
    				c = Integer.compare(o1.getMinor(), o2.getMinor());
    			}
    			return c;
    		});
    		this.regionName = regionName;
    		this.request = request;
    	}
    }

	/**
	 * Rebuilds the key addRegion used in order to find the tracker, then publishes whether that
	 * tracker holds any sighting. An unknown requestId publishes nothing.
	 */
	@Override
	public void checkRegionState(String requestId) {
		RegionTracker theTracker = null;
		FilteredRegion fr = (FilteredRegion) requests.get(requestId);
		if (fr != null) {
			if (fr.request.hasMinor() && fr.request.hasMajor()) {
				theTracker = (RegionTracker) uuidMajorMinorBuckets.get(fr.request.getUuid() + "-" + fr.request.getMajor() + "-" + fr.request.getMinor());
			} else if (fr.request.hasMajor()) {
				theTracker = (RegionTracker) uuidMajorBuckets.get(fr.request.getUuid() + "-" + fr.request.getMajor());
			} else {
				theTracker = (RegionTracker) uuidBuckets.get(fr.request.getUuid());
			}
			boolean inside = (theTracker != null && theTracker.sortedEntries.size() > 0);
    		regionManager.publishRegionState((Context) contextSource.getContext(), requestId, inside);
		}
	}	
    
    /**
     * Runs a Looper with two handlers, one for the delayed cleanup pass and one that quits the
     * loop. The handler fields and the ready flag are volatile because run() sets them on this
     * thread while other threads read them.
     */
    private class RegionLooperThread extends Thread {
        private volatile Handler  quitHandler;
        private volatile Handler  cleanupHandler;
        private volatile boolean  ready = false;

        final boolean isReady() {
            return ready;
        }
        
        final synchronized void requestQuit() {
            quitHandler.sendMessageAtFrontOfQueue(Message.obtain(quitHandler, 0, null));    	
        }

        final void scheduleCleanup() {
        	// Each call queues one more cleanup message 5 seconds out.
        	Message cleanupMsg = cleanupHandler.obtainMessage(1002);
        	cleanupHandler.sendMessageDelayed(cleanupMsg, 5000L);
        }

        @SuppressWarnings("unchecked")
        @Override
		public void run() {
            // Looper.prepare must come before the handlers are created, so that they bind to this
            // thread's queue.
            Looper.prepare();
            cleanupHandler = new Handler(new Handler.Callback() {
            	@Override
            	public boolean handleMessage(Message msg) {
            		// Locks the monitor so that sightings cannot be added or counted while the
            		// sets are pruned.
            		synchronized (BeaconRegionMonitor.this) {
            		for (Map theMap : Arrays.asList(uuidBuckets, uuidMajorBuckets, uuidMajorMinorBuckets)) {
                    	Iterator<Map.Entry> it = theMap.entrySet().iterator(); 
                    	while (it.hasNext()) {
                    		Map.Entry entry = it.next();
                    		RegionTracker t = (RegionTracker) entry.getValue();
                    		// Remembered so that an exit is published only for a tracker that held
                    		// sightings before this pass.
                    		boolean wasEmpty = t.sortedEntries.isEmpty();
                    		Iterator<BeaconSighting> it2 = t.sortedEntries.iterator();
                    		while (it2.hasNext()) {
                    			// drop sightings not refreshed within the last 30 seconds
                    			if ((it2.next().getTimestamp() + 30000L) < SessionUtils.getServerTimeMillis()) {
                    				// For example, a sighting stamped 10000 ms is dropped once
                    				// server time passes 40000 ms. Each removal lowers
                    				// activeCount.
                    				activeCount--;
                    				it2.remove();
                    			}
                    		}
                    		// A tracker emptied by this pass publishes an exit and loses its count
                    		// entry. Every other tracker, including one that never had sightings,
                    		// has its current size recorded, which may be 0.
                    		if (!wasEmpty && t.sortedEntries.isEmpty()) {
                    			regionCounts.remove(t.regionName);
                    			regionManager.publishRegionExited((Context) contextSource.getContext(), t.regionName);
                    		} else {
                    			regionCounts.put(t.regionName, t.sortedEntries.size());
                    		}
                    	}
                    }
            		if (OsVersionHelper.getVersion() == 1) {
            			listener.save(regionCounts);
            		}
            		// The cycle continues only while sightings remain. Once activeCount reaches 0,
            		// the next cycle starts with the next first sighting.
            		if (activeCount > 0) {
                		scheduleCleanup();
                	}
            		}
                	return true;
                }
            });
            // Quitting from a handler runs on the looper's own thread, which ends Looper.loop(),
            // so run() returns and the join in stopLooper completes.
            quitHandler = new Handler(msg -> {
                Looper looper = Looper.myLooper();
                if (looper != null) {
                    looper.quit();
                }
                return true;
            });
            // Set only after both handlers exist, which releases the wait in startLooper.
            ready = true;
            Looper.loop();
        }
    }
    
    @Override
    public void removeRegion(String requestId, Object regionId) {
    	// An unknown requestId changes nothing. Otherwise the request, its count and its filter
    	// are dropped, and the tracker is removed using the same key rules as addRegion. A tracker
    	// that still held sightings gives back its count and publishes an exit.
    	FilteredRegion fr = requests.remove(requestId);
    	if (fr != null) {
    		regionCounts.remove(requestId);
            scanFilters.remove(fr.filter);
    		RegionTracker theTracker = null;
    		BeaconIdentifier beaconRequest = fr.request;
            if (beaconRequest.hasMinor() && beaconRequest.hasMajor()) {
        		theTracker = (RegionTracker) uuidMajorMinorBuckets.remove(beaconRequest.getUuid() + "-" + beaconRequest.getMajor() + "-" + beaconRequest.getMinor());
        	} else if (beaconRequest.hasMajor()) {
        		theTracker = (RegionTracker) uuidMajorBuckets.remove(beaconRequest.getUuid() + "-" + beaconRequest.getMajor());
        	} else {
        		theTracker = (RegionTracker) uuidBuckets.remove(beaconRequest.getUuid());
        	}
    		if (theTracker != null && theTracker.sortedEntries.size() > 0) {
    			// Uses the same lock as handleBeaconAdvertisement and the cleanup pass, which also
    			// change activeCount.
    			synchronized (this) {
    				activeCount -= theTracker.sortedEntries.size();
    			}
    			regionManager.publishRegionExited((Context) contextSource.getContext(), requestId);
    		}            
        	// The scan is always stopped and then restarted only when other requests remain, so it
        	// resumes with the reduced filter list.
        	stopScan();
        	if (hasRequests()) {
        		startScan();
        	}
    	}

    }

    @Override
    public void close() {
        // Copies the ids first, since removeRegion removes from requests while these entries are
        // walked.
        Map beaconRequests = new HashMap();
        for (Map.Entry<String, FilteredRegion>entry : requests.entrySet()) {
        	beaconRequests.put(entry.getKey(), entry.getValue().request);
        }
        for (Iterator iter = beaconRequests.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            removeRegion((String) entry.getKey(), entry.getValue());
        }

        valritorReceiver.unregister();
        stopLooper();
        // The store is closed and dropped only under the same version check that gates saving to
        // it.
        if (OsVersionHelper.getVersion() == 1) {
            listener.close();
            listener = null;
        }
        // Reset after all regions have been removed, clearing whatever count remained.
        activeCount = 0;
        regionCounts.clear();
    }

	@Override
	public boolean containsRegion(String requestId) {
		return requests.containsKey(requestId);
	}

	/**
	 * Builds the broadcast receiver, the pre-API-26 scan callback, the scan settings and the
	 * distance table loader. Nothing is registered or scanned until start and addRegion are
	 * called.
	 */
	BeaconRegionMonitor(Platform contextSource, RegionManager2 regionManager) {
        this.contextSource = contextSource;
        this.regionManager = regionManager;
        
        valritorReceiver = new MamReceiver(new MAMBroadcastReceiver() {
    		@Override
    		public void onMAMReceive(Context paramContext, Intent msg) {
    			String action = msg.getAction();
    			if (action != null) {
	                switch (action) {
	                case BluetoothAdapter.ACTION_STATE_CHANGED :
	                	// Bluetooth turning on resumes scanning when regions are registered, since
	                	// startScan does nothing while the adapter is off.
	                	if (msg.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
	                		if (hasRequests()) {
	                			startScan();
	                		}
	                	}
	                	break;
	                case "com.cogosense.action.scan.result" :
	            		// Batched results arrive this way only on API 26 and later. A nonzero
	            		// error code is logged and the batch ignored, and only
	            		// CALLBACK_TYPE_ALL_MATCHES batches are processed.
	            		if (Build.VERSION.SDK_INT >= 26) {
	            			Bundle extras = msg.getExtras();
	            			if (extras != null) {
	                			int scanError = extras.getInt(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
	                			if (scanError != 0) {
	            					logger.error(this, "iBeacon BLE scan error: " + scanError);
	            					return;
	                			}
	                			int scanCallbackType = extras.getInt(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, 0);
	                			@SuppressWarnings("unchecked")
	    						ArrayList<ScanResult> scanResults = extras.getParcelableArrayList(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
	    						if (scanCallbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES && scanResults != null) {
		                			for (ScanResult result : scanResults) {
		    							ScanRecord sr = result.getScanRecord();
		    							if (sr != null) {
		        							int rssi = result.getRssi();
			                				byte[] ibeaconManufacturerData = sr.getManufacturerSpecificData(76);
			    							if (ibeaconManufacturerData != null) {
			    								handleBeaconAdvertisement(rssi, ibeaconManufacturerData);
			    							}
		    							}
		                			}
	    						}
	            			}
	            		}
	                	break;
					case "com.cogosense.action.scan.restart" :
	            		// A restart request is acted on only while regions exist. Stopping first
	            		// replaces the running scan with one using the current filters.
	            		if (hasRequests()) {
	            			stopScan();
	            			startScan();
	            		}
	            		break;
	                }
    			}
    		}
        }, SCAN_INTENT_FILTER);
        
        scanCallback = new ScanCallback() {

            @Override
            public void onBatchScanResults(List scanResults) {
    			// Each result is used only when it has a scan record carrying manufacturer data
    			// for company identifier 76, the same check as the broadcast path.
    			for (ScanResult result : (List<ScanResult>) scanResults) {
    				ScanRecord sr = result.getScanRecord();
    				if (sr != null) {
        				int rssi = result.getRssi();
        				byte[] ibeaconManufacturerData = sr.getManufacturerSpecificData(76);
    					if (ibeaconManufacturerData != null) {
    						handleBeaconAdvertisement(rssi, ibeaconManufacturerData);
    					}
    				}
    			}
            }

            @Override
            public void onScanFailed(int errorCode) {
				// Failures are only logged; nothing here restarts the scan.
				logger.error(this, "iBeacon BLE scan error: " + errorCode);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
				ScanRecord sr = result.getScanRecord();
				if (sr != null) {
    				int rssi = result.getRssi();
    				byte[] ibeaconManufacturerData = sr.getManufacturerSpecificData(76);
					if (ibeaconManufacturerData != null) {
						handleBeaconAdvertisement(rssi, ibeaconManufacturerData);
					}
				}
            }
        };
        
        scanFilters = new ArrayList<>();
        // Low-power scanning with no report delay, sticky matching and every match reported. The
        // receiver's result case checks for this same callback type.
        scanSettings = (new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).setReportDelay(0).setMatchMode(ScanSettings.MATCH_MODE_STICKY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();
        
        // Passed to BeaconPackets.parse for each advertisement. It is built from the context and
        // the distance-table address on the provisioning host.
        distanceTableLoader = new AppProvider(contextSource.getContext(), DISTANCE_URL);
    }
}
