/*
 * Runs a live broadcast to YouTube from the device camera. A tap on the live button starts a chain
 * of YouTube Data API calls: create a broadcast, create an RTMP stream, bind the two, then hand
 * the ingestion URL to an SrsPublisher and poll until the broadcast reports live, at which point
 * the course server receives the embed URL. youtubeApi dispatches every API step and each step
 * calls the next itself. The steps share broadcastsId, streamId, Url and access_token, which
 * earlier steps fill in for later ones. In most steps a 401 answer rebuilds a Google sign-in
 * client, fetches a fresh token through AccountManager and replays the failed step. Ending runs
 * the reverse chain: transition to complete, unbind, mark the course record off, delete the
 * stream, then finish the activity.
 */
package tw.net.renneno.hongu.general;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.edu.zalraria.elearning.R;
import tw.net.renneno.hongu.general.plugins.liveStream.yasea.SrsCameraView;
import tw.net.renneno.hongu.general.plugins.liveStream.yasea.SrsEncodeHandler;
import tw.net.renneno.hongu.general.plugins.liveStream.yasea.SrsPublisher;
import tw.net.renneno.hongu.general.plugins.liveStream.yasea.SrsRecordHandler;
import tw.net.renneno.hongu.general.plugins.liveStream.yasea.github.faucamp.simplertmp.RtmpHandler;

/**
 * Implements the RTMP, record and encode listener interfaces so the publisher's handlers can
 * report back here, and the connection-failed listener for the Google client that
 * buildGoogleApiClient creates.
 */
