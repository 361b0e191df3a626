/*
 * Public entry point for font loading. requestFont sends each call to FontLoader's asynchronous or
 * blocking path and delivers results through a dispatcher on the given Handler, while
 * buildTypeface and fetchFamily expose the typeface builder and the uncached provider query
 * directly. FontInfo and FontFamilyResult carry the provider's answer, and a family result holds
 * one or more font arrays in a list.
 */
package fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import androidx.core.util.Preconditions;
import compat.CertificateUtils;
import compat.FluxSettings;
import java.util.Collections;
import java.util.List;

public abstract class FontProvider {

    public static class FontInfo {
        private final Uri uri;
        private final int ttcIndex;
        private final int weight;
        private final boolean italic;
        /**
         * Per-font status read by FontLoader.getResultCode: 0 is success, negative values become
         * -3 and positive ones are passed through.
         */
        private final int resultCode;

        public FontInfo(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            // A null uri is rejected here with a NullPointerException, so getUri never returns
            // null.
            this.uri = (Uri)Preconditions.checkNotNull(uri);
            this.ttcIndex = ttcIndex;
            this.weight = weight;
            this.italic = italic;
            this.resultCode = resultCode;
        }

        static FontInfo create(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            return new FontInfo(uri, ttcIndex, weight, italic, resultCode);
        }

        public int getResultCode() {
            return this.resultCode;
        }

        public int getTtcIndex() {
            return this.ttcIndex;
        }

        public Uri getUri() {
            return this.uri;
        }

        public int getWeight() {
            return this.weight;
        }

        public boolean isItalic() {
            return this.italic;
        }
    }

    public static class FontFamilyResult {
        private final int statusCode;
        /**
         * Each element must be a FontInfo array, because getFontArray casts element 0 to that
         * type.
         */
        private final List fonts;

        FontFamilyResult(int statusCode, List fonts) {
            this.statusCode = statusCode;
            this.fonts = fonts;
        }

        public FontFamilyResult(int statusCode, FontInfo[] fonts) {
            this.statusCode = statusCode;
            // Wraps the single array as a one-element list, so hasMultipleFonts is false and
            // getFontArray returns this array.
            this.fonts = Collections.singletonList(fonts);
        }

        static FontFamilyResult createFromList(int statusCode, List fonts) {
            return new FontFamilyResult(statusCode, fonts);
        }

        static FontFamilyResult createFromArray(int statusCode, FontInfo[] fonts) {
            return new FontFamilyResult(statusCode, fonts);
        }

        public FontInfo[] getFontArray() {
            // Returns the first array; an empty list makes this throw IndexOutOfBoundsException.
            return (FontInfo[]) this.fonts.get(0);
        }

        public List getFontList() {
            return this.fonts;
        }

        public int getStatusCode() {
            return this.statusCode;
        }

        boolean hasMultipleFonts() {
            return this.fonts.size() > 1;
        }
    }

    public abstract static class FontCallback {
        public abstract void onFailed(int reason);

        public abstract void onFontLoaded(Typeface font);
    }

    /**
     * Non-blocking calls go through getFontAsync with the default executor and may return null
     * while the load runs. Blocking calls accept exactly one request and use fetchFont, where a
     * timeout of -1 means no limit. The handler must be non-null because the executor wrapping it
     * rejects null, and callbacks are posted to it.
     */
    public static Typeface requestFont(Context context, List requests, int style, boolean blocking, int timeout, Handler handler, FontCallback callback) {
        FontCallbackDispatcher cb = new FontCallbackDispatcher(callback, TaskExecutors.createHandlerExecutor(handler));
        if (!blocking) {
            return FontLoader.getFontAsync(context, requests, style, null, cb);
        } else if (requests.size() > 1) {
            throw new IllegalArgumentException("Fallbacks with blocking fetches are not supported for performance reasons");
        } else {
            return FontLoader.fetchFont(context, (FontRequest) requests.get(0), cb, style, timeout);
        }
    }

    public static Typeface buildTypeface(Context context, CancellationSignal cancellationSignal, FontInfo[] fonts) {
        // Builds with style 0 and stores nothing in FontLoader's cache.
        return FluxSettings.buildTypefaceFromArray(context, cancellationSignal, fonts, 0);
    }

    public static FontFamilyResult fetchFamily(Context context, CancellationSignal cancellationSignal, FontRequest fontRequest) throws PackageManager.NameNotFoundException {
        // Queries the provider directly, bypassing the cache and the result-code mapping in
        // FontLoader.
        return FontQueryer.query(context, CertificateUtils.getCertificates(fontRequest), cancellationSignal);
    }
}
