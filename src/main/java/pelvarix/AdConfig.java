package pelvarix;

/** SDK-wide settings. */
public final class AdConfig {

    /** Set from the advertising info: while true, DeviceInfo returns no identifiers. */
    public static volatile boolean limitAdTracking = false;

    /** When set, ad requests go to this address instead of the one the ad names. */
    public static volatile String adServerUrl = null;
}
