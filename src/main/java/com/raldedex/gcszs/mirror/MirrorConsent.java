/*
 * Records and checks whether the user has accepted a versioned disclaimer, and supplies that
 * disclaimer as HTML. All state lives in one private shared-preferences file. agree stores the
 * current clause version, a timestamp and a result marker. isAgreed compares the stored version
 * against CLAUSE_VERSION, so raising that constant makes every earlier acceptance stop counting
 * until agree runs again. agreedAt reads back the timestamp, and disclaimerHtml touches no stored
 * state.
 */
package com.raldedex.gcszs.mirror;

import android.content.Context;
import android.content.SharedPreferences;

public final class MirrorConsent {
    /**
     * The file and key names are the only link to values already saved on a device. Renaming any
     * of them leaves old entries unread, so existing users would read as not having agreed.
     */
    private static final String PREFS_NAME = "electronic_mirror";
    private static final String K_VERSION = "mirror_disclaimer_version";
    private static final String K_AGREED_AT = "mirror_disclaimer_agreed_at";
    private static final String K_RESULT = "mirror_disclaimer_result";

    /**
     * Clause version that isAgreed requires. For example, a stored 1 against a constant of 2 gives
     * false, and after agree stores 2 the check gives true.
     */
    public static final int CLAUSE_VERSION = 2;

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private MirrorConsent() {}

    /**
     * Going through the application context means any Context passed in, whether activity or
     * service, resolves to the same app-wide file. MODE_PRIVATE keeps that file to this app.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key defaults to 0, which is below every positive CLAUSE_VERSION, so a fresh
     * install returns false. Because the test is >= rather than ==, a higher stored version still
     * counts as agreed.
     */
    public static boolean isAgreed(Context context) {
        SharedPreferences preferences = preferences(context);
        return preferences.getInt(K_VERSION, 0) >= CLAUSE_VERSION;
    }

    /**
     * The three values go into one editor and are applied together. apply updates the in-memory
     * preferences at once and writes to disk in the background, so an isAgreed call made right
     * afterwards already returns true. Calling agree again overwrites the timestamp.
     */
    public static void agree(Context context) {
        preferences(context).edit()
                .putInt(K_VERSION, CLAUSE_VERSION)
                .putLong(K_AGREED_AT, System.currentTimeMillis())
                .putString(K_RESULT, "agreed")
                .apply();
    }

    /**
     * Returns the epoch milliseconds stored by the latest agree call, or 0 if agree never ran. The
     * value is kept when CLAUSE_VERSION rises, so it can be nonzero while isAgreed is false.
     */
    public static long agreedAt(Context context) {
        return preferences(context).getLong(K_AGREED_AT, 0L);
    }

