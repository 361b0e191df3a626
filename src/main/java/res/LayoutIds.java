/*
 * Re-exports the generated resource id of the dfu layout as a constant.
 */
package res;

import com.drarotec.policy.R;

public abstract class LayoutIds {
    public static final int dfu = R.layout.dfu;
}
