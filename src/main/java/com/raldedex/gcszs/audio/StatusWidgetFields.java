/*
 * Keeps the status widget's field catalogue and its small settings files. A field key is a source
 * and a name joined by "||", and a few fixed builtin keys carry no separator. The allowed-field
 * table and the alias table together decide which saved keys are valid and which label each name
 * shows. Each setting has its own file under the context's files directory: the field list,
 * display flags, two custom colors, background alpha and offset. Readers fall back to a default
 * when a file is missing, empty or unparsable; savers clamp their values and swallow every error,
 * and most write through writeAtomic.
 */
package com.raldedex.gcszs.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class StatusWidgetFields {
  /**
   * Joins source and name inside a field key; keyOf builds keys with it and srcOf/nameOf split on
   * its first occurrence.
   */
  private static final String SEP = "||";
  /**
   * Separates a key from its enabled flag on one line of the fields file; loadEntries and
   * saveEntries depend on it staying a tab.
   */
  private static final String FLAG_SEP = "\t";

  /**
   * Builtin keys hold no SEP, so srcOf returns "" for them and nameOf returns the whole key; they
   * are matched by exact equality.
   */
  public static final String BUILTIN_TIME = "builtin:time";
  public static final String BUILTIN_CLOCK = "builtin:clock";
  public static final String BUILTIN_DRIVE_TIME = "builtin:driveTime";
  public static final String CLOCK_NAME = "\u65f6\u95f4";
  public static final String DRIVE_TIME_NAME = "\u672c\u6b21\u884c\u9a76\u65f6\u95f4";

  /**
   * Rows are [label, canonical name]. Builtin rows map a label to a builtin key; isAllowedName and
   * labelOf skip those rows because their second column starts with "builtin:".
   */
  public static final String[][] ALLOWED_FIELDS = {
      {"\u8f66\u5916\u6e29\u5ea6", "\u8f66\u5916\u6e29\u5ea6"}, {"\u8f66\u5185\u6e29\u5ea6", "\u8f66\u5185\u6e29\u5ea6"},
      {"\u7535\u91cf", "\u7535\u91cf"}, {"\u6cb9\u91cf", "\u6cb9\u91cf"},
      {"\u672c\u6b21\u884c\u7a0b\u8017\u7535", "\u672c\u6b21\u884c\u7a0b\u8017\u7535"}, {"\u672c\u6b21\u884c\u7a0b\u8017\u6cb9", "\u672c\u6b21\u884c\u7a0b\u8017\u6cb9"},
      {"\u77ac\u65f6\u7535\u8017", "\u77ac\u65f6\u7535\u8017"}, {"\u8f66\u5185PM2.5", "\u8f66\u5185PM2.5"}, {"\u8f66\u5916PM2.5", "\u8f66\u5916PM2.5"},
      {"\u53d1\u52a8\u673a\u8f6c\u901f", "\u53d1\u52a8\u673a\u8f6c\u901f"}, {"\u524d\u7535\u673a\u8f6c\u901f", "\u524d\u7535\u673a\u8f6c\u901f"},
      {"\u540e\u7535\u673a\u8f6c\u901f", "\u540e\u7535\u673a\u8f6c\u901f"}, {"\u65e5\u671f", BUILTIN_TIME},
      {"\u65f6\u95f4", BUILTIN_CLOCK}, {"\u8f6c\u5411\u706f", "\u8f6c\u5411\u706f"},
      {"\u672c\u6b21\u884c\u9a76\u91cc\u7a0b", "\u672c\u6b21\u884c\u9a76\u91cc\u7a0b"},
      {"\u672c\u6b21\u884c\u9a76\u65f6\u95f4", BUILTIN_DRIVE_TIME},
      {"\u6d77\u62d4", "\u6d77\u62d4"},
      {"\u7ecf\u5ea6", "\u7ecf\u5ea6"},
      {"\u7eac\u5ea6", "\u7eac\u5ea6"},
      {"\u8f66\u5934\u65b9\u5411", "\u8f66\u5934\u65b9\u5411"},
      {"\u5761\u5ea6", "\u5761\u5ea6"},
      {"\u6863\u4f4d", "\u6863\u4f4d"},
      {"\u7535\u6c60\u5e73\u5747\u6e29\u5ea6", "\u7535\u6c60\u5e73\u5747\u6e29\u5ea6"},
      {"\u538b\u7f29\u673a\u529f\u7387", "\u538b\u7f29\u673a\u529f\u7387"},
  };

  /**
   * The first element of each row is a head name and the rest are alternative names for it.
   * Alternatives count toward isAllowedName and labelOf only when the head equals a canonical name
   * in ALLOWED_FIELDS. candidateNames expands a name only when it is itself a head.
   */
  private static final String[][] ALIASES = new String[][]{
      {"\u7535\u91cf", "\u7535\u91cf\u767e\u5206\u6bd4", "SOC"},
      {"\u6cb9\u91cf", "\u6cb9\u91cf\u767e\u5206\u6bd4"},
      {"\u672c\u6b21\u7535\u8017", "50\u516c\u91cc\u80fd\u8017", "\u6700\u8fd1\u767e\u516c\u91cc\u7535\u8017", "\u767e\u516c\u91cc\u7535\u8017", "\u672c\u6b21\u5e73\u5747\u7535\u8017"},
      {"\u672c\u6b21\u884c\u7a0b\u8017\u7535", "\u884c\u7a0b\u8017\u7535", "\u884c\u7a0b\u7535\u8017", "\u7d2f\u8ba1\u7535\u8017", "\u672c\u6b21\u7d2f\u8ba1\u7535\u8017"},
      {"\u672c\u6b21\u884c\u7a0b\u8017\u6cb9", "\u884c\u7a0b\u8017\u6cb9", "\u884c\u7a0b\u6cb9\u8017", "\u7d2f\u8ba1\u6cb9\u8017", "\u672c\u6b21\u7d2f\u8ba1\u6cb9\u8017"},
      {"\u77ac\u65f6\u7535\u8017", "\u77ac\u65f6\u529f\u7387", "\u77ac\u65f6\u80fd\u8017", "\u5b9e\u65f6\u529f\u7387"},
      {"\u8f66\u5185PM2.5", "PM2.5\u8f66\u5185", "PM2.5", "pm2.5"},
      {"\u8f66\u5916PM2.5", "PM2.5\u8f66\u5916", "PM2.5\u5916"},
      {"\u8f6c\u5411\u706f", "\u8f6c\u5411\u706f\u72b6\u6001"},
      {"\u672c\u6b21\u884c\u9a76\u91cc\u7a0b", "\u672c\u6b21\u884c\u7a0b\u91cc\u7a0b"},
      {DRIVE_TIME_NAME, "\u672c\u6b21\u884c\u7a0b\u65f6\u957f"},
      {"\u6d77\u62d4", "\u6d77\u62d4\u9ad8\u5ea6", "GPS\u6d77\u62d4"},
      {"\u7ecf\u5ea6", "GPS\u7ecf\u5ea6", "\u7ecf\u5ea6\u503c"},
      {"\u7eac\u5ea6", "GPS\u7eac\u5ea6", "\u7eac\u5ea6\u503c"},
      {"\u8f66\u5934\u65b9\u5411", "\u8f66\u5934\u671d\u5411", "\u822a\u5411", "\u65b9\u4f4d\u89d2", "\u8f66\u5934\u65b9\u4f4d"},
      {"\u6c34\u6e29", "\u53d1\u52a8\u673a\u6c34\u6e29", "\u51b7\u5374\u6db2\u6e29\u5ea6", "\u6c34\u6e29\u503c"},
      {"\u5761\u5ea6", "\u8f66\u8eab\u5761\u5ea6", "\u5761\u5ea6\u503c"},
      {"\u6863\u4f4d", "\u5f53\u524d\u6863\u4f4d", "\u5b9e\u9645\u6321\u4f4d", "\u6321\u4f4d"},
      {"\u7535\u6c60\u5e73\u5747\u6e29\u5ea6", "\u7535\u82af\u5e73\u5747\u6e29", "\u7535\u6c60\u6e29\u5ea6", "\u7535\u82af\u5e73\u5747\u6e29\u5ea6"},
      {"\u538b\u7f29\u673a\u529f\u7387", "\u7a7a\u8c03\u538b\u7f29\u673a\u529f\u7387", "\u538b\u7f29\u673a\u529f\u8017"},
  };

  // [display, srcKey, suffix, prec] for locally read metrics.
  private static final String[][] LOCAL_METRICS = new String[][]{
      {"\u6d77\u62d4", "S:persist.sys.gpsinfo:5", "m", "d1"},
      {"\u7ecf\u5ea6", "S:persist.sys.gpsinfo:0", "\u00b0", "d3"},
      {"\u7eac\u5ea6", "S:persist.sys.gpsinfo:1", "\u00b0", "d3"},
      {"\u8f66\u5934\u65b9\u5411", "S:persist.sys.gpsinfo:7", "", ""},
      {"\u6c34\u6e29", "G:getWaterTemperature", "\u2103", ""},   // 冷却水温度
      {"\u5761\u5ea6", "K:SENSOR:SENSOR_AUTO_SLOPE", "%", ""},
      {"\u6863\u4f4d", "F:1011:555745336", "", "gear"},
      {"\u7535\u6c60\u5e73\u5747\u6e29\u5ea6", "F:1014:1148190776", "\u2103", "-40"},
      {"\u7535\u82af\u5e73\u5747\u6e29", "F:1014:1148190776", "\u2103", "-40"},
      {"\u8f66\u5185PM2.5", "GA:getPM2p5Value:0", "\u03bcg/m\u00b3", ""},
      {"\u8f66\u5916PM2.5", "GA:getPM2p5Value:1", "\u03bcg/m\u00b3", ""},
      {"\u538b\u7f29\u673a\u529f\u7387", "F:1000:1031798840", "W", ""},
      {"\u672c\u6b21\u7535\u8017", "DF:1014:1246785586", "kWh/100km", ""},
      {"\u672c\u6b21\u884c\u7a0b\u8017\u7535", "DF:1014:1246801976", "kWh", ""},
      {"\u672c\u6b21\u884c\u7a0b\u8017\u6cb9", "DF:1014:1246785576", "L", ""},
      {"\u77ac\u65f6\u7535\u8017", "F:1012:339738656", "kW", ""},
  };

  private StatusWidgetFields() {
  }

  /**
   * Finds the row whose display name matches exactly and repackages it as a 7-element record: "0",
   * the device value that MetricsLoader.devOfSrc derives from the source key, then the source key,
   * display name, suffix, prec and "BOTH". Returns null for a null, empty or unknown name. The
   * first match wins, so two display names that share a source key still resolve separately.
   */
  public static String[] localMetric(String name) {
    if (name == null || name.isEmpty()) {
      return null;
    }
    for (String[] lm : LOCAL_METRICS) {
      if (lm[0].equals(name)) {
        return new String[]{"0", MetricsLoader.devOfSrc(lm[1]), lm[1], lm[0], lm[2], lm[3], "BOTH"};
      }
    }
    return null;
  }
  /**
   * A null part becomes "", so keyOf(null, "x") gives "||x". srcOf and nameOf then split that back
   * into "" and "x".
   */
  public static String keyOf(String src, String name) {
    return (src == null ? "" : src) + SEP + (name == null ? "" : name);
  }

  /**
   * Splits at the first "||", so any later "||" stays part of the name. A key without a separator
   * has no source, and the result is "".
   */
  public static String srcOf(String key) {
    if (key == null) {
      return "";
    }
    int i = key.indexOf(SEP);
    return i >= 0 ? key.substring(0, i) : "";
  }

  /**
   * For "a||b" this returns "b". For a key without a separator, such as a builtin key, the whole
   * key is returned, which lets callers compare it against plain names.
   */
  public static String nameOf(String key) {
    if (key == null) {
      return "";
    }
    int i = key.indexOf(SEP);
    return i >= 0 ? key.substring(i + SEP.length()) : key;
  }

  public static boolean isBuiltinTime(String key) {
    return BUILTIN_TIME.equals(key);
  }

  public static boolean isBuiltinClock(String key) {
    return BUILTIN_CLOCK.equals(key);
  }

  /**
   * Matches the builtin clock key, and also any ordinary key whose name part is CLOCK_NAME,
   * whatever its source.
   */
  public static boolean isClockKey(String key) {
    return isBuiltinClock(key) || CLOCK_NAME.equals(nameOf(key));
  }

  /**
   * Builds text such as "3-7 Sun". Calendar.MONTH is zero-based, hence the +1.
   */
  public static String dateText() {
    java.util.Calendar c = java.util.Calendar.getInstance();
    int month = c.get(java.util.Calendar.MONTH) + 1;
    int day = c.get(java.util.Calendar.DAY_OF_MONTH);
    // DAY_OF_WEEK runs from 1 (Sunday) to 7. (wd + 6) % 7 maps Sunday 1 to index 0 and Monday 2 to
    // 1, which lines up with WEEKDAYS. The bounds check falls back to index 0.
    int wd = c.get(java.util.Calendar.DAY_OF_WEEK);
    int idx = (wd + 6) % 7;
    if (idx < 0 || idx >= WEEKDAYS.length) {
      idx = 0;
    }
    return month + "-" + day + " " + WEEKDAYS[idx];
  }

  /**
   * Uses Locale.US so the digits are always ASCII and zero-padded, for example "09:05".
   */
  public static String clockText() {
    java.util.Calendar c = java.util.Calendar.getInstance();
    return String.format(java.util.Locale.US, "%02d:%02d",
        c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE));
  }

  public static boolean isBuiltinDriveTime(String key) {
    return BUILTIN_DRIVE_TIME.equals(key);
  }

  /**
   * Matches DRIVE_TIME_NAME itself or any alternative listed in an ALIASES row headed by it. Other
   * alias rows are skipped.
   */
  public static boolean isDriveTimeName(String name) {
    if (name == null) return false;
    if (DRIVE_TIME_NAME.equals(name)) return true;
    for (String[] a : ALIASES) {
      if (!DRIVE_TIME_NAME.equals(a[0])) continue;
      for (int i = 1; i < a.length; i++) {
        if (a[i].equals(name)) return true;
      }
    }
    return false;
  }

  /**
   * Combines the builtin drive-time key with a name check on the key's name part, so a sourced key
   * such as "x||" plus an alias also counts.
   */
  public static boolean isDriveTimeKey(String key) {
    return isBuiltinDriveTime(key) || isDriveTimeName(nameOf(key));
  }

  private static final String[] WEEKDAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

  /**
   * Walks every non-builtin canonical name. Each one accepts an exact match, or any alternative in
   * an ALIASES row headed by that canonical. Null or empty names are rejected before the scan.
   */
  public static boolean isAllowedName(String name) {
    if (name == null || name.isEmpty()) {
      return false;
    }
    for (String[] f : ALLOWED_FIELDS) {
      String c = f[1];
      if (c.startsWith("builtin:")) {
        continue;
      }
      if (c.equals(name)) {
        return true;
      }
      for (String[] a : ALIASES) {
        if (a[0].equals(c)) {
          for (int i = 1; i < a.length; i++) {
            if (a[i].equals(name)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Uses the same search as isAllowedName but returns the matched row's label column. An unknown
   * name is returned unchanged instead of being rejected, so the caller always has something to
   * show. Null or empty input gives "".
   */
  public static String labelOf(String name) {
    if (name == null || name.isEmpty()) {
      return "";
    }
    for (String[] f : ALLOWED_FIELDS) {
      String c = f[1];
      if (c.startsWith("builtin:")) {
        continue;
      }
      if (c.equals(name)) {
        return f[0];
      }
      for (String[] a : ALIASES) {
        if (a[0].equals(c)) {
          for (int i = 1; i < a.length; i++) {
            if (a[i].equals(name)) {
              return f[0];
            }
          }
        }
      }
    }
    return name;
  }

  /**
   * The list starts with the name itself, followed by the alternatives from every ALIASES row
   * headed by that name, without duplicates. Passing an alternative rather than a head yields only
   * [name]. An empty list comes back for null or empty input.
   */
  public static List<String> candidateNames(String name) {
    List<String> result = new ArrayList<>();
    if (name == null || name.isEmpty()) {
      return result;
    }
    result.add(name);
    for (String[] a : ALIASES) {
      if (a[0].equals(name)) {
        for (int i = 1; i < a.length; i++) {
          if (!result.contains(a[i])) {
            result.add(a[i]);
          }
        }
      }
    }
    return result;
  }

  /**
   * Checks in order: builtin time, clock (builtin or by name), drive time (builtin or by name),
   * then the allowed-name check on the name part. The source part is never inspected.
   */
  public static boolean isAllowedKey(String key) {
    if (key == null) {
      return false;
    }
    if (isBuiltinTime(key)) {
      return true;
    }
    if (isClockKey(key)) {
      return true;
    }
    if (isDriveTimeKey(key)) {
      return true;
    }
    return isAllowedName(nameOf(key));
  }

  /**
   * The display file holds tab-separated flags: index 0 label, 1 icon, 2 bold, 3 follow theme. A
   * missing file, too few fields or any read error returns def. Any field other than "1" reads as
   * false.
   */
  private static boolean readDisplayFlag(android.content.Context context, int idx, boolean def) {
    java.io.File f = new java.io.File(context.getFilesDir(), DISPLAY_FILE_NAME);
    if (!f.exists()) {
      return def;
    }
    try (FileInputStream in = new FileInputStream(f)) {
      String raw = new String(readAll(in), "UTF-8").trim();
      String[] parts = raw.split("\t");
      if (parts.length <= idx) {
        return def;
      }
      return "1".equals(parts[idx].trim());
    } catch (Throwable t) {
      return def;
    }
  }

  public static final String DISPLAY_FILE_NAME = "statuswidget_display";
  public static final String CUSTOM_TEXT_FILE = "statuswidget_ctext";
  public static final String CUSTOM_BG_FILE = "statuswidget_cbg";
  public static final String BG_FILE_NAME = "statuswidget_bg";
  public static final int BG_ALPHA_DEFAULT = 60; // 背景透明度默认值
  public static final int BG_ALPHA_MIN = 0;   // 完全透明
  public static final int BG_ALPHA_MAX = 100; // 完全不透明
  /**
   * Integer.MIN_VALUE marks "no custom color". saveColor deletes the file for it, so this exact
   * ARGB value cannot be stored as a real color.
   */
  public static final int CUSTOM_COLOR_NONE = Integer.MIN_VALUE;

  /**
   * saveColor stores colors as unsigned decimals, so they are parsed as long and narrowed back to
   * int. For example, 4278190080 casts to -16777216, which is 0xFF000000.
   */
  private static int readColor(android.content.Context context, String file) {
    java.io.File f = new java.io.File(context.getFilesDir(), file);
    if (!f.exists()) {
      return CUSTOM_COLOR_NONE;
    }
    try (FileInputStream in = new FileInputStream(f)) {
      String raw = new String(readAll(in), "UTF-8").trim();
      if (raw.isEmpty()) {
        return CUSTOM_COLOR_NONE;
      }
      long v = Long.parseLong(raw);
      // A literal "-1" is treated as "none" rather than as the ARGB value 0xFFFFFFFF.
      if (v == -1L) {
        return CUSTOM_COLOR_NONE;
      }
      return (int) v;
    } catch (Throwable t) {
      return CUSTOM_COLOR_NONE;
    }
  }

  private static void saveColor(android.content.Context context, String file, int color) {
    try {
      if (color == CUSTOM_COLOR_NONE) {
        java.io.File f = new java.io.File(context.getFilesDir(), file);
        if (f.exists()) {
          f.delete();
        }
        return;
      }
      // The mask makes the stored text non-negative. Opaque black becomes 4278190080 instead of
      // -16777216, and readColor reverses this with its long parse and int cast.
      long v = color & 0xFFFFFFFFL;
      writeAtomic(context, file, v + "\n");
    } catch (Throwable t) {
    }
  }

  public static void saveCustomTextColor(android.content.Context context, int color) {
    saveColor(context, CUSTOM_TEXT_FILE, color);
  }

  public static void saveCustomBgColor(android.content.Context context, int color) {
    saveColor(context, CUSTOM_BG_FILE, color);
  }

  public static int customTextColor(android.content.Context context) {
    return readColor(context, CUSTOM_TEXT_FILE);
  }

  public static int customBgColor(android.content.Context context) {
    return readColor(context, CUSTOM_BG_FILE);
  }

  /**
   * Returns a percent from 0 to 100. A stored 150 reads back as 100, and unreadable text gives
   * BG_ALPHA_DEFAULT.
   */
  public static int bgAlpha(android.content.Context context) {
    java.io.File f = new java.io.File(context.getFilesDir(), BG_FILE_NAME);
    if (!f.exists()) {
      return BG_ALPHA_DEFAULT;
    }
    try (FileInputStream in = new FileInputStream(f)) {
      String raw = new String(readAll(in), "UTF-8").trim();
      if (raw.isEmpty()) {
        return BG_ALPHA_DEFAULT;
      }
      int v = Integer.parseInt(raw);
      return Math.max(BG_ALPHA_MIN, Math.min(BG_ALPHA_MAX, v));
    } catch (Throwable t) {
      return BG_ALPHA_DEFAULT;
    }
  }

  public static void saveBgAlpha(android.content.Context context, int alpha) {
    try {
      int clamped = Math.max(BG_ALPHA_MIN, Math.min(BG_ALPHA_MAX, alpha));
      writeAtomic(context, BG_FILE_NAME, clamped + "\n");
    } catch (Throwable t) {
    }
  }

  /**
   * Replaces the alpha byte of rgb with the percent converted by alphaOf. Alpha 100 with rgb
   * 0x123456 gives 0xFF123456, and any alpha bits already in rgb are dropped.
   */
  public static int bgAlphaColorOf(int alpha, int rgb) {
    int aByte = alphaOf(alpha);
    return (aByte << 24) | (rgb & 0x00FFFFFF);
  }

  // percent -> 0-255
  private static int alphaOf(int alpha) {
    int clamped = Math.max(BG_ALPHA_MIN, Math.min(BG_ALPHA_MAX, alpha));
    // Clamps first, then scales and rounds. 60 becomes 153 (0x99), and 50 becomes round(127.5) =
    // 128.
    return Math.round(clamped * 255f / 100f);
  }

  // black background at the given alpha percent
  public static int bgAlphaColorOf(int alpha) {
    // The RGB bits stay zero, so 100 gives 0xFF000000, which is negative as an int.
    return alphaOf(alpha) << 24;
  }

  public static int bgAlphaColor(android.content.Context context) {
    return bgAlphaColorOf(bgAlpha(context));
  }

  public static final String OFFSET_FILE_NAME = "statuswidget_offset";
  public static final int OFFSET_DEFAULT = 0;
  public static final int OFFSET_MIN = -1000;
  public static final int OFFSET_MAX = 1000;

  // read overlay offset in dp; returns OFFSET_DEFAULT if unset/unreadable
  public static int offsetDp(android.content.Context context) {
    java.io.File f = new java.io.File(context.getFilesDir(), OFFSET_FILE_NAME);
    if (!f.exists()) {
      return OFFSET_DEFAULT;
    }
    try (FileInputStream in = new FileInputStream(f)) {
      String raw = new String(readAll(in), "UTF-8").trim();
      if (raw.isEmpty()) {
        return OFFSET_DEFAULT;
      }
      int v = Integer.parseInt(raw);
      return Math.max(OFFSET_MIN, Math.min(OFFSET_MAX, v));
    } catch (Throwable t) {
      return OFFSET_DEFAULT;
    }
  }

  public static void saveOffsetDp(android.content.Context context, int dp) {
    try {
      int clamped = Math.max(OFFSET_MIN, Math.min(OFFSET_MAX, dp));
      writeAtomic(context, OFFSET_FILE_NAME, clamped + "\n");
    } catch (Throwable t) {
    }
  }

  public static boolean showLabel(android.content.Context context) {
    return readDisplayFlag(context, 0, true);
  }

  public static boolean showIcon(android.content.Context context) {
    return readDisplayFlag(context, 1, true);
  }

  public static boolean showBold(android.content.Context context) {
    return readDisplayFlag(context, 2, true);
  }

  public static boolean followTheme(android.content.Context context) {
    return readDisplayFlag(context, 3, false);
  }

  /**
   * The bold and follow-theme flags are reread from the file and written back unchanged. Without
   * that, the four-flag write would reset them.
   */
  public static void saveDisplayFlags(android.content.Context context, boolean label, boolean icon) {
    saveDisplayFlags(context, label, icon, showBold(context), followTheme(context));
  }

  public static void saveDisplayFlags(android.content.Context context, boolean label, boolean icon, boolean bold) {
    saveDisplayFlags(context, label, icon, bold, followTheme(context));
  }

  public static void saveDisplayFlags(android.content.Context context, boolean label, boolean icon, boolean bold, boolean follow) {
    try {
      // Writes one line of four tab-separated "1"/"0" values in the index order that
      // readDisplayFlag expects.
      String content = (label ? "1" : "0") + "\t" + (icon ? "1" : "0") + "\t" + (bold ? "1" : "0") + "\t" + (follow ? "1" : "0") + "\n";
      java.io.File f = new java.io.File(context.getFilesDir(), DISPLAY_FILE_NAME);
      // Overwrites the display file directly rather than through writeAtomic.
      try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
        out.write(content.getBytes("UTF-8"));
      }
    } catch (Throwable t) {
    }
  }

  public static final String FILE_NAME = "statuswidget_fields";
  public static final int MAX_ITEMS = 28;

  /**
   * Only checks that the file exists, so an empty fields file still counts as configured.
   */
  public static boolean isConfigured(android.content.Context context) {
    return new File(context.getFilesDir(), FILE_NAME).exists();
  }

  // entries [key, enabledFlag]; null if file missing; skips malformed/blank/duplicate
  public static List<String[]> loadEntries(android.content.Context context) {
    File f = new File(context.getFilesDir(), FILE_NAME);
    if (!f.exists()) {
      return null;
    }
    List<String[]> result = new ArrayList<>();
    try (FileInputStream in = new FileInputStream(f)) {
      String content = new String(readAll(in), "UTF-8");
      // Accepts both \n and \r\n line endings. Each line is either "key<TAB>flag" or a bare key.
      String[] lines = content.split("\\r?\\n");
      for (String line : lines) {
        String raw = line.trim();
        if (raw.isEmpty()) {
          continue;
        }
        String k;
        // A line without a tab counts as enabled; this is the format saveKeys writes. With a tab,
        // only a flag of exactly "1" enables the entry. For example, "a||b\t0" gives ["a||b","0"]
        // and "builtin:time" gives ["builtin:time","1"].
        boolean enabled = true;
        int tab = raw.indexOf(FLAG_SEP);
        if (tab >= 0) {
          enabled = "1".equals(raw.substring(tab + FLAG_SEP.length()).trim());
          k = raw.substring(0, tab).trim();
        } else {
          k = raw;
        }
        if (k.isEmpty()) {
          continue;
        }
        // If a key appears twice, the first occurrence and its flag win and later lines are
        // dropped.
        boolean dup = false;
        for (String[] e : result) {
          if (e[0].equals(k)) {
            dup = true;
            break;
          }
        }
        if (dup) {
          continue;
        }
        result.add(new String[]{k, enabled ? "1" : "0"});
      }
    } catch (Throwable t) {
    }
    return result;
  }

  // write entries best-effort, atomically (temp + rename); never throws
  public static void saveEntries(android.content.Context context, List<String[]> entries) {
    try {
      StringBuilder sb = new StringBuilder();
      if (entries != null) {
        for (String[] e : entries) {
          if (e == null || e.length < 2) {
            continue;
          }
          String k = e[0] == null ? "" : e[0].trim();
          if (k.isEmpty()) {
            continue;
          }
          sb.append(k).append(FLAG_SEP).append("1".equals(e[1]) ? "1" : "0").append('\n');
        }
      }
      writeAtomic(context, sb.toString());
    } catch (Throwable t) {
    }
  }

  private static void writeAtomic(android.content.Context context, String content) throws Exception {
    writeAtomic(context, FILE_NAME, content);
  }

  /**
   * Writes the content to a sibling ".tmp" file and syncs it to disk before renaming it over the
   * target, so readers never see a half-written target after a successful rename. Exceptions
   * propagate to the public savers, which swallow them.
   */
  private static void writeAtomic(android.content.Context context, String name, String content) throws Exception {
    File dir = context.getFilesDir();
    File finalFile = new File(dir, name);
    File tmp = new File(dir, name + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(content.getBytes("UTF-8"));
      out.getFD().sync();
    }
    if (!tmp.renameTo(finalFile)) {
      // rename 失败：用拷贝覆盖兜底，尽量避免留下空/半写文件
      try (FileInputStream in = new FileInputStream(tmp);
           FileOutputStream out = new FileOutputStream(finalFile)) {
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
          out.write(buf, 0, n);
        }
      }
      // The temp file is deleted only after the copy succeeds. If the copy throws, the exception
      // leaves the .tmp file in place.
      tmp.delete();
    }
  }

  /**
   * Returns the enabled keys in file order, or null when the file is missing. Unlike
   * effectiveKeys, it does not filter them through isAllowedKey.
   */
  public static List<String> loadKeys(android.content.Context context) {
    List<String[]> entries = loadEntries(context);
    if (entries == null) {
      return null;
    }
    List<String> keys = new ArrayList<>();
    for (String[] e : entries) {
      if ("1".equals(e[1]) && !keys.contains(e[0])) {
        keys.add(e[0]);
      }
    }
    return keys;
  }

  /**
   * When a saved file exists, returns its enabled keys that pass isAllowedKey, deduplicated. That
   * result may be empty, and the entries argument is not read. Without a saved file, the default
   * is a single BUILTIN_TIME.
   */
  public static List<String> effectiveKeys(android.content.Context context, List<String[]> entries) {
    List<String[]> saved = loadEntries(context);
    if (saved != null) {
      List<String> keys = new ArrayList<>();
      for (String[] e : saved) {
        if (e == null || e.length < 2) continue;
        if (!"1".equals(e[1])) continue;
        String key = e[0];
        if (!isAllowedKey(key) || keys.contains(key)) continue;
        keys.add(key);
      }
      return keys;
    }
    List<String> keys = new ArrayList<>();
    keys.add(BUILTIN_TIME);
    return keys;
  }

  /**
   * Writes trimmed keys one per line with no flag, so loadEntries reads them all back as enabled.
   * A null list throws inside the try, and nothing is written.
   */
  public static void saveKeys(android.content.Context context, List<String> keys) {
    try {
      StringBuilder sb = new StringBuilder();
      for (String k : keys) {
        if (k == null || k.trim().isEmpty()) {
          continue;
        }
        sb.append(k.trim()).append('\n');
      }
      writeAtomic(context, sb.toString());
    } catch (Throwable t) {
    }
  }

  /**
   * Reads in 4096-byte chunks until read returns -1 and returns every byte. The caller closes the
   * stream.
   */
  private static byte[] readAll(FileInputStream in) throws Exception {
    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) != -1) {
      bos.write(buf, 0, n);
    }
    return bos.toByteArray();
  }
}
