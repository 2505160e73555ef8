/*
 * Robolectric tests of two shared pieces: one reads Glide's private decode format by reflection
 * once Glide.get has built the instance from the application, and the other attaches a
 * DetachingRecyclerView to an activity's layout, removes it, and expects its adapter to be gone.
 */
package com.zenneTix.molek;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The parts that the screens share outside their own code: Glide's configuration and the list view.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

    @Test
    public void glideStartsWithTheAppsConfiguration() throws Exception {
        // getDeclaredField throws when no such private field exists, failing the test.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setAdapter(new AudioListAdapter(activity, null, null, null, R.layout.audio_list_row_audio376505));
        parent.addView(view);
        // Removing the view from its parent is what triggers the detach the assertion checks.
        parent.removeView(view);
        assertNull(view.getAdapter());
    }
}
