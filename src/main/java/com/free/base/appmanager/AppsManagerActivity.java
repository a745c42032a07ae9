/*
 * Lists launchable apps so the user can choose which packages go through the proxy. initViews
 * reads the saved comma-joined list into a set, queries the launcher activities and binds them to
 * a RecyclerView. Each tap flips that package in the set and rewrites the whole list, so no save
 * step is needed when the screen closes.
 */
package com.free.base.appmanager;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.free.base.AppManager;
import com.free.base.BaseActivity;
import com.free.base.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The proxy-apps screen: every launchable app with a check box. The checked packages are saved
 * at once (AppManager.setProxyApps) and the result is RESULT_OK.
 */
public class AppsManagerActivity extends BaseActivity {
    /**
     * Holds one entry per launcher activity, so an app with two launcher activities appears twice;
     * both rows share one checked state because toggling works by package name.
     */
    private final List<ResolveInfo> apps = new ArrayList<>();
    /**
     * A LinkedHashSet rules out duplicates and keeps insertion order, so the saved string lists
     * packages in the order they were first checked.
     */
    private final Set<String> checked = new LinkedHashSet<>();

    public AppsManagerActivity() {
        super(R.layout.activity_apps_manager);
    }

    @Override
    protected void initViews() {
        String saved = AppManager.getProxyApps();
        if (!TextUtils.isEmpty(saved)) {
            // Example: saved "a.b,c.d" gives the set {a.b, c.d}; the isEmpty guard avoids adding
            // an empty name when nothing is saved.
            checked.addAll(Arrays.asList(saved.split(",")));
        }
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            // This app itself is left out, so it cannot be chosen.
            if (!getPackageName().equals(info.activityInfo.packageName)) {
                apps.add(info);
            }
        }
        RecyclerView recyclerView = findViewById(R.id.appsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new AppsAdapter());
        // Set at once, so the caller gets RESULT_OK even when nothing was changed.
        setResult(RESULT_OK);
    }

    private void toggle(String packageName) {
        // remove returns false only when the package was absent, and only then is it added, so one
        // call flips the state.
        if (!checked.remove(packageName)) {
            checked.add(packageName);
        }
        // The whole set is written on every tap; an empty set is stored as "", which makes
        // AppManager.isEnabled false.
        AppManager.setProxyApps(TextUtils.join(",", checked));
    }

    private class AppsAdapter extends RecyclerView.Adapter<AppHolder> {

        @NonNull
        @Override
        public AppHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AppHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_apps_manager, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull AppHolder holder, int position) {
            ResolveInfo info = apps.get(position);
            String packageName = info.activityInfo.packageName;
            holder.icon.setImageDrawable(info.loadIcon(getPackageManager()));
            holder.name.setText(info.loadLabel(getPackageManager()));
            holder.checkBox.setChecked(checked.contains(packageName));
            holder.itemView.setOnClickListener(v -> {
                toggle(packageName);
                // The box is set from the set after toggling rather than flipped directly, so the
                // view always matches the saved state.
                holder.checkBox.setChecked(checked.contains(packageName));
            });
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }

    /**
     * Static, so it holds no reference to the activity; it looks up the three views once per
     * inflated row.
     */
    private static class AppHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final CheckBox checkBox;

        AppHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ivAppItemIcon);
            name = itemView.findViewById(R.id.tvAppItemName);
            checkBox = itemView.findViewById(R.id.cbAppItem);
        }
    }
}