public class LiveActivity extends AppCompatActivity
        implements View.OnClickListener,
        RtmpHandler.RtmpListener,
        SrsRecordHandler.SrsRecordListener,
        SrsEncodeHandler.SrsEncodeListener,
        GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Created in onCreate with encode and RTMP handlers that point back at this activity;
     * startPublish needs Url to already hold the ingestion address set by the stream-insert step.
     */
    private SrsPublisher mPublisher;
    /**
     * Preview and output both use 1280x720, which matches the 720P cdn format requested when the
     * stream is created.
     */
    private int VIDEO_WIDTH = 1280;
    private int VIDEO_HEIGHT = 720;
    private SrsCameraView mCameraView;
    private final String TAG = "Live";
    /**
     * liveBackButton doubles as the stop button once readyStart restyles it, and liveLabel only
     * becomes visible after the broadcast reports live.
     */
    private Button liveButton, liveBackButton, cameraSwitch, liveLabel;

    /**
     * Replaced in the LIVESTREAMS_INSERT step by the RTMP ingestion base plus the stream name
     * YouTube returns, before readyStart publishes to it.
     */
    private String Url = "rtmp://a.rtmp.youtube.com/live2/YOUR_STREAM_KEY"; //儲存rtmp url
    private GoogleApiClient mGoogleApiClient; //宣告GoogleApiClient物件
    /**
     * Parsed from the youtubeData intent extra; only its first object is read, for the token,
     * ticket, course id, course title and device type.
     */
    private JSONArray youtubeData = new JSONArray();

    /**
     * Sent as a query parameter on every YouTube call; refreshYoutubeToken overwrites it, and the
     * new value can be null or "Error" when sign-in fails.
     */
    private String access_token = "";
    private String userTicket = "";
    private String courseId = "";
    private String courseTitle = "";
    private String device_type = "";
    private String refresh_token = "";
    private String id_token = "";
    private String rtmpUrl = "";
    /**
     * Ids returned by the broadcast and stream inserts; the bind, status, transition and delete
     * steps build their URLs from them, so those steps need both inserts to have succeeded first.
     */
    private String broadcastsId= "";
    private String streamId = "";
    /**
     * Returned by the course server on LIVE_SET and sent back on LIVE_MOD to switch that same
     * record off.
     */
    private String liveId = "";
    private String courseTime = "";
    /**
     * Stage marker: "youtubeApiStart" after the tap, "readyStart" once the bind succeeds, and the
     * bind step also returns it.
     */
    private String liveSequence = "";

    /**
     * Holds the worker most recently started by the broadcast-insert or transition-finish step;
     * refreshYoutubeToken interrupts and clears it before replaying a step.
     */
    private Thread youtubeThread;

    /**
     * These sizes are in dp and are multiplied by display density wherever they are applied; the
     * iphone branch in onCreate lowers each of them.
     */
    private int circleButton = 96; //直播按鈕大小
    private int backButton = 48; //返回按鈕大小
    private int liveLabelWidth = 128; //LIVE標籤width
    private int liveLabelHeigth = 48; //LIVE標籤height
    private int switchButton = 64; //鏡頭翻轉按鈕大小
    /**
     * liveAPI appends /xmlapi/index.php and the user's ticket to this base for every course-server
     * request.
     */
    private String serviceUrl = "http://wmapp2.example"; //伺服器位置

    public AlertDialog.Builder builder;
    /**
     * statusMask covers setup, from the live tap until startStream or a setup step's error branch
     * dismisses it; stopMask covers teardown until the stream delete succeeds.
     */
    public ProgressDialog statusMask, stopMask;

    /**
     * Actions for liveAPI: set registers the broadcast with the course server, mod switches that
     * record off.
     */
    private String LIVE_SET = "set";
    private String LIVE_MOD = "mod";

    /**
     * Becomes "live" in readyStart; leaveLive uses it to choose between ending the stream and
     * simply leaving.
     */
    private String status = "";
    /**
     * Set to "complete" when the user confirms the stop, then sent as the target state in the
     * transition request.
     */
    private String broadcastStatus = "";

    /**
     * Keys for the youtubeApi switch; each one selects a single YouTube Data API call.
     */
    private final String STREAM_STATUS = "stream_status";
    private final String VIDEO_STATUS = "video_status";
    private final String LIVESTREAMS_INSERT = "liveStreams_insert";
    private final String LIVESTREAMS_DELETE = "liveStreams_delete";
    private final String LIVEBROADCAST_INSERT = "liveBroadcast_insert";
    private final String LIVEBROADCAST_DELETE = "liveBroadcast_delete";
    private final String LIVEBROADCASTS_BIND = "liveBroadcasts_bind";
    private final String LIVE_TRANSITION = "live_transition";
    private final String LIVE_TRANSITION_FINISH = "live_transition_finish";
    private final String LIVEBROADCASTS_UNBIND = "liveBroadcasts_unbind";

    //Authentication Request Parameter Define
    private static final String FIELD_ACCESS_TOKEN = "accessToken";
    /**
     * verifyToken reads expires_in from the tokeninfo answer and stores the absolute expiry, in
     * epoch seconds, under expires.
     */
    private static final String FIELD_TOKEN_EXPIRES_IN = "expires_in";
    private static final String FIELD_TOKEN_EXPIRES = "expires";
    /**
     * The raw token is appended straight to this tokeninfo endpoint by verifyToken.
     */
    private static final String VERIFY_TOKEN_URL = "https://www.googleapis.com/oauth2/v1/tokeninfo?access_token=";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the camera preview or stream runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_view);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //設定橫向顯示

        liveButton = findViewById(R.id.liveButton);
        liveButton.setOnClickListener(this);

        liveBackButton = findViewById(R.id.liveBackButton);
        liveBackButton.setOnClickListener(this);

        cameraSwitch = findViewById(R.id.cameraSwitch);
        cameraSwitch.setOnClickListener(this);

        liveLabel = findViewById(R.id.liveLabel);

        try {
            // If the extra is not valid JSON or lacks a key, the JSONException is only printed and
            // every field not yet read stays empty; an empty device_type keeps the default sizes.
            youtubeData = new JSONArray(getIntent().getStringExtra("youtubeData"));
            access_token = youtubeData.getJSONObject(0).get("access_token").toString();
            userTicket = youtubeData.getJSONObject(0).get("userTicket").toString();
            courseId = youtubeData.getJSONObject(0).get("courseId").toString();
            courseTitle = youtubeData.getJSONObject(0).get("courseTitle").toString();
            device_type = youtubeData.getJSONObject(0).get("device_type").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // For an iphone device type the controls shrink. Sizes are scaled by density but margins
        // are passed as raw pixels. At density 2.0 the live button becomes 64*2 = 128 px square,
        // the back button 72 px, the switch 96 px, and the switch's start margin (64-48)/2*2.0 =
        // 16 px, half the size difference. The subtraction and halving are done in int before
        // scaling, so an odd difference would lose its half.
        if(device_type.equals("iphone")){
            float scale = getResources().getDisplayMetrics().density;
            circleButton = 64;
            backButton = 36;
            liveLabelWidth = 96;
            liveLabelHeigth = 36;
            switchButton = 48;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) liveButton.getLayoutParams();
            params.setMargins(0, 0, 16, 0);
            params.width = (int) (circleButton * scale);
            params.height = (int) (circleButton * scale);
            liveButton.setLayoutParams(params);

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) liveBackButton.getLayoutParams();
            params2.setMargins(20, 32, 0, 0);
            params2.width = (int)(backButton*scale);
            params2.height = (int)(backButton*scale);
            liveBackButton.setLayoutParams(params2);

            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) cameraSwitch.getLayoutParams();
            params3.width = (int) (switchButton*scale);
            params3.height = (int) (switchButton*scale);
            params3.setMarginStart((int)((circleButton - switchButton) / 2 * scale));
            cameraSwitch.setLayoutParams(params3);

            RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) liveLabel.getLayoutParams();
            params4.setMargins(20, 32, 0, 0);
            params4.width = (int)(liveLabelWidth*scale);
            params4.height = (int)(liveLabelHeigth*scale);
            liveLabel.setLayoutParams(params4);
        }

        // SRS initialization
        mPublisher = new SrsPublisher(findViewById(R.id.cameraView));
        // Encode and RTMP events from the publisher are delivered to this activity's listener
        // methods below.
        mPublisher.setEncodeHandler(new SrsEncodeHandler(this));
        mPublisher.setRtmpHandler(new RtmpHandler(this));
        mPublisher.setPreviewResolution(VIDEO_WIDTH, VIDEO_HEIGHT);
        mPublisher.setOutputResolution(VIDEO_WIDTH, VIDEO_HEIGHT);
        mPublisher.startCamera();
    }

    /**
     * The back button leaves the screen, or stops the stream while live; the live button starts
     * the setup chain.
     */
    public void onClick(View view) {
        if (view == liveBackButton) {
            leaveLive(); //離開LiveActivity
        } else if (view == liveButton) {
            // Resets status so leaveLive treats the activity as not live until readyStart runs
            // again.
            status = "";
            liveSequence = "youtubeApiStart";
            // The non-cancelable dialog blocks input while the chain runs; later steps change its
            // message through changeDialogStatus and dismiss it on success or on an error answer.
            statusMask = new ProgressDialog(LiveActivity.this);
            statusMask.setTitle("請稍後...");
            statusMask.setMessage("直播準備中...");
            statusMask.setCancelable(false);
            statusMask.show();
            try {
                // Returns at once, because this step only starts the YoutubeAPI worker thread,
                // which then runs the rest of the chain.
                youtubeApi(LIVEBROADCAST_INSERT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called on the YoutubeAPI worker after a successful bind. It starts pushing to Url, schedules
     * startStream one second later on a Timer thread, and switches the view to live mode. The view
     * changes go through runOnUiThread because this method does not run on the main thread.
     */
    public void readyStart(){
        mPublisher.startPublish(Url); //直播推流
        mPublisher.startCamera(); //開啟鏡頭

        // startStream blocks the Timer thread with its polling loop until the broadcast is live or
        // an error ends the wait, so it does not hold up the worker that called readyStart.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                startStream();
            }
        }, 1000);
        // Set before polling finishes, so from here a back press goes to stopStream and its
        // end-stream chain.
        status = "live";
        runOnUiThread(new Runnable() { //直播中view調整
            @Override
            public void run() {
                // All three controls are hidden while waiting; startStream later shows the stop
                // button and the LIVE label, and cameraSwitch stays hidden.
                liveButton.setVisibility(View.GONE);
                liveBackButton.setVisibility(View.GONE);
                cameraSwitch.setVisibility(View.GONE);
                float scale = getResources().getDisplayMetrics().density;

                // The back button is reused as the stop control, with the stop icon, no text and
                // the live button's size, placed on the right edge and centred vertically.
                liveBackButton.setBackground(getResources().getDrawable(R.drawable.ic_live_stop));
                liveBackButton.setText("");
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) liveBackButton.getLayoutParams();
                // -1 is RelativeLayout.TRUE, so the button is centred in the parent before the
                // right-edge rule pins it to that side.
                params2.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params2.setMargins(0, 0, 10, 0);
                params2.width = (int)(circleButton*scale);
                params2.height = (int)(circleButton*scale);
                liveBackButton.setLayoutParams(params2);

                RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) cameraSwitch.getLayoutParams();
                // Aligns the switch with the stop button's start and offsets it by half the size
                // difference, as onCreate does.
                params3.addRule(RelativeLayout.ALIGN_START, R.id.liveBackButton);
                params3.setMarginStart((int) ((circleButton - switchButton) / 2 * scale));
                cameraSwitch.setLayoutParams(params3);
            }
        });
    }

    /**
     * Back is consumed here so it goes through the same confirmation as the on-screen back button
     * instead of closing the activity directly.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            leaveLive();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * While live, leaving requires ending the stream through stopStream; otherwise a confirmation
     * closes the activity on OK and does nothing on cancel.
     */
    public void leaveLive(){
        if (status.equals("live")) {
            stopStream();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(LiveActivity.this);
            builder.setTitle("您即將離開直播功能").setMessage("點選確定後，將會離開直播畫面。")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new Thread(){
                                @Override
                                public void run(){
                                    finish();
                                }
                            }.start();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.create();
            builder.show();
        }
    }

    /**
     * The confirmation is shown through runOnUiThread so it can be raised from any thread. On OK a
     * second non-cancelable dialog appears, publishing stops and the teardown chain starts;
     * stopMask is dismissed only when the final stream delete returns 204.
     */
    public void stopStream(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(LiveActivity.this);
        builder.setTitle("您即將結束直播").setMessage("點選確定後，直播將會結束。")
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopMask = new ProgressDialog(LiveActivity.this);
                        // Must be set before youtubeApi builds the transition URL, which sends it
                        // as broadcastStatus.
                        broadcastStatus = "complete";
                        stopMask.setTitle("請稍後...");
                        stopMask.setMessage("處理中...");
                        stopMask.setCancelable(false);
                        stopMask.show();

                        try {
                            // Publishing stops before the transition request, so no more stream
                            // data is being sent when the broadcast moves to complete.
                            mPublisher.stopPublish(); //停止直播
                            youtubeApi(LIVE_TRANSITION_FINISH);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create();
                builder.show();
            }
        });
    }

    /**
     * Polls the broadcast's lifeCycleStatus once a second on the Timer thread until it reads
     * "live". It then registers the broadcast with the course server, dismisses the setup dialog
     * and shows the stop button and LIVE label, ending the loop with the sentinel "liveStart". For
     * example, polls answering "ready", "liveStarting", "live" take three sleeps, and the fourth
     * pass handles "live". An interrupt during the sleep is printed and polling continues.
     */
    public void startStream(){
        String getStreamStatus = "";
        changeDialogStatus("直播即將開始...");
        while(!getStreamStatus.equals("liveStart")) {
            try {
                if (getStreamStatus.equals("live")) {
                    // If the course server's answer is not JSON, the JSONException goes to the
                    // catch below, which shows the stop button but leaves liveLabel hidden.
                    liveAPI(LIVE_SET);
                    statusMask.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            liveBackButton.setVisibility(View.VISIBLE);
                            liveLabel.setVisibility(View.VISIBLE);
                        }
                    });
                    getStreamStatus = "liveStart";
                } else {
                    Thread.sleep(1000);
                    getStreamStatus = youtubeApi(VIDEO_STATUS);
                }
            } catch (JSONException e) { // an error answer ends the wait; the stop button is shown
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusMask.dismiss();
                        liveBackButton.setVisibility(View.VISIBLE);
                    }
                });
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs one YouTube Data API step chosen by action and, on success, usually calls the next step
     * itself, so one call from onClick or stopStream drives a whole chain. Only the
     * broadcast-insert and transition-finish steps start a new thread; every other step runs on
     * the caller's thread and blocks on its request. It returns "readyStart" from a successful
     * bind, the lifeCycleStatus or streamStatus from the two status steps, and an empty string
     * from every other path. youtubeRequest reports the HTTP code as a string, which is why it is
     * compared with equals against "200".
     */
    public String youtubeApi(final String action) throws JSONException {
        String targetURL = "";
        String result = "";

        switch (action) {
            case LIVEBROADCAST_INSERT: //建立直播影片
                targetURL = "https://www.googleapis.com/youtube/v3/liveBroadcasts?access_token="+access_token+"&part=id,snippet,contentDetails,status";
                // The pattern writes a literal Z, which is only a correct UTC suffix because the
                // formatter's zone is set to UTC first; the result becomes scheduledStartTime, so
                // the broadcast is scheduled for now.
                TimeZone tz = TimeZone.getTimeZone("UTC");
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                df.setTimeZone(tz);
                courseTime = df.format(new Date());

                // JSONObject.quote escapes the title, so quotes or backslashes in it cannot break
                // the JSON text. With enableAutoStart the broadcast goes live by itself once
                // stream data arrives, and startStream accordingly only polls for that state.
                JSONObject postData = new JSONObject("{ " +
                        "  \"snippet\": {" +
                        "      \"title\": " + JSONObject.quote(courseTitle) + "," +
                        "      \"scheduledStartTime\": \"" + courseTime + "\"" +
                        "  }," +
                        "  \"status\": {" +
                        "      \"privacyStatus\": \"unlisted\"" +
                        "  }," +
                        "  \"contentDetails\": {" +
                        "      \"latencyPreference\": \"low\"," +
                        "      \"enableDvr\": false," +
                        "      \"enableAutoStart\": true" +
                        "  }" +
                        "}");

                final String finalPostData = postData.toString();
                final String insertURL = targetURL;

                // The insert request runs on a named worker; the stream insert, the bind and
                // readyStart that follow all run on this same thread.
                youtubeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String liveBroadcastData = youtubeRequest("POST",finalPostData,insertURL,action);
                        try {
                            JSONObject getLiveBroadcastData = new JSONObject(liveBroadcastData);
                            if (getLiveBroadcastData.get("code").equals("200")) { //直播影片建立成功
                                broadcastsId= getLiveBroadcastData.getJSONObject("data").get("id").toString();
                                youtubeApi(LIVESTREAMS_INSERT);
                            } else if (getLiveBroadcastData.get("code").equals("403")) { //無開通帳號
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        statusMask.dismiss();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(LiveActivity.this);
                                        builder.setTitle("Google帳號異常").setMessage("此帳號尚未開啟串流服務!!")
                                                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                        builder.create();
                                        builder.show();
                                    }
                                });
                            } else if (getLiveBroadcastData.get("code").equals("401")) { //無效的憑證
                                // buildGoogleApiClient replaces any previous client, then
                                // refreshYoutubeToken connects it and, on success, replays this
                                // insert with the new token; later steps handle 401 the same way.
                                buildGoogleApiClient();
                                refreshYoutubeToken(LIVEBROADCAST_INSERT);
                            } else { // any other error
                                statusMask.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                youtubeThread.setName("YoutubeAPI");
                youtubeThread.start();
                break;
            case LIVESTREAMS_INSERT: //建立直播流
                targetURL = "https://www.googleapis.com/youtube/v3/liveStreams?access_token="+access_token+"&part=id,snippet,cdn";

                JSONObject postData2 = new JSONObject("{ " +
                        "  \"snippet\": {" +
                        "      \"title\": " + JSONObject.quote(courseTitle) +
                        "  }," +
                        "  \"cdn\": {" +
                        "      \"format\": \"720P\"," +
                        "      \"ingestionType\": \"rtmp\"" +
                        "  }" +
                        "}");
                // Runs synchronously on the YoutubeAPI worker, so if the answer cannot be parsed
                // the JSONException leaves youtubeApi and is printed by that worker's catch.
                String streamsData = youtubeRequest("POST",postData2.toString(),targetURL,action);
                JSONObject getStreamsData = new JSONObject(streamsData);

                if (getStreamsData.get("code").equals("200")) { //直播流建立成功
                    streamId = getStreamsData.getJSONObject("data").get("id").toString();
                    // The ingestion address is the fixed RTMP base plus the streamName from
                    // cdn.ingestionInfo; readyStart publishes to it after the bind.
                    Url = "rtmp://a.rtmp.youtube.com/live2/" + getStreamsData.getJSONObject("data").getJSONObject("cdn").getJSONObject("ingestionInfo").get("streamName");
                    youtubeApi(LIVEBROADCASTS_BIND);
                } else if (getStreamsData.get("code").equals("401")) { //無效的憑證
                    buildGoogleApiClient();
                    refreshYoutubeToken(LIVESTREAMS_INSERT);
                } else { // any other error
                    statusMask.dismiss();
                }
                break;
            case LIVEBROADCASTS_BIND: //結合直播影片與直播流
                // The bind needs both ids, broadcastsId and streamId, saved by the two insert
                // steps before it.
                targetURL = "https://www.googleapis.com/youtube/v3/liveBroadcasts/bind?access_token="+access_token+"&part=id,snippet&id="+broadcastsId+"&streamId="+streamId;
                String bindData = youtubeRequest("POST","{}",targetURL,action);
                JSONObject getBindData = new JSONObject(bindData);
                if (getBindData.get("code").equals("200")) { //結合直播影片與直播流成功
                    liveSequence = "readyStart";
                    result = liveSequence;
                    readyStart();
                } else if (getBindData.get("code").equals("401")) { //無效的憑證
                    buildGoogleApiClient();
                    refreshYoutubeToken(LIVEBROADCASTS_BIND);
                } else { // any other error
                    statusMask.dismiss();
                }
                break;
            // Runs on its own worker, so stopStream's click handler on the main thread does not
            // wait on network calls. A 200 continues with the unbind, a 401 refreshes and replays,
            // and any other code ends the chain here.
            case LIVE_TRANSITION_FINISH:
                targetURL = "https://www.googleapis.com/youtube/v3/liveBroadcasts/transition?access_token="+access_token+"&part=id,status&id="+broadcastsId+"&broadcastStatus="+broadcastStatus;
                final String finishURL = targetURL;
                youtubeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String finishData = youtubeRequest("POST","{}",finishURL,action);
                        try {
                            JSONObject getFinishData = new JSONObject(finishData);
                            if(getFinishData.get("code").equals("200")){ //結束直播
                                youtubeApi(LIVEBROADCASTS_UNBIND);
                            } else if (getFinishData.get("code").equals("401")) { //無效的憑證
                                buildGoogleApiClient();
                                refreshYoutubeToken(LIVE_TRANSITION_FINISH);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                youtubeThread.setName("YoutubeAPI_finish");
                youtubeThread.start();
                break;
            case LIVEBROADCASTS_UNBIND: //解除連結直播影片與直播流
                // Calling bind with no streamId detaches the stream. The answer is not checked:
                // the course record is switched off and the stream delete follows either way.
                targetURL = "https://www.googleapis.com/youtube/v3/liveBroadcasts/bind?access_token="+access_token+"&part=id,snippet&alt=json&id="+broadcastsId;
                youtubeRequest("POST","{}",targetURL,action);
                liveAPI(LIVE_MOD);
                youtubeApi(LIVESTREAMS_DELETE);
                break;
            case LIVEBROADCAST_DELETE:
                targetURL = "https://www.googleapis.com/youtube/v3/liveBroadcasts?access_token="+access_token+"&id="+broadcastsId;
                // Deletes the broadcast by id; the answer is ignored and no step follows. For
                // DELETE, youtubeRequest writes no body, so the part string passed as data is not
                // sent.
                youtubeRequest("DELETE","part=id,snippet",targetURL,action);
                break;
            case LIVESTREAMS_DELETE:
                targetURL = "https://www.googleapis.com/youtube/v3/liveStreams?access_token="+access_token+"&id="+streamId;
                String streamDeleteData = youtubeRequest("DELETE","part=id,snippet",targetURL,action);
                JSONObject getDeleteData = new JSONObject(streamDeleteData);
                if (getDeleteData.get("code").equals("204")) { //成功刪除該直播流
                    // The stop dialog is dismissed and the activity finished only here, so if the
                    // teardown chain stops at an earlier step the activity stays open behind
                    // stopMask.
                    stopMask.dismiss();
                    finish();
                } else if (getDeleteData.get("code").equals("401")) { //無效的憑證
                    buildGoogleApiClient();
                    refreshYoutubeToken(LIVESTREAMS_DELETE);
                }
                break;
            case VIDEO_STATUS: //取得直播影片狀態
                targetURL = "https://www.googleapis.com/youtube/v3/liveBroadcasts?access_token="+access_token+"&part=status&id="+broadcastsId;
                String videoStatusData = youtubeRequest("GET","",targetURL,action);
                JSONObject getVideoStatusData = new JSONObject(videoStatusData);
                if (getVideoStatusData.get("code").equals("401")) { //無效的憑證
                    // The refused token is kept so the check below can tell whether the refresh
                    // actually changed it. refreshYoutubeToken also replays VIDEO_STATUS, but that
                    // nested result is discarded. If the token is unchanged or null, control falls
                    // through to the parse below.
                    String refusedToken = access_token;
                    buildGoogleApiClient();
                    refreshYoutubeToken(VIDEO_STATUS);
                    if (access_token != null && !access_token.equals(refusedToken)) {
                        break; // refreshed: the next poll uses the new token
                    }
                }
                // an error answer has no items and throws JSONException
                result = getVideoStatusData.getJSONObject("data").getJSONArray("items").getJSONObject(0).getJSONObject("status").get("lifeCycleStatus").toString();
                //ready(直播即將開始，無動態), live(直播中，有動態畫面直播中), complete(直播已結束), liveStarting(直播即將開始，有動態畫面直播中)
                break;
            case STREAM_STATUS: //取得直播流狀態
                // Returns the stream's streamStatus on 200; on 401 it refreshes and returns an
                // empty string, and any other code also gives an empty string.
                targetURL = "https://www.googleapis.com/youtube/v3/liveStreams?access_token="+access_token+"&part=status&id="+streamId;
                String streamStatusData = youtubeRequest("GET","",targetURL,action);
                JSONObject getStreamStatusData = new JSONObject(streamStatusData);
                if (getStreamStatusData.get("code").equals("200")) { //接收成功並取得直播流狀態
                    result = getStreamStatusData.getJSONObject("data").getJSONArray("items").getJSONObject(0).getJSONObject("status").get("streamStatus").toString();
                } else if (getStreamStatusData.get("code").equals("401")) { //無效的憑證
                    buildGoogleApiClient();
                    refreshYoutubeToken(STREAM_STATUS);
                }
                //active(啟用中), error(錯誤中)
                break;
        }
        return result;
    }

    /**
     * Sends one request and returns a JSON string {"code": status as a string, "data": ...}, which
     * every youtubeApi step parses. POST writes Data as a UTF-8 JSON body; other methods send no
     * body. On a 200, data is the answer parsed as a JSON object. On any other status, reading a
     * JSON answer fails, so the catch returns the real code with data set to whatever error text
     * was read, possibly empty. A 204 from a delete therefore comes back as code "204". If no
     * response arrives, the code stays "0".
     */
    public String youtubeRequest(String RequestMethod, String Data, String url, String action) {
        HttpURLConnection con = null;
        StringBuilder builder = new StringBuilder();
        JSONObject json = new JSONObject();
        int resCode = 0;
        String resErrorMessage = "";
        try {

            URL obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();

            con.setRequestMethod(RequestMethod);
            con.setRequestProperty("charset", "utf-8");
            con.setUseCaches(false);

            boolean isPost = RequestMethod.equals("POST");
            if (isPost) {
                con.setRequestProperty("Content-Type", "application/json");
                con.setDoOutput(true);
                con.connect();
                OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
                out.write(Data);
                out.flush();
                out.close();
            } else {
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.connect();
            }

            resCode = con.getResponseCode();
            // The error body lines are joined with '\r' and kept so the catch block can return
            // them.
            if (resCode != HttpURLConnection.HTTP_OK) {
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                StringBuilder errorBuilder = new StringBuilder();
                String line;
                while ((line = bufReader.readLine()) != null) {
                    errorBuilder.append(line).append('\r');
                }
                bufReader.close();
                resErrorMessage = errorBuilder.toString();
            }
            // Success lines are concatenated without a separator, which the JSON parse below does
            // not need.
            InputStream in = con.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            json.put("code", String.valueOf(resCode));
            json.put("data", new JSONObject(builder.toString()));
            Log.i("Check Request Response"+action, "Response :"+ builder.toString());
            return json.toString();

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("Error Response", "Response Error: "+ e.toString());
            // The regex masks the access_token value before the URL is written to the log.
            Log.i("Error Response Url", "Response Error: "+ String.valueOf(url).replaceAll("access_token=[^&]*", "access_token=***"));
            Log.i("Error Response Action", "Response Error Action: "+ action + ", code: " + String.valueOf(resCode)+"\n, response: " + resErrorMessage);
            try {
                json.put("code", String.valueOf(resCode));
                json.put("data", resErrorMessage);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return json.toString();
        } finally {
            // disconnect runs on every path, including both returns.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Tells the course server about the broadcast. LIVE_SET posts the course id, the title, the
     * YouTube embed URL built from broadcastsId and status on, then stores the returned
     * data.live_id. LIVE_MOD sends that live_id with status off. Any other action does nothing. A
     * failed set request returns text that is not JSON, so the JSONException reaches the caller.
     */
    public void liveAPI(String action) throws JSONException {
        JSONObject liveData = new JSONObject();
        if(LIVE_SET.equals(action)) {
            String url = serviceUrl+"/xmlapi/index.php?action=live-handler&ticket="+userTicket;
            liveData.put("act", "set");
            liveData.put("course_id", courseId);
            liveData.put("name", courseTitle);
            liveData.put("url", "https://www.youtube.com/embed/"+broadcastsId);
            liveData.put("status", "on");

            String data = liveRequest(url, liveData);
            JSONObject getLiveData = new JSONObject(data);
            liveId = getLiveData.getJSONObject("data").get("live_id").toString();
        } else if(LIVE_MOD.equals(action)) {
            String url = serviceUrl+"/xmlapi/index.php?action=live-handler&ticket="+userTicket;
            liveData.put("act", "mod");
            liveData.put("live_id", liveId);
            liveData.put("name", courseTitle);
            liveData.put("status", "off");

            // The mod answer is not read, so teardown continues whether or not this request
            // succeeds.
            liveRequest(url, liveData);
        }
    }

    /**
     * POSTs the JSON to the course server and returns the raw body with '\r' after each line. On
     * any failure, including an HTTP error status that makes getInputStream throw, it returns
     * "Error: " plus the exception text.
     */
    public String liveRequest(String url, JSONObject liveData) {
        HttpURLConnection con = null;
        StringBuilder builder = new StringBuilder();
        try{
            URL obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("charset", "utf-8");
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.connect();
            OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
            out.write(liveData.toString());
            out.flush();
            out.close();

            InputStream in = con.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\r');
            }
            reader.close();

            Log.i("Live Request Response", "LiveAPI Response :"+ builder.toString());
            return builder.toString();

        } catch (Exception e){
            e.printStackTrace();
            Log.i("Error Response", "LiveAPI Response Error: "+ e.toString());
            return "Error: "+e.toString();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public void changeDialogStatus(final String str){
        // The final local captures the current statusMask, so the posted update goes to the dialog
        // that existed at call time even if the field is later replaced. The update runs on the
        // main thread, so worker and Timer threads can call this.
        final ProgressDialog statusTemp = statusMask;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusTemp.setMessage(str);
            }
        });
    }

    /**
     * Every caller in this class reaches this from a worker or Timer thread, which blockingConnect
     * requires. On a successful connect it interrupts and forgets youtubeThread, gets a new token
     * through a silent sign-in, and replays action with it, nested inside this call. If the
     * connect fails nothing is replayed. The token can come back null or "Error", and the replayed
     * step then sends that value.
     */
    public void refreshYoutubeToken(String action) {
        if (mGoogleApiClient.blockingConnect().isSuccess()) {
            if (youtubeThread != null) {
                youtubeThread.interrupt();
            }
            youtubeThread = null;
            access_token = handleSignInResult(Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient).await());
            try {
                youtubeApi(action);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i("accessToken", "accessToken refreshed");
        }
    }

    /**
     * Disconnects and drops any previous client, then builds a new Google Sign-In client that asks
     * for email and profile, plus an ID token only when the server_client_id resource is
     * non-empty. The client is left unconnected for refreshYoutubeToken to connect. Being
     * synchronized, concurrent calls replace the client one at a time.
     */
    private synchronized void buildGoogleApiClient() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }

        mGoogleApiClient = null;

        // Build GoogleSignInOptions to request ID Token
        // requestIdToken requires requestEmail
        Log.i(TAG, "Building Google options");

        GoogleSignInOptions.Builder go = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        go.requestEmail().requestProfile();

        String serverClientId = HonguActivity.getInstance().getString(R.string.server_client_id);
        if (serverClientId != null && !serverClientId.isEmpty()) {
            go.requestIdToken(serverClientId);
        }

        GoogleSignInOptions gso = go.build();
        // Build GoogleApiClient with GoogleSignIn.API and options above
        // If the server client ID is provided (default web client), request it
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        Log.i(TAG, "GoogleApiClient built");
    }

    /**
     * Returns "Error" when there is no client or no result, null when the silent sign-in failed or
     * the token lookup threw, and otherwise the accessToken field that verifyToken added.
     */
    private String handleSignInResult(GoogleSignInResult result) {
        if (mGoogleApiClient == null) {
            return "Error";
        }
        if (null == result) {
            return "Error";
        }

        Log.i(TAG, "Handling SignIn Result");
        if (result.isSuccess()) {
            // Signed in successfully
            GoogleSignInAccount account = result.getSignInAccount();
            String accessToken = null;
            JSONObject user;

            try {
                user = getAuthToken(this, account.getAccount(), true);
                accessToken = user.get("accessToken").toString();
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("Error Response", "refreshToken Error: "+ e.toString());
            }

            return accessToken;
        } else {
            // Not signed in
            Log.i(TAG, "Wasn't signed in");
            return null;
        }
    }

    // Token Authentication
    private JSONObject getAuthToken(Activity activity, Account account, boolean retry) throws Exception {
        // Request AccessToken from Google
        AccountManager accountManager = AccountManager.get(activity);

        // Asks AccountManager for an OAuth2 token with the profile and email scopes; getResult
        // blocks until the token is available, so this has to run off the main thread.
        Bundle b = accountManager
                .getAuthToken(account, "oauth2:profile email", null, activity,
                        null, null).getResult();

        String token = b.getString(AccountManager.KEY_AUTHTOKEN);

        try {
            // verifyToken throws IOException for a rejected or nearly expired token. With retry
            // true the cached token is invalidated and one fresh request is made with retry false,
            // so a second failure propagates and each call makes at most two token requests.
            return verifyToken(token);
        }
        catch (IOException ex) {
            if (retry) {
                accountManager.invalidateAuthToken("com.google", token);
                return getAuthToken(activity, account, false);
            }
            else {
                throw ex;
            }
        }
    }

    // Verify Token Request An Authentication to Google Server !
    private JSONObject verifyToken(String token) throws IOException, JSONException {
        // getInputStream throws IOException when tokeninfo rejects the token, which getAuthToken
        // treats as a reason to retry once.
        HttpURLConnection conn = (HttpURLConnection) new URL(VERIFY_TOKEN_URL + token).openConnection();
        conn.setInstanceFollowRedirects(true);
        InputStream in = new BufferedInputStream(conn.getInputStream());
        String body = fromStream(in);
        Log.d("AuthenticatedBackend", "verification: " + body);
        JSONObject json = new JSONObject(body);
        int tokenExpiresIn = json.getInt(FIELD_TOKEN_EXPIRES_IN);
        // A token with under 60 seconds left is refused as an IOException, so getAuthToken fetches
        // a fresh one.
        if (tokenExpiresIn < 60) {
            throw new IOException("Auth token soon expiring.");
        }
        json.put(FIELD_ACCESS_TOKEN, token);
        // The expiry is stored as epoch seconds: with expires_in 3599 and a clock at 5,000,000 ms,
        // expires becomes 3599 + 5000 = 8599.
        json.put(FIELD_TOKEN_EXPIRES, tokenExpiresIn + System.currentTimeMillis() / 1000L);
        return json;
    }

    // Reading TokenResponse From Service
    public static String fromStream(InputStream in) throws IOException {
        // Appends "\n" after every line, including the last; closing the reader also closes the
        // given stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append("\n");
        }
        reader.close();
        return out.toString();
    }

    /**
     * These lifecycle overrides only call the superclass; ending the stream and deleting the
     * YouTube resources happen only through stopStream's confirmed chain.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onRtmpVideoBitrateChanged(double bitrate) {
        // Logs kbps from 1000 bps upward, otherwise bps: 2,500,000 prints "2500.000000 kbps" and
        // 800 prints "800 bps". The int cast only selects the branch.
        int rate = (int) bitrate;
        if ((rate / 1000) > 0) {
            Log.i(TAG, String.format("Video bitrate: %f kbps", bitrate / 1000));
        } else {
            Log.i(TAG, String.format("Video bitrate: %d bps", rate));
        }
    }

    @Override
    public void onRtmpSocketException(SocketException e) {
        // All four RTMP exception callbacks share handleException.
        handleException(e);
    }

    @Override
    public void onRtmpIOException(IOException e) {
        handleException(e);
    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
        handleException(e);
    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {
        handleException(e);
    }
    /**
     * Shows the message as a short toast and stops publishing, swallowing any exception from
     * either. status stays "live", so a later back press still runs the stop chain.
     */
    private void handleException(Exception e) {
        try {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            mPublisher.stopPublish();
        } catch (Exception e1) {
        }
    }

    /**
     * Apart from onConnectionFailed, which only logs, the callbacks from here to the end of the
     * class have empty bodies.
     */
    @Override
    public void onRtmpAudioStreaming() {
    }

    @Override
    public void onRtmpVideoStreaming() {
    }

    @Override
    public void onRtmpAudioBitrateChanged(double bitrate) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "Unresolvable failure in connecting to Google APIs");
    }

    @Override
    public void onRecordIOException(IOException e) {

    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException e) {

    }

    @Override
    public void onRecordFinished(String s) {

    }

    @Override
    public void onRecordPause() {

    }

    @Override
    public void onRecordResume() {

    }

    @Override
    public void onNetworkWeak() {

    }

    @Override
    public void onNetworkResume() {

    }

    @Override
    public void onEncodeIllegalArgumentException(IllegalArgumentException e) {

    }

    @Override
    public void onRecordStarted(String s) {

    }

    @Override
    public void onRtmpConnecting(String s) {

    }

    @Override
    public void onRtmpConnected(String s) {

    }

    @Override
    public void onRtmpDisconnected() {

    }

    @Override
    public void onRtmpVideoFpsChanged(double v) {
    }

    @Override
    public void onRtmpStopped() {
    }
}
