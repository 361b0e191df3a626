package valritor.compat;

import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;

/** Utility methods for compatibility with Android 13. */
public abstract class ParcelableExtras {

  /** This is a drop-in replacement for the older, deprecated getParcelableExtra(String). */
  public static <T extends Parcelable> T getParcelableExtra(
      Intent intent, String name, Class<T> clazz) {
    // API 33 and later take the class for a typed lookup. Older releases have only the untyped
    // call, whose result is used as T without a check.
    if (isAndroid13OrLater()) {
      return intent.getParcelableExtra(name, clazz);
    }
    return intent.getParcelableExtra(name);
  }

  private static boolean isAndroid13OrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
  }
}
