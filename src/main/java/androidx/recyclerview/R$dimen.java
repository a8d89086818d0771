/*
 * Holds integer resource IDs for the three fast-scroll dimension resources of the recycler view.
 */
package androidx.recyclerview;

public abstract class R$dimen
{
    public static final int fastscroll_default_thickness = 2131099818;
    public static final int fastscroll_margin = 2131099819;
    public static final int fastscroll_minimum_range = 2131099820;
}
