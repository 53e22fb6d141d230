/*
 * Drives Platform's photo flow and its Zendesk calls under Robolectric, then checks which
 * activities they start and which messages reach the game. setUp clears the Support state and any
 * callback and starts the host. It then drains every intent the start itself launched, so the
 * shadow's next-started queues hold only what a test's own calls open. Results go back through
 * answer, which hands the original intent to receiveResult and runs the looper. That lets the
 * reacting code post its next launch or message before the test checks.
 */
package com.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;
import zendesk.support.RequestStatus;
import zendesk.support.Support;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestActivity;
import zendesk.support.requestlist.RequestListActivity;

/** Jobs 3 and 4: photo (camera or album, crop, result to the game) and Zendesk. */
@RunWith(RobolectricTestRunner.class)
public class PhotoZendeskTest {
    /**
     * A ticket config passed to the help-centre and ticket calls. No assertion reads its fields,
     * so only its being a well-formed JSON object matters here.
     */
    private static final String TICKET = "{\"subject\":\"Help\",\"zendesk-tags\":[\"android\",\"v1\"]}";
    private MainUnityActivity activity;

    @Before
    public void setUp() {
        // A callback or Support requests left from an earlier test would change counts such as
        // seen.size() in the album test.
        Support.reset();
        Platform.RemoveCallback();
        activity = Host.start().get();
        // Lets work queued by the start post its launches before the drain below.
        Host.runFor(10);
        // The loop has an empty body on purpose: each call pops one intent, so it spins until both
        // queues are empty.
        while (shadowOf(activity).getNextStartedActivity() != null
                || shadowOf(activity).getNextStartedActivityForResult() != null) {
        }
        UnityPlayer.clearSentMessages();
    }

    @After
    public void tearDown() {
        // Drops the lambda that captured a test's list, so the next test starts without a
        // callback.
        Platform.RemoveCallback();
    }

