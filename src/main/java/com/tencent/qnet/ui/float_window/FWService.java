/*
 * Runs two optional overlay windows from a background service: a draggable control bar and an info
 * panel anchored to the top right. onCreate creates each one only when GlobalSettings enables it.
 * Each window is first added with the application-overlay window type, and if that throws it is
 * retried with the system-alert type; its listeners are wired only after it has been added. A
 * background thread refreshes the panel's ping label about every 2.5 seconds by posting to the
 * main activity's UI thread, while onProfileChanged fills the profile list and info text from
 * ProposalManager. The static Instance exposes the running service to other code, and onDestroy
 * stops the thread and removes whichever windows exist.
 */
package com.tencent.qnet.ui.float_window;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qnet.R;
import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.AppProxyManager;
import com.tencent.qnet.ui.MainActivity;

import java.util.List;

import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

public class FWService extends Service implements  java.lang.Runnable
{
    /**
     * Layout of the control window. Dragging changes its x and y, and each change is written to
     * the FW_PRES preferences so the next creation reopens it at the same spot.
     */
    WindowManager.LayoutParams m_fw_params;
    WindowManager.LayoutParams m_fw_params_info;
    /**
     * Shared by both windows and set by whichever window is created first, which is why
     * create_fw_info fetches it only when it is still null.
     */
    WindowManager m_window_manager;
    ImageView m_img_icon;
    ImageView m_img_start;
    LinearLayout m_float_window;
    LinearLayout m_float_window_info;
    ImageView m_img_expand;
    LinearLayout m_root;
    LinearLayout m_info_root;
    View m_helperWnd;

    /**
     * Changed only by the helper window's layout listener, and saved as FW_MODE together with each
     * dragged position.
     */
    private boolean m_status_bar_visible = false;
    private boolean m_is_started = false;
    /**
     * Toggled by the expand button. While it is true, m_expand holds the profile list that is
     * attached under m_root.
     */
    private boolean m_is_expanded = false;
    LinearLayout m_expand;
    /**
     * Set in the constructor and cleared in onDestroy, so getInstance returns null before the
     * service is constructed and after it is destroyed.
     */
    private static FWService Instance;
    private Thread m_thread;
    /**
     * Flipped by each double tap on the icon. When it becomes true the tap launches this app; when
     * it becomes false it launches the proxied app, if one is set.
     */
    boolean m_qnet_activity = false;

    public FWService()
    {
        Instance = this;
    }

    static public FWService getInstance()
    {
        return Instance;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The info window is created before the control window so that updateInfoActiveStatus,
        // called from init_events, finds m_float_window_info already set and can show the initial
        // state.
        if(GlobalSettings.getInstance().showFWInfo())
            create_qnet_fw_info();

        if(GlobalSettings.getInstance().showFWCtrl())
            create_qnet_fw();

        // The ping thread starts even when no info window exists; its loop then just keeps
        // spinning on the null check.
        m_update_ping_thread.start();
        // Fills the info panel with the currently selected profile. The list is not built yet
        // because nothing is expanded.
        onProfileChanged(); //init profile info
    }

