package com.drarotec.lib233.regions;

import acorn.core.SessionUtils;

import scanning.AppProvider;

/**
 * One iBeacon (uuid, major, minor) as seen by the scanner. The signal is smoothed over the samples
 * of the last 20 seconds; the timestamp is the time of the latest sample.
 */
class BeaconSighting {
	private static final long SAMPLE_WINDOW_MILLIS = 20000L;

	private final String uuid;
	private final int major;
	private final int minor;
	private final int txPower;
	private final AppProvider distances;
	private final long[] sampleTimes = new long[32];
	private final int[] samples = new int[32];
	private int sampleCount;
	private int rawRssi;
	private long timestamp;

	BeaconSighting(String uuid, int major, int minor, int txPower, int rssi, AppProvider distances) {
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.txPower = txPower;
		this.distances = distances;
		addSample(rssi);
	}

	String getUuid() {
		return uuid;
	}

	int getMajor() {
		return major;
	}

	int getMinor() {
		return minor;
	}

	int getRawRssi() {
		return rawRssi;
	}

	long getTimestamp() {
		return timestamp;
	}

	/**
	 * Adds a reading, dropping readings older than the window and, when full, the oldest one.
	 */
	void addSample(int rssi) {
		timestamp = SessionUtils.getServerTimeMillis();
		rawRssi = rssi;
		int kept = 0;
		for (int i = 0; i < sampleCount; i++) {
			if (timestamp - sampleTimes[i] <= SAMPLE_WINDOW_MILLIS && (sampleCount < samples.length || i > 0)) {
				sampleTimes[kept] = sampleTimes[i];
				samples[kept++] = samples[i];
			}
		}
		sampleTimes[kept] = timestamp;
		samples[kept] = rssi;
		sampleCount = kept + 1;
	}

	/**
	 * @return the mean of the readings in the window, rounded.
	 */
	int getRssi() {
		long sum = 0;
		for (int i = 0; i < sampleCount; i++) {
			sum += samples[i];
		}
		return Math.round((float) sum / sampleCount);
	}

	/**
	 * @return the estimated distance in metres, or -1 when it cannot be told.
	 */
	float getAccuracy() {
		return distances.getDistance(getRssi(), txPower);
	}
}
