/*
 * Exposes two Android fragment resource ids as public constants.
 */
package ui.ids;

import com.drarotec.policy.R;

public abstract class LayoutIds {
    public static final int primaryId = R.id.primary_fragment;
    public static final int secondaryId = R.id.secondary_fragment;
}
