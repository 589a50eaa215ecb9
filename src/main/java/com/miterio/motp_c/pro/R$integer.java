/*
 * Holds six integer-resource IDs, type byte 0x09, entries 0 to 5 in name order; on Android each is
 * passed to Resources.getInteger to read the configured number.
 */
package com.miterio.motp_c.pro;

public final class R$integer {
    public static final int abc_config_activityDefaultDur = 0x7f090000;
    public static final int abc_config_activityShortDur = 0x7f090001;
    public static final int cancel_button_image_alpha = 0x7f090002;
    public static final int config_tooltipAnimTime = 0x7f090003;
    public static final int google_play_services_version = 0x7f090004;
    public static final int status_bar_notification_info_maxnum = 0x7f090005;
}
