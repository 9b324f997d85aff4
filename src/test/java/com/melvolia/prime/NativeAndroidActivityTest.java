/*
 * Robolectric tests of the storage-permission flow that NativeAndroidActivity runs on launch.
 * Without WRITE_EXTERNAL_STORAGE an explanation dialog shows, and confirming it requests the
 * permission with code 100. The answer to that request, together with what the rationale check
 * returns, then leads to the explanation again, to a "Permission Required" dialog whose buttons
 * open the app's Settings page or quit, or to the dialogs closing once the permission is held.
 * Each helper that clicks a button or hands in an answer then idles the main looper, so work the
 * activity posts runs before the test asserts.
 */
package com.melvolia.prime;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeAndroidActivityTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private ActivityController<NativeAndroidActivity> controller;
    private NativeAndroidActivity activity;

    @Before
    public void start() {
        // Cleared so no NativeUtil singleton from an earlier test carries into this one.
        NativeUtil.instance = null;
        // setup() drives the activity through create, start and resume, so the first dialog is
        // already showing when a test begins.
        controller = Robolectric.buildActivity(NativeAndroidActivity.class).setup();
        activity = controller.get();
    }

    private static AlertDialog latestDialog() {
        // The newest AlertDialog created, whether showing or not; comparing it by identity tells
        // whether the activity built a new dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without idling, anything the click posted to the main thread, such as the permission
        // request, would not have run yet.
        shadowOf(getMainLooper()).idle();
    }

    private void answer(int result) {
        // 100 is the code the activity requests with, as the first test checks; other codes are
        // ignored.
        activity.onRequestPermissionsResult(100, new String[]{STORAGE}, new int[]{result});
        shadowOf(getMainLooper()).idle();
    }

    private void rationaleOnOffer(boolean offered) {
        // Sets what shouldShowRequestPermissionRationale answers: a denial with true reads as an
        // ordinary refusal, and a denial with false as "never ask again".
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, offered);
    }

    @Test
    public void confirmRequestsStorageAndGrantLetsTheNextReturnCloseDialogs() {
        AlertDialog info = latestDialog();
        assertTrue(info.isShowing());
        assertEquals("External Storage Permission", shadowOf(info).getTitle());

        click(info, DialogInterface.BUTTON_POSITIVE);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);

        // Denied once: the explanation comes back while the request flag stays set.
        rationaleOnOffer(true);
        answer(PERMISSION_DENIED);
        AlertDialog again = latestDialog();
        assertNotSame(info, again);
        assertTrue(again.isShowing());

        // The permission is granted in the package manager as well as in the answer, because pause
        // and resume check again; that check dismisses the dialog without making a new one, so the
        // latest dialog is still the same object.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        answer(PERMISSION_GRANTED);
        controller.pause().resume();
        assertFalse(again.isShowing());
        assertSame(again, latestDialog());
    }

    @Test
    public void neverAskAgainOffersSettingsOnTheAppsDetailsPage() {
        // Confirm the explanation, then deny with no rationale on offer, which the activity treats
        // as "never ask again".
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        rationaleOnOffer(false);
        answer(PERMISSION_DENIED);

        AlertDialog required = latestDialog();
        assertEquals("Permission Required", shadowOf(required).getTitle());
        assertEquals("Quit", required.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        click(required, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The details page is chosen by a package URI, package:com.cydero.startrek, built with
        // Uri.fromParts.
        assertEquals(Uri.fromParts("package", "com.cydero.startrek", null), settings.getData());

        // Back from Settings still without the permission: asked again through the same dialog.
        controller.pause().resume();
        assertEquals("Permission Required", shadowOf(latestDialog()).getTitle());
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void resultsForOtherRequestCodesAreIgnored() {
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        rationaleOnOffer(true);
        AlertDialog last = latestDialog();
        // Code 7 isn't the activity's request code, so this denial must leave the dialogs as they
        // are.
        activity.onRequestPermissionsResult(7, new String[]{STORAGE}, new int[]{PERMISSION_DENIED});
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        // Only the empty answer to code 100 counts, as a denial: one new dialog.
        assertNotSame(last, latestDialog());
        // With the rationale on offer, the denial brings back the explanation rather than
        // "Permission Required".
        assertEquals("External Storage Permission", shadowOf(latestDialog()).getTitle());
    }

    @Test
    public void grantedStorageShowsNoDialog() {
        // Forgets the dialog shown by the activity from start(), so a null below means the newly
        // built activity showed none.
        ShadowAlertDialog.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Robolectric.buildActivity(NativeAndroidActivity.class).setup();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void textsFollowTheSystemLanguage() {
        // Each row holds a resource qualifier, the expected explanation title and the expected
        // "Permission Required" title.
        String[][] expected = {
                {"fr", "Permission de stockage externe", "Permission nécessaire"},
                {"ja", "外部ストレージのアクセス許可", "アクセス許可"},
                {"zh-rTW", "外部存儲許可", "需要權限許可"},
                {"zh-rCN", "外部存储权限", "需要权限"},
        };
        for (String[] language : expected) {
            // Qualifiers apply to activities built afterwards, which is why a fresh activity is
            // built each round.
            RuntimeEnvironment.setQualifiers(language[0]);
            // A denial recorded in an earlier language would skip the explanation.
            rationaleOnOffer(true);
            activity = Robolectric.buildActivity(NativeAndroidActivity.class).setup().get();
            // The qualifier is the assertion message, so a failure names the language.
            assertEquals(language[0], language[1], shadowOf(latestDialog()).getTitle());

            click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            rationaleOnOffer(false);
            // Denying with no rationale on offer brings up the second dialog, whose title is
            // checked in the same language.
            answer(PERMISSION_DENIED);
            assertEquals(language[0], language[2], shadowOf(latestDialog()).getTitle());
        }
    }
}
