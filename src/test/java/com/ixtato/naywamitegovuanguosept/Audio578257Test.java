package com.ixtato.naywamitegovuanguosept;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio578257Test {
	@Test
	public void opensAndListsItsFourTracks() {
		Host.bindServices();
		Audio578257 screen = Robolectric.buildActivity(Audio578257.class).setup().get();
		Host.idle();

		assertEquals("Tones", screen.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Low Tone", "Middle Tone", "High Tone", "Local Radio"),
				Host.rowTitles((RecyclerView) screen.findViewById(R.id.recycler)));
	}
}
