// Stand-in for the R class that Android's build generates for the support RecyclerView library (its AAR has none):
// the RecyclerView styleable. The app's resources lack the library's own attributes, so their slots hold unused ids.
package android.support.v7.recyclerview;

public final class R {
    public static final class styleable {
        public static final int[] RecyclerView = {android.R.attr.orientation, android.R.attr.descendantFocusability,
                0x7f01ff01, 0x7f01ff02, 0x7f01ff03, 0x7f01ff04, 0x7f01ff05, 0x7f01ff06, 0x7f01ff07, 0x7f01ff08, 0x7f01ff09};
        public static final int RecyclerView_android_orientation = 0, RecyclerView_android_descendantFocusability = 1,
                RecyclerView_fastScrollEnabled = 2, RecyclerView_fastScrollHorizontalThumbDrawable = 3,
                RecyclerView_fastScrollHorizontalTrackDrawable = 4, RecyclerView_fastScrollVerticalThumbDrawable = 5,
                RecyclerView_fastScrollVerticalTrackDrawable = 6, RecyclerView_layoutManager = 7,
                RecyclerView_reverseLayout = 8, RecyclerView_spanCount = 9, RecyclerView_stackFromEnd = 10;
    }
}
