/*
 * Extends the support Toolbar with a slide-and-fade show/hide animation and with helpers that
 * change the alpha or colour of its current background drawable. setVisibleAnimated keeps a target
 * state and an in-flight flag. As a result, only one animation runs at a time and requests for the
 * state already targeted are ignored.
 */
package com.melvelia.splash;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

/**
 * Toolbar that can animate its visibility and adjust its background.
 */
public class MainToolbar extends Toolbar {

	public MainToolbar(Context context) {
		super(context);
	}
	
	public MainToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The target state, switched when an animation starts rather than when it ends.
	 */
	private boolean visible = true;
	/**
	 * Set for the length of each animation and cleared by its end or cancel callback. Calls made
	 * in the meantime return false and are dropped, not queued.
	 */
	private boolean animating = false;
	/**
	 * Static, so a change applies to later animations of every toolbar.
	 */
	public static int animDuration = 300;
	
	public boolean setBackgroundAlpha(int alpha){
		// Assumes a background drawable is set. Alpha runs from 0 (transparent) to 255 (opaque).
		getBackground().setAlpha(alpha);
		return true;
	}
	
	/**
	 * Makes the toolbar either visible or not visible with an animation.
	 * Returns true if an animation was started.
	 */
	public boolean setVisibleAnimated(final boolean show){
		if(animating){
			return false;
		}
		if(show && !visible){
			animating = true;
			visible = true;
			animate()
				.translationY(0)
				.alpha(1)
				.setDuration(animDuration)
				.setInterpolator(new DecelerateInterpolator())
				.setListener(new Animator.AnimatorListener() {
					@Override public void onAnimationCancel(Animator animation) { MainToolbar.this.animating = false; }
					
					@Override public void onAnimationEnd(Animator animation) { MainToolbar.this.animating = false; }
					
					@Override public void onAnimationRepeat(Animator animation) {}
					
					@Override public void onAnimationStart(Animator animation) {}
				});
		} else if(!show && visible){
			animating = true;
			visible = false;
			animate()
				.translationY(-getBottom())
				.alpha(0)
				.setDuration(animDuration)
				.setInterpolator(new DecelerateInterpolator())
				.setListener(new Animator.AnimatorListener() {
					@Override public void onAnimationCancel(Animator animation) { MainToolbar.this.animating = false; }
					
					@Override public void onAnimationEnd(Animator animation) { MainToolbar.this.animating = false; }
					
					@Override public void onAnimationRepeat(Animator animation) {}
					
					@Override public void onAnimationStart(Animator animation) {}
				});
		} else {
			return false;
		}
		return true;
	}

	public boolean tintBackground(int color){
		Drawable d = getBackground();
		// Only a plain colour background can be recoloured. Any other drawable is left unchanged
		// and false is returned.
		if(d instanceof ColorDrawable){
			((ColorDrawable)d).setColor(color);
			return true;
		}
		return false;
	}
	
	public boolean fadeBackground(boolean fade){
		// Sets the background fully transparent or fully opaque, overwriting any value from
		// setBackgroundAlpha.
		getBackground().setAlpha(fade ? 0 : 255);
		return true;
	}
}
