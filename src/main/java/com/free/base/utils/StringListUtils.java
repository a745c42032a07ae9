/*
 * Produces the list of package names taken from AppManager's default bypass and proxy lists, and
 * always makes sure this app's own package is in it. The result comes either as a List split on
 * commas or as one space-separated string.
 */
package com.free.base.utils;

import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import com.free.base.AppManager;
import com.free.base.helper.util.AppInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringListUtils {

    private static String getListString() {
        String listStr = String.format("%s%s", AppManager.getDefaultBypassApps(), AppManager.getProxyApps());
        Logger.d("listStr = " + listStr);
        return listStr;
    }

    public static List<String> getList() {
        List<String> bypassList = new ArrayList<>();
        String listStr = getListString();
        if (!TextUtils.isEmpty(listStr)) {
            String selfName = AppInfo.getAppPackageName();
            // contains is a substring test, so any entry containing the own package name counts as
            // present; for example, 'a,b' with own name 'x' gives [x, a, b].
            if (!listStr.contains(selfName)) {
                bypassList.add(selfName);
            }
            bypassList.addAll(Arrays.asList(listStr.split(",")));
        } else {
            bypassList.add(AppInfo.getAppPackageName());
        }
        return bypassList;
    }

    public static String getListAsString() {
        String listStr = getListString();
        if (TextUtils.isEmpty(listStr)) {
            listStr = AppInfo.getAppPackageName();
        }
        String selfName = AppInfo.getAppPackageName();
        // For example, 'a,b' becomes 'a,b,x' and is returned as 'a b x', while an empty source
        // yields just 'x'.
        if (!listStr.contains(selfName)) {
            listStr += "," + selfName;
        }
        return listStr.replaceAll(",", " ");
    }

    public static boolean isEnabled() {
        return AppManager.isEnabled();
    }
}
