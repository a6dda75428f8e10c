/*
 * Drives going live from a course, end to end. The LiveStream plugin starts LiveActivity. The Live
 * button creates a YouTube broadcast and stream, starts publishing and registers the live with the
 * school server. Back and the confirm dialog end the broadcast and switch the school record off.
 * LiveApiServer stands in for both servers. Its accepted token, streamingEnabled and schoolDown
 * fields steer the failure cases, and its broadcasts, streams and lives maps expose what the
 * activity created.
 */
package tw.net.renneno.hongu.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import livestub.LiveApiServer;
import tw.edu.zalraria.elearning.R;
import tw.net.renneno.hongu.general.plugins.liveStream.yasea.SrsCameraView;

/**
 * Going live from a course: the page starts LiveActivity, which streams to YouTube and registers
 * the live with the school's server (both replaced by LiveApiServer).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    /**
     * The token LiveApiServer is built with in the success tests; the refused-token test builds
     * the server with another one.
     */
    private static final String TOKEN = "ya29.course-token";

    /**
     * The fields that LiveStream.startLive passes on; the ticket is derived from the id so the
     * school record can be traced to its course.
     */
    private static JSONObject course(String id, String title) throws Exception {
        return new JSONObject().put("access_token", TOKEN).put("userTicket", "ticket-" + id)
                .put("courseId", id).put("courseTitle", title).put("device_type", "android");
    }

    /** The page's startLive with the course; the activity LiveStream starts, built from its intent. */
    private static LiveActivity startLive(HonguApp app, JSONObject course) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), app.call("LiveStream", "startLive", course).getStatus());
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), intent.getComponent().getClassName());
        // The extra holds the whole args array as JSON text, so the course is its first element.
        assertEquals(course.toString(), new JSONArray(intent.getStringExtra("youtubeData")).getJSONObject(0).toString());
        // The activity is built from the started intent, as Android would, rather than from a new
        // one.
        return Robolectric.buildActivity(LiveActivity.class, intent).setup().get();
    }

    @Test
    public void startLiveShowsThePreviewOfThatCourse() throws Exception {
        HonguApp app = new HonguApp();
        // Starting a first course before the checked one shows each start gives an activity built
        // from its own intent.
        startLive(app, course("101", "Algebra"));
        LiveActivity live = startLive(app, course("202", "Chemistry"));

        View preview = live.findViewById(R.id.cameraView);
        assertTrue(preview instanceof SrsCameraView);
        assertTrue(preview.isShown());
        // The live label stays hidden until the broadcast is actually live, and the screen is
        // locked to landscape.
        assertEquals(View.GONE, live.findViewById(R.id.liveLabel).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());
    }

    @Test
    public void goLiveThenStop() throws Exception {
        LiveApiServer server = new LiveApiServer(TOKEN);
        try {
            // Requests to the Google API host and the school host are answered by this server.
            server.routeHere("www.googleapis.com", "wmapp2.example");
            // The quotes in the title check that it reaches the broadcast snippet unchanged
            // through JSON.
            final LiveActivity live = startLive(new HonguApp(), course("303", "Physics \"live\""));

            live.findViewById(R.id.liveButton).performClick();
            HonguApp.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return live.findViewById(R.id.liveLabel).getVisibility() == View.VISIBLE;
                }
            });
            // Only one course goes live in this test, so the first broadcast, stream and school
            // record are the ones it created.
            JSONObject broadcast = server.broadcasts.values().iterator().next();
            JSONObject stream = server.streams.values().iterator().next();
            assertEquals("Physics \"live\"", broadcast.getJSONObject("snippet").getString("title"));
            assertEquals(stream.getString("id"), broadcast.getJSONObject("contentDetails").getString("boundStreamId"));
            // The publish url joins YouTube's ingestion base with the stream's ingestion name; the
            // publisher's log must show it as the target.
            String rtmpUrl = "rtmp://a.rtmp.youtube.com/live2/" + stream.getJSONObject("cdn").getJSONObject("ingestionInfo").getString("streamName");
            assertTrue(ShadowLog.getLogsForTag("SrsPublisher").toString().contains("to " + rtmpUrl));
            JSONObject school = server.lives.values().iterator().next();
            assertEquals("set", school.getString("act"));
            assertEquals("303", school.getString("course_id"));
            assertEquals("ticket-303", school.getString("ticket"));
            // The school is told the embed url of the broadcast id, not the stream's.
            assertEquals("https://www.youtube.com/embed/" + broadcast.getString("id"), school.getString("url"));
            assertEquals("on", school.getString("status"));

            // true means the activity consumed Back and showed its confirm dialog instead of
            // leaving at once.
            assertTrue(live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            confirmLeaving(live);
            // After leaving, the broadcast is complete and unbound, the school record is off, and
            // the stream has been deleted.
            assertEquals("complete", broadcast.getJSONObject("status").getString("lifeCycleStatus"));
            assertFalse(broadcast.getJSONObject("contentDetails").has("boundStreamId"));
            assertEquals("off", school.getString("status"));
            assertTrue(server.streams.isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusedTokenAsksGoogleSignInAgain() throws Exception {
        // The server accepts a different token, so the course's token is refused, and the activity
        // must report the Google API failure in its log and create no broadcast.
        LiveApiServer server = new LiveApiServer("ya29.another-token");
        try {
            server.routeHere("www.googleapis.com", "wmapp2.example");
            LiveActivity live = startLive(new HonguApp(), course("505", "Biology"));
            live.findViewById(R.id.liveButton).performClick();
            HonguApp.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowLog.getLogsForTag("Live").toString().contains("Unresolvable failure in connecting to Google APIs");
                }
            });
            assertTrue(server.broadcasts.isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusedLiveEndsThePreparing() throws Exception {
        LiveApiServer server = new LiveApiServer(TOKEN);
        try {
            server.routeHere("www.googleapis.com", "wmapp2.example");
            // The first press runs against disabled streaming and expects an alert with that
            // title; the second has streaming back but the school server down.
            server.streamingEnabled = false;
            pressLive("606");
            assertEquals("Google帳號異常", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            server.streamingEnabled = true;
            server.schoolDown = true;
            LiveActivity live = pressLive("707");
            // After a refusal the back button shows again and the live label stays hidden, so the
            // activity is back in its not-live state.
            assertEquals(View.VISIBLE, live.findViewById(R.id.liveBackButton).getVisibility());
            assertEquals(View.GONE, live.findViewById(R.id.liveLabel).getVisibility());
        } finally {
            server.stop();
        }
    }

    /** Live pressed on a new course; waits until the preparing dialog is gone. */
    private static LiveActivity pressLive(String id) throws Exception {
        final LiveActivity live = startLive(new HonguApp(), course(id, "Art"));
        live.findViewById(R.id.liveButton).performClick();
        HonguApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // statusMask is the activity's preparing dialog; polling until it closes covers
                // both success and refusal.
                return !live.statusMask.isShowing();
            }
        });
        return live;
    }

    @Test
    public void backBeforeGoingLiveAsksThenLeaves() throws Exception {
        LiveActivity live = startLive(new HonguApp(), course("404", "History"));
        live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back alone must not finish the activity before going live; only the dialog's confirm
        // button does.
        assertFalse(live.isFinishing());
        confirmLeaving(live);
    }

    /** The confirm button of the dialog that Back showed; the activity then finishes. */
    private static void confirmLeaving(final LiveActivity live) throws Exception {
        // The latest alert dialog is the one Back just showed, so it must still be open here.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HonguApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return live.isFinishing();
            }
        });
    }
}