    /**
     * Runs the looper first because launches may be posted from a handler; returns null when
     * nothing was started for a result.
     */
    private ShadowActivity.IntentForResult nextForResult() {
        Host.runFor(10);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Registers an activity that resolves the CROP action for image data. Without it the crop step
     * finds no handler, a case the album test checks.
     */
    private void addCropApp() throws Exception {
        ComponentName crop = new ComponentName("com.example.crop", "com.example.crop.CropActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(crop);
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        // Implicit intents resolve only against filters with CATEGORY_DEFAULT, so the filter needs
        // it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(crop, filter);
    }

    private void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        Host.runFor(10);
    }

    @Test
    public void cameraPictureIsCroppedAndSentToTheGame() throws Exception {
        addCropApp();
        // Argument 1 asks for the camera; the album test uses 0.
        Platform.TakePhoto(1);
        ShadowActivity.IntentForResult camera = nextForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture target is a content Uri from the app's FileProvider, and the file behind it
        // already exists in the image cache before the camera answers.
        assertEquals("com.sdk.platform.fileprovider", output.getAuthority());
        File photo = new File(Platform.getImageCachePath(), "output_image.jpg");
        assertTrue(photo.isFile());
        assertTrue(output.toString(), output.getPath().endsWith("/output_image.jpg"));

        answer(camera, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = nextForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop is asked to work on the same Uri the camera wrote to.
        assertEquals(output, crop.intent.getData());
        answer(crop, Activity.RESULT_OK, null);
        // Messages read status, "--", payload: 0 and the file's absolute path on success.
        assertEquals("0--" + photo.getAbsolutePath(), Host.awaitMessage("notifyPhotoUri"));
    }

    @Test
    public void albumErrorsNoCropAppAndTheCallback() throws Exception {
        List<String> seen = new ArrayList<>();
        // Records requestCode:resultCode for every activity result Platform receives.
        Platform.SetCallBack((request, ret, intent) -> seen.add(request + ":" + ret));

        Platform.TakePhoto(0);
        ShadowActivity.IntentForResult album = nextForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        assertEquals("image/*", album.intent.getType());
        answer(album, Activity.RESULT_CANCELED, null);
        // A cancelled pick (RESULT_CANCELED is 0) gives status 1 with the result code in the text.
        assertEquals("1--ErrorActivityResult:0", Host.awaitMessage("notifyPhotoUri"));
        assertEquals(List.of(album.requestCode + ":0"), seen);

        // No crop app answers: the picture is not cropped and nothing reaches the game.
        UnityPlayer.clearSentMessages();
        Platform.TakePhoto(0);
        album = nextForResult();
        answer(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        // With no crop handler, no further activity starts and no message is sent.
        assertNull(nextForResult());
        assertTrue(UnityPlayer.getSentMessages().isEmpty());

        addCropApp();
        Platform.TakePhoto(0);
        album = nextForResult();
        Uri picked = Uri.parse("content://media/external/images/2");
        answer(album, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, nextForResult().intent.getData());
        // Three album answers so far (cancel, uncropped pick, cropped pick); each reached the
        // callback whatever followed.
        assertEquals(3, seen.size());
    }

    @Test
    public void zendeskInitHelpCenterTicketAndUpdates() {
        Platform.InitialZendesk("{\"userId\":\"u1\",\"userName\":\"Hero\",\"appId\":\"app\","
                + "\"clientId\":\"client\",\"zendeskUrl\":\"https://help.example.com\"}");
        assertTrue(Support.INSTANCE.isInitialized());
        assertEquals("https://help.example.com", Zendesk.INSTANCE.getUrl());
        assertEquals("app", Zendesk.INSTANCE.getAppId());
        assertEquals("client", Zendesk.INSTANCE.getClientId());
        // userId becomes the name identifier of an anonymous identity; userName is not checked.
        assertEquals("u1", ((AnonymousIdentity) Zendesk.INSTANCE.getIdentity()).getNameIdentifier());

        Platform.ShowZendeskHelpCenter(TICKET);
        assertEquals(HelpCenterActivity.class.getName(), nextStarted().getComponent().getClassName());

        Platform.OnCheckZendeskUpdate();
        // The count reported is the number of requests with updates, not their sum: r1 with 2 and
        // r3 with 1 give "2", not "3".
        assertEquals("0", Host.awaitMessage("notifyZendeskResponseCount"));
        UnityPlayer.clearSentMessages();
        Support.setRequestUpdates("r1", 2);
        Support.setRequestUpdates("r3", 1);
        Platform.OnCheckZendeskUpdate();
        assertEquals("2", Host.awaitMessage("notifyZendeskResponseCount"));
    }

    @Test
    public void zendeskTicketOpensTheNewestUnsolvedElseTheList() {
        Platform.ShowZendeskTicket(TICKET);
        // Before InitialZendesk, a ticket request opens the request list.
        assertEquals(RequestListActivity.class.getName(), nextStarted().getComponent().getClassName());

        Platform.InitialZendesk("{\"userId\":\"u1\",\"appId\":\"a\",\"clientId\":\"c\",\"zendeskUrl\":\"https://h\"}");
        Support.addRequest("r1", RequestStatus.Solved);
        Platform.ShowZendeskTicket(TICKET);
        // A solved request alone is not reopened, so the list shows again.
        assertEquals(RequestListActivity.class.getName(), nextStarted().getComponent().getClassName());

        Support.addRequest("r2", RequestStatus.Open);
        Support.addRequest("r3", RequestStatus.Pending);
        Support.addRequest("r4", RequestStatus.Closed);
        Platform.ShowZendeskTicket(TICKET);
        Intent ticket = nextStarted();
        assertEquals(RequestActivity.class.getName(), ticket.getComponent().getClassName());
        // Of r1 Solved, r2 Open, r3 Pending and r4 Closed, the last added request that is open or
        // pending wins: r3.
        assertEquals("r3", ticket.getStringExtra(RequestActivity.EXTRA_REQUEST_ID));

        Support.reset();
        // Unparseable config and ticket text leave the SDK uninitialized and start no activity.
        Platform.InitialZendesk("{bad json");
        Platform.ShowZendeskTicket("[not an object");
        assertFalse(Zendesk.INSTANCE.isInitialized());
        assertNull(nextStarted());
    }

    /**
     * Runs the looper, then pops the next plain start, or null if none.
     */
    private Intent nextStarted() {
        Host.runFor(10);
        return shadowOf(activity).getNextStartedActivity();
    }
}
