/*
 * Builds a fixed, in-memory table of the vehicle events a linkage rule can refer to, once, in the
 * static initializer, and answers lookups on it. Each build method adds its group's events through
 * put, which appends to the ordered list and indexes by id, so list order is build order. An event
 * is described either by a device class, a getter name and its argument, or by a domain and FID,
 * and each carries the value or values counted as active. byGroup and fidGroups walk the list and
 * skip ids listed as hidden.
 */
package com.raldedex.gcszs.linkage;

import com.raldedex.gcszs.audio.BydAutoBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Built-in event catalog: every event that a linkage rule can be bound to,
 * grouped for the UI and indexed by id.
 */
public final class LinkageEventCatalog {

    /**
     * Each build method tags its events with exactly one of these seven strings, and byGroup
     * matches on them with equals.
     */
    public static final String[] GROUPS = {
            "车门", "后备箱", "档位", "转向灯", "安全带", "充电", "智驾"
    };

    /**
     * Static fields initialise in textual order, so these two must stay above the static block
     * that fills them; they are written only during class initialisation.
     */
    private static final List<LinkageEvent> ALL = new ArrayList<>();
    private static final Map<String, LinkageEvent> BY_ID = new HashMap<>();

    // Device class names used for polled device states
    private static final String CLS_BODY     = "android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice";
    private static final String CLS_BELT     = "android.hardware.bydauto.safetybelt.BYDAutoSafetyBeltDevice";
    private static final String CLS_CHARGING = "android.hardware.bydauto.charging.BYDAutoChargingDevice";

    private LinkageEventCatalog() {}

    static {
        // Build order fixes the order of all(), of byGroup results and of domains in fidGroups.
        // HIDDEN_IDS is declared after this block and is still null while it runs, so no build
        // method may call isHidden.
        buildDoors();
        buildTrunk();
        buildGear();
        buildTurnSignal();
        buildSafetyBelt();
        buildCharging();
        buildAdas();
    }

    /**
     * Ids must be unique: a repeated id would add a second entry to ALL while BY_ID kept only the
     * later one.
     */
    private static void put(LinkageEvent e) {
        ALL.add(e);
        BY_ID.put(e.id, e);
    }

    // Shortcut for events detected purely by FID (no device class / method)
    private static void putFid(String id, String group, String title,
                              int domain, int fid, int[] activeValues, boolean repeatable) {
        // Integer.MIN_VALUE fills the device-argument slot because there is no getter to pass it
        // to, and the array form lets several values count as active.
        put(new LinkageEvent(id, group, title, domain, fid,
                null, null, Integer.MIN_VALUE,
                activeValues, repeatable));
    }

    // =====================================================================
    //  车门
    // =====================================================================
    private static void buildDoors() {
        // BodyworkDevice.getDoorState(int deviceType); deviceType: 1 LF, 2 RF, 3 LR, 4 RR
        String[][] doors = {{"1","左前门"},{"2","右前门"},{"3","左后门"},{"4","右后门"}};
        for (String[] d : doors) {
            // The door number is kept as a string in the table and parsed back, so one number
            // serves both as the id suffix and as the getDoorState argument.
            int dt = Integer.parseInt(d[0]);
            String id = "door_" + dt;
            // Each door's FID is two apart from the previous one
            int fid = (dt - 1) * 2 + 692060168;
            // Open and close share one FID and getter argument and differ only in the active
            // value, 1 or 0, and the repeatable flag.
            put(new LinkageEvent(id + "_open", "车门", d[1] + "打开",
                    BydAutoBridge.BODYWORK_DEVICE_TYPE, fid, CLS_BODY, "getDoorState", dt, 1, true));
            put(new LinkageEvent(id + "_close", "车门", d[1] + "关闭",
                    BydAutoBridge.BODYWORK_DEVICE_TYPE, fid, CLS_BODY, "getDoorState", dt, 0, false));
        }
    }

