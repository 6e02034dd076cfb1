/*
 * Runnable that starts a stored Animation on a weakly held view, doing nothing if the view is gone
 * from memory, the animation is null, or the view's visibility is GONE.
 */
package net.mivorio.dev734845.app812532;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class ViewAnimationTask implements Runnable {
    // No direct reference to view (avoid leak)
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public ViewAnimationTask(final View view, final Animation animation) {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        // Yields null once the view has been garbage collected, so the task then ends silently.
        View view = viewRef.get();

        if ((view != null) && (animation != null)) {
            if (view.getVisibility() == View.GONE) return;

            view.startAnimation(animation);
        }
    }
}
