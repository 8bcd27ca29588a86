/*
 * Maps a vehicle status name to a drawable resource ID by checking substrings in a fixed order.
 * The first rule that matches returns its icon, and 0 means no icon. Because many keywords
 * overlap, moving a rule can change the icon of names that a later rule would also match. The
 * class is a stateless utility with a single static method.
 */
package com.raldedex.gcszs.floatball;

import com.raldedex.gcszs.R;

/**
 * 把状态名映射到图标的关键词表。顺序从具体到宽泛，保证例如
 * "电池平均温度"不会被通用温度规则误匹配。
 */
public class StatusIconMap {

    /**
     * The private constructor keeps the class from being created, so it is only used through
     * iconFor.
     */
    private StatusIconMap() {}

    public static int iconFor(String name) {
        // Null and empty names return 0 at once, which is the same result as a name that matches
        // no rule.
        if (name == null || name.isEmpty()) return 0;

        // 行程类：本次/行程的里程与时长
        if (name.contains("本次") || name.contains("行程")) {
            // A trip name that has neither a distance word nor a time word leaves this block and
            // goes on to the rules below. For example, "行程电耗" reaches the next rule and returns
            // ic_w_trip_elec.
            if (name.contains("里程") || name.contains("距离"))
                return R.drawable.ic_w_trip_mile;
            if (name.contains("时间") || name.contains("时长"))
                return R.drawable.ic_w_trip_time;
        }

        // 能耗细分（比通用"电耗"更具体，放在前面）
        if (name.contains("耗电") || name.contains("累计电耗") || name.contains("行程电耗")) {
            // "累计电耗" returns here, before the generic "电耗" energy rule further down can match it.
            return R.drawable.ic_w_trip_elec;
        }
        if (name.contains("耗油") || name.contains("累计油耗") || name.contains("行程油耗")) {
            return R.drawable.ic_w_trip_fuel;
        }
        // These rules run before the generic "温度" rule near the end, so outside and cabin
        // temperatures get their own icons.
        if (name.contains("车外温度") || name.contains("环境温度")) return R.drawable.ic_w_temp_out;
        if (name.contains("车内温度") || name.contains("舱内温度")) return R.drawable.ic_w_temp_in;

        // 电机：必须先区分前后，否则"前电机转速"会落到通用"电机"命中
        if (name.contains("发动机"))                                return R.drawable.ic_w_engine;
        if (name.contains("前电机") || name.contains("前驱电机"))   return R.drawable.ic_w_motor_front;
        if (name.contains("后电机") || name.contains("后驱电机"))   return R.drawable.ic_w_motor_rear;

        // "转向灯" returns the turn icon here, before the catch-all "灯" light rule.
        if (name.contains("转向"))                                  return R.drawable.ic_w_turn;

        if (name.contains("日期") || name.contains("年月日"))       return R.drawable.ic_w_calendar;
        // "电池平均温度"的"电池...温"先于通用"温度"命中，更精准
        if (name.contains("电池平均温度")
                || (name.contains("温") && (name.contains("电池") || name.contains("电芯") || name.contains("BMS")))) {
            // "电芯最高温度" contains "温" and "电芯", so it returns here and not at the battery rule
            // below.
            return R.drawable.ic_w_batt_temp;
        }
        if (name.contains("海拔"))                                  return R.drawable.ic_w_alt;
        if (name.contains("经度"))                                  return R.drawable.ic_w_lon;
        if (name.contains("纬度"))                                  return R.drawable.ic_w_lat;
        if (name.contains("坡度"))                                  return R.drawable.ic_w_slope;
        if (name.contains("充电") || name.contains("插枪") || name.contains("枪状态")) return R.drawable.ic_w_charge;
        // "电池电压" returns the voltage icon here, before the battery rule can match "电池".
        if (name.contains("电压"))                                  return R.drawable.ic_w_volt;
        // Any name containing "油" matches here, so the specific fuel consumption rule must stay
        // above; only a pedal name ("油门踏板") goes on, to the speed rule below.
        if (name.contains("油") && !name.contains("踏板"))          return R.drawable.ic_w_fuel;
        // Names with "充电" were already taken by the charge rule above, so only discharge and other
        // battery names reach this point.
        if (name.contains("电量") || name.contains("电芯") || name.contains("电池")
                || name.contains("BMS") || name.contains("放电") || name.contains("健康度"))
                                                                    return R.drawable.ic_w_battery;
        if (name.contains("能耗") || name.contains("电耗")  || name.contains("用电"))
                                                                    return R.drawable.ic_w_energy;
        // "总里程" lands here, while "本次里程" was already caught by the trip block.
        if (name.contains("续航") || name.contains("里程"))         return R.drawable.ic_w_range;
        if (name.contains("车速") || name.contains("踏板"))         return R.drawable.ic_w_speed;
        if (name.contains("转速") || name.contains("电机"))         return R.drawable.ic_w_motor;
        // The outside-air PM2.5 rule must stay before the plain "PM2" rule, because any name this
        // one matches would also match that one.
        if (name.contains("车外PM2.5") || name.contains("PM2.5车外")) return R.drawable.ic_w_pm_out;
        if (name.contains("PM2.5")    || name.contains("PM2"))      return R.drawable.ic_w_pm;
        if (name.contains("压缩机"))                                return R.drawable.ic_w_acpower;
        if (name.contains("朝向") || name.contains("航向") || name.contains("方位") || name.contains("车头方向")) {
            return R.drawable.ic_w_dir;
        }
        // 相对宽泛的类别放在后面兜底
        if (name.contains("温度") || name.contains("水温"))         return R.drawable.ic_w_temp;
        if (name.contains("胎压"))                                  return R.drawable.ic_w_tyre;
        if (name.contains("档位") || name.contains("挡位"))         return R.drawable.ic_w_gear_sel;
        if (name.contains("变速箱") || name.contains("VIN"))        return R.drawable.ic_w_gear;
        // Because "锁" is checked before "门", "车门锁" gets the lock icon and not the door icon.
        if (name.contains("门锁") || name.contains("锁"))           return R.drawable.ic_w_lock;
        if (name.contains("安全带"))                                return R.drawable.ic_w_belt;
        if (name.contains("门") || name.contains("窗") || name.contains("引擎盖") || name.contains("后备箱")) {
            return R.drawable.ic_w_door;
        }
        if (name.contains("空调") || name.contains("风量") || name.contains("循环")
                || name.contains("除霜") || name.contains("压缩机"))   return R.drawable.ic_w_ac;
        if (name.contains("灯"))                                    return R.drawable.ic_w_light;
        // "安全带" returns the seat-belt icon earlier, so only other "安全" names reach this shield
        // rule.
        if (name.contains("绝缘") || name.contains("安全"))         return R.drawable.ic_w_shield;
        // "时间" comes last, so "充电时间" gets the charge icon and "本次时间" gets the trip-time icon
        // first.
        if (name.contains("时间"))                                  return R.drawable.ic_w_clock;
        return 0;
    }
}