    // =====================================================================
    //  后备箱
    // =====================================================================
    private static void buildTrunk() {
        // The trunk has no domain or FID here (both 0); it is read only through getDoorState with
        // argument BODYWORK_DEVICE_TRUNK.
        put(new LinkageEvent("trunk_open", "后备箱", "后备箱打开",
                0, 0, CLS_BODY, "getDoorState",
                BODYWORK_DEVICE_TRUNK, 1, true));
        put(new LinkageEvent("trunk_close", "后备箱", "后备箱关闭",
                0, 0, CLS_BODY, "getDoorState",
                BODYWORK_DEVICE_TRUNK, 0, false));
    }
    /**
     * This is a compile-time constant, so buildTrunk's use of it above the declaration is inlined
     * and does not depend on initialisation order.
     */
    private static final int BODYWORK_DEVICE_TRUNK = 6;

    // =====================================================================
    //  档位: 1 P, 2 R, 3 N, 4 D
    // =====================================================================
    private static void buildGear() {
        // All four gear events watch one domain and FID and are told apart only by value, so
        // fidGroups, which drops repeats, can list this FID at most once under 1011.
        int fid = 555745336;
        put(new LinkageEvent("gear_p", "档位", "切换至 P 档",
                1011, fid, null, null,
                Integer.MIN_VALUE, 1, true));
        put(new LinkageEvent("gear_r", "档位", "切换至 R 档",
                1011, fid, null, null,
                Integer.MIN_VALUE, 2, true));
        put(new LinkageEvent("gear_n", "档位", "切换至 N 档",
                1011, fid, null, null,
                Integer.MIN_VALUE, 3, true));
        put(new LinkageEvent("gear_d", "档位", "切换至 D 档",
                1011, fid, null, null,
                Integer.MIN_VALUE, 4, true));
    }

    // =====================================================================
    //  转向灯: 2 左, 4 右, 6 双闪
    // =====================================================================
    private static void buildTurnSignal() {
        // Left, right and hazard share one FID under domain 1004; the value 2, 4 or 6 selects the
        // event.
        int fid = 950009900;
        put(new LinkageEvent("turn_left", "转向灯", "左转向灯打开",
                1004, fid, null, null,
                Integer.MIN_VALUE, 2, true));
        put(new LinkageEvent("turn_right", "转向灯", "右转向灯打开",
                1004, fid, null, null,
                Integer.MIN_VALUE, 4, true));
        put(new LinkageEvent("turn_hazard", "转向灯", "双闪打开",
                1004, fid, null, null,
                Integer.MIN_VALUE, 6, true));
    }

    // =====================================================================
    //  安全带 BYDAutoSafetyBeltDevice.getSafetyBeltStatus(deviceType); 0 解开, 1 系上
    // =====================================================================
    private static void buildSafetyBelt() {
        // The getter argument picks the seat, 1 or 2, and the active value picks buckled (1) or
        // unbuckled (0); all four are non-repeatable.
        put(new LinkageEvent("belt_driver_on", "安全带", "主驾系上安全带",
                0, 0, CLS_BELT, "getSafetyBeltStatus",
                1, 1, false));
        put(new LinkageEvent("belt_driver_off", "安全带", "主驾解开安全带",
                0, 0, CLS_BELT, "getSafetyBeltStatus",
                1, 0, false));
        put(new LinkageEvent("belt_passenger_on", "安全带", "副驾系上安全带",
                0, 0, CLS_BELT, "getSafetyBeltStatus",
                2, 1, false));
        put(new LinkageEvent("belt_passenger_off", "安全带", "副驾解开安全带",
                0, 0, CLS_BELT, "getSafetyBeltStatus",
                2, 0, false));
    }

    // =====================================================================
    //  充电 BYDAutoChargingDevice.getChargingGunState(): 1 拔下, 2/3/4 已插入
    // =====================================================================
    private static void buildCharging() {
        // The getter takes no argument, so its slot holds Integer.MIN_VALUE; plugging in matches
        // any of three values through the array form of the constructor.
        put(new LinkageEvent("charge_gun_in", "充电", "插入充电枪",
                0, 0, CLS_CHARGING, "getChargingGunState",
                Integer.MIN_VALUE, new int[]{2, 3, 4}, false));
        put(new LinkageEvent("charge_gun_out", "充电", "拔下充电枪",
                0, 0, CLS_CHARGING, "getChargingGunState",
                Integer.MIN_VALUE, 1, false));
    }

