/*
 * Works out the vehicle's outside-channel settings: feature id, device, stream types, open, close
 * and ending command sequences, close delay, label and run mode. Each getter first asks getProfile
 * for a ProfileManager profile and uses that profile's field when it is set. Otherwise it falls
 * back to constants picked by the "old"/"new" platform flag, which is stored in private shared
 * preferences. setProfileId keeps that flag in step with the two general profile ids, and a
 * profile's openMode can override the stored run mode. Nothing is cached: every call reads
 * preferences and the profile again.
 */
package com.raldedex.gcszs.audio;

import android.content.Context;

public class CarPlatform {
    /**
     * One preference file holds both the platform flag and the run mode.
     */
    private static final String PREFS = "vehicle_hailer_prefs";
    private static final String KEY_PLATFORM = "car_platform";
    private CarPlatform() {}
    public static ProfileManager.Profile getProfile(Context context) {
        // Any throwable from ProfileManager gives null, and callers then fall back to the platform
        // constants.
        try {
            String id = ProfileManager.get().getProfileId(context);
            // With no stored id, "old" picks the profile "non23_general_v1" and any other flag
            // picks "23_general_v1". If neither is in getAll(), current(context) is used. Example:
            // flag "new" with no id returns the "23_general_v1" profile.
            if (id == null || id.isEmpty()) { String platform = getPlatform(context); boolean oldPlatform = "old".equals(platform); for (ProfileManager.Profile profile : ProfileManager.get().getAll()) { if (oldPlatform && "non23_general_v1".equals(profile.id)) return profile; if (!oldPlatform && "23_general_v1".equals(profile.id)) return profile; } return ProfileManager.get().current(context); }
            return ProfileManager.get().current(context);
        } catch (Throwable t) { return null; }
    }
    public static String getProfileId(Context context) { return ProfileManager.get().getProfileId(context); }
    /**
     * Only the two general ids also rewrite the platform flag, so the fallbacks match the profile.
     * Any other id leaves the flag as it is.
     */
    public static void setProfileId(Context context, String id) { ProfileManager.get().setProfileId(context, id); if ("23_general_v1".equals(id)) { setPlatform(context, PLATFORM_NEW); } else if ("non23_general_v1".equals(id)) { setPlatform(context, PLATFORM_OLD); } }
    /**
     * openMode "compat" maps to MODE_COMPAT and "reflex" maps to MODE_NORMAL. Any other value, or
     * no profile, uses the stored run mode.
     */
    public static String getEffectiveRunMode(Context context) { ProfileManager.Profile profile = getProfile(context); if (profile != null) { String mode = profile.channel.openMode; if ("compat".equals(mode)) return MODE_COMPAT; if ("reflex".equals(mode)) return MODE_NORMAL; } return getRunMode(context); }
    public static boolean isCompatMode(Context context) { return MODE_COMPAT.equals(getEffectiveRunMode(context)); }
    public static final String PLATFORM_NEW = "new";
    public static final String PLATFORM_OLD = "old";
    /**
     * These are fallbacks for profile fields left at zero. Both device constants are 1000, so the
     * device fallback is the same on either platform.
     */
    public static final int NEW_FEATURE_ID = -1442839934;
    public static final int OLD_FEATURE_ID = -1442839775;
    public static final int NEW_DEVICE = 1000;
    public static final int OLD_DEVICE = 1000;
    public static final int NEW_STREAM = 15;
    public static final int OLD_STREAM = 3;
    public static final int OLD_ENDING_DEVICE = 1002;
    public static final int OLD_ENDING_FEATURE_ID = -1442839933;
    public static String getPlatform(Context context) {
        // An unset flag reads as PLATFORM_NEW.
        return prefs(context).getString(KEY_PLATFORM, PLATFORM_NEW);
    }
    public static void setPlatform(Context context, String platform) {
        // Anything other than "old" or "new" is stored as PLATFORM_NEW.
        if (!PLATFORM_OLD.equals(platform) && !PLATFORM_NEW.equals(platform)) platform = PLATFORM_NEW;
        prefs(context).edit().putString(KEY_PLATFORM, platform).apply();
    }
    public static boolean isOldPlatform(Context context) {
        return PLATFORM_OLD.equals(getPlatform(context));
    }
    /**
     * A profile featureId of 0 counts as unset. The long value is narrowed to int for callers.
     */
    public static int getOutsideFeatureId(Context context) { ProfileManager.Profile profile = getProfile(context); if (profile != null && profile.channel.featureId != 0L) return (int) profile.channel.featureId; return isOldPlatform(context) ? OLD_FEATURE_ID : NEW_FEATURE_ID; }
    public static int getOutsideDevice(Context context) { ProfileManager.Profile profile = getProfile(context); if (profile != null && profile.channel.device != 0) return profile.channel.device; return isOldPlatform(context) ? OLD_DEVICE : NEW_DEVICE; }
    /**
     * A stream type of zero or below counts as unset. Example: old platform with no profile
     * returns 3.
     */
    public static int getOutsideStream(Context context) { ProfileManager.Profile profile = getProfile(context); if (profile != null && profile.sound.streamType > 0) return profile.sound.streamType; return isOldPlatform(context) ? OLD_STREAM : NEW_STREAM; }
    /**
     * Falls back to the outside stream, which may itself fall back to a platform constant.
     */
    public static int getHailStream(Context context) { ProfileManager.Profile profile = getProfile(context); if (profile != null && profile.hail.streamType > 0) return profile.hail.streamType; return getOutsideStream(context); }
    /**
     * A missing or empty profile sequence becomes one command built from the outside device and
     * feature id, with value 1 here and 0 for close.
     */
    public static java.util.List<ProfileManager.Cmd> getOpenSequence(Context context) { ProfileManager.Profile profile = getProfile(context); if (profile != null && profile.channel.openSequence != null && !profile.channel.openSequence.isEmpty()) return profile.channel.openSequence; return singleCmd(context, 1); }
    public static java.util.List<ProfileManager.Cmd> getCloseSequence(Context context) { ProfileManager.Profile profile = getProfile(context); if (profile != null && profile.channel.closeSequence != null && !profile.channel.closeSequence.isEmpty()) return profile.channel.closeSequence; return singleCmd(context, 0); }
    /**
     * Unlike open and close, a profile without ending commands gives an empty list. Only when
     * there is no profile at all does the old platform get the single built-in ending command.
     */
    public static java.util.List<ProfileManager.Cmd> getEndingSequence(Context context) { ProfileManager.Profile profile = getProfile(context); if (profile != null) { return profile.channel.endingSequence != null && !profile.channel.endingSequence.isEmpty() ? profile.channel.endingSequence : new java.util.ArrayList<>(); } if (isOldPlatform(context)) { java.util.List<ProfileManager.Cmd> list = new java.util.ArrayList<>(); ProfileManager.Cmd cmd = new ProfileManager.Cmd(); cmd.device = OLD_ENDING_DEVICE; cmd.featureId = OLD_ENDING_FEATURE_ID; cmd.value = 1; cmd.featureName = "ADAS_UE_BROADCAST_ENDING_FLAG_SET"; list.add(cmd); return list; } return new java.util.ArrayList<>(); }
    /**
     * Builds a new list on each call, and it calls getProfile two more times.
     */
    private static java.util.List<ProfileManager.Cmd> singleCmd(Context context, int value) { java.util.List<ProfileManager.Cmd> list = new java.util.ArrayList<>(); ProfileManager.Cmd cmd = new ProfileManager.Cmd(); cmd.device = getOutsideDevice(context); cmd.featureId = getOutsideFeatureId(context); cmd.value = value; list.add(cmd); return list; }
    public static boolean hasEndingSequence(Context context) { ProfileManager.Profile profile = getProfile(context); if (profile != null) return profile.channel.hasEnding(); return isOldPlatform(context); }
    /**
     * A result of 0 means there is no ending command. The profile's first ending command wins;
     * without a profile, only the old platform has one.
     */
    public static int getEndingDevice(Context context) { ProfileManager.Profile profile = getProfile(context); if (profile != null) { ProfileManager.Cmd cmd = profile.channel.firstEnding(); return cmd != null ? cmd.device : 0; } return isOldPlatform(context) ? OLD_ENDING_DEVICE : 0; }
    public static int getEndingFeatureId(Context context) { ProfileManager.Profile profile = getProfile(context); if (profile != null) { ProfileManager.Cmd cmd = profile.channel.firstEnding(); return cmd != null ? (int) cmd.featureId : 0; } return isOldPlatform(context) ? OLD_ENDING_FEATURE_ID : 0; }
    /**
     * Without a profile, the old platform waits 100 ms between the close and ending commands, and
     * the new platform waits none.
     */
    public static int getCloseDelayMs(Context context) { ProfileManager.Profile profile = getProfile(context); if (profile != null) return profile.channel.closeDelayMs; return isOldPlatform(context) ? 100 : 0; }
    public static String getPlatformLabel(Context context) { ProfileManager.Profile profile = getProfile(context); if (profile != null && profile.name != null && !profile.name.isEmpty()) return profile.name; return isOldPlatform(context) ? "非23控制器" : "23控制器"; }
    public static final String MODE_NORMAL = "normal";
    public static final String MODE_COMPAT = "compat";
    private static final String KEY_RUN_MODE = "run_mode";
    public static String getRunMode(Context context) { return prefs(context).getString(KEY_RUN_MODE, MODE_NORMAL); }
    /**
     * Same coercion as setPlatform: unknown modes are stored as MODE_NORMAL.
     */
    public static void setRunMode(Context context, String mode) { if (!MODE_COMPAT.equals(mode) && !MODE_NORMAL.equals(mode)) mode = MODE_NORMAL; prefs(context).edit().putString(KEY_RUN_MODE, mode).apply(); }
    public static String getRunModeLabel(Context context) { return isCompatMode(context) ? "兼容模式" : "常规模式"; }
    private static android.content.SharedPreferences prefs(Context context) {
        // Goes through the application context, so any Context reaches the same preference file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
