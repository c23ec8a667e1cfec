/*
 * Saves the Unity object and method names for remote-notification callbacks in shared preferences
 * through NotificationUtilities, overwriting any earlier registration.
 */
package com.bralera.notifications;

public class NotificationCallbackRegister {
    public static void registerCallbackForNotification(String gameObjectName,String methodName){
        NotificationUtilities.setPrefString(NotificationUtilities.PROPERTY_IN_APP_REMOTE_NOTIFICATION_RECEIVER_GAME_OBJECT, gameObjectName);
        NotificationUtilities.setPrefString(NotificationUtilities.PROPERTY_IN_APP_REMOTE_NOTIFICATION_RECEIVER_METHOD, methodName);
    }
}
