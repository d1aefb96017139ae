/*
 * Declares the host operations for an SDK channel: login, initialization, community, exit, role
 * reporting, payment and capability flags. UnityPlayerActivity gives empty or false defaults for
 * all of them except getChannelName.
 */
package com.melrerix.snake;

public interface IAndroidUnityBridge
{    
    
    /**  
     * 功能: 显示登陆界面  
     */
    void Login();

    void Initialize();

    /**  
     * 功能: 显示社区界面  
     */
    void EnterCommunity();
    
    
    /**  
     * 功能: 退出游戏
     */
    void Exit();

    void UploadRoleInfo(String roleId, String serverId, String roleName, String roleLevel, String serverName);
    /**
     * Payment details arrive as one JSON string, not typed parameters.
     */
    void Payment(String json);
    boolean getPayNeedLogin(int payChannel);
    boolean getPlatformLogin();
    boolean hasLobbyCommunity(); // 是否存在大厅社区按钮（true：存在  false：不存在）
    boolean getSupportSwitchSDKAccount(); // 是否支持切换SDK账号（true：支持  false：不支持）
    boolean getSupportSwitchPayType();
    String getChannelName();
    void SwitchPayType();
}
