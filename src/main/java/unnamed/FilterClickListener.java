/*
 * Routes a button click to one of four selection methods on a FilterFragment, chosen by the
 * integer fixed at construction: 0 selects all meals, 1 pre-meal, 2 post-meal and 3 the unknown
 * tag.
 */
package unnamed;

import android.view.View;

import org.kp.consumer.remotepatientmonitoring.fragment.FilterFragment;

// One listener class shared by several filter buttons; kind selects the action.
public final class FilterClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Must be a FilterFragment, because every branch casts it to one.
     */
    public final Object target;

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        if (kind != 0) {
            if (kind != 1) {
                if (kind != 2) {
                    if (kind != 3) {
                        // Any kind outside 0 to 3 lands here and throws a NullPointerException.
                        throw null;
                    }
                    ((FilterFragment) target).selectUnknownTag();
                    return;
                }
                ((FilterFragment) target).selectPostMeal();
                return;
            }
            ((FilterFragment) target).selectPreMeal();
            return;
        }
        ((FilterFragment) target).selectAllMeals();
    }

    public FilterClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
