/*
 * Holds the attribute ID array for the RecyclerView styleable, plus the position of each attribute
 * within that array.
 */
package androidx.recyclerview;

public abstract class R$styleable
{
    /**
     * Filled once in the static block below; each index constant in this class addresses one
     * position in this array.
     */
    public static final int[] RecyclerView;
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
    
    static {
        // Twelve entries, one for each index constant from 0 to 11, so their order must match; for
        // example, RecyclerView_layoutManager is 8, so the ninth value belongs to it.
        RecyclerView = new int[] { 16842948, 16842987, 16842993, 2130903527, 2130903528, 2130903529, 2130903530, 2130903531, 2130903688, 2130904010, 2130904076, 2130904087 };
    }
}
