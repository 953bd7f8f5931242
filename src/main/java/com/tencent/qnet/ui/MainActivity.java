/*
 * Runs the main screen, where the user picks a target app and a network profile and then starts or
 * stops the local VPN service that applies that profile. On creation it stores the app version,
 * reports the login and checks the server's minimum version on background threads. Profiles are
 * loaded and downloaded only after the version check passes, and the download outcome returns
 * through m_profile_sync_handler to refresh the list or show an error. Picking a profile, either
 * from the list or from the floating window through profileChangedByFW, flags it Selected, passes
 * it to ProposalManager.EditProposal, recolours its row and copies its parameters into
 * NetworkConfig by reflection. Status callbacks from LocalVpnService update the button and start
 * or stop the floating window service.
 */
package com.tencent.qnet.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qnet.R;
import com.tencent.qnet.common.SystemUtil;
import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.global.QnetGlobalDefine;
import com.tencent.qnet.global.ServerHelper;
import com.tencent.qnet.net.NetConfigChange;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.float_window.FWService;
import com.tencent.qnet.ui.login.LoginActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;
import com.tencent.qnet.ui.profile.NetEditActivity;
import com.tencent.qnet.ui.profile.NetProfileAdapter;
import com.tencent.qnet.ui.profile.NetProfileItem;
import com.tencent.qnet.ui.settings.SettingsActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * It is added as a LocalVpnService status listener in initService and removed again in onDestroy.
 */
public class MainActivity extends AppCompatActivity implements LocalVpnService.onStatusChangedListener {

    private Menu m_menu;
    /**
     * This is the button's own view of the running state. setButtonTextStatus writes it, and
     * onButtonTestClicked flips it before comparing it with LocalVpnService.IsRunning.
     */
    private boolean mIsRunning;
    private Button mButtonTest;
    /**
     * The constructor sets this to the most recently created instance. Nothing in this class
     * resets it in onDestroy, so getMainActivity can return an activity that has already been
     * destroyed.
     */
    private static MainActivity mainActivity;
    /**
     * This is the highlighted profile row. It stays null until the user picks a row or
     * updateProfileSelected meets a profile flagged Selected. The start checks, the activation
     * toast, the start report and UpdateNetworkConfig all read it.
     */
    private NetProfileItem m_currentSelectedProfile;
    /**
     * This holds the ID returned by the profile editor. When updateProfileSelected later binds the
     * selected profile and its ID matches this one, the profile's config is applied again.
     */
    private String  m_currentEditID;
    private List<NetProfile> profileList;
    ListView  m_profileListView;

    /**
     * The handler is built in initSyncHandler with the no-argument constructor, so it is tied to
     * the main thread's looper. Messages sent to it carry a QnetMessageType ordinal in arg1 and an
     * optional string in obj.
     */
    public Handler m_profile_sync_handler;

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    public MainActivity() {
        mainActivity = this;
    }