    // =====================================================================
    //  智驾
    // =====================================================================
    private static void buildAdas() {
        // acc_on and takeover read the same FID and are separated by disjoint value sets: 3, 4, 6
        // or 7 against 5.
        putFid("adas_acc_on", "智驾", "智驾激活", 1000, 852492340, new int[]{3, 4, 6, 7}, true);
        putFid("adas_takeover", "智驾", "请求接管", 1000, 852492340, new int[]{5}, true);
        putFid("adas_lcc", "智驾", "车道居中", 1000, 440401932, new int[]{2}, true);
        putFid("adas_bsd", "智驾", "盲区有车", 1000, 1098907656, new int[]{2}, true);
        putFid("adas_bsd_left", "智驾", "左盲区有车", 1000,
                1098907664, new int[]{2}, true);
        putFid("adas_bsd_right", "智驾", "右盲区有车", 1000,
                1098907666, new int[]{2}, true);
        // Of this group only adas_apa is absent from HIDDEN_IDS, so only its FID can reach
        // fidGroups.
        putFid("adas_apa", "智驾", "自动泊车", 1000,
                749732128, new int[]{2, 3, 4, 5, 6}, true);
        putFid("adas_avh", "智驾", "自动驻车", 1000,
                304087110, new int[]{1}, true);
    }

    /**
     * Callers cannot change the returned view, but it reads ALL directly rather than a copy.
     */
    public static List<LinkageEvent> all() { return Collections.unmodifiableList(ALL); }
    /**
     * Returns null both for a null id and for any id not built above, such as an unknown id stored
     * in a rule.
     */
    public static LinkageEvent get(String id) { return id == null ? null : BY_ID.get(id); }

    /**
     * Events hidden from the user-facing UI.
     */
    private static final Set<String> HIDDEN_IDS = new HashSet<>(Arrays.asList(
            "belt_passenger_on", "belt_passenger_off",         // 副驾安全带
            "adas_acc_on", "adas_takeover", "adas_lcc",
            "adas_bsd", "adas_bsd_left", "adas_bsd_right",
            "adas_avh"
    ));
    public static boolean isHidden(String id) {
        return id != null && HIDDEN_IDS.contains(id);
    }
    /**
     * Returns a fresh list in build order; a null or unknown group yields an empty list rather
     * than an error.
     */
    public static List<LinkageEvent> byGroup(String group) {
        List<LinkageEvent> out = new ArrayList<>();
        for (LinkageEvent e : ALL) if (e.group.equals(group) && !isHidden(e.id)) out.add(e);
        return out;
    }

    /** Distinct FIDs of visible FID-based events, grouped by domain. */
    public static Map<Integer, int[]> fidGroups() {
        // A LinkedHashMap keeps domains in the order their first visible FID event was built;
        // within a domain, FIDs keep first-seen order and contains drops repeats.
        Map<Integer, List<Integer>> m = new LinkedHashMap<>();
        for (LinkageEvent e : ALL) {
            if (!e.usesFid() || isHidden(e.id)) continue;
            List<Integer> v = m.get(e.domain);
            if (v == null) { v = new ArrayList<>(); m.put(e.domain, v); }
            if (!v.contains(e.fid)) v.add(e.fid);
        }
        // This second pass only unboxes each list into an int array; keys and order carry over
        // unchanged.
        Map<Integer, int[]> out = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<Integer>> entry : m.entrySet()) {
            int[] arr = new int[entry.getValue().size()];
            for (int i = 0; i < arr.length; i++) arr[i] = entry.getValue().get(i);
            out.put(entry.getKey(), arr);
        }
        return out;
    }
}