    /**
     * Returns a fixed HTML string in Chinese, built from concatenated literals using h3, p, b,
     * font and br tags, for display in an HTML-capable view. The version label written inside the
     * text is independent of CLAUSE_VERSION, so changing one does not change the other.
     */
    public static String disclaimerHtml() {
        return "<h3 style='text-align:center'>电子后视镜功能免责声明与使用条款</h3>"
                + "<p><font color='#555555'>版本：V2.0｜生效日期：2026年11月22日<br/>"
                + "适用范围：电子后视镜、摄像头画面显示及相关图像辅助信息功能</font></p>"
                + "<p><b>重要提示：本功能仅用于辅助显示摄像头影像，不是经认证的车辆法定间接视野装置，不得替代车辆依法应配备且符合适用要求的后方视野装置。驾驶时请以车辆合规的后视镜/间接视野装置及必要的直接观察为准。</b></p>"
                + "<p><b>精简风险提示</b><br/>"
                + "· 本功能只是摄像头影像显示，未经认证为车辆法定间接视野装置，不是驾驶辅助或安全保障功能。<br/>"
                + "· 画面可能延迟、卡顿、黑屏、冻结、变形、偏色、眩光、遮挡或方向错误。<br/>"
                + "· 变道、并线、超车、倒车及判断车距、盲区时，请使用车辆合规的后方视野装置并进行必要的直接观察，切勿仅凭本画面判断。<br/>"
                + "· 行驶中请勿操作或长时间注视本界面；画面异常时立即停止依赖，并在安全地点停车检查。</p>"
                + "<p><b>一、适用范围与接受方式</b><br/>"
                + "1. 本条款适用于用户安装、开启、观看或以其他方式使用本应用中的电子后视镜功能（以下简称“本功能”）。<br/>"
                + "2. 用户包括车主、驾驶人、乘客、代驾、借用人及其他实际使用本功能的人员。<br/>"
                + "3. 本功能首次开启前，应用应以清晰、显著的方式展示本条款，并提供“不同意/关闭功能”选项。用户主动勾选同意并点击“同意并开启”后，方可开启本功能；不得预先勾选同意。<br/>"
                + "4. 用户不同意本条款的，本功能应保持关闭，但不影响用户使用本应用中与本功能无关的其他功能。</p>"
                + "<p><b>二、功能性质与核心安全声明</b><br/>"
                + "1. <b>本功能仅用于显示摄像头采集的后方或周边影像，属于辅助性信息展示功能，不是经车辆生产企业或有权机构认证的车辆法定间接视野装置，也不构成驾驶辅助、主动安全或安全保障功能。</b><br/>"
                + "2. <b>本功能不能替代车辆依法应配备且符合适用要求的实体后视镜或其他经依法认可的间接视野装置。</b> 用户必须按照车辆说明书及适用法律法规，使用车辆原有且合规的后方视野装置，并结合必要的转头观察确认周边情况。<br/>"
                + "3. <b>不得仅凭本功能画面进行变道、并线、超车、倒车、起步、靠边、停车、判断车距或判断盲区是否有行人及车辆等驾驶决策。</b> 本功能画面不应被视为完整、实时、准确或无盲区的道路环境信息。<br/>"
                + "4. 不得因安装或使用本功能而拆除、遮挡、移位、停用原车后视镜，或擅自改变车辆结构、线路及安全装置。<br/>"
                + "5. 本功能不对车辆是否符合登记、检验、年检、保险或道路通行要求作出认证、保证或结论。如对安装或使用的合法合规性存在疑问，应停止安装或使用，并向车辆生产企业、授权维修机构或有资质的机动车检验机构咨询确认。</p>"
                + "<p><b>三、画面局限与技术风险</b><br/>"
                + "用户理解并确认，摄像头、车机硬件、操作系统、软件处理及显示屏均可能影响画面质量和可用性。本功能可能出现但不限于以下情况：<br/>"
                + "1. <b>延迟与不同步：</b>采集、编码、传输、解码及显示过程可能产生延迟，画面可能落后于真实路况。<br/>"
                + "2. <b>画面中断或异常：</b>可能出现卡顿、丢帧、冻结、黑屏、花屏、绿屏、闪烁、撕裂、自动退出或无法启动。<br/>"
                + "3. <b>画质限制：</b>受摄像头分辨率、帧率、曝光、快门及显示设备影响，可能出现过暗、过曝、偏色、拖影、噪点、细节缺失等情况。<br/>"
                + "4. <b>视角与距离失真：</b>广角镜头可能产生畸变、边缘拉伸；画面中的物体尺寸、距离、位置和运动状态可能与实际情况不同。<br/>"
                + "5. <b>复杂光照影响：</b>夜间、隧道进出、强光、远光灯、逆光、反光或照明不足时，可能出现眩光、鬼影、光斑、画面过暗或短时无法辨认。<br/>"
                + "6. <b>天气与镜头状态：</b>雨雪雾、沙尘、泥水、水珠、结霜、污渍、贴膜或遮挡物可能降低画面清晰度，甚至使画面不可用。<br/>"
                + "7. <b>安装与供电因素：</b>摄像头位置或角度不当、固定松动、车辆震动、线路接触不良、电压波动或供电中断，均可能造成视野偏差或画面中断。<br/>"
                + "8. <b>系统兼容与资源竞争：</b>不同车型、车机型号、系统版本、摄像头模组及第三方应用可能存在兼容问题；导航、音乐、投屏、系统升级或后台资源调度可能影响本功能运行。<br/>"
                + "9. <b>方向及配置错误：</b>画面可能出现左右镜像、上下翻转、方向设置错误或显示比例异常。用户不得在未确认画面方向及视野范围前依赖该画面。<br/>"
                + "10. <b>智能叠加信息：</b>如本功能提供车距提示、目标框、轨迹线或其他识别信息，该等信息可能发生误识别、漏识别、延迟或错位，仅供参考，不得作为驾驶决策依据。<br/>"
                + "11. <b>显示与注意力风险：</b>屏幕反光、亮度、视角及观看屏幕本身可能分散驾驶人注意力。驾驶人不得因查看屏幕而忽视前方道路及周边交通状况。<br/>"
                + "12. <b>未知缺陷：</b>本功能可能存在开发者尚未发现或无法预见的软件缺陷、硬件适配问题及其他异常。</p>"
                + "<p><b>四、安全使用要求</b><br/>"
                + "1. <b>驾驶人不得在车辆行驶过程中操作、设置、调试或排查本功能，也不得长时间注视本功能画面。</b> 行驶中如需由乘客操作，也不得因此干扰驾驶人、遮挡视线或影响车辆控制。<br/>"
                + "2. <b>如画面出现黑屏、冻结、卡顿、明显延迟、方向异常、严重模糊或其他异常，应立即停止依赖本功能，改用车辆原有且合规的后方视野装置及必要的直接观察。</b> 应在确保安全的前提下，于安全地点停车后检查；不得边行驶边排障。<br/>"
                + "3. 安装、接线、调试、清洁、维修及角度调整，应在车辆安全停放并采取必要安全措施后进行；涉及车辆线路、结构或电气系统的操作，应交由具备相应能力的专业人员处理。<br/>"
                + "4. 用户应在安全停车状态下检查摄像头是否牢固、镜头是否清洁、视野是否被遮挡，以及画面方向和显示状态是否正常。检查通过也不代表本功能在后续行驶中不会发生故障。<br/>"
                + "5. 不得安装可能影响原车后视镜视野、驾驶视线、安全气囊或车辆其他安全功能的设备。<br/>"
                + "6. 用户应将本条款重要风险告知可能驾驶或使用该车辆的其他人员。车辆出借、出租、代驾、维修、保养或送检前，应告知相关人员本功能的性质和风险；无法确保其知悉的，应关闭本功能。<br/>"
                + "7. 未取得相应驾驶资格的人员不得将本功能用于驾驶活动。</p>"
                + "<p><b>五、用户责任与责任限制</b><br/>"
                + "1. 用户应自行确认本功能与车辆、摄像头、车机系统及使用环境的适配情况，并遵守道路交通、安全驾驶、车辆检验及其他适用规定。<br/>"
                + "2. 因用户违反安全提示、违法违规安装或使用、擅自改装车辆、忽视画面异常、以本功能替代合规后视视野装置，或将画面作为唯一驾驶判断依据而产生的后果，由用户依法承担相应责任。<br/>"
                + "3. 本功能按现有状态提供。开发者不保证其在所有车型、系统版本、摄像头、天气、光照和道路环境下均可用，也不保证画面实时、连续、准确、完整或无故障。<br/>"
                + "4. 因车辆或车机系统升级、设备硬件差异、第三方软件或服务、网络或供电异常、用户设备设置、不可抗力及开发者无法合理控制的其他原因导致本功能中断或异常的，开发者将在法律允许的范围内依具体情况确定责任。<br/>"
                + "5. <b>本条款任何内容均不构成对开发者依法应承担责任的免除。对于因开发者故意或重大过失造成的财产损失、依法应由开发者承担的人身损害责任，以及其他依法不得免除或限制的责任，开发者不以本条款主张免责。</b><br/>"
                + "6. 在法律允许的范围内，对于非因开发者原因且依法不应由开发者承担的间接损失或第三方原因造成的损失，开发者不承担超出法律规定及其自身过错范围的责任。本条不影响用户依法享有的请求赔偿、投诉、诉讼等权利。</p>"
                + "<p><b>六、条款变更与法律适用</b><br/>"
                + "1. 开发者可因功能调整、安全风险或法律法规变化修订本条款。涉及用户重大权益或责任边界的重要变更，应以合理、显著方式告知用户，并在法律要求或确有必要时重新取得用户确认。<br/>"
                + "2. 本条款的订立、履行、解释及争议解决，适用中华人民共和国大陆地区法律。<br/>"
                + "3. 本条款部分内容被认定无效或不可执行的，不影响其他合法有效条款的效力；与法律法规强制性规定冲突的，以强制性规定为准。<br/>"
                + "4. 因本功能使用产生争议，双方应先行协商；协商不成的，任何一方均可依法向有管辖权的人民法院提起诉讼。</p>"
                + "<p><b>七、用户确认</b><br/>"
                + "用户勾选“我已阅读并同意”并点击“同意并开启”前，应确认：<br/>"
                + "· 我已阅读并理解本条款，特别是第二节、第三节、第四节和第五节；<br/>"
                + "· 我知悉本功能仅为辅助影像显示，不是经认证的车辆法定间接视野装置，不能替代车辆依法应配备的后方视野装置；<br/>"
                + "· 我不会仅凭本功能画面进行变道、并线、超车、倒车、判断车距或判断盲区等驾驶决策；<br/>"
                + "· 我知悉本功能可能出现延迟、卡顿、黑屏、画面失真、方向错误及其他异常；<br/>"
                + "· 我承诺不在车辆行驶过程中操作、调试或排查本功能；<br/>"
                + "· 我会将本条款的重要风险告知其他可能使用该车辆的人员；<br/>"
                + "· 我理解，如不同意本条款，应选择“不同意/关闭功能”。</p>";
    }
}
