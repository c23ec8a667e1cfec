/*
 * Reports whether the app was launched by a remote or local notification, and with what data, from
 * values in shared preferences read through NotificationUtilities. clear resets all three values
 * so that a later start does not see stale ones.
 */
package com.bralera.notifications;

public class NotificationOpenHelper {
    public static boolean applicationIsStartedFromRemoteNotification() {
        return NotificationUtilities.getPrefBoolean(NotificationUtilities.APP_START_FROM_REMOTE_NOTIFICATION);
    }

    public static boolean applicationIsStartedFromLocalNotification() {
        return NotificationUtilities.getPrefBoolean(NotificationUtilities.APP_START_FROM_LOCAL_NOTIFICATION);
    }

    public static String getNotificationData() {
        String data = NotificationUtilities.getPrefString(NotificationUtilities.NOTIFICATION_OPEN_DATA);
        // A missing key already reads as "", so this returns either the stored data or "".
        if (data != null && !data.equals("")) {
            return data;
        }

        return "";
    }

    public static void clear() {
        NotificationUtilities.setPrefBoolean(NotificationUtilities.APP_START_FROM_REMOTE_NOTIFICATION, false);
        NotificationUtilities.setPrefBoolean(NotificationUtilities.APP_START_FROM_LOCAL_NOTIFICATION, false);
        NotificationUtilities.setPrefString(NotificationUtilities.NOTIFICATION_OPEN_DATA, "");
    }
}