    private static final int START_VPN_SERVICE_REQUEST_CODE = 2017;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUI, because every init step looks up its views with
        // findViewById.
        setContentView(R.layout.activity_main);
        initGlobalSettings();
        // initLogin starts its background threads before initUI creates the handler and the list.
        // This is fine because checkVersion hands its result back with runOnUiThread, and that
        // work cannot run on the main thread until onCreate has returned.
        initLogin();
        initUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code pairs with one launch. START_VPN_SERVICE_REQUEST_CODE comes from the
        // VPN consent screen in onButtonTestClicked, 2081 from AppManager in initAppManager, and
        // NetEditActivity.ACTIVITY_CODE from NetEditActivity in initNetTemplateUI.
        switch (requestCode) {
            case START_VPN_SERVICE_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    startVPNService();
                } else {
                    // The user refused VPN consent. onButtonTestClicked had already flipped
                    // mIsRunning to true, so this call resets both the flag and the button text to
                    // the stopped state.
                    setButtonTextStatus(false);
                }
                break;
            case 2081:
                if (resultCode == RESULT_OK) {
                    updateTestProgramUI();
                }
                break;
            case NetEditActivity.ACTIVITY_CODE:
                if (resultCode == RESULT_OK) {
                    // The editor puts the edited profile's ID in the "ID" extra, which
                    // onEditActivityReturn reads.
                    onEditActivityReturn(data);
                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(com.tencent.qnet.R.menu.menu_main, menu);

        // The menu reference is kept in a field, but nothing else in this class reads it.
        m_menu = menu;

        MenuItem item = menu.findItem(com.tencent.qnet.R.id.menu_login_out);
        String logout_text_base = getResources().getString(com.tencent.qnet.R.string.menu_logout);
        // The logout item shows the user name in brackets. For example, a base text of "Logout"
        // and the user "u1" give the title "Logout(u1)".
        item.setTitle(String.format("%s(%s)", logout_text_base, GlobalSettings.getInstance().getUserName()));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == com.tencent.qnet.R.id.menu_quit) {
            if (LocalVpnService.IsRunning) {
                // Clearing the shared running flag is the same step the start/stop button uses to
                // stop the VPN. It happens here before the whole task is removed.
                LocalVpnService.IsRunning = false;
            }
            finishAndRemoveTask();
            return true;
        } else if (id == com.tencent.qnet.R.id.menu_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == com.tencent.qnet.R.id.menu_login_out) {
            // Logout is refused while the VPN runs. The dialog's OK button only dismisses it.
            if (true == LocalVpnService.IsRunning) {
                new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(com.tencent.qnet.R.string.menu_logout_tips))
                        .setPositiveButton(getResources().getString(com.tencent.qnet.R.string.dialog_btn_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
            } else {
                // This logs out and clears the proposals held by ProposalManager, then replaces
                // this activity with LoginActivity.
                LoginManager.logOut(this);
                ProposalManager.GetInstance().Clear();

                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStatusChanged(final String status, Boolean running) {
        // The button text is updated first, then the status is logged and shown as a toast.
        UpdateVPNStatusChanged(running);
        onLogReceived(status);
        Toast.makeText(this, status, Toast.LENGTH_SHORT).show();

        // While running, the chosen app is brought to the front by its package's launch intent and
        // the floating window service is started. When stopped, the floating window service is
        // stopped, if an instance exists.
        if(running) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(AppProxyManager.Instance.getProxyApp().getPkgName());
            startActivity(intent);
            startService(new Intent(this, FWService.class));
        } else if (FWService.getInstance() != null) {
            FWService.getInstance().stopSelf();
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onLogReceived(String logString) {
    }

    private void UpdateVPNStatusChanged(boolean IsRunning) {
        setButtonTextStatus(IsRunning);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        LocalVpnService.removeOnStatusChangedListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key's key-up is reported as handled without calling super. Every other key
        // returns false.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    private void onEditActivityReturn(Intent data) {
        m_currentEditID = data.getExtras().getString("ID");
        refreshNetProfilesList();
    }

    /**
     * The selected profile's values are written into NetworkConfig again. The activation toast
     * appears only while the VPN runs, for example "[ProfileA] <activated text>". isNotify decides
     * whether the floating window is told about the change.
     */
    private void onNetConfigChanged (boolean isNotify) {
        UpdateNetworkConfig();
        if (LocalVpnService.IsRunning) {
            String msg = getResources().getString(com.tencent.qnet.R.string.toast_net_config_activated);
            Toast.makeText(this, String.format("[%s] %s", m_currentSelectedProfile.getProfile().Name, msg), Toast.LENGTH_SHORT).show();
        }
        if(FWService.getInstance() != null && isNotify)
            FWService.getInstance().onProfileChanged();
    }

    private void updateTestProgramUI() {
        ImageView view = (ImageView)findViewById(com.tencent.qnet.R.id.imageViewPkg);
        TextView tv = (TextView)findViewById(com.tencent.qnet.R.id.textViewPkg);
        AppInfo appInfo = AppProxyManager.Instance.getProxyApp();

        // When an app is chosen, its label is shown followed by " >". When none is chosen, the
        // default system icon and a prompt text are shown.
        if(appInfo != null) {
            tv.setText(String.format("%s >", appInfo.getAppLabel()));
            // If no icon is cached, it is fetched from PackageManager. If the package is no longer
            // installed, the exception is printed and the previous image stays.
            if(appInfo.getAppIcon() == null) {
                PackageManager pm = getPackageManager();
                try {
                    ApplicationInfo info = pm.getApplicationInfo(appInfo.getPkgName(), 0);
                    view.setImageDrawable(getPackageManager().getApplicationIcon(info));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                view.setImageDrawable(appInfo.getAppIcon());
            }
        } else {
            view.setImageDrawable(getResources().getDrawable(android.R.drawable.sym_def_app_icon, null));
            tv.setText(String.format("%s >", getResources().getString(com.tencent.qnet.R.string.lable_click_select_progress)));
        }
    }

    private void initUI() {
        // Order matters here. initAppManager creates AppProxyManager before initButtonTest wires a
        // handler that reads AppProxyManager.Instance. initService comes last because
        // onStatusChanged uses mButtonTest, which must already exist.
        initReleaseMode();
        initSyncHandler();
        initToolbar();
        initAppManager();
        initButtonTest();
        initNetTemplateUI();
        initService();
    }

    private void initReleaseMode() {
        QnetApplication ap = (QnetApplication)getApplication();

        // In a non-release build the toolbar title gets "[test]" appended and is drawn in red. For
        // example, "Title" becomes "Title[test]".
        if(! ap.ReleaseMode()) {
            TextView view = (TextView)findViewById(com.tencent.qnet.R.id.toolbar_title);
            view.setText(String.format("%s[test]", view.getText()));
            view.setTextColor(0xFFFF0000);
        }
    }

    private void initService() {
        LocalVpnService.addOnStatusChangedListener(this);
    }

    private void initSyncHandler() {
        m_profile_sync_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // arg1 is compared with enum ordinals, so the sender must pass
                // QnetMessageType.ordinal() for the branches below to match.
                int type = msg.arg1;
                String str = (String)msg.obj;

                if(type == QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOADED.ordinal()) {
                    MainActivity.this.refreshNetProfilesList();
                } else if(type == QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOAD_FAILED.ordinal()) {
                    // For a load failure, obj holds the response type text that showNormalDialog
                    // uses to pick its message.
                    MainActivity.this.showNormalDialog(str);
                }
            }
        };
    }

    /**
     * The message is chosen from the response type. Timeout gets the timeout text, while
     * undefined, null or any other code gets the HTTP error text. Confirming the dialog ends the
     * whole task.
     */
    private void showNormalDialog(String code) {
        String title = getResources().getString(com.tencent.qnet.R.string.profileDownLoadTitle);
        String message = getResources().getString(com.tencent.qnet.R.string.profileDownLoadHttpErrorTips);

        // The code is trimmed before comparing, so " HTTP_RESP_TIMEOUT " matches the enum's
        // toString as well.
        if(code != null && code.trim().equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_TIMEOUT.toString())) {
            message = getResources().getString(com.tencent.qnet.R.string.profileDownLoadTimeOutTips);
        } else if(code != null && code.trim().equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED.toString())) {
            message = getResources().getString(com.tencent.qnet.R.string.profileDownLoadHttpErrorTips);
        }

        String determine = getResources().getString(com.tencent.qnet.R.string.versionUpdateConfirm);
        final AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setTitle(title);
        normalDialog.setMessage(message);
        normalDialog.setPositiveButton(determine,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finishAndRemoveTask();
                    }
                });

