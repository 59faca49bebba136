package com.syvoria.unica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheEmptyList() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(0, list.getCount());
        TextView empty = activity.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        System.out.println(empty.getText());
    }
}
