/*
 * Loads typefaces for lists of font requests and keeps successful ones in a shared LRU cache keyed
 * by the request identifiers and style. getFontSync queries the provider, maps its status to a
 * result code and builds the typeface. getFontAsync runs that load on a background executor and
 * lets concurrent requests for one key share a single load. fetchFont either loads on the caller's
 * thread or waits on the executor up to a timeout, and each outcome reaches the caller as a
 * FontResult.
 */
package fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Process;
import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.util.Consumer;
import compat.CertificateUtils;
import compat.FluxSettings;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import trace.TraceSection;

abstract class FontLoader {

    static final Object lock = new Object();
    /**
     * Maps a request key to the list of replies waiting for it; a key is present only while its
     * load is in flight.
     */
    static final SimpleArrayMap pendingRequests = new SimpleArrayMap();
    // Background executor that runs font requests
    private static final ExecutorService fontExecutor = TaskExecutors.createDefaultExecutor(
            "fonts-androidx",
            Process.THREAD_PRIORITY_BACKGROUND,
            10000);
    /**
     * Holds up to 16 typefaces, and only getFontSync adds entries after a typeface is built, so
     * failures are never cached and are retried on the next request.
     */
    static final LruCache cache = new LruCache(16);

    /**
     * Identifiers "a" and "b" with style 1 give "a-1;b-1"; order matters, so the same requests in
     * another order make another key, and an empty list gives an empty key.
     */
    private static String buildRequestKey(List requests, int style) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < requests.size(); i++) {
            ret.append(((FontRequest) requests.get(i)).getIdentifier());
            ret.append("-");
            ret.append(style);
            if (i < requests.size() - 1) {
                ret.append(";");
            }
        }
        return ret.toString();
    }

    /**
     * Provider status 1 becomes -2 and other nonzero statuses become -3; a missing or empty font
     * array gives 1; otherwise the first font with a nonzero code decides, with negative codes
     * becoming -3, and 0 is returned only when every font reports 0. Only the first font array is
     * checked.
     */
    private static int getResultCode(FontProvider.FontFamilyResult result) {
        if (result.getStatusCode() != 0) {
            return  (result.getStatusCode() != 1) ? -3 : -2;
        }
        FontProvider.FontInfo[] fonts = result.getFontArray();
        if (fonts == null || fonts.length == 0) {
            return 1;
        } else {
            for (FontProvider.FontInfo font: fonts) {
                int resultCode = font.getResultCode();
                if (resultCode != 0) {
                    if (resultCode < 0) {
                        return -3;
                    }
                    return resultCode;
                }
            }
            return 0;
        }
    }

    static FontResult getFontSync(String key, final Context context, final List requests, int style) {
        TraceSection.begin("getFontSync");

        try {
            LruCache localCache = cache;
            Typeface cached = (Typeface) localCache.get(key);
            if (cached != null) {
                return new FontResult(cached);
            } else {
                FontProvider.FontFamilyResult fontFamilyResult;
                try {
                    fontFamilyResult = FontQueryer.query(context, requests, (CancellationSignal) null);
                } catch (PackageManager.NameNotFoundException ex) {
                    // A NameNotFoundException from the query is reported as status -1.
                    return new FontResult(-1);
                }
                int resultCode = getResultCode(fontFamilyResult);
                if (resultCode != 0) {
                    return new FontResult(resultCode);
                } else {
                    Typeface typeface;
                    // Several font arrays are combined only on API 29 and above; otherwise only
                    // the first array is used.
                    if (fontFamilyResult.hasMultipleFonts() && Build.VERSION.SDK_INT >= 29) {
                        typeface = FluxSettings.buildTypefaceFromList(context, (CancellationSignal)null, fontFamilyResult.getFontList(), style);
                    } else {
                        typeface = FluxSettings.buildTypefaceFromArray(context, (CancellationSignal)null, fontFamilyResult.getFontArray(), style);
                    }
                    if (typeface != null) {
                        localCache.put(key, typeface);
                        return new FontResult(typeface);
                    } else {
                        return new FontResult(-3);
                    }
                }
            }
        } finally {
            // Ends the trace section on every return path, the cache hit included.
            TraceSection.end();
        }
    }

    /**
     * On a cache hit the callback is called synchronously and the typeface is returned; otherwise
     * null is returned and the result is delivered later. A null executor selects the shared
     * fontExecutor.
     */
    static Typeface getFontAsync(final Context context, final List requests, final int style, Executor executor, final FontCallbackDispatcher callback) {
        final String key = buildRequestKey(requests, style);
        Typeface typeface = (Typeface)FontLoader.cache.get(key);
        if (typeface != null) {
            callback.deliver(new FontResult(typeface));
            return typeface;
        } else {
            Consumer<FontLoader.FontResult> reply = new Consumer<FontLoader.FontResult>() {
                @Override
                public void accept(FontLoader.FontResult result) {
                    if (result == null) {
                        result = new FontResult(-3);
                    }

                    callback.deliver(result);
                }
            };
            synchronized (lock) {
                // The lookup and the insert happen under one lock, so among concurrent callers for
                // a key only the first starts a load, while the rest queue their reply and return
                // null.
                ArrayList pendingCallbacks = (ArrayList) pendingRequests.get(key);
                if (pendingCallbacks != null) {
                    pendingCallbacks.add(reply);
                    return null;
                }
                pendingCallbacks = new ArrayList<>();
                pendingCallbacks.add(reply);
                pendingRequests.put(key, pendingCallbacks);
            }
            Callable<FontResult> loader = new Callable() {
                public FontResult call() {
                    try {
                        return getFontSync(key, context, requests, style);
                    } catch (Throwable ex) {
                        return new FontResult(-3);
                    }
                }
            };
            TaskExecutors.executeWithCallback(executor == null ? fontExecutor : executor, loader, new Consumer<FontLoader.FontResult>() {
                @Override
                public void accept(FontLoader.FontResult result) {
                    ArrayList pendingCallbacks;
                    // The list is removed under the lock but the replies run after the lock is
                    // released, so a new request for this key starts a fresh load, which hits the
                    // cache if this one succeeded.
                    synchronized (lock) {
                        pendingCallbacks = (ArrayList) pendingRequests.get(key);
                        if (pendingCallbacks == null) {
                            return;
                        }
                        pendingRequests.remove(key);
                    }
                    for (int i = 0; i < pendingCallbacks.size(); ++i) {
                        ((Consumer) pendingCallbacks.get(i)).accept(result);
                    }
                }
            });
            return null;
        }
    }

    /**
     * A timeout of -1 loads on the calling thread with no limit; any other value runs the load on
     * fontExecutor and waits that many milliseconds, delivering -3 if the wait times out or is
     * interrupted.
     */
    static Typeface fetchFont(final Context context, final FontRequest request, final FontCallbackDispatcher callback, final int style, int timeout) {
        final String key = buildRequestKey(CertificateUtils.getCertificates(request), style);
        Typeface typeface = (Typeface) FontLoader.cache.get(key);
        if (typeface != null) {
            callback.deliver(new FontResult(typeface));
            return typeface;
        } else if (timeout == -1) {
            FontResult result = getFontSync(key, context, CertificateUtils.getCertificates(request), style);
            callback.deliver(result);
            typeface = result.typeface;
            return typeface;
        } else {
            Callable<FontResult> loader = new Callable() {
                public FontResult call() {
                    return getFontSync(key, context, CertificateUtils.getCertificates(request), style);
                }
            };
            try {
                // A timed-out load is not cancelled; it keeps running and caches its typeface if
                // it succeeds, so a later call may hit the cache.
                FontResult result = (FontResult)TaskExecutors.runWithTimeout(fontExecutor, loader, timeout);
                callback.deliver(result);
                return result.typeface;
            } catch (InterruptedException ex) {
                callback.deliver(new FontResult(-3));
                return null;
            }
        }
    }

    /**
     * Status 0 carries a typeface; any other status has a null typeface, such as -1 for a missing
     * provider package or -3 for a general failure.
     */
    static final class FontResult {
        final Typeface typeface;
        final int statusCode;

        FontResult(int statusCode) {
            this.typeface = null;
            this.statusCode = statusCode;
        }

        boolean isSuccess() {
            return this.statusCode == 0;
        }

        FontResult(Typeface typeface) {
            this.typeface = typeface;
            this.statusCode = 0;
        }
    }
}
