package com.mivorio.dev822360.app1056216;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The screens' base: sets the screen's layout and its toolbar, offers Up when a parent screen
 * exists, and tells the screen when it is shown and which colour its toolbar has.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Finds the parent screen among the class names a screen lists in getParentClassNamesArray.
     */
    public static class ParentChecker {

        /**
         * True when a parent screen of this app is listed, so Up can lead there. The style names
         * the template's look; every screen here has the same one, so it does not change the answer.
         */
        public boolean isReachable(Context context, String style) {
            return findParent(context) != null;
        }

        Intent findParent(Context context) {
            if (context instanceof MivorioActivity) {
                for (String className : ((MivorioActivity) context).getParentClassNamesArray()) {
                    ComponentName parent = new ComponentName(context, className);
                    try {
                        context.getPackageManager().getActivityInfo(parent, 0);
                        return new Intent().setComponent(parent);
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not a screen of this app; try the next one.
                    }
                }
            }
            return null;
        }
    }

    private Toolbar toolbar;

    /** Sets the screen's layout (one with a toolbar of id toolbar). */
    protected abstract void setContentView();

    /** The screen's title and type for analytics; the app sends no analytics. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True for a screen that shows one item of a list screen. */
    protected abstract boolean isDetailActivity();

    /** The class names of the screens that Up may lead to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the screen has its views, with the toolbar's colour (-1 when it has none) and
     * the text colour to use on it (-1: take it from the toolbar theme).
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The screen's own onCreate has run by now, so its views are there for the swatch.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null && isToolbarEnabled()) {
            Drawable background = toolbar.getBackground();
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        }
        // A posted runnable runs once the window shows the screen.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    /** Called once the screen is shown; a screen loads its ads here. */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has added its own items. The base has no items
     * of its own, so addBaseItems adds nothing here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = new ParentChecker().findParent(this);
            if (parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
