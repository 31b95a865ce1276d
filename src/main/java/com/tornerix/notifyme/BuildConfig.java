package com.tornerix.notifyme;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "Notify.Me";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 67;
  public static final String VERSION_NAME = "3.5";
  public static final String NOTIFYME_HISTORY_SYNC_URL = "https://www.app-backend.example/api/notifyme/history-sync";
  public static final String NOTIFYME_DEVICE_REGISTER_URL = "https://www.app-backend.example/api/notifyme/devices/register";
  public static final String NOTIFYME_DEVICE_REVOKE_URL = "https://www.app-backend.example/api/notifyme/devices/revoke";
  public static final String NOTIFYME_PROFILE_URL = "https://www.app-backend.example/api/notifyme/profile";
  public static final String NOTIFYME_MESSAGING_USERS_URL = "https://www.app-backend.example/api/notifyme/messaging/users";
  public static final String NOTIFYME_MESSAGING_CONVERSATIONS_URL = "https://www.app-backend.example/api/notifyme/messaging/conversations";
  public static final String NOTIFYME_MESSAGING_TRANSFER_SESSION_URL = "https://www.app-backend.example/api/notifyme/messaging/transfer-session";
  public static final String NOTIFYME_MESSAGING_TRANSFER_CLAIM_URL = "https://www.app-backend.example/api/notifyme/messaging/transfer-claim";
  public static final String NOTIFYME_FEEDBACK_URL = "https://www.app-backend.example/api/notifyme/feedback";
  public static final String NOTIFYME_FEEDBACK_SECRET = "YOUR_FEEDBACK_SECRET";
  public static final String NOTIFYME_UPDATE_MANIFEST_URL = "https://www.app-backend.example/api/notifyme/update-manifest";
}
