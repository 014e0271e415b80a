package pl.galrirex.tuit;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Slide animations for a panel that opens and closes downwards from its top edge.
 */
public class Fx {

	/**
	 * The view must already be VISIBLE; it unfolds from its top edge.
	 */
	public static void slide_down(Context context, View view) {
		Animation animation = new ScaleAnimation(1f, 1f, 0f, 1f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(300);
		view.startAnimation(animation);
	}

	/**
	 * The view folds up to its top edge. It is GONE at once, so isShown() is false right away; a
	 * GONE view with a running animation is still drawn until the animation ends.
	 */
	public static void slide_up(Context context, View view) {
		Animation animation = new ScaleAnimation(1f, 1f, 1f, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(300);
		view.startAnimation(animation);
		view.setVisibility(View.GONE);
	}
}
