/*
 * Process-wide static configuration: a tracing switch with per-thread trace sessions, a default
 * mode and flag, a shared MotionPolicy, and lazily created singletons for the network cache and
 * the fetcher. getFetcher builds its fetcher from getNetworkCache, so the cache is created first
 * when enabled, and both are reused afterwards. Both singletons use double-checked locking on
 * volatile fields so that concurrent first calls create only one instance.
 */
package app.animation;

import network.CacheDirFactory;
import network.DefaultFetcherFactory;
import network.FetcherFactory;
import network.NetworkCache;
import network.NetworkFetcher;
import utils.TraceSession;
import motion.MotionPolicy;
import motion.MotionStyleProvider;

import android.content.Context;

import java.io.File;

public abstract class LottieConfig {
	public static boolean enabled = false;

	private static MotionPolicy lruCache = new MotionStyleProvider();
	private static FetcherFactory fetcherFactory;

	private static volatile NetworkFetcher fetcher;
	private static CacheDirFactory cacheDirFactory;
	private static volatile NetworkCache networkCache;
	private static ConfigMode defaultMode = ConfigMode.AUTOMATIC;

	private static ThreadLocal threadProfiler;
	private static boolean traceEnabled;

	private static boolean networkCacheEnabled = true;
	private static boolean defaultFlag = true;

	/**
	 * A no-op unless traceEnabled; getSectionDuration likewise returns 0 while tracing is off.
	 */
	public static void beginSection(String str) {
		if (!traceEnabled) {
			return;
		}
		getThreadProfiler().begin(str);
	}

	public static float getSectionDuration(String str) {
		if (!traceEnabled) {
			return 0.0f;
		}
		return getThreadProfiler().duration(str);
	}

	public static ConfigMode getDefaultMode() {
		return defaultMode;
	}

	public static boolean getDefaultFlag() {
		return defaultFlag;
	}

	public static MotionPolicy getBitmapCache() {
		return lruCache;
	}

	/**
	 * Each thread gets its own TraceSession, created on first use and stored in the ThreadLocal,
	 * so sections begun on different threads do not mix.
	 */
	private static TraceSession getThreadProfiler() {
		TraceSession traceSession = (TraceSession) threadProfiler.get();
		if (traceSession == null) {
			traceSession = new TraceSession();
			threadProfiler.set(traceSession);
		}

		return traceSession;
	}

	public static boolean isTraceEnabled() {
		return traceEnabled;
	}

	/**
	 * Returns null when the network cache is disabled, and getFetcher passes that null straight on
	 * to NetworkFetcher.
	 */
	public static NetworkCache getNetworkCache(Context context) {
		if (!networkCacheEnabled) {
			return null;
		} else {
			// Using the application context means the directory lambda does not hold on to the
			// caller's context.
			Context applicationContext = context.getApplicationContext();
			NetworkCache networkCache = LottieConfig.networkCache;
			if (networkCache == null) {
				synchronized(NetworkCache.class) {
					// Reread under the lock so that a thread losing the race returns the instance
					// the winner built instead of building a second one.
					networkCache = LottieConfig.networkCache;
					if (networkCache == null) {
						if (LottieConfig.cacheDirFactory == null) {
							// Without a custom factory the cache lives in a fixed subfolder of the
							// app's cache directory, resolved only when the lambda runs.
							networkCache = new NetworkCache(() -> {
								return new File(applicationContext.getCacheDir(), "lottie_network_cache");
							});
						} else {
							networkCache = new NetworkCache(LottieConfig.cacheDirFactory);
						}

						LottieConfig.networkCache = networkCache;
					}
				}

			}
			return networkCache;
		}
	}

	
	public static NetworkFetcher getFetcher(Context context) {
		NetworkFetcher fetcherInstance = fetcher;
		if (fetcherInstance == null) {
			synchronized(NetworkFetcher.class) {
				NetworkFetcher fetcherRef = fetcher;
				if (fetcherRef == null) {
					
					FetcherFactory factoryRef = fetcherFactory;
					// Falls back to the default factory when none is configured.
					if (factoryRef == null) {
						factoryRef = new DefaultFetcherFactory();
					}

					fetcherRef = new NetworkFetcher(getNetworkCache(context), factoryRef);
					fetcher = fetcherRef;
				}
				return fetcherRef;
			}
		}
		return fetcherInstance;

	}
}
