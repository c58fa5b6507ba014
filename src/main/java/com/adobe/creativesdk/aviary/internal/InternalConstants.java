/*
 * Holds fixed values shared across the SDK: image size presets, memory thresholds, intent actions
 * and extra keys, message field keys, notification ids and request codes. It only declares
 * constants and cannot be instantiated.
 */
package com.adobe.creativesdk.aviary.internal;

import com.adobe.creativesdk.aviary.internal.headless.utils.MegaPixels;

import proguard.annotation.Keep;

/**
 * GUI/Settings that are internal to the SDK and should not change.
 */
@Keep
public final class InternalConstants {

    /**
     * Private so the class cannot be instantiated and stays a pure holder of constants.
     */
    private InternalConstants() {}
    public static final int TOOLTIP_UNDO_REDO_ID = 0;
    public static final int TOOLTIP_EFFECT_INTENSITY_ID = 1;

    /**
     * DEFAULT_SIZE and ORIGINAL_SIZE name the same MegaPixels value, Mp15, so code comparing
     * against either treats them alike; NORMAL_SIZE and LARGE_SIZE pick Mp3 and Mp5.
     */
    public static final MegaPixels DEFAULT_SIZE = MegaPixels.Mp15;
    public static final MegaPixels NORMAL_SIZE = MegaPixels.Mp3;
    public static final MegaPixels LARGE_SIZE = MegaPixels.Mp5;
    public static final MegaPixels ORIGINAL_SIZE = MegaPixels.Mp15;

    public static final String ADOBE_ACCOUNT_MANAGER_SERVICE = "aviary.intent.action.AVIARY_CONTENT_MANAGER";

    /**
     * Three ascending thresholds running from small to large; their unit is set by whatever code
     * compares against them.
     */
    public static final int APP_MEMORY_SMALL = 48;
    public static final int APP_MEMORY_MEDIUM = 127;
    public static final int APP_MEMORY_LARGE = 500;

    public static final String ADOBE_CAPTURE_PACKAGE_NAME = "com.adobe.creativeapps.gather";

    public static final String SHARE_TRANSITION_COMPLETED = "aviary.intent.action.internal.SHARE_TRANSITION_COMPLETED";

    /**
     * A value stored under one of these keys can only be read back with the same string, so
     * changing a key breaks any reader that still uses the old one.
     */
    public static final String EXTRA_SESSION_ID = "session-id";
    public static final String EXTRA_SHARE_TRANSITION_REQUESTED = "extra-share-transition-requested";
    public static final String EXTRA_SESSION_ACTION_ID = "session-action-id";
    public static final String EXTRA_USER_ID = "extra-user-id";
    public static final String EXTRA_PACK_ID = "extra-pack-id";
    public static final String EXTRA_PACK_TYPE = "extra-pack-type";
    public static final String EXTRA_DOWNLOAD_EXTRA_ASSETS = "extra-download-extra-assets";
    public static final String MESSAGE_URI = "uri";
    public static final String MESSAGE_TYPE = "type";

    public static final String MESSAGE_CONTENT_ID = "message_content_id";
    public static final String MESSAGE_ID = "message_id";
    public static final String MESSAGE_LAYOUT_STYLE="layout_style";
    public static final String MESSAGE_DISMISS_BUTTON="dismiss_button";
    public static final String MESSAGE_HEADER_FILE="header_file";
    public static final String MESSAGE_ACTION_BUTTON="action_button";
    public static final String MESSAGE_SHOW_NEW_BANNER="show_new_banner";

    public static final String MESSAGE_BITMAP_WIDTH = "message_bitmap_width";
    public static final String MESSAGE_BITMAP_HEGITH = "message_bitmap_height";

    // WORK MANAGER EXTRAS
    public static final String EXTRA_LAZY_EXECUTION = "extra-lazy-execution";
    public static final String EXTRA_DELAY = "extra-delay";
    public static final String EXTRA_MAX_ITEMS = "extra-max-items";
    public static final String EXTRA_EXCEPTIONS = "extra-exceptions";
    public static final String EXTRA_EXECUTE_WIFI_ONLY = "extra-execute-wifi-only";
    public static final String EXTRA_EXECUTE_PLUGGED_ONLY = "extra-execute-plugged-only";
    public static final String ACTION_COLLECT_LOGS = "aviary.intent.action.COLLECT_LOGS";
    public static final String ACTION_ALERT = "aviary.intent.action.ALERT";

    // internal detail activity custom extras
    public static final String EXTRA_VISIBILITY = "extra-visibility";
    public static final String EXTRA_CLICK_FROM_POSITION = "extra-click-from-position";

    public static final String EXTRAS_DETAIL_FROM = "extras-details-from";

    /**
     * The ids are distinct, so each notification can be posted or cancelled without replacing
     * another; NOTIFICATION_LAST, at 343900, sits above all three and leaves room for new ids
     * between them.
     */
    public static final int NOTIFICATION_PACK_INSTALL_SUCCESS_ID = 343844;
    public static final int NOTIFICATION_RESTORE_ONGOING_ID = 343845;
    public static final int NOTIFICATION_RESTORE_COMPLETE_ERROR_ID = 343846;

    public static final int NOTIFICATION_LAST = 343900;

    /**
     * Request codes are matched when results come back, so each must be unique among those an
     * activity uses; the storage codes run from 10 to 14, one for each requester named in the
     * suffix.
     */
    public static final int REQUEST_CODE_ADOBE_LOGIN = 2002;

    public static final int STORAGE_PERMISSIONS_REQUEST_MAIN = 10;
    public static final int STORAGE_PERMISSIONS_REQUEST_LIST = 11;
    public static final int STORAGE_PERMISSIONS_REQUEST_DETAIL = 12;
    public static final int STORAGE_PERMISSIONS_REQUEST_ACCOUNT = 13;
    public static final int STORAGE_PERMISSIONS_REQUEST_EDITOR = 14;

    /**
     * Both strings begin with a dot, so neither is a complete action name on its own.
     */
    public static final String BROADCAST_LOGOUT = ".adobeId.user.logout";
    public static final String BROADCAST_LOGIN = ".adobeId.user.signin";
}
