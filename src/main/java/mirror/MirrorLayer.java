/*
 * Splits this container evenly among its children. onMeasure and onLayout each compute the same
 * integer share on their own, one from the measured width and one from the layout bounds, and
 * apply it in child order. With no children the container still sizes itself.
 */
package mirror;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its session views side by side, each getting an equal share of the width and the full
 * height.
 */
public class MirrorLayer extends ViewGroup {

    public MirrorLayer(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int count = getChildCount();
        if (count > 0) {
            // Integer division drops the remainder: 1000 px across 3 children gives 333 each,
            // which leaves 1 px empty at the right edge.
            int childWidth = MeasureSpec.makeMeasureSpec(width / count, MeasureSpec.EXACTLY);
            int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            for (int i = 0; i < count; i++) {
                getChildAt(i).measure(childWidth, childHeight);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        int share = (r - l) / count;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Child coordinates are relative to this view, so the first child starts at 0 rather
            // than at l.
            child.layout(i * share, 0, (i + 1) * share, b - t);
        }
    }
}
