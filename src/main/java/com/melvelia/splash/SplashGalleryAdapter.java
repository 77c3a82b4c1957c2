/*
 * Feeds a grid of splash cards and keeps a selection mode on top of it. The mode field is 0
 * normally and 2 while selecting. Toggling a card's selection enters mode 2, and deselecting the
 * last splash returns to 0 and clears the list. In normal mode a card click opens the pager; in
 * selection mode it toggles the card. Long clicks and the card's popup menu also toggle, and the
 * popup can delete or edit. Entering or leaving selection mode, toggling a selection and toggling
 * name masking each ask the owning fragment to rebuild its menu.
 */
package com.melvelia.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvelia.splash.model.Splash;
import com.melvelia.splash.model.SplashDataProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SplashGalleryAdapter
        extends RecyclerView.Adapter
{

    /**
     * Held weakly so the adapter does not keep the fragment alive; refreshFragmentMenu does
     * nothing once it is gone.
     */
    private WeakReference<SplashGalleryFragment> fragmentRef;
    private boolean obscureNames = false;
    private Activity activity;
    private SplashCalculator calculator;
    private List<Splash> splashes;
    private Integer mode = 0; // 0: default, 2: selecting
    /**
     * Empty until setSelectedSplashes gives the loaded selection.
     */
    private List<Splash> selectedSplashes = new ArrayList<>();

    public SplashGalleryAdapter(Activity activity, SplashGalleryFragment fragment) {
        this(activity, fragment, new ArrayList<Splash>());
    }

    public SplashGalleryAdapter(Activity activity, SplashGalleryFragment fragment, List<Splash> splashes) {
        this.activity = activity;
        this.fragmentRef = new WeakReference<>(fragment);
        this.calculator = new SplashCalculator(activity);
        this.splashes = splashes;
    }

    @Override
    public int getItemCount() {
        return this.splashes.size();
    }

    public SplashCardViewHolder createCardHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.splash_gallery_card, parent, false);
        return new SplashCardViewHolder(activity, view, calculator);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SplashCardViewHolder splashCardViewHolder = (SplashCardViewHolder) holder;
        bindCard(splashCardViewHolder, position);
    }

    /**
     * The masking flag is handed to the holder before bindSplash, which reads it, and the selected
     * look is applied after bindSplash, which creates the view it dims. A card shows as selected
     * only while selection mode is on and its splash is in the selected list.
     */
    public void bindCard(SplashCardViewHolder holder, int position) {

        Splash splash = this.splashes.get(position);

        holder.setObscureNames(this.obscureNames);
        holder.bindSplash(splash);
        holder.setSelected(this.isSelectionMode() && this.selectedSplashes.contains(splash));

        holder.getCardView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager index is looked up in the adapter's current list at click time rather
                // than taken from the bound position.
                if (!isSelectionMode()) {
                    ((MainActivity) activity).showViewPagerAt(splashes.indexOf(splash));
                }
                else {
                    toggleSelection(holder, splash);
                }
            }
        });

        holder.getCardView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long click selects or deselects the card and enters selection mode when
                // needed; returning true consumes the event so the plain click listener does not
                // fire as well.
                toggleSelection(holder, splash);
                return true;
            }
        });

        holder.getPopupMenuButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu popupMenu = new PopupMenu(activity, view);

                // Setting up the menu item click listener.
                // The following code is triggered when the user selects a menu item from the PopUpMenu.
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        //The following will "switch" through all the menu items and when a it matches one of the item, a logic can be implemented for the selected item.
                        switch (item.getItemId()) {
                            case R.id.action_delete_splash:
                                // Deletion happens only from the dialog's positive button; the
                                // negative button changes nothing.
                                new AlertDialog.Builder(activity)
                                        .setTitle(activity.getString(R.string.ACTION_DELETE))
                                        .setMessage(activity.getString(R.string.STATIC_CONTINUE) + "?")
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                deleteSplash(holder, splash);
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                //Do Nothing here.

                                            }
                                        })
                                        .setIcon(R.drawable.ic_delete_black_48dp)
                                        .show();
                                break;
                            case R.id.action_edit_splash:
                                ((MainActivity) activity).showOMatic(splash);
                                break;
                            case R.id.action_select_splash:
                                toggleSelection(holder, splash);
                                break;

                        }
                        return false;
                    }
                });

                int menuResId;
                // Only splashes whose product is exactly "Splash-O-Matic" get the menu that
                // includes the edit action.
                if ("Splash-O-Matic".equals(splash.getProductOrUnknown()))
                    menuResId = R.menu.splash_card_with_edit;
                else{
                    menuResId = R.menu.splash_card;
                }

                popupMenu.inflate(menuResId);

                popupMenu.show();
            }
        });
    }

    public void setObscureNames(boolean obscureNames) {
        // Flips only when the value differs, so passing the current value causes no rebind or menu
        // refresh.
        if (this.obscureNames != obscureNames) {
            this.toggleObscureNames();
        }
    }

    public void setSelectedSplashes(List<Splash> selectedSplashes) {
        this.selectedSplashes = selectedSplashes;
    }

    public void setSplashes(List<Splash> splashes) {
        this.splashes = splashes;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createCardHolder(parent, viewType);
    }

    /**
     * Example: with one splash selected, toggling it removes it and empties the list, so
     * exitSelectionMode runs and the separate refresh below is skipped. Membership uses the list's
     * contains and remove, so it rests on how Splash compares for equality.
     */
    private void toggleSelection(SplashCardViewHolder holder, Splash splash) {
        if (!this.isSelectionMode()) {
            this.enterSelectionMode();
        }

        boolean selected;
        if (this.selectedSplashes.contains(splash)) {
            this.selectedSplashes.remove(splash);
            selected = false;
        }
        else {
            this.selectedSplashes.add(splash);
            selected = true;
        }
        holder.setSelected(selected);

        if (this.selectedSplashes.size() == 0) {
            this.exitSelectionMode();
            return;
        }

        this.refreshFragmentMenu();
    }

    /**
     * The splash is deselected first so the selection never holds a deleted splash, which can end
     * selection mode if it was the only one. The splash is then removed from the list, its row is
     * deleted from the content provider by id, and all cards are rebound.
     */
    private void deleteSplash(SplashCardViewHolder holder, Splash splash) {
        if (this.selectedSplashes.contains(splash)) {
            this.toggleSelection(holder, splash);
        }
        splashes.remove(splash);
        activity.getContentResolver().delete(
                SplashDataProvider.SPLASH_CONTENT_URI,
                "splash._id = ? ",
                new String[] { splash.getId().toString() });

        Toast.makeText(activity, activity.getString(R.string.ACTION_DELETE_SUCCESS), Toast.LENGTH_SHORT).show();
        this.notifyDataSetChanged();
    }

    private void refreshFragmentMenu() {
        SplashGalleryFragment fragment = fragmentRef.get();
        if (fragment != null) {
            fragment.refreshMenu();
        }
    }

    public boolean isObscureNames() {
        return this.obscureNames;
    }

    public void toggleObscureNames() {
        this.obscureNames = !this.obscureNames;
        // Every card is rebound so each holder picks up the new masking flag in bindCard.
        this.notifyItemRangeChanged(0, this.splashes.size());
        this.refreshFragmentMenu();
    }

    public List<Splash> getSelectedSplashes() {
        return this.selectedSplashes;
    }

    /**
     * Each value is the position stored on the Splash, which populateSplashes sets to its cursor
     * row.
     */
    public ArrayList<Integer> getSelectedSplashPositions() {
        ArrayList<Integer> selectedPositions = new ArrayList<>();
        for (Splash splash : this.selectedSplashes) {
            selectedPositions.add(splash.getPosition());
        }
        return selectedPositions;
    }

    public boolean isSelectionMode() {
        return this.mode == 2;
    }

    public void enterSelectionMode() {
        // Entering only moves from 0, and the menu is refreshed even when selection mode is
        // already on.
        if (this.mode == 0) {
            this.mode = 2;
        }
        this.refreshFragmentMenu();
    }

    public void exitSelectionMode() {
        this.mode = 0;
        // Clearing the selection and rebinding every card removes all selected looks at once.
        this.selectedSplashes.clear();
        this.notifyDataSetChanged();
        this.refreshFragmentMenu();
    }

    public void compareSelectedSplashes() {

        List<Splash> splashesToCompare = this.getSelectedSplashes();

        // Comparison works only with exactly two selected; any other count does nothing.
        if (splashesToCompare.size() != 2) {
            return;
        }
        // Pager positions (gallery and pager both list newest first) are read before
        // exitSelectionMode clears the list they come from.
        int firstPosition = splashes.indexOf(splashesToCompare.get(0));
        int secondPosition = splashes.indexOf(splashesToCompare.get(1));

        this.exitSelectionMode();

        ((MainActivity) activity).showViewPager(firstPosition, secondPosition);
    }

}
