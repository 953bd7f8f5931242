/*
 * Builds the app list once in onCreate from the package manager. It shows each entry through an
 * inline adapter, and on a tap stores the choice in AppProxyManager before returning it to the
 * caller.
 */
package com.tencent.qnet.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed apps that have a launcher entry, this app left out. A tap makes that app
 * the proxy app and returns RESULT_OK with its package in the "ProxyProgram" extra.
 */
public class AppManager extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manager);

        PackageManager pm = getPackageManager();
        // Asks for every activity that answers MAIN with LAUNCHER, and adds one entry per matching
        // activity, so an app with several launcher activities appears more than once.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final List<AppInfo> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String pkg = info.activityInfo.packageName;
            // This app is left out by comparing package names.
            if (!pkg.equals(getPackageName())) {
                apps.add(new AppInfo(info.loadLabel(pm).toString(), info.loadIcon(pm), pkg));
            }
        }

        ListView listView = findViewById(R.id.app_list);
        listView.setAdapter(new ArrayAdapter<AppInfo>(this, R.layout.app_item, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the list offers one and inflates only when
                // convertView is null. Both icon and label are set on every call, so a reused row
                // never keeps the previous app's data.
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.app_item, parent, false);
                AppInfo app = getItem(position);
                ((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(app.getAppIcon());
                ((TextView) view.findViewById(R.id.app_label)).setText(app.getAppLabel());
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // apps is the same list the adapter holds, so the clicked position indexes both.
                AppInfo app = apps.get(position);
                // Needs AppProxyManager.Instance to have been set by an earlier constructor call,
                // or this line throws.
                AppProxyManager.Instance.setProxyApp(app);
                // The package goes back to the caller in the result, and finish closes the list.
                setResult(RESULT_OK, new Intent().putExtra("ProxyProgram", app.getPkgName()));
                finish();
            }
        });
    }
}
