package com.rennonor.lagureggae.terbaruoffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: lays out the content, titles the toolbar and leads Up to the screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds whether one of a screen's parent classes is part of the app; Up then goes to it. */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            return activity.getParentClass() != null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Returns the first listed class that loads and is an Activity. Names that fail to load are
     * skipped. Null when none qualifies, which also turns the Up arrow's custom handling off.
     */
    private Class<?> getParentClass() {
        for (String className : getParentClassNamesArray()) {
            try {
                Class<?> parentClass = Class.forName(className);
                if (Activity.class.isAssignableFrom(parentClass)) {
                    return parentClass;
                }
            } catch (ClassNotFoundException e) {
                // not part of this app
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The Up arrow shows only when the subclass reports its parent reachable.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up (home) item is routed to the parent. Every other item, and Up without a
        // parent, goes to the default handling.
        Class<?> parentClass = item.getItemId() == android.R.id.home ? getParentClass() : null;
        if (parentClass != null) {
            // CLEAR_TOP returns to an instance of the parent already on the back stack and removes
            // the screens above it, instead of stacking a new copy. finish() also removes this
            // screen.
            startActivity(new Intent(this, parentClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once ads may load; the screens load theirs here. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colour and its text colour once they are known (-1 when not). */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }
}
