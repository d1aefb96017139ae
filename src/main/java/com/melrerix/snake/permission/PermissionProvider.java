/*
 * Runs a runtime permission request through a headless fragment attached to the Unity player's
 * current activity, then hands Android's answer to the caller's callback. The fragment removes
 * itself as soon as it answers, so each pending request has its own fragment. DesMap maps
 * permission names to text shown to the player.
 */
package com.melrerix.snake.permission;

import android.app.Fragment;
import android.app.FragmentManager;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks Android for runtime permissions on behalf of the game and hands the answer to a callback.
 */
public class PermissionProvider {
    /** Permission name to the description shown to the player when it is missing. */
    public static final Map<String, String> DesMap = new HashMap<>();

    static {
        DesMap.put("android.permission.READ_PHONE_STATE", "读取手机状态");
        DesMap.put("android.permission.WRITE_EXTERNAL_STORAGE", "读写存储空间");
    }

    public interface IRequestPermissionsResult {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Requests the permissions through a headless fragment added under tag to the running
     * activity, so that Android's answer reaches the callback alone.
     */
    public static void verifyPermissions(String tag, int requestCode, String[] permissions,
                                         IRequestPermissionsResult callback) {
        // UnityPlayer.currentActivity must already be set, or this call fails.
        FragmentManager manager = UnityPlayer.currentActivity.getFragmentManager();
        RequestFragment fragment = new RequestFragment();
        fragment.callback = callback;
        // commitNow attaches the fragment before the next line runs, since a platform Fragment
        // throws on requestPermissions while it is detached.
        manager.beginTransaction().add(fragment, tag).commitNow();
        fragment.requestPermissions(permissions, requestCode);
    }

    public static class RequestFragment extends Fragment {
        IRequestPermissionsResult callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Removal comes first and allows state loss, because a plain commit would throw if the
            // answer arrived after the activity had saved its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (callback != null) {
                callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
