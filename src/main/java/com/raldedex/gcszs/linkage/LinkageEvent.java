/*
 * Describes one watchable vehicle condition: its id used by rules and the UI, where its value is
 * read, and which values count as active. read() tries a direct (domain, fid) read, then a
 * reflected getter obtained through a static getInstance(Context), then helpers chosen by
 * substrings of the getter class name, and returns Integer.MIN_VALUE when every step fails.
 * isActive() tests a value against activeValues. The engine batch-reads fid events itself, and
 * calls read() for the remaining events and for loop re-checks.
 */
package com.raldedex.gcszs.linkage;

import android.content.Context;
import android.util.Log;

import com.raldedex.gcszs.audio.BydAutoBridge;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 联动观测事件：车状态条件（"何时触发、播什么"里的"何时"）。
 * id 是稳定主键：联动规则(LinkageRule)持久化它，引擎运行时靠 id 反查事件。
 *
 * 两种读取模式：
 *  - usesFid()：用 (domain, fid) 直读
 *  - 否则（或直读失败）：反射调官方 getter，再走专用 helper 兜底
 * 由后台轮询统一驱动：按 domain 分组批量读取。
 */
public final class LinkageEvent {

    /** 主键：规则持久化用。 */
    public final String id;
    /** 分组名，用于 UI 条件下拉分组显示。 */
    public final String group;
    /** 事件标题。 */
    public final String title;
    /** 第一个触发值（无触发值时为 Integer.MIN_VALUE）。 */
    public final int activeValue;

    /**
     * domain and fid are package-private so the engine can group fid events by domain for batch
     * reads.
     */
    final int domain;
    final int fid;
    final String getterClass;
    final String getterMethod;
    final int getterArg;
    public final int[] activeValues;   // 触发值，任意一个匹配即成立
    public final boolean repeatable;    // 是否允许"条件持续成立期间循环播放"

    LinkageEvent(String id, String group, String title, int domain, int fid,
                 String getterClass, String getterMethod, int getterArg,
                 int activeValue, boolean repeatable) {
        // Wraps the single value in a one-element array.
        this(id, group, title, domain, fid, getterClass, getterMethod, getterArg,
                new int[]{activeValue}, repeatable);
    }

    LinkageEvent(String id, String group, String title, int domain, int fid,
                 String getterClass, String getterMethod, int getterArg,
                 int[] activeValues, boolean repeatable) {
        this.id = id;
        this.group = group;
        this.title = title;
        this.domain = domain;
        this.fid = fid;
        this.getterClass = getterClass;
        this.getterMethod = getterMethod;
        this.getterArg = getterArg;
        // An empty array leaves activeValue at Integer.MIN_VALUE, and isActive is then never true.
        this.activeValue = activeValues.length > 0 ? activeValues[0] : Integer.MIN_VALUE;
        this.activeValues = activeValues;
        this.repeatable = repeatable;
    }

    /** 该事件是否成立（当前值 != MIN_VALUE 且匹配任意一个 activeValues）。 */
    public boolean isActive(int value) {
        // Integer.MIN_VALUE is the read-failure marker, so it never counts as active even if
        // listed.
        if (value == Integer.MIN_VALUE) return false;
        for (int av : activeValues) {
            if (value == av) return true;
        }
        return false;
    }

    /**
     * 读取当前值。fid 模式直读失败会 fallback 到反射调用官方 getter，
     * getter 也失败时按 getterClass 走专用 helper 兜底。
     */
    public int read(Context ctx) {
        if (usesFid()) {
            int v = BydAutoBridge.readInt(ctx, domain, fid);
            if (v != Integer.MIN_VALUE) return v;
            // fid 读失败 → 继续 fallback getter
        }
        // Without a getter, none of the helpers are reached either.
        if (getterClass == null || getterMethod == null) return Integer.MIN_VALUE;
        try {
            Class<?> clz = Class.forName(getterClass);
            // The getter class must expose a static getInstance(Context), which is invoked with a
            // null receiver.
            Object inst = clz.getMethod("getInstance", Context.class)
                    .invoke(null, ctx.getApplicationContext());
            Object r;
            // A getterArg of Integer.MIN_VALUE selects a no-argument getter; any other value is
            // passed as the int argument.
            if (getterArg == Integer.MIN_VALUE) {
                r = clz.getMethod(getterMethod).invoke(inst);
            } else {
                r = clz.getMethod(getterMethod, int.class).invoke(inst, getterArg);
            }
            if (r instanceof Number) {
                int val = ((Number) r).intValue();
                if (getterClass.contains("safetybelt")) {
                    Log.d("BeltProbe", "area=" + getterArg + " 官方getter 返回=" + val + " 期望触发值=" + activeValue);
                }
                // 负值视为无效，继续走下面的兜底
                if (val >= 0) return val;
            }
        } catch (Throwable e) {
            // add returns true only the first time, so each event id logs its getter failure once
            // per process.
            if (FAIL_LOGGED.add(id)) {
                Log.w("LinkageEvent", getterClass + "#" + getterMethod + "(" + getterArg + ") 官方 getter 失败: " + e);
            }
        }

        // 安全带专用 helper fallback
        if (getterClass.contains("safetybelt")) {
            // Helpers are selected by substrings of the class name and are reached after a getter
            // exception, a non-numeric result or a negative result.
            int v = BydAutoBridge.readSafetyBeltStatus(ctx, getterArg);
            if (v != Integer.MIN_VALUE) return v;
        }
        // 尾门(bodywork, getterArg == 6) 专用 helper fallback
        if (getterClass.contains("bodywork") && getterArg == 6) {
            int v = BydAutoBridge.readLuggageDoorState(ctx);
            if (v != Integer.MIN_VALUE) return v;
        }
        if (getterClass.contains("charging")) {
            int v = BydAutoBridge.readChargingGunState(ctx);
            if (v != Integer.MIN_VALUE) return v;
        }
        // Every path failed; callers skip this sample.
        return Integer.MIN_VALUE;
    }

    // 每个事件的 getter 失败只记一次日志
    private static final Set<String> FAIL_LOGGED =
            ConcurrentHashMap.newKeySet();

    @Override public String toString() {
        return group + " · " + title;
    }

    /**
     * Fid mode needs a positive domain and a nonzero fid; any other event is read only through the
     * getter path.
     */
    boolean usesFid() { return domain > 0 && fid != 0; }
}
