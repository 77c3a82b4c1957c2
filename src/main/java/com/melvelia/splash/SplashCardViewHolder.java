/*
 * Binds one Splash to a gallery card. It looks up the card's child views once at construction.
 * Each bindSplash then builds a fresh SplashView for the splash, makes it the container's only
 * child, and fills in the owner name, product name and header colour. The owner name depends on
 * the obscureNames flag, so setObscureNames must run before bindSplash to affect that bind.
 * setSelected works on the SplashView that bindSplash created, so this holder needs a bindSplash
 * first.
 */
package com.melvelia.splash;

import android.app.Activity;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvelia.splash.model.Lookup;
import com.melvelia.splash.model.Splash;

public class SplashCardViewHolder
        extends RecyclerView.ViewHolder
{
    /**
     * measureSpec and borderWidth are fed to every new SplashView; the colour fields hold resource
     * ids, which are resolved through the activity's resources when used.
     */
    private static Integer measureSpec = 5;
    private static Integer borderWidth = 1;
    private static Integer pinkColor = R.color.pink;
    private static Integer whiteColor = R.color.white;

    private Activity activity;
    public View cardView;

    public ConstraintLayout upperContainer;
    public ConstraintLayout splashViewContainer;
    public ImageView checkIcon;
    public TextView ownerNameView;
    public ImageButton popupMenuButton;
    public TextView productNameView;

    private SplashCalculator calculator;

    public SplashView splashView;

    private String splashName;
    private boolean obscureNames;
    private boolean selected;

    private int backgroundResId;

    public SplashCardViewHolder(Activity activity, View view, SplashCalculator calculator) {
        super(view);
        this.activity = activity;
        this.calculator = calculator;
        this.cardView = view;
        this.upperContainer = view.findViewById(R.id.splash_gallery_card_upper_container);
        this.splashViewContainer = view.findViewById(R.id.splash_gallery_card_splash_view_container);
        this.checkIcon = view.findViewById(R.id.splash_gallery_card_splash_view_check_icon);
        this.ownerNameView = view.findViewById(R.id.splash_gallery_card_owner_name);
        this.popupMenuButton = view.findViewById(R.id.splash_gallery_card_popup_menu);
        this.productNameView = view.findViewById(R.id.splash_gallery_card_product_name);

        this.obscureNames = false;
        this.selected = false;

    }

    public View getCardView() {
        return this.cardView;
    }

    public ImageButton getPopupMenuButton() {
        return this.popupMenuButton;
    }

    public void bindSplash(Splash splash) {

        // A new SplashView is made on every bind, so nothing from a previously bound splash
        // carries over when RecyclerView reuses this holder; the white colour is passed for both
        // colour arguments.
        this.splashView = new SplashView(
                activity,
                borderWidth,
                activity.getResources().getColor(whiteColor),
                activity.getResources().getColor(whiteColor),
                calculator);
        splashView.measureDimension(measureSpec);
        splashView.layout(0,0,500,500);
        splashView.setShowSplashBackground(true);
        // Clearing before adding leaves exactly this one splash in the view.
        splashView.clearSplashes();
        splashView.addSplash(splash);
        // The constraints size the width; the height wraps the content.
        splashView.setLayoutParams(new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        // Removing first drops the SplashView from the previous bind, so the container holds only
        // the current one.
        this.splashViewContainer.removeAllViews();
        this.splashViewContainer.addView(splashView);

        // Example: with obscureNames true the learner's masked names are shown, and with it false
        // the joined names; a splash with no learner shows the default name string.
        String ownerName = splash.getLearner() != null ?
                (this.obscureNames ? splash.getLearner().maskedNames() : splash.getLearner().joinNames()) :
                activity.getResources().getString(R.string.DEFAULT_SPLASH_NAME);
        this.ownerNameView.setText(ownerName);

        // The header colour follows the SplashView's category colour for the splash's dominant key
        // under Lookup.Code.EUO.
        this.backgroundResId = splashView.getCategoryColourRes(Splash.getDominantKey(splash, Lookup.Code.EUO));
        this.upperContainer.setBackgroundResource(backgroundResId);

        splashName = splash.getProductOrUnknown();
        this.productNameView.setText(splashName);

    }

    public void setObscureNames(boolean obscureNames) {
        this.obscureNames = obscureNames;
    }

    public void setSelected(boolean selected) {
        // A selected card shows the splash at half opacity with the check icon fully visible; an
        // unselected card shows the splash fully and hides the icon with zero alpha.
        this.selected = selected;
        this.splashView.setAlpha(selected ? 0.5f : 1.0f);
        this.checkIcon.setAlpha(selected ? 1.0f : 0.0f);
    }
}
