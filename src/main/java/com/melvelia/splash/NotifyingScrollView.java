/*
 * Passes each scroll offset change of a ScrollView on to one registered listener, after
 * ScrollView's own handling.
 */
package com.melvelia.splash;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

    public class NotifyingScrollView extends ScrollView {
        public NotifyingScrollView(Context context) {
            super(context);
        }

        public NotifyingScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public NotifyingScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }


        public interface ScrollListener {
            void onScrolled(ScrollView observable, int x, int y, int oldx, int oldy);
        }

        /**
         * At most one listener; setting another replaces it, and null stops notifications.
         */
        private ScrollListener listener;

        /**
         * Hands over this view with the new and old offsets, so the listener can work out how far
         * it moved.
         */
        @Override
        protected void onScrollChanged(int x, int y, int oldx, int oldy) {
            super.onScrollChanged(x, y, oldx, oldy);
            if (listener != null)
                listener.onScrolled(this, x, y, oldx, oldy);
        }

        public void setOnScrollChangedListener(ScrollListener listener) {
            this.listener = listener;
        }
    }
