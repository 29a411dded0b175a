/*
 * Limits an update prompt to once per calendar day by keeping a day string under dayString in the
 * private config-update preferences.
 */
package com.veldatix.common_library_subpackage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class UpdatePreferenceUtils {

    /**
     * commit writes synchronously on the calling thread.
     */
    public static void saveShowUpdateDialogFlag(Context context) {
        SharedPreferences sp = context.getSharedPreferences("config-update", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("dayString", getDayString());
        editor.commit();
    }

    public static boolean needShowUpdateDialog(Context context) {
        SharedPreferences sp = context.getSharedPreferences("config-update", Context.MODE_PRIVATE);
        // The default value empty marks the first check, which always asks for the dialog; after
        // that it is shown only when the stored day differs from today's.
        String lastDayString = sp.getString("dayString", "empty");
        if (lastDayString.equals("empty")) {
            return true;
        } else {
            if (lastDayString.equals(getDayString())) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * 获取当日日期字符串
     *
     * @return String
     */
    private static String getDayString() {
        // Built from the device's current local calendar: the year, the 1-based month and the day
        // are appended with no separators or padding.
        Calendar calendar = Calendar.getInstance();
        StringBuilder sb = new StringBuilder();
        sb.append(calendar.get(Calendar.YEAR));
        sb.append(calendar.get(Calendar.MONTH) + 1);
        sb.append(calendar.get(Calendar.DAY_OF_MONTH));
        return sb.toString();
    }
}