    /**
     * Anchors the control window top-left at the saved position, with 0,0 when nothing is saved,
     * then inflates fw_ctrl and adds it. addView throws when the window type is not allowed, and
     * create_qnet_fw relies on that throw to try the other type.
     */
    private void create_fw(boolean use_exclusive_mode, int window_layer)
    {
        m_fw_params = new WindowManager.LayoutParams();
        m_window_manager = (WindowManager)getApplication().getSystemService(WINDOW_SERVICE);
        m_fw_params.type = window_layer;
        m_fw_params.format = PixelFormat.RGBA_8888;// 设置图片格式，效果为背景透明
        m_fw_params.flags = FLAG_NOT_FOCUSABLE;// 设置Window flag
        SharedPreferences fw_prefs = getSharedPreferences("FW_PRES", MODE_PRIVATE);
        m_fw_params.gravity = Gravity.LEFT | Gravity.TOP;
        m_fw_params.x = fw_prefs.getInt("FW_X", 0);
        m_fw_params.y = fw_prefs.getInt("FW_Y", 0);
        m_fw_params.width = LayoutParams.WRAP_CONTENT;// 设置悬浮窗口长宽数据
        m_fw_params.height = LayoutParams.WRAP_CONTENT;

        m_float_window = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.fw_ctrl, null);
        m_window_manager.addView(m_float_window, m_fw_params);
        m_float_window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        m_root = (LinearLayout)m_float_window.findViewById(R.id.fw_root);
    }

    /**
     * Builds the info window at a fixed width of 150 dp, rounded to pixels. At density 2.0 that is
     * 300.5, stored as 300 px; at density 1.5 it is 225.5, stored as 225 px.
     */
    private void create_fw_info(int window_layer)
    {
        m_fw_params_info = new WindowManager.LayoutParams();
        if(m_window_manager == null)
            m_window_manager = (WindowManager)getApplication().getSystemService(WINDOW_SERVICE);
        m_fw_params_info.type = window_layer;
        m_fw_params_info.format = PixelFormat.RGBA_8888;// 设置图片格式，效果为背景透明
        m_fw_params_info.flags = FLAG_NOT_FOCUSABLE;// 设置Window flag
        // With RIGHT gravity, x counts inward from the right screen edge. That is why the info
        // drag handler subtracts the finger's horizontal movement instead of adding it.
        m_fw_params_info.gravity = Gravity.RIGHT | Gravity.TOP;
        m_fw_params_info.x = 0;
        m_fw_params_info.y = 0;

        float density = getResources().getDisplayMetrics().density;
        int width = (int) (150 * density + 0.5f);
        m_fw_params_info.width = width;// 设置悬浮窗口长宽数据
        m_fw_params_info.height = LayoutParams.WRAP_CONTENT;
        m_float_window_info = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.fw_info, null);
        m_window_manager.addView(m_float_window_info, m_fw_params_info);
        m_float_window_info.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        m_info_root = (LinearLayout)m_float_window_info.findViewById(R.id.fw_info_root);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void create_qnet_fw()
    {
        try
        {
            // Tries the overlay type first; the system-alert type is used only when that attempt
            // throws.
            create_fw(m_is_expanded, LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        catch (Exception e)
        {
            try {
                create_fw(m_is_expanded, LayoutParams.TYPE_SYSTEM_ALERT);
            }catch (Exception ee)
            {
                ee.printStackTrace();
                // Returning here leaves m_float_window null, so init_events never runs and
                // onDestroy removes nothing.
                return;
            }
        }

        try
        {
            init_events();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void create_qnet_fw_info()
    {
        try
        {
            create_fw_info(LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        catch (Exception e)
        {
            try {
                create_fw_info(LayoutParams.TYPE_SYSTEM_ALERT);
            }catch (Exception ee)
            {
                ee.printStackTrace();
                return;
            }
        }

        try
        {
            init_events_info();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores the dragged position and the status-bar flag. commit writes synchronously, and the
     * touch listener calls this on every touch event.
     */
    private void save_fw_pos(int X, int Y, boolean use_exclusive_mode)
    {
        try
        {
            SharedPreferences fw_prefs = getSharedPreferences("FW_PRES", MODE_PRIVATE);
            SharedPreferences.Editor edit = fw_prefs.edit();
            edit.putInt("FW_X", X);
            edit.putInt("FW_Y", Y);
            edit.putBoolean("FW_MODE", use_exclusive_mode);
            edit.commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void init_events()
    {
        m_img_icon = m_float_window.findViewById(R.id.img_icon);
        m_img_icon.setOnClickListener(new View.OnClickListener()
        {
            // Holds the two latest tap times. Shifting left before storing makes tap_times[0] the
            // previous tap.
            long[] tap_times = new long[2];
            @Override
            public void onClick(View v)
            {
                // Shifting keeps only the last two taps, for example [1000, 1300] plus a new tap
                // at 1700 gives [1300, 1700]. The check then compares now with the previous tap: a
                // gap under 500 ms counts as a double tap. On the very first tap, tap_times[0] is
                // 0, so the check normally fails.
                System.arraycopy(tap_times, 1, tap_times, 0, tap_times.length - 1);
                tap_times[tap_times.length - 1] = SystemClock.uptimeMillis();

                if (SystemClock.uptimeMillis() - tap_times[0] < 500)
                {
                    m_qnet_activity = !m_qnet_activity;
                    String pkg = getPackageName();
                    String toast_app = "QNET";

                    // When the flag has just turned off and a proxied app exists, that app's
                    // package and label are used; in every other case this app is launched.
                    if(!m_qnet_activity && AppProxyManager.Instance.getProxyApp() != null)
                    {
                        pkg = AppProxyManager.Instance.getProxyApp().getPkgName();
                        toast_app = AppProxyManager.Instance.getProxyApp().getAppLabel();
                    }

                    String msg = String.format("%s %s", getResources().getString(R.string.fw_process_switch), toast_app);
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

                    PackageManager packageManager = getPackageManager();
                    Intent intent = packageManager.getLaunchIntentForPackage(pkg);
                    startActivity(intent);
                }
            }
        });
        // Drags the control window. A touch event more than 500 ms after the previous one starts a
        // new drag by recording the finger and window positions; later events move the window by
        // the finger's offset. For example, with the finger at (100,200) and the window at
        // (10,20), moving the finger to (130,260) places the window at (40,80). Returning false
        // lets the click listener still see taps.
        m_img_icon.setOnTouchListener(new View.OnTouchListener()
        {
            private long m_last_click_time = 0;
            private int m_x = 0, m_y = 0;
            private int m_pos_x=0, m_pos_y = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                long t = System.currentTimeMillis();
                if(t - m_last_click_time > 500)
                {
                    m_x = (int)event.getRawX();
                    m_y = (int)event.getRawY();
                    m_pos_x = m_fw_params.x;
                    m_pos_y = m_fw_params.y;
                }
                m_last_click_time = t;
                m_fw_params.x = (m_pos_x + (int)event.getRawX() - m_x);
                m_fw_params.y = (m_pos_y + (int)event.getRawY() - m_y);
                m_window_manager.updateViewLayout(m_float_window, m_fw_params);
                save_fw_pos(m_fw_params.x, m_fw_params.y, m_status_bar_visible);
                return false;
            }
        });

        m_img_start = (ImageView) m_float_window.findViewById(R.id.img_start);
        // The shared flag is forced to true before it is read, so the control bar always opens in
        // the active state with the pause icon.
        LocalVpnService.IsActive = true;
        m_is_started = LocalVpnService.IsActive;
        updateInfoActiveStatus(m_is_started);
        m_img_start.setImageDrawable(getDrawable(m_is_started ? R.drawable.ic_pause : R.drawable.ic_play_arrow));
        m_img_start.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The start button keeps four things in step: the local flag, the info panel's
                // status label, the button icon and the shared LocalVpnService.IsActive flag.
                m_is_started = !m_is_started;
                updateInfoActiveStatus(m_is_started);
                m_img_start.setImageDrawable(getDrawable(m_is_started ? R.drawable.ic_pause : R.drawable.ic_play_arrow));
                LocalVpnService.IsActive = m_is_started;
                String msg = getResources().getString(m_is_started ? R.string.fw_config_active : R.string.fw_config_inactive);
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });

        m_img_expand = (ImageView) m_float_window.findViewById(R.id.img_expand);
        m_img_expand.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_is_expanded = !m_is_expanded;
                m_img_expand.setImageDrawable(getDrawable(m_is_expanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more));

                // Expanding inflates a fresh profile list, and onProfileChanged fills it before it
                // is attached under m_root. Collapsing detaches the list and nulls m_expand, so
                // later profile refreshes skip it.
                if(m_is_expanded)
                {
                    WindowManager.LayoutParams p = new WindowManager.LayoutParams ();
                    p.gravity = Gravity.LEFT | Gravity.TOP;
                    p.x = 0;
                    p.y = 0;
                    p.width = LayoutParams.WRAP_CONTENT;// 设置悬浮窗口长宽数据
                    p.height =LayoutParams.WRAP_CONTENT;

                    LayoutInflater factory = LayoutInflater.from(getApplication());
                    m_expand = (LinearLayout) factory.inflate(R.layout.fw_profile_list, null);
                    onProfileChanged();
                    m_root.addView(m_expand, p);
                }
                else if(m_expand != null)
                {
                    m_root.removeView(m_expand);
                    m_expand = null;
                }
            }
        });
    }

    /**
     * Drags the info window with the same 500 ms restart rule as the control icon. Because the
     * window is right-anchored, moving the finger 50 px left raises x by 50. Its position is not
     * saved, so the panel reopens in the corner.
     */
    private void init_events_info()
    {
        m_info_root.setOnTouchListener(new View.OnTouchListener()
        {
            private long m_last_click_time = 0;
            private int m_x = 0, m_y = 0;
            private int m_pos_x=0, m_pos_y = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                long t = System.currentTimeMillis();
                if(t - m_last_click_time > 500)
                {
                    m_x = (int)event.getRawX();
                    m_y = (int)event.getRawY();
                    m_pos_x = m_fw_params_info.x;
                    m_pos_y = m_fw_params_info.y;
                }
                m_last_click_time = t;
                m_fw_params_info.x = (m_pos_x - (int)event.getRawX() + m_x);
                m_fw_params_info.y = (m_pos_y + (int)event.getRawY() - m_y);
                m_window_manager.updateViewLayout(m_float_window_info, m_fw_params_info);
                return false;
            }
        });
    }

    /**
     * Volatile so that the ping thread sees the false written by onDestroy on another thread.
     */
    private volatile boolean m_ping_running = true;
    private Thread m_update_ping_thread = new Thread()
    {
        @Override
        public void run()
        {
            long last = 0;
            // The loop checks about every 100 ms and posts a UI update once more than 2500 ms have
            // passed since the last one. Exceptions are printed and the loop keeps going.
            while (m_ping_running)
            {
                try
                {
                    if(m_float_window_info == null)
                        continue;
                    long now = System.currentTimeMillis();
                    if(now - last > 2500)
                    {
                        last = now;
                        MainActivity.getMainActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // When the VPN service is not running, the label keeps its
                                // previous text.
                                if(LocalVpnService.Instance == null)
                                    return;
                                TextView txt = (TextView) m_float_window_info.findViewById(R.id.txt_ping);
                                int real_ping = LocalVpnService.Instance.getRealPing();
                                int ping = LocalVpnService.Instance.getPing();
                                if(ping > 0 && real_ping > 0)
                                {
                                    // ping is reduced by 3 and doubled, and the configured out plus
                                    // in delay replaces that doubled part only when it is larger.
                                    // With real ping 80, ping 23 and delays 50+50: doubled is 40,
                                    // so the label shows max(100,40)+(80-40)=140 ms. Under 100 is
                                    // green, under 200 orange, otherwise red.
                                    ping -= 3;
                                    int doubled = ping * 2;
                                    int delay = NetworkConfig.Instnace().getDelay(false) + NetworkConfig.Instnace().getDelay(true);
                                    real_ping = Math.max(delay, doubled) + (real_ping - doubled);
                                    txt.setText(String.format("%dms", real_ping));
                                    if(real_ping < 100)
                                    {
                                        txt.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                                    }
                                    else if(real_ping < 200)
                                    {
                                        txt.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
                                    }
                                    else
                                    {
                                        txt.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                                    }
                                }
                            }
                        });
                    }
                    else
                    {
                        Thread.sleep(100);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Adds a transparent window 1 px wide and full height on the right edge. On each layout it
     * compares the window's height with the display height, and any difference marks the status
     * bar as visible.
     */
    private void createHelperWnd()
    {
        try
        {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            params.flags = FLAG_NOT_FOCUSABLE;// 设置Window flag
            params.width = 1;
            params.height = LayoutParams.MATCH_PARENT;
            params.format = PixelFormat.TRANSPARENT;

            m_helperWnd = new View(this);
            wm.addView(m_helperWnd, params);
            m_helperWnd.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(displayMetrics);
                    int screenHeight = displayMetrics.heightPixels;
                    int helpWndHeight = m_helperWnd.getHeight();
                    m_status_bar_visible = (screenHeight != helpWndHeight);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    synchronized public void run()
    {

    }

    /**
     * Clears the instance and stops the ping loop first, then removes only the windows that were
     * actually created.
     */
    @Override
    public void onDestroy()
    {
        Instance = null;
        m_ping_running = false;
        if(m_float_window != null)
            m_window_manager.removeView(m_float_window);
        if(m_float_window_info != null)
            m_window_manager.removeView(m_float_window_info);
        super.onDestroy();
    }

    /**
     * Reloads the profile names and the selected index. If the list is expanded, it attaches a new
     * adapter each time; tapping a row tells ProposalManager about the new selection, highlights
     * the row and refreshes the info text. The info text is updated on every call, and any
     * exception is logged.
     */
    public void onProfileChanged()
    {
        try
        {
            ProposalManager manager = ProposalManager.GetInstance();
            List<String> data = manager.getProfileList();
            int sel_id = manager.GetSelectedProfileID();

            if(m_expand != null)
            {
                ListView listView = (ListView) m_expand.findViewById(R.id.lv_profileName);
                QnetListViewAdapter profileNameAdapter = new QnetListViewAdapter(getApplication(), data);
                profileNameAdapter.setSelectPosition(sel_id);
                listView.setAdapter(profileNameAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        ProposalManager.GetInstance().OnSelectedProfileChanged(position, false);
                        profileNameAdapter.setSelectPosition(position);
                        updateFWInfo(position);
                    }
                });
            }
            updateFWInfo(sel_id);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(GlobalSettings.LOG_TAG, "onProfileChanged : " + e.getMessage());
        }
    }

    /**
     * sel_id is used directly as an index into ProposalManager's proposal list. An index out of
     * range throws here, and that exception is logged when this runs from onProfileChanged.
     */
    private void updateFWInfo(int sel_id)
    {
        if(m_float_window_info != null)
        {
            ProposalManager m = ProposalManager.GetInstance();
            NetProfile prof = m.GetProposal().get(sel_id);
            TextView txt = (TextView) m_float_window_info.findViewById(R.id.txt_profile);
            txt.setText(String.format("%s", prof.Name));
            txt = (TextView) m_float_window_info.findViewById(R.id.txt_info);
            txt.setText(getProfileOutInfo(prof));
        }
    }

    /**
     * Does nothing when the info window was not created. Otherwise it shows the active or inactive
     * text in green or red.
     */
    private void updateInfoActiveStatus(boolean active)
    {
        if(m_float_window_info == null)
            return ;

        TextView txt = (TextView) m_float_window_info.findViewById(R.id.txt_active);

        if(active)
        {
            txt.setText(getResources().getString(R.string.fw_info_profile_active));
            txt.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        }
        else
        {
            txt.setText(getResources().getString(R.string.fw_info_profile_inactive));
            txt.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }
    }

    /**
     * Builds one line for each group of parameters in which either value is positive. For example,
     * OutDelay 50 and InDelay 0 produce the delay label followed by "50 / 0 ms".
     */
    private String getProfileOutInfo(NetProfile prof)
    {
        StringBuilder stringBuilder = new StringBuilder();

        // A capture line is added first whenever pcap dumping is enabled, whatever the profile
        // says.
        if(GlobalSettings.getInstance().dumpPcap())
            stringBuilder.append(String.format("%s %s\n", getString(R.string.fw_dump_ping), getString(R.string.fw_dump_ping_on)));

        int val_out = prof.getParamIntValue("OutDelay");
        int val_in = prof.getParamIntValue("InDelay");
        if(val_out > 0 || val_in > 0)
            stringBuilder.append(String.format("%s: %d / %d ms\n", getResources().getString(R.string.fw_info_delay), val_out, val_in));

        val_out = prof.getParamIntValue("OutDelayBias");
        val_in = prof.getParamIntValue("InDelayBias");
        if(val_out > 0 || val_in > 0)
            stringBuilder.append(String.format("%s: %d / %d ms\n", getResources().getString(R.string.fw_info_bias), val_out, val_in));

        val_out = prof.getParamIntValue("OutRate");
        val_in = prof.getParamIntValue("InRate");
        if(val_out > 0 || val_in > 0)
            stringBuilder.append(String.format("%s: %d / %d %%\n", getResources().getString(R.string.fw_info_rate), val_out, val_in));

        val_out = prof.getParamIntValue("OutBandwidth");
        val_in = prof.getParamIntValue("InBandwidth");
        if(val_out > 0 || val_in > 0)
            stringBuilder.append(String.format("%s: %d / %d kbps\n", getResources().getString(R.string.fw_info_bandwidth), val_out, val_in));

        val_out = prof.getParamIntValue("OutPass");
        int loss = prof.getParamIntValue("OutLoss");
        if(val_out > 0 || loss > 0)
            stringBuilder.append(String.format("%s: %d / %d ms\n", getResources().getString(R.string.fw_info_out_pass_loss), val_out, loss));

        val_out = prof.getParamIntValue("InPass");
        loss = prof.getParamIntValue("InLoss");
        if(val_out > 0 || loss > 0)
            stringBuilder.append(String.format("%s: %d / %d ms\n", getResources().getString(R.string.fw_info_in_pass_loss), val_out, loss));

        // A Protocol of 3 adds no line. Otherwise bit 1 shows TCP, and it wins over bit 2, which
        // shows UDP; a value of 0 adds nothing.
        val_out = prof.getParamIntValue("Protocol");
        if(val_out != 3)
            if((val_out & 1) > 0)
                stringBuilder.append(String.format("%s: %s\n", getResources().getString(R.string.fw_info_protocol), "TCP"));
            else if((val_out & 2) > 0)
                stringBuilder.append(String.format("%s: %s\n", getResources().getString(R.string.fw_info_protocol), "UDP"));

        // Every appended line ends in a newline, so a non-empty builder loses its last newline.
        // Only an empty builder reaches the else branch and gets the no-config text.
        if(stringBuilder.length() > 0 && stringBuilder.charAt(stringBuilder.length() - 1) == '\n')
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        else
            stringBuilder.append(getResources().getString(R.string.fw_info_no_config));

        return stringBuilder.toString();
    }
}
