/*
 * Abstract base for the screens: onCreate calls setContentLayout right after the framework's
 * onCreate, so a subclass's views exist before its own onCreate code runs. The other abstract
 * methods are hooks each screen fills in, and reloadAds only forwards to AdManager.refresh.
 */
package com.evsalix.mpokoratombejuly;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the screen's content before the subclass looks its views up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A flag computed once and then shared: isSet tells whether value holds the answer.
     */
    public static class CachedFlag {
        /**
         * Stays false until the answer is first computed, and value means nothing while it is
         * false.
         */
        public boolean isSet;
        public boolean value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must follow super.onCreate, because the AppCompat delegate has to be set up before
        // a content view is given to it.
        setContentLayout();
    }

    protected abstract void setContentLayout();

    protected abstract void applyThemeColors(int textColor, int controlsColor);

    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean isAdFree();

    public void reloadAds() {
        AdManager.refresh();
    }

    /**
     * The screen's own items are already inflated; true shows the menu.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }
}