        // 显示
        normalDialog.show();
    }

    private void initButtonTest() {
        mButtonTest = (Button) findViewById(com.tencent.qnet.R.id.buttonTest);
        mButtonTest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onButtonTestClicked();
            }
        });
        // The initial text comes from the service's static flag, so a screen recreated while the
        // VPN runs shows the stop text.
        setButtonTextStatus(LocalVpnService.IsRunning);
    }

    private void initAppManager() {
        // The new AppProxyManager is not kept here. Every later use goes through
        // AppProxyManager.Instance.
        new AppProxyManager(this);
        updateTestProgramUI();

        View lay = findViewById(com.tencent.qnet.R.id.layout_process);
        lay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The target app cannot be changed while the VPN runs. Otherwise AppManager opens,
                // and its result returns under request code 2081.
                if(LocalVpnService.IsRunning == true) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(getResources().getString(com.tencent.qnet.R.string.msg_vpn_is_running))
                            .setPositiveButton(view.getResources().getString(com.tencent.qnet.R.string.dialog_btn_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                } else {
                    Intent intent = new Intent(MainActivity.this, AppManager.class);
                    startActivityForResult(intent, 2081);
                }
            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(com.tencent.qnet.R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar title is hidden. The title shown is the layout's toolbar_title view,
        // which initReleaseMode may mark as a test build.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void setButtonTextStatus(boolean isRunning) {
        // mIsRunning is updated together with the text so the next click flips from the state the
        // user sees.
        mIsRunning = isRunning;
        if (isRunning) {
            mButtonTest.setText(getResources().getString(com.tencent.qnet.R.string.button_stop_test));
        } else {
            mButtonTest.setText(getResources().getString(com.tencent.qnet.R.string.button_start_test));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static boolean checkOps(Context context){
        try {
            Object object = context.getSystemService(Context.APP_OPS_SERVICE);
            if (object == null) {
                return false;
            }
            Method method = object.getClass().getMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class);
            if (method == null) {
                return false;
            }
            // 24: system alert window op. Outside a binder call, Binder.getCallingUid returns this
            // process's own uid.
            int mode = (Integer) method.invoke(object, 24, Binder.getCallingUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ex) {
        }
        return false;
    }

    @SuppressLint("NewApi")
    private boolean check_overlays_privilege() {
        // On API 23 and later, a missing overlay permission opens the system settings page and
        // returns false. The start attempt then ends, and the user must press the button again
        // after granting it.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                Toast.makeText(this,"需要取得权限以使用悬浮窗", Toast.LENGTH_SHORT).show();
                startActivity(intent);

                return false;
            }
        } else if (Build.VERSION.SDK_INT >= 19) {
            if (!checkOps(this)) {
                return true;
            }
        }

        return true;
    }

    private void onButtonTestClicked() {
        // The checks run in order: a target app, then a profile, then overlay permission. Each
        // failure shows a dialog or opens settings and returns before mIsRunning changes.
        if(AppProxyManager.Instance.getProxyApp() == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(com.tencent.qnet.R.string.msg_select_progress))
                    .setPositiveButton(getResources().getString(com.tencent.qnet.R.string.dialog_btn_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.create().show();
            return;
        }

        if(m_currentSelectedProfile == null) {
            new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(com.tencent.qnet.R.string.msg_select_profile))
                    .setPositiveButton(getResources().getString(com.tencent.qnet.R.string.dialog_btn_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
            return;
        }

        if(! check_overlays_privilege()) {
            return;
        }

        // The flag is flipped first and then compared. For example, when stopped, mIsRunning goes
        // from false to true, which differs from IsRunning false, so a start is attempted. A click
        // while running gives false against true, so the flag is cleared.
        mIsRunning = !mIsRunning;
        if(LocalVpnService.IsRunning != mIsRunning) {
            if(mIsRunning) {
                // A null intent means the service can start at once. Otherwise the consent screen
                // is launched, and its result reaches onActivityResult under
                // START_VPN_SERVICE_REQUEST_CODE.
                Intent vpnIntent = LocalVpnService.prepare(this);
                if (vpnIntent == null) {
                    startVPNService();
                } else {
                    startActivityForResult(vpnIntent, START_VPN_SERVICE_REQUEST_CODE);
                }
            } else {
                LocalVpnService.IsRunning = false;
            }
        }
    }

    private void startVPNService() {
        // The profile's values are written into NetworkConfig before the service is started, so
        // they are in place when it starts.
        UpdateNetworkConfig();
        startService(new Intent(this, LocalVpnService.class));

        new Thread() {
            @Override
            public void run() {

                try {
                    // After waiting three seconds on a separate thread, the selected profile's
                    // name is reported to the server without blocking the UI.
                    Thread.sleep(3000);
                } catch (Exception e) {
                    Log.e(GlobalSettings.LOG_TAG, e.getMessage());
                }

                // 上传服务器访问次数
                ServerHelper.reportStartInfo(m_currentSelectedProfile.getProfile().Name);
            }
        }.start();
    }

    private void UpdateNetworkConfig() {
        try {
            NetworkConfig nc = NetworkConfig.Instnace();
            if(m_currentSelectedProfile != null) {
                NetProfile profile = m_currentSelectedProfile.getProfile();
                // Each name in NetProfile.getSortedList is used as the name of a public int field
                // of NetworkConfig. For example, a name "P" whose profile value is 40 sets nc.P to
                // 40. A name with no such field makes getField throw, which ends the copy at that
                // point, and setCurrentProfile is skipped.
                List<String> list = NetProfile.getSortedList();
                for(int i = 0; i < list.size(); i ++) {
                    Field field = NetworkConfig.class.getField(list.get(i));
                    if(field != null) {
                        int paramValue = profile.getParamIntValue(list.get(i));
                        field.setInt(nc, paramValue);
                    }
                }

                // setCurrentProfile is reached only after every field has been copied without an
                // exception.
                NetConfigChange.Instance.setCurrentProfile(profile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public NetProfileItem getCurrentSelectedProfile() {
        return m_currentSelectedProfile;
    }

    public View getCurrentSelectConfigView() {
        if(m_currentSelectedProfile == null) {
            return null;
        }
        // This returns null when no profile is selected. Otherwise it returns the row view stored
        // in the selected item.
        return m_currentSelectedProfile.getView();
    }

    private void initNetTemplateUI() {
        m_profileListView = (ListView)findViewById(com.tencent.qnet.R.id.net_config_list);
        View emptyView = findViewById(android.R.id.empty);
        // The android.R.id.empty view is shown in place of the list while the adapter has no rows.
        m_profileListView.setEmptyView(emptyView);

        refreshNetProfilesList();

        //网络配置列表点击事件
        m_profileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NetProfileItem item = (NetProfileItem) ((NetProfileAdapter)m_profileListView.getAdapter()).getItem(position);

                // A click re-selects only when nothing is selected yet, or when the clicked row's
                // view differs from the selected item's view. Clicking the selected row again does
                // nothing.
                if(m_currentSelectedProfile == null) {
                    onNetProfileChanged(item, true);
                } else if(view != m_currentSelectedProfile.getView()){
                    onNetProfileChanged(item, true);
                }
            }
        });

        LinearLayout btnAdd = (LinearLayout)findViewById(com.tencent.qnet.R.id.btnAddProfile);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, NetEditActivity.class);
                // An empty ID with Select false opens the editor for a new profile. The result
                // returns under request code NetEditActivity.ACTIVITY_CODE.
                intent.putExtra("ID", "");
                intent.putExtra("Select", false);
                startActivityForResult(intent, NetEditActivity.ACTIVITY_CODE);
            }
        });
    }

    private void refreshNetProfilesList() {
        // The previous list object is emptied before a fresh one is fetched from ProposalManager.
        if(profileList != null) {
            profileList.clear();
        }

        profileList = ProposalManager.GetInstance().GetProposal();
        List<NetProfileItem> list = NetProfileAdapter.CovertToProfileItemList(profileList);

        // 刷新listview
        NetProfileAdapter adapter = (NetProfileAdapter)m_profileListView.getAdapter();

        // An existing adapter is reused with the new items. setAdapter is called in both cases, so
        // the list rebuilds its rows, and the floating window is then told the profiles changed.
        if(adapter != null) {
            adapter.setItems(list);
        } else {
            adapter = new NetProfileAdapter(this, list);
        }
        m_profileListView.setAdapter(adapter);

        if(FWService.getInstance() != null) {
            FWService.getInstance().onProfileChanged();
        }
    }

    public void updateProfileSelected(NetProfileItem item) {
        // This keeps row highlighting in step with a profile's Selected flag. A Selected item
        // becomes m_currentSelectedProfile and the previous row loses its highlight. If that item
        // is the profile just returned from the editor, its config is applied again and the
        // floating window notified.
        if(item.getProfile().Selected) {
            if (m_currentSelectedProfile != null) {
                setProfileSelected(m_currentSelectedProfile.getView(), false);
            }

            m_currentSelectedProfile = item;
            setProfileSelected(m_currentSelectedProfile.getView(), true);

            if ((m_currentEditID != null) && (m_currentEditID.equals(m_currentSelectedProfile.getProfile().ID))) {
                onNetConfigChanged(true);
            }
        } else {
            setProfileSelected(item.getView(), false);
        }
    }

    private void onNetProfileChanged(NetProfileItem item, boolean isNotify) {
        // The old profile is cleared and passed to EditProposal before the new one is flagged.
        // This way the profiles changed through this method never have two Selected flags set at
        // once.
        if (m_currentSelectedProfile != null) {
            m_currentSelectedProfile.getProfile().Selected = false;
            ProposalManager.GetInstance().EditProposal(m_currentSelectedProfile.getProfile(), false, true);
            setProfileSelected(m_currentSelectedProfile.getView(), false);
        }

        m_currentSelectedProfile = item;
        m_currentSelectedProfile.getProfile().Selected = true;
        ProposalManager.GetInstance().EditProposal(m_currentSelectedProfile.getProfile(), false, true);
        setProfileSelected(m_currentSelectedProfile.getView(), true);

        onNetConfigChanged(isNotify);
    }

    private void setProfileSelected(View v, boolean select) {

        // A null view, meaning the row is not bound, is ignored. Selected rows use the primary
        // colour for the name, description and indicator. Unselected rows use the default colours
        // and a transparent indicator.
        if (v != null) {
            TextView PName = (TextView) v.findViewById(com.tencent.qnet.R.id.template_name);
            TextView PDesc = (TextView) v.findViewById(com.tencent.qnet.R.id.template_desc);
            View Seleted = v.findViewById(com.tencent.qnet.R.id.select_indicator);
            int sColor = getResources().getColor(com.tencent.qnet.R.color.colorPrimary);
            int dColor = getResources().getColor(android.R.color.tab_indicator_text);
            int eColor = getResources().getColor(android.R.color.darker_gray);
            PName.setTextColor(select ? sColor : dColor);
            PDesc.setTextColor(select ? sColor : eColor);
            Seleted.setBackgroundColor(select ? sColor : getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * This finds the first list item whose profile ID equals ID and selects it through
     * onNetProfileChanged. If no item matches, nothing changes.
     */
    public void profileChangedByFW(String ID, boolean isNotify) {
        ListAdapter adapter = m_profileListView.getAdapter();
        List<NetProfileItem> itemList = ((NetProfileAdapter) adapter).getItems();

        for (int i = 0; i < itemList.size(); i++) {
            NetProfileItem item = itemList.get(i);
            if (item.getProfile().ID.equals(ID)) {
                if (m_currentSelectedProfile != null) {
                    m_currentSelectedProfile.getProfile().Selected = false;
                    setProfileSelected(m_currentSelectedProfile.getView(), false);
                }
                onNetProfileChanged(item, isNotify);
                return;
            }
        }
    }

    private void initLogin() {
        reportLogin();
        checkVersion();
    }

    private void checkVersion() {
        new Thread() {
            @Override
            public void run() {
                // The server address is resolved and the minimum version fetched on this thread.
                // The decision then runs on the UI thread.
                ServerHelper.QNET_SERVER_IP = ServerHelper.getIPArrFromHost();
                final int minVersion = ServerHelper.getQnetMinVersion();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A minimum of 0 or less is treated as a failed check and shows the
                            // error dialog. For example, a minimum of 5 with installed version 4
                            // asks for an update. Installed version 5 or higher passes, because 5
                            // > 5 is false.
                            if (minVersion > 0) {
                                int versionCode = SystemUtil.getAppVersionInfo(QnetApplication.getContext()).versionCode;
                                if (minVersion > versionCode) {
                                    showCheckVersionDialog(getResources().getString(com.tencent.qnet.R.string.versionUpdateTips));
                                } else {
                                    // Local proposals are loaded only once. The user is then set
                                    // before DownLoadMyProposals so the download belongs to the
                                    // current user.
                                    if(! ProposalManager.GetInstance().IsProposalLoaded()) {
                                        ProposalManager.GetInstance().LoadLocalProposal();
                                    }
                                    String username = GlobalSettings.getInstance().getUserName();
                                    ProposalManager.GetInstance().SetProposalUser(username);
                                    ProposalManager.GetInstance().DownLoadMyProposals();
                                }
                            } else {
                                showCheckVersionDialog(getResources().getString(com.tencent.qnet.R.string.versionUpdateHttpErrorTips));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Tells why no profiles load: the app is too old, or the version could not be checked.
     * Confirming the dialog ends the whole task.
     */
    private void showCheckVersionDialog(String message) {
        String title = getResources().getString(com.tencent.qnet.R.string.versionUpdateTitle);
        String determine = getResources().getString(com.tencent.qnet.R.string.versionUpdateConfirm);
        final AlertDialog.Builder versionDialog = new AlertDialog.Builder(this);
        versionDialog.setTitle(title);
        versionDialog.setMessage(message);
        versionDialog.setPositiveButton(determine,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finishAndRemoveTask();
                    }
                });
        versionDialog.show();
    }

    private void reportLogin() {
        // The login is reported at most once per day, which is tracked by the stored yyyy-MM-dd
        // date. The date is saved only when reportUserInfo returns true, so a failed report is
        // retried on the next launch.
        new Thread() {
            @Override
            public void run() {
                try {
                    String username = GlobalSettings.getInstance().getUserName();
                    Date date = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String curDate = dateFormat.format(date);
                    String curDateTime = dateTimeFormat.format(date);
                    String versionCode = String.valueOf(SystemUtil
                            .getAppVersionInfo(QnetApplication.getContext()).versionCode);

                    boolean nRet = false;
                    String lastDateTime = GlobalSettings.getInstance().getLastLoginDate();

                    if( lastDateTime.isEmpty()|| ! curDate.equals(lastDateTime)) {
                        nRet = ServerHelper.reportUserInfo(username, curDateTime, versionCode);
                    }

                    if(nRet) {
                        GlobalSettings.getInstance().setLastLoginDate(curDate);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
           }
        }.start();
    }

    private void initGlobalSettings() {
        try {
            // 获取Application version
            GlobalSettings.getInstance().appVersion = SystemUtil
                    .getAppVersionInfo(QnetApplication.getContext()).versionName;
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
