package com.free.base.utils;

import android.text.TextUtils;

import app.logging.core.Logger;

import com.free.base.AppManager;
import com.free.base.helper.util.AppInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringListUtils {

    private static String getListString() {
        String listStr = String.format("%s%s", AppManager.g(), AppManager.h());
        Logger.d("listStr = " + listStr);
        return listStr;
    }

    public static List<String> getList() {
        List<String> bypassList = new ArrayList<>();
        String listStr = getListString();
        if (!TextUtils.isEmpty(listStr)) {
            String selfName = AppInfo.h();
            if (!listStr.contains(selfName)) {
                bypassList.add(selfName);
            }
            bypassList.addAll(Arrays.asList(listStr.split(",")));
        } else {
            bypassList.add(AppInfo.h());
        }
        return bypassList;
    }

    public static String getListAsString() {
        String listStr = getListString();
        if (TextUtils.isEmpty(listStr)) {
            listStr = AppInfo.h();
        }
        String selfName = AppInfo.h();
        if (!listStr.contains(selfName)) {
            listStr += "," + selfName;
        }
        return listStr.replaceAll(",", " ");
    }

    public static boolean isEnabled() {
        return AppManager.f();
    }
}
