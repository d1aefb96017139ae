/*
 * Hosts a Unity player view inside an activity built from a resource layout, and passes lifecycle,
 * memory, configuration, focus and input events on to the player. A loading layer fades in at
 * creation and fades out when hideLoading is called, and is then set to GONE. Results go back to
 * Unity through UnitySendMessage to the AndroidSDKAdapter object: permission outcomes as 0, 1 or
 * 2, and a memory report joined with underscores. The bridge methods are empty or return false,
 * except getChannelName, which reads and caches a manifest meta-data value. Permission checks
 * split a pipe-separated list and, on M and later, request any missing ones through
 * PermissionProvider with request code 44.
 */
package com.melrerix.snake;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melrerix.snake.permission.PermissionProvider;
import com.melrerix.softkeyboard.ResourceUtil;
import com.melrerix.uuid.UUIDHelper;
import com.melrerix.uuid.UUIDImpl;
import com.unity3d.player.UnityPlayer;

/**
 * onCreate must run before any method that touches contentView or mLayer.
 */
public class UnityPlayerActivity extends Activity implements
        IAndroidUnityBridge {
    private static final String TAG = "UnityPlayerActivity";
    /**
     * Meta-data key that getChannelName reads from the application info.
     */
    protected static final String CHANNEL_NAME_KEY = "CHANNEL_NAME";

    /**
     * Cache for getChannelName; an empty or null value counts as not loaded, so the lookup is
     * repeated on each call.
     */
    protected String mChannelName = "";

    protected UnityPlayer mUnityPlayer; // don't change the name of this variable
    private RelativeLayout contentView;
    /**
     * Loading overlay found by the "loading" id; onCreate fades it in and hideLoading hides it.
     */
    private View mLayer;
    /**
     * Available memory in whole megabytes, taken once in onCreate before the player is built, so
     * gemReportMemInfo can compare it with the current value.
     */
    protected int initialMem = 0;
    /**
     * Target GameObject for every UnitySendMessage call in this class.
     */
    public static final String Unity_Gameobject = "AndroidSDKAdapter";

    protected void onCreate(Bundle bundle) {
        // requestWindowFeature must come before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        getWindow().setFormat(PixelFormat.RGBX_8888);
        // The layout id is looked up by name at runtime through ResourceUtil; the root must be a
        // RelativeLayout or the cast fails.
        contentView = (RelativeLayout) View.inflate(this, ResourceUtil.getLayoutId(this.getApplicationContext(), "main_layout"), null);
        setContentView(contentView);
        // Installs the UUID implementation before the player is constructed; getUUID is the hook
        // that chooses it.
        UUIDHelper.getInstance().setImpl(getUUID());

        initialMem = getAndroidRemainMemory();
        mUnityPlayer = new UnityPlayer(this);
        mUnityPlayer.requestFocus();

        FrameLayout player = contentView.findViewById(ResourceUtil.getId(getApplicationContext(), "player"));
        mLayer = contentView.findViewById(ResourceUtil.getId(getApplicationContext(), "loading"));
        player.addView(mUnityPlayer);

        //淡入动画
        ObjectAnimator animator = ObjectAnimator.ofFloat(mLayer, "alpha", 0f, 1f);
        // One-second fade from transparent to opaque; hideLoading later runs the reverse over half
        // a second.
        animator.setDuration(1000);
        animator.start();
    }
    /**
     * Called once from onCreate; overriding it changes the UUIDImpl handed to UUIDHelper.
     */
    protected UUIDImpl getUUID() {
        return new UUIDImpl();
    }
    /**
     * Stores the new intent so later getIntent calls return it instead of the launch intent.
     */
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    protected void onDestroy() {
        // The null guard covers a destroy that follows an onCreate which failed before the player
        // was built.
        if (mUnityPlayer != null)
            mUnityPlayer.quit();
        super.onDestroy();
    }

    protected void onPause() {
        // Android requires the super call in both pause and resume; the player is notified after
        // it.
        super.onPause();
        if (mUnityPlayer != null)
            mUnityPlayer.pause();
    }

    protected void onResume() {
        super.onResume();
        if (mUnityPlayer != null)
            mUnityPlayer.resume();
    }

    public void onLowMemory() {
        super.onLowMemory();
        if (mUnityPlayer != null)
            mUnityPlayer.lowMemory();
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_CRITICAL is forwarded; milder trim levels go only to super.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL && mUnityPlayer != null) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mUnityPlayer != null)
            mUnityPlayer.configurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mUnityPlayer != null)
            mUnityPlayer.windowFocusChanged(hasFocus);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE events are injected here; down and up events go through normal
        // dispatch, which can end in onKeyDown or onKeyUp.
        if (mUnityPlayer != null && event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With no player the event is reported as consumed, so the activity's default key
        // handling, back included, never runs.
        if (mUnityPlayer == null)
            return true;
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same rule as onKeyUp: consumed when there is no player, otherwise the player's return
        // value is used.
        if (mUnityPlayer == null)
            return true;
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Touch and generic motion events follow the same consume-when-null rule.
        if (mUnityPlayer == null)
            return true;
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        if (mUnityPlayer == null)
            return true;
        return mUnityPlayer.injectEvent(event);
    }

    /**
     * The bridge methods below do nothing or return false unless they are overridden.
     */
    @Override
    public void Login() {
    }

    @Override
    public void Initialize() {
    }

    @Override
    public void EnterCommunity() {
    }


    @Override
    public void UploadRoleInfo(final String sRoleId, final String sServerId, final String sRoleName,final String sRoleLevel,final String sServerName) {
    }

    @Override
    public void Payment(final String data) {

    }

    @Override
    public void Exit() {
    }

    public boolean getPlatformLogin() {
        return false;
    }

    @Override
    public boolean hasLobbyCommunity() {
        return false;
    }

    @Override
    public boolean getSupportSwitchSDKAccount() {
        return false;
    }

    @Override
    public boolean getSupportSwitchPayType() {
        return false;
    }

    @Override
    public void SwitchPayType() {
    }


    /**
     * The parameter is ignored; in the interface it is payChannel.
     */
    public boolean getPayNeedLogin(final int balance){
        return false;
    }

    /**
     * Not declared by IAndroidUnityBridge.
     */
    public void RealNameRegister(){
    }

    public String getChannelName() {
        if(!TextUtils.isEmpty(mChannelName))
            return mChannelName;

        try {
            // GET_META_DATA is needed, otherwise metaData is not filled in.
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(),
                    PackageManager.GET_META_DATA);

            // getString gives null when the key is absent, which leaves the cache empty, so the
            // lookup repeats on the next call.
            mChannelName = appInfo.metaData.getString(CHANNEL_NAME_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the cached value is returned unchanged; on a first call that is the
            // initial empty string.
            e.printStackTrace();
        }

        return mChannelName;
    }

    /**
     * Can be called from any thread, because the view work is posted to the UI thread, where view
     * changes must run.
     */
    public void hideLoading(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check covers a call made before onCreate has found the loading view.
                if(mLayer!= null) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(mLayer, "alpha", 1f, 0f);
                    animator.setDuration(500);
                    animator.start();
                    // End and cancel callbacks arrive after start() returns, so attaching the
                    // listener after start still catches them; the empty start callback may be
                    // missed.
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // At alpha 0 the view still takes part in layout and receives touches;
                            // GONE removes it.
                            mLayer.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            // Cancellation also hides the layer, so an interrupted fade never
                            // leaves it half visible.
                            mLayer.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                }
            }

        });
    }

    /**
     * Sends channel_startMB_currentMB_sdk_model_brand; for example channel X with 1820 MB at
     * start, 1540 MB now and SDK 30 gives X_1820_1540_30_ followed by model and brand. A model or
     * brand that contains an underscore adds extra fields.
     */
    public void gemReportMemInfo(){

        UnityPlayer.UnitySendMessage(Unity_Gameobject, "OnAndroidReportMemInfoCallBack", getChannelName() +"_"+  initialMem +"_"+getAndroidRemainMemory()+"_"+Build.VERSION.SDK_INT+"_"+
                Build.MODEL+"_"+Build.BRAND);
    }

    private int getAndroidRemainMemory(){
        ActivityManager activityManager=(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo=new ActivityManager.MemoryInfo();

        activityManager.getMemoryInfo(memoryInfo);
        // availMem is in bytes, and two integer divisions give truncated megabytes: 1,610,612,736
        // bytes becomes 1536.
        int freeMemory = (int) (memoryInfo.availMem/1024/1024);

        Log.e("Snake", "memoryInfo.totalMem: "+memoryInfo.totalMem+"--memoryInfo.availMem: "+memoryInfo.availMem+"--memoryInfo.lowMemory: "+memoryInfo.lowMemory);
        return freeMemory;
    }
    /**
     * Takes one pipe-separated string such as
     * "android.permission.CAMERA|android.permission.RECORD_AUDIO". Unity gets 0 at once when
     * nothing has to be requested, otherwise it gets the result after the request.
     */
    public void CheckAndGrantPermission(String  strPermission){
        Log.d("Unity","CheckAndGrantPermission :"+strPermission);
        // split takes a regex, so the pipe must be escaped; an unescaped | would split between
        // every character.
        String[] strArray = strPermission.split("\\|");
        for(String permission: strArray){
            Log.d("Unity","CheckAndGrantPermission --:"+permission);
        }
        // Below M permissions are granted at install, so 0 is reported without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            if (!hasAllPermissionsGranted(strArray)) {
                // PERMISSION_REQUEST_CODE_START is the only code onRequestPermissionsResult acts on.
                PermissionProvider.verifyPermissions("AndroidSDKAdapter", PERMISSION_REQUEST_CODE_START,strArray,new PermissionProvider.IRequestPermissionsResult() {
                    @Override
                    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        // Sends the provider's callback to this activity's handler, which filters
                        // on the request code.
                        UnityPlayerActivity.this.onRequestPermissionsResult(requestCode,permissions,grantResults);
                    }
                });
            }else {
                onPermissionGrantResult(0);
            }
        }else {
            onPermissionGrantResult(0);
        }
    }
    /**
     * The argument is ignored; the settings page opens after 10 ms.
     */
    public void OpenPermissionSetting(final String strPermission){
        OpenPermissionPanelDelay(10);
    }
    public  void OpenPermissionPanelDelay(int delay){
        // Uses contentView's message queue, so onCreate must have run first.
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                //打开应用详情设置页面
                Intent intent =new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package: URI points the settings screen at this app's own details page.
                intent.setData(Uri.parse("package:" + getPackageName()));
                Log.v(TAG,"activityStartFromSplash");
                startActivity(intent);
                // The activity finishes right after opening settings, so coming back from settings
                // does not resume this instance.
                finish();
            }
        }, delay);
    }

    /**
     * Request code shared by CheckAndGrantPermission and the filter in onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_CODE_START = 44;
    protected String[] Permissions = new String[]{
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * 0 means all granted; 1 means some are missing with no recorded denial; 2 means at least one
     * result was PERMISSION_DENIED.
     */
    private   void onPermissionGrantResult(int result){

        UnityPlayer.UnitySendMessage(Unity_Gameobject, "OnAndroidGrantPermissionCallBack", String.valueOf(result));

    }
    @TargetApi(Build.VERSION_CODES.M)
    protected boolean hasAllPermissionsGranted(String[] permissions) {
        // A null or zero-length array counts as not granted; a lone "|" splits to an empty array
        // and so triggers a request.
        if (permissions != null && permissions.length > 0)
        {
            for (String permission : permissions) {
                // Blank entries are skipped, so "A||B" is judged on A and B only.
                if (!TextUtils.isEmpty(permission)) {
                    Log.e("Unity", "hasAllPermissionsGranted " + permission +" "+ (checkSelfPermission(
                            permission) == PackageManager.PERMISSION_GRANTED));
                    if (checkSelfPermission(permission)
                            != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
            Log.e("Unity", "hasAllPermissionsGranted all");
        }else{
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void CheckRequestPermission(String[] permissions, int requestCode){
        // Results come back through onRequestPermissionsResult, which acts only on code 44.
        requestPermissions(permissions,requestCode);
    }
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.v(TAG, "onRequestPermissionsResult " + requestCode);
        // Other request codes are ignored, so Unity gets no callback for them.
        if (requestCode == PERMISSION_REQUEST_CODE_START) {
            // An interrupted request delivers empty arrays; that takes the failure path, the loop
            // runs zero times and the result is 1.
            if (grantResults.length > 0 && hasAllPermissionsGranted(permissions)) {
                onPermissionGrantResult(0);
            } else {
                StringBuilder builder = new StringBuilder();
                int result = 1;
                // The toast lists, once each, the DesMap description of every permission that is
                // still missing.
                builder.append("应用缺少SDK运行必须的权限:\n");
                for(int i=0;i < permissions.length;++i){
                    if(checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED
                            && !builder.toString().contains("" + PermissionProvider.DesMap.get(permissions[i]))) {
                        builder.append(PermissionProvider.DesMap.get(permissions[i]));
                        builder.append("\n");
                    }
                    // result becomes 2 if any entry was denied, even when the recheck above now
                    // finds that permission granted.
                    if(grantResults[i] == PackageManager.PERMISSION_DENIED){
                        result = 2;
                    }
                }
                builder.append("请点击\"应用权限\"，打开所需要的权限。");
                Toast.makeText(this, builder.toString(),Toast.LENGTH_LONG).show();
                onPermissionGrantResult(result);
            }
        }
    }
}
