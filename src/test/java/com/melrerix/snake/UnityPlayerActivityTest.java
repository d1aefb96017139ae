package com.melrerix.snake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
    private static final String A = "android.permission.READ_PHONE_STATE";
    private static final String B = "android.permission.WRITE_EXTERNAL_STORAGE";

    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    @Before
    public void launch() {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View loading() {
        return activity.findViewById(activity.getResources().getIdentifier("loading", "id", activity.getPackageName()));
    }

    private void answer(Intent request, int[] results) {
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{A, B})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    @Test
    public void launchPutsPlayerInLayoutAndFadesLoadingIn() {
        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(UnityPlayerActivity.class.getName(), launcher.getComponent().getClassName());
        FrameLayout player = activity.findViewById(activity.getResources().getIdentifier("player", "id", activity.getPackageName()));
        assertTrue(player.getChildAt(0) instanceof UnityPlayer);
        idle(1000);
        assertEquals(1f, loading().getAlpha(), 0f);
    }

    @Test
    public void lifecycleAndInputReachTheEngine() {
        controller.pause().resume();
        activity.onLowMemory();
        activity.onTrimMemory(10);
        activity.onTrimMemory(15);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        activity.onWindowFocusChanged(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
        controller.destroy();

        String[] expected = {"pause", "resume", "lowMemory", "lowMemory", "configurationChanged", "windowFocusChanged false",
                "injectEvent KeyEvent { action=ACTION_DOWN", "injectEvent KeyEvent { action=ACTION_UP",
                "injectEvent MotionEvent { action=ACTION_DOWN", "injectEvent MotionEvent { action=ACTION_MOVE", "quit"};
        List<String> calls = unityCalls();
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
        idle(1000);
        activity.hideLoading();
        idle(600);
        assertEquals(0f, loading().getAlpha(), 0f);
        assertEquals(View.GONE, loading().getVisibility());
    }

    @Test
    public void memInfoReportsChannelMemoryAndDevice() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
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
}
