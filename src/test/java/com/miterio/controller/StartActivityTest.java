package com.miterio.controller;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void firstRunShowsTheAgreement() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.btnAgree));
        assertNotNull(activity.findViewById(R.id.btnReject));
        assertFalse(activity.isFinishing());
    }
}
