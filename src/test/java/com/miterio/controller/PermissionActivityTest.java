/*
 * Tests PermissionActivity asking for the camera. start builds it with a caller code and
 * permission type 1, which the assertions tie to CAMERA. assertAnswers checks that the request is
 * for CAMERA, grants it, and expects the caller code back as both the result code and the extra,
 * then a finish. One test covers three cases in order: a direct request, a rationale dialog
 * followed by the request, and a refused rationale.
 */
package com.miterio.controller;

import static com.miterio.controller.RegisterTestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void asksExplainsAndAnswersWithCallerCode() throws Exception {
        PermissionActivity plain = start(20);
        assertAnswers(plain, 20);

        // The rationale flag stays set for the rest of the test, so both activities built after it
        // show the dialog first.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionActivity explained = start(21);
        // No request is made until the user agrees to the rationale.
        assertNull(shadowOf(explained).getLastRequestedPermission());
        AlertDialog rationale = awaitDialog();
        assertEquals(explained.getString(R.string.enter_camera_rationale), shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertAnswers(explained, 21);

        PermissionActivity refused = start(21);
        awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Refusing the rationale finishes the activity without ever making the request.
        assertNull(shadowOf(refused).getLastRequestedPermission());
        assertTrue(refused.isFinishing());
    }

    private static PermissionActivity start(int caller) {
        Intent intent = new Intent().putExtra(PermissionActivity.EXTRA_CALLER_CODE, caller).putExtra(PermissionActivity.EXTRA_PERMISSION_TYPE, 1);
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    private static void assertAnswers(PermissionActivity activity, int code) {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        // The result is sent back with the request's own code, so the activity matches it to its
        // request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(code, shadowOf(activity).getResultCode());
        assertEquals(code, shadowOf(activity).getResultIntent().getIntExtra(PermissionActivity.EXTRA_CALLER_CODE, 0));
        assertTrue(activity.isFinishing());
    }
}
