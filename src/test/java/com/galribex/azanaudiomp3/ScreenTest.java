/*
 * Launches Audio75084 through AppHost with the launcher intent and reads what it shows: toolbar
 * title, list rows, player bar, menu checks and what survives recreation. Stored mode preferences
 * are written before launch so the menu reflects them. The last two tests stand apart from the
 * screen: one reads Glide's decode format by reflection, the other measures AspectRatioImageView
 * built from hand-made attributes inside a sized ancestor.
 */
package com.galribex.azanaudiomp3;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The screen as the launcher opens it, its menu, recreation, Glide and AspectRatioImageView. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsTitleRowsAndPlayerBar() {
        new AppHost();
        Audio75084 activity = Robolectric.buildActivity(Audio75084.class, AppHost.launcherIntent()).setup().get();

        assertEquals("Azan Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Three rows are on screen; row 1 holds the Azan Madinah entry.
        assertEquals(3, list.getChildCount());
        assertEquals("Azan Madinah", text(list.getChildAt(1), R.id.row_title));
        assertEquals("Call to prayer, Madinah style", text(list.getChildAt(1), R.id.row_description));
        // Before any playback both times read 0:00, play is shown and pause is hidden.
        assertEquals("0:00", text(activity.findViewById(R.id.music_controls), R.id.time_current));
        assertEquals("0:00", text(activity.findViewById(R.id.music_controls), R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // The controls take the toolbar theme's control color.
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void optionsMenuShowsStoredModesWithoutRefresh() {
        // commit writes synchronously, so the values are in place before the launch reads them.
        activityPrefs().edit().putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Audio75084 activity = new AppHost().launch(AppHost.launcherIntent()).get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        // refresh is absent from the menu, not just hidden, since findItem returns null.
        assertNull(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.share).isVisible());
        assertTrue(menu.findItem(R.id.stop).isVisible());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        // With no current track, the jump ends in a toast.
        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The preferences file whose REPEAT_MODE and PLAYLIST_MODE values the menu checks above
     * reflect.
     */
    private static android.content.SharedPreferences activityPrefs() {
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.galribex.azanaudiomp3.AudioActivity", 0);
    }

    @Test
    public void recreationKeepsListAndSavedState() {
        ActivityController<Audio75084> controller = new AppHost().launch(AppHost.launcherIntent());
        Bundle saved = new Bundle();
        // The saved bundle must hold the status text and the expandable flag.
        controller.saveInstanceState(saved);
        assertTrue(saved.containsKey("StatusText"));
        assertTrue(saved.containsKey("PlaylistIsExpandable"));
        String title = text(controller.get().getWindow().getDecorView(), R.id.track_title);
        // Before any service answers, the title comes from the saved state alone.
        Audio75084 restored = Robolectric.buildActivity(Audio75084.class, AppHost.launcherIntent()).create(saved).get();
        assertEquals(title, text(restored.getWindow().getDecorView(), R.id.track_title));

        // recreate tears the activity down and builds a new one; the list and title must come back
        // the same.
        Audio75084 recreated = controller.recreate().get();
        assertEquals(3, ((RecyclerView) recreated.findViewById(R.id.recycler)).getChildCount());
        assertEquals(title, text(recreated.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void glideTakesTheModulesDecodeFormat() throws Exception {
        Glide glide = Glide.get(org.robolectric.RuntimeEnvironment.getApplication());
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // getDecodeFormat is not public, so setAccessible opens it to the test.
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }

    @Test
    public void aspectRatioImageViewFollowsDrawableCappedByAncestor() {
        // The width is adjusted from the drawable, scaled by widthRatio against the ancestor that
        // parentId names, here the FrameLayout given the recycler id.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .build();
        FrameLayout ancestor = new FrameLayout(org.robolectric.RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // The cap comes from this 400 width in the layout params, since the ancestor itself is
        // never measured.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        AspectRatioImageView view = new AspectRatioImageView(ancestor.getContext(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // The view is attached so the ancestor lookup by id has a parent chain to search.
        ancestor.addView(view);

        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Width capped at 400 x 0.5 = 200, so the 2:1 drawable gives a height of 100.
        assertEquals(100, view.getMeasuredHeight());

        // Both axes adjusted in a vertically scrolling container: the width alone sets the scale.
        AspectRatioImageView fitted = new AspectRatioImageView(ancestor.getContext(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
        fitted.setImageDrawable(drawable);
        // Exactly 300 wide with no height limit: the 2:1 drawable gives 300 / 2 = 150.
        fitted.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, fitted.getMeasuredHeight());
    }
}
