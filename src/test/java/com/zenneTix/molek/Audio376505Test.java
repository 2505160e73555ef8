package com.zenneTix.molek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class Audio376505Test {
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        TestServer.start().serveAudio376505();
        host = new ServiceHost();
    }

    @Test
    public void opensWithItsTitleControlsAndTracks() {
        Audio376505 screen = Robolectric.buildActivity(Audio376505.class).setup().get();
        host.run();

        assertEquals("Evening Radio", screen.getSupportActionBar().getTitle());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        RecyclerView list = screen.findViewById(R.id.recycler);
        String[] titles = {"Intro", "Evening Song", "Live Radio", "Night Show", "Radio Two"};
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(i)).title);
        }
        View firstRow = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Intro", ((TextView) firstRow.findViewById(R.id.title)).getText().toString());
        assertEquals("A short tone that ships with the app",
                ((TextView) firstRow.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void glideStartsWithTheAppsConfiguration() throws Exception {
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Audio376505 screen = Robolectric.buildActivity(Audio376505.class).setup().get();
        FrameLayout parent = new FrameLayout(screen);
        screen.addContentView(parent, new FrameLayout.LayoutParams(100, 100));
        DetachingRecyclerView view = new DetachingRecyclerView(screen);
        view.setAdapter(new AudioListAdapter(screen, null, null, null, R.layout.audio_list_row_audio376505));
        parent.addView(view);
        parent.removeView(view);
        assertNull(view.getAdapter());
    }
}
