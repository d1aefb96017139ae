/*
 * Robolectric tests run UnityPlayerActivity through its lifecycle and its game-facing calls. They
 * check what reaches the engine by reading, in order, the lines UnityPlayer logs under its tag
 * through unityCalls. launch clears the log after a full setup, so startup calls never count
 * unless a test rebuilds the activity. Permission tests play the system dialog's part by feeding
 * result intents back through ShadowActivity, and idle advances the main looper so fades and
 * posted work can finish.
 */
package com.melrerix.snake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.melrerix.snake.permission.PermissionProvider;
import com.melrerix.softkeyboard.ResourceUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * These are the two permissions described in PermissionProvider.DesMap, so toast text can be
     * checked against their descriptions.
     */
    private static final String A = "android.permission.READ_PHONE_STATE";
    private static final String B = "android.permission.WRITE_EXTERNAL_STORAGE";

    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    @Before
    public void launch() {
        // setup takes the activity through create, start and resume and makes it visible. The log
        // is cleared afterwards, so expected call lists start empty.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        ShadowLog.clear();
    }

    private static List<String> unityCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            calls.add(item.msg);
        }
        return calls;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis, running animations and delayed posts that
        // fall due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(String name) {
        return activity.findViewById(ResourceUtil.getId(activity, name));
    }

    @Test
    public void launchPutsPlayerInLayoutAndFadesLoadingIn() {
        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(UnityPlayerActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(((FrameLayout) view("player")).getChildAt(0) instanceof UnityPlayer);
        // The activity is rebuilt with create only, so the loading view's starting alpha of 0 is
        // seen before the fade-in runs. After 1000 ms of idling it must be fully opaque.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).create();
        activity = controller.get();
        assertEquals(0f, view("loading").getAlpha(), 0f);
        controller.start().resume().visible();
        idle(1000);
        assertEquals(1f, view("loading").getAlpha(), 0f);
    }

    @Test
    public void lifecycleAndInputReachTheEngine() {
        controller.pause().resume();
        activity.onLowMemory();
        // Three memory calls are made against two expected lowMemory lines, so one of them passes
        // without reaching the engine.
        activity.onTrimMemory(10);
        activity.onTrimMemory(15);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The expected list has one configurationChanged and no quit here, so the orientation
        // change must reach the activity without recreating it.
        controller.configurationChange(config);
        activity.onWindowFocusChanged(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
        controller.destroy();

        // Entries are matched by prefix because event lines carry the event's full toString, and
        // the configuration line carries its full contents.
        String[] expected = {"pause", "resume", "lowMemory", "lowMemory", "configurationChanged", "windowFocusChanged false",
                "injectEvent KeyEvent { action=ACTION_DOWN", "injectEvent KeyEvent { action=ACTION_UP",
                "injectEvent MotionEvent { action=ACTION_DOWN", "injectEvent MotionEvent { action=ACTION_MOVE", "quit"};
        List<String> calls = unityCalls();
        // The size check makes any extra or missing engine call fail, not just a wrong order.
        assertEquals(expected.length, calls.size());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(calls.get(i), calls.get(i).startsWith(expected[i]));
        }
    }

    @Test
    public void channelNameComesFromManifest() {
        assertEquals("baidu", activity.getChannelName());
    }

    @Test
    public void hideLoadingFadesOutAndHides() {
        // Waits out the fade-in first. The 600 ms after hideLoading must leave the view
        // transparent and GONE.
        idle(1000);
        activity.hideLoading();
        idle(600);
        assertEquals(0f, view("loading").getAlpha(), 0f);
        assertEquals(View.GONE, view("loading").getVisibility());
    }

    @Test
    public void memInfoReportsChannelMemoryAndDevice() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 3221225472 bytes is 3072 MiB and 2147483648 is 2048 MiB. The same info object is changed
        // before report time, yet the message expects 3072 before 2048, so the first figure is the
        // one seen when the activity was set up.
        info.availMem = 3221225472L;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        info.availMem = 2147483648L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        ShadowLog.clear();

        activity.gemReportMemInfo();

        assertEquals("UnitySendMessage AndroidSDKAdapter OnAndroidReportMemInfoCallBack baidu_3072_2048_"
                + Build.VERSION.SDK_INT + "_" + Build.MODEL + "_" + Build.BRAND, unityCalls().get(0));
    }

    @Test
    public void grantedPermissionsAnswerZeroWithoutRequest() {
        shadowOf(activity.getApplication()).grantPermissions(A, B);
        // The game passes its permissions as one string joined by '|'.
        activity.CheckAndGrantPermission(A + "|" + B);
        assertEquals("UnitySendMessage AndroidSDKAdapter OnAndroidGrantPermissionCallBack 0", unityCalls().get(0));
        // With both permissions already held, the answer is 0 and no permission dialog is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void permissionAnswersAreZeroOneOrTwo() {
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        String sent = "UnitySendMessage AndroidSDKAdapter OnAndroidGrantPermissionCallBack ";

        // With neither permission held, the game hears 1 even though the dialog reports both
        // granted, so the answer is not taken from grantResults alone. The toast names both
        // permissions.
        assertEquals(List.of(sent + "1"), requestAndAnswer(null, new int[]{granted, granted}));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast.contains(PermissionProvider.DesMap.get(A)) && toast.contains(PermissionProvider.DesMap.get(B)));

        shadowOf(activity.getApplication()).grantPermissions(A);
        // With A held beforehand, the answer is 2 and the toast names only B.
        assertEquals(List.of(sent + "2"), requestAndAnswer(null, new int[]{granted, denied}));
        toast = ShadowToast.getTextOfLatestToast();
        assertTrue(!toast.contains(PermissionProvider.DesMap.get(A)) && toast.contains(PermissionProvider.DesMap.get(B)));

        // Granting B while the dialog is open leaves both held, so the answer is 0. Afterwards no
        // fragment remains under the game's tag.
        assertEquals(List.of(sent + "0"), requestAndAnswer(B, new int[]{granted, granted}));
        assertNull(activity.getFragmentManager().findFragmentByTag("AndroidSDKAdapter"));
    }

    /** Asks for A and B through the game's call, grants grantFirst meanwhile, and returns what the game is told. */
    private List<String> requestAndAnswer(String grantFirst, int[] results) {
        activity.CheckAndGrantPermission(A + "|" + B);
        // The request goes out as the platform's permission-request intent under code 44, the same
        // code the direct test shows being answered.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
        assertEquals(44, request.requestCode);
        if (grantFirst != null) {
            shadowOf(activity.getApplication()).grantPermissions(grantFirst);
        }
        // The log is cleared just before the answer, so only the lines it causes are returned.
        ShadowLog.clear();
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{A, B})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Delivers the dialog's answer as Android would; idle(0) then runs work posted for the
        // same moment.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle(0);
        return unityCalls();
    }

    @Test
    public void directRequestAnswersOnlyItsOwnCode() {
        activity.CheckRequestPermission(new String[]{A}, 7);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(7, new String[]{A}, new int[]{PackageManager.PERMISSION_DENIED});
        // An answer under the caller's code 7 never reaches the game; only code 44 is reported,
        // here as 2.
        assertTrue(unityCalls().isEmpty());
        activity.onRequestPermissionsResult(44, new String[]{A}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("UnitySendMessage AndroidSDKAdapter OnAndroidGrantPermissionCallBack 2"), unityCalls());
    }

    @Test
    public void permissionSettingOpensAppDetailsAndFinishes() {
        activity.OpenPermissionSetting("any");
        idle(10);
        // Idling 10 ms gives the call time to start the settings screen for this app's package;
        // the activity must then be finishing.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.melrerix.snake.baidu", started.getDataString());
        assertTrue(activity.isFinishing());
    }
}
