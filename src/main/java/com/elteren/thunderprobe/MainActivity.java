/*
 * Builds a single scrolling status screen for the probe and keeps it in step with the background
 * ProbeService. onCreate lays out all views in code and starts the service, asking for storage
 * permission first on newer platforms. While the activity is resumed, a Handler re-runs refresh
 * once a second. Each refresh reads static counters from RawLog, FakeServerCore and ProbeService,
 * and rebuilds the fighter buttons only when the fighter list changes. The buttons write the
 * chosen fighter back through the core that ProbeService exposes.
 */
package com.elteren.thunderprobe;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tf.core.FakeServerCore;
import com.tf.core.RawLog;

import java.util.Set;

/**
 * 启动器：显示探针状态（监听端口、事件数、流量、日志路径）。
 */
public class MainActivity extends Activity {

    /**
     * Views that refresh rewrites are kept as fields; the labels that never change stay local to
     * onCreate.
     */
    private TextView statusView;
    private TextView fighterNote;
    private TextView batteryView;
    private TextView keepAliveView;
    private LinearLayout fighterPanel;
    /**
     * Holds "null" while the core is missing, or "current|spec,spec,…" once it is ready; Java null
     * means nothing has been drawn yet and forces a rebuild.
     */
    private String lastFighterSig = null; // 列表签名，变了才重建按钮
    /**
     * Created on the thread that runs the activity, so the posted refresher touches views on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    // 存储权限申请码
    private static final int REQ_STORAGE = 1001;
    /**
     * Self-rescheduling tick: each run refreshes and queues the next run one second later, until
     * onPause removes it.
     */
    private final Runnable refresher = new Runnable() {
        @Override public void run() {
            refresh();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at density 2.75 this gives (int) 44.0 = 44.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        col.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("雷霆战机探针");
        title.setTextSize(20);
        col.addView(title);

        TextView desc = new TextView(this);
        desc.setText("雷霆探针 v37（签到哨兵版）\n"
                + "用法：保持本应用开着（通知栏有常驻通知）→ 再打开游戏 v9 → 点游客登录 → 等它自己结束或进游戏 → 再强停游戏、重开、再点游客，如此反复即可，不用再换探针。测完把 Download/thunderprobe/logs 里的 jsonl 发回（那儿没有就去 Android/data/com.elteren.thunderprobe/files/logs 里找）。\n"
                + "第一次打开若弹存储权限请点允许，日志才会写到 Download 里。\n"
                + "本版改动（v37）：签到哨兵版——只改填充里签到族的三处服值，用极端值在设备上一轮分清「填充没落到客户端／面板不读这些字段／奖励表不存在」：(1) #97 服「27,0」（天数位 27 远超 7 天周期，若面板标题读它必变样）。(2) #95 的 current_login_progress 服 29（礼包表 30 条的最后一个合法索引，若领取刷新按所服值索引记录，行为/崩点必变）、is_sign_today 服 1（若面板弹出或按钮形态读它，重登应不弹或呈已领取）。存档里的真实天数/领取状态、op133 落账、金箱规则全部同 v36 不变（哨兵只改填充服值）；填充帧因两个哨兵各多 1 字符为 897（v36 为 895，令牌流不变）。\n"
                + "此前改动（v36）：签到（qiandao）通道修复——(1) 填充尾段按客户端真实消费口径重排：四个委托子填充组（D-f/D-g/D-h/D-i）实为计数循环，旧脚本多写了每组一份从不被读的循环体（共 27 字节），本版只服计数 0，填充帧 922→895、客户端逐字节恰好吃完。(2) #95 签到六键与周期对齐：current_login_progress 服「lg_day−1」（领取成功刷新按此索引礼包表 30 条记录，恒在界内）、is_sign_today 镜像今日领取状态。(3) 领取落账移到设备实证的触发 op133（qiandao 控制器领取事件；op1133 应答维持通用成功帧、只读信封结果码），与 op135 共用同一落账流水（未领才授予、重复领记 LG_CLAIM_DUP）。金箱/碎片/第 7 天自选规则与跨天周期同 v35。\n"
                + "此前改动（v35）：(1) 结算奖励对象补齐——op13 的 F6 奖励子对象按静态定案的空奖励形态服真（子对象在、内容为空），结算面板的奖励区与「继续」门等设备轮验证。(2) 连续登录礼包（签到）数据修复——填充 #96 打开礼包表加载门、#97 服真实周期天数；礼包按 7 天一轮循环、跨天自动推进、断签重置；点领取按终版表落账：金色补给箱改为随机资源箱（每箱随机抽 3 样不重复、数量在 35/65/95/200 里随机、特殊稀有物品给小量）、稀有领航员碎片（王牌光辉随机）、第 7 天为自选箱（任选一样给 95 个，自选交互待定、本版先把领取资格存档不丢）。奖励先记入存档台账（日志 LG_CLAIM 逐项列明），游戏内库存下发通道待后续接线。(3) 其余同 v34。\n"
                + "此前改动（v34）：(1) 战斗结算做实——op13 按客户端结算处理器的真实读序回 41 字节字段（金币/经验/得分先用可区分的哨兵值 111111/222222/333333、星级 3），结算面板不再全 0；op27 回真实体力+时间戳（此前通用空包会把客户端体力清零）。(2) 存档闭环——登录填充改为从存档出数（体力/金币/钻石/容量/关卡进度全走存档文件），通关结算自动落账：钻石 +500、通关前沿推进、星级记录，日志出现 SETTLE_APPLY 即落账成功。(3) 测试期关卡全开——普通 256 关、英雄 52 关由填充直接服全通关前沿（交付版会关回）。\n"
                + "此前改动（v25）：1001 填充块补齐尾段——v24 只写到 #95，普查证实 #96..#158 的真实读序还交错着 9 个委托子填充组、计数循环（计数 0、循环体不发）与 7 个包内 bool，共 107 个标记，本版全部按序补发；其中 #97 与 #95 一样是无长度检查的索引消费者，喂 \"0,0\"，其余字符串保持空、数值全 0。此前两处真修复：(1) v22 起所有 A5 应答信封的变换选择子 H 改为载荷长度——H=0 会让客户端解析器把同一块内存释放两次、毒化堆，登录应答永远到不了处理器（云机上必崩、真机分配器宽容才没事）。(2) 1001 应答补齐玩家数据填充块：按客户端 NPlayer::fill 的 158 字段读序写出#1..#158（#1=区服文本、#95=签到 CSV），此前字段缺失导致填到 #95 时空指针崩溃。区服矩阵 P1..P4 轮换与登录应答形态轮换 S1..S6 保留不变。其余能力同 v18：op 1000 回 2000、没见过的 A5 请求回成功包、op 1 回 1001、op 52 回 1052、op 28 回 1028、op 348 回 1348；25 口监听（9 服务口 + 16 嗅探口）与 2 秒心跳 tick 不变。\n"
                + "日志里若出现 https_kill_not_effective，说明客户端补丁没生效。\n"
                + "若某个端口显示 bind_failed，说明游戏内嵌服务器抢先占了它。");
        desc.setTextSize(13);
        col.addView(desc);

        statusView = new TextView(this);
        statusView.setTextSize(14);
        statusView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        col.addView(statusView);

        TextView fh = new TextView(this);
        fh.setText("\n切机面板（探针侧换飞机）");
        fh.setTextSize(18);
        col.addView(fh);

        fighterPanel = new LinearLayout(this);
        fighterPanel.setOrientation(LinearLayout.VERTICAL);
        col.addView(fighterPanel);

        fighterNote = new TextView(this);
        fighterNote.setTextSize(13);
        fighterNote.setText(
                "选一架 → 下次登录游戏时出战（与买完重登自动出战同一路子）。"
                +"仓库里点装备仍会弹框，那是客户端本地行为，探针改不了——换飞机走这里。");
        col.addView(fighterNote);

        // ---- 后台保活：电池优化白名单申请 + 状态 ----
        TextView bh = new TextView(this);
        bh.setText("\n后台保活（电池优化白名单）");
        bh.setTextSize(18);
        col.addView(bh);

        batteryView = new TextView(this);
        batteryView.setTextSize(13);
        col.addView(batteryView);

        // Tapping only launches a system screen; the result is read back on later refreshes
        // through batteryWhitelisted.
        android.widget.Button wlBtn = new android.widget.Button(this);
        wlBtn.setText("申请电池优化白名单");
        wlBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { requestBatteryWhitelist(); }
        });
        col.addView(wlBtn);

        TextView bhp = new TextView(this);
        bhp.setTextSize(13);
        bhp.setText("点上面按钮 → 在系统弹窗里点“允许”。若没弹系统弹窗（部分 ROM 会拦截），"
                + "点按钮会改跳白名单设置页，在里面找到“雷霆探针”改成“不优化”。"
                + "白名单 + 前台通知 + 任务锁定三者齐了，后台才稳。");
        col.addView(bhp);

        // ---- 后台保活机制状态 ----
        TextView kh = new TextView(this);
        // The header shows the installed versionCode, so the label always matches the build
        // actually running.
        kh.setText("\n后台保活状态（" + probeVersionLabel() + "）");
        kh.setTextSize(18);
        col.addView(kh);

        keepAliveView = new TextView(this);
        keepAliveView.setTextSize(13);
        col.addView(keepAliveView);

        android.widget.Button svcBtn = new android.widget.Button(this);
        svcBtn.setText("重启探针服务（监听死了点这个）");
        svcBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 停掉前台服务 → 重拉
                try { stopService(new Intent(MainActivity.this, ProbeService.class)); } catch (Throwable ig) {}
                startProbeService();
                refresh();
            }
        });
        col.addView(svcBtn);

        android.widget.Button appInfoBtn = new android.widget.Button(this);
        appInfoBtn.setText("打开应用详情设置（自启动/速冻在里面）");
        appInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // Opens this package's own details page, where the per-app autostart and
                    // freeze switches are found.
                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(android.net.Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                } catch (Throwable ig) {}
            }
        });
        col.addView(appInfoBtn);

        TextView tip = new TextView(this);
        tip.setTextSize(13);
        tip.setText("ColorOS 核对清单（按序查，缺一不可）：\n"
                + "1. 电池优化白名单：上方按钮申请 → “不优化”（已做仍死就继续往下查）。\n"
                + "2. 应用速冻（最可疑）：设置 → 电池 → 应用速冻 → 找到“雷霆探针”→ 关闭。速冻不认任务锁和白名单，冻住后前台服务也跑不了。\n"
                + "3. 自启动：设置 → 应用 → 自启动管理（或手机管家 → 权限隐私 → 自启动管理）→ 允许“雷霆探针”自启动（被杀后自己拉起靠它）。\n"
                + "4. 通知：设置 → 通知与状态栏 → “雷霆探针”→ 允许通知。常驻通知本身不可划掉（ongoing）；若通知被关/被划，等于前台服务被系统收回。\n"
                + "5. 省电：关闭省电模式/超级省电；设置 → 电池 → 睡眠待机优化 → 对探针关闭优化。\n"
                + "6. 游戏空间：若游戏在游戏空间内，游戏空间 → 设置 → 后台限制 → 探针不受限。\n"
                + "7. 任务锁定：多任务界面锁定探针（仍要做，但单靠它不够）。\n"
                + "探针侧已做：前台服务 + ongoing 通知钉死 + START_STICKY + 划掉任务 1 秒自启 + 开机自启 + 监听看门狗（核心死了 90 秒内自己重启核心）。\n"
                + "以上全开仍死，请记下“在什么情况下死”：一切游戏就死 / 锁屏再回死 / 玩一会儿死 / 划通知后死——按情况再修对应一道。");
        col.addView(tip);

        // The whole column sits in a ScrollView because the description and checklist texts are
        // longer than a screen.
        ScrollView sv = new ScrollView(this);
        sv.addView(col);
        setContentView(sv);

        // 确保有存储写权限，然后启前台服务
        // On API 23 and later, the service is not started here while storage permission is
        // missing. onRequestPermissionsResult starts it instead.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives asynchronously in onRequestPermissionsResult, and that method
            // starts the service.
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQ_STORAGE);
        } else {
            // Below API 23, or when the permission is already held, the service starts at once.
            startProbeService();
        }

        // Fills the status text once straight away, before the first tick from onResume.
        refresh();
    }

    /**
     * Builds the "vc" plus versionCode label; versionCode 42 gives "vc42", and any lookup failure
     * gives "vc?".
     */
    private String probeVersionLabel() {
        try {
            return "vc" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Throwable t) { return "vc?"; }
    }

    private void startProbeService() {
        Intent si = new Intent(this, ProbeService.class);
        // From API 26 a background-started service must use startForegroundService and then call
        // startForeground soon after.
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(si);
        else startService(si);
    }

    /**
     * Starts the service whatever the user chose; the results array is not inspected.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code == REQ_STORAGE) {
            startProbeService();
            refresh();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Starts the one-second refresh loop; onPause removes it, so at most one copy is queued
        // per resume.
        handler.post(refresher);
    }

    @Override protected void onPause() {
        // Removing callbacks first stops refresh from running on a paused screen.
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    /**
     * Rebuilds every status text from shared static state on each call; nothing is cached between
     * calls except the fighter signature.
     */
    private void refresh() {
        // Returns early until onCreate has built the views.
        if (statusView == null) return;
        Set<Integer> up = RawLog.listeningPorts();
        Set<Integer> fail = RawLog.bindFailedPorts();
        StringBuilder sb = new StringBuilder();
        sb.append("\n服务状态：").append(ProbeService.running ? "监听中" : "启动中…");
        // The count covers every port RawLog reports, but the list below shows only ports in
        // DEFAULT_PORTS, in that array's order.
        sb.append("\n已监听端口（").append(up.size()).append("/25）：");
        if (up.isEmpty()) sb.append("（暂无）");
        else {
            for (int p : FakeServerCore.DEFAULT_PORTS) {
                if (up.contains(p)) sb.append('\n').append("  :").append(p).append(" 监听中");
            }
        }
        if (!fail.isEmpty()) {
            sb.append("\n绑定失败端口（被抢占）：");
            // Failed ports are printed in the set's own iteration order.
            for (int p : fail) sb.append('\n').append("  :").append(p).append(" bind_failed");
        }
        sb.append("\n\n已记录事件：").append(RawLog.getEntryCount()).append(" 条");
        // The served count is read from the app's files directory and passed on, so the name of
        // the next variant follows from the count.
        int zsc = FakeServerCore.zoneServedCount(getFilesDir());
        sb.append("\n区服变体已发：").append(zsc).append(" 次");
        sb.append("\n下一变体：").append(FakeServerCore.zoneNextVariantName(zsc));
        int ssc = FakeServerCore.shapeServedCount(getFilesDir());
        sb.append("\n登录应答形态已发：").append(ssc).append(" 次");
        sb.append("\n下一形态：").append(FakeServerCore.shapeNextVariantName(ssc));
        sb.append("\n连接数：").append(RawLog.getConnCount());
        sb.append("\nRX：").append(RawLog.getRxBytes()).append(" 字节");
        sb.append("\nTX：").append(RawLog.getTxBytes()).append(" 字节");
        java.io.File lf = RawLog.getPrimaryFile();
        sb.append("\n\n日志文件：\n").append(lf != null ? lf.getPath() : "(外部目录不可用，见内部副本)");
        statusView.setText(sb.toString());
        if (batteryView != null) {
            batteryView.setText(batteryWhitelisted()
                    ? "白名单状态：已允许（后台保活已就绪）"
                    : "白名单状态：未允许（系统可能冻住探针，点下面按钮申请）");
        }
        if (keepAliveView != null) {
            StringBuilder ka = new StringBuilder();
            ka.append("前台服务：").append(ProbeService.running ? "在跑" : "启动中…");
            ka.append("\n核心引用：").append(ProbeService.coreRef != null ? "在位" : "未就绪");
            ka.append("\n看门狗：").append(ProbeService.watchdogState);
            // Zero means no watchdog check has been recorded, so the age is left out.
            if (ProbeService.watchdogLastCheckMs > 0) {
                // Whole seconds by integer division: a check 2500 ms ago shows as 2.
                long ago = (System.currentTimeMillis() - ProbeService.watchdogLastCheckMs) / 1000L;
                ka.append("（上次检查 ").append(ago).append(" 秒前）");
            }
            ka.append("\n看门狗重启核心：").append(ProbeService.watchdogRestarts).append(" 次");
            ka.append("\n注意：服务被系统强停时看门狗也停，重启靠划任务自启/开机自启/自启动权限，不是看门狗——强停后若服务没回来，先按上面清单查 2、3 项。");
            keepAliveView.setText(ka.toString());
        }
        // The fighter panel refreshes on the same one-second tick but redraws only when its
        // signature changes.
        refreshFighterPanel();
    }

    /**
     * Maps three known spec strings to display names; any other spec is shown as the raw string.
     */
    private static String fighterName(String spec) {
        if ("0,0,200".equals(spec)) return "突击零式";
        if ("0,28,500".equals(spec)) return "永夜新星";
        if ("0,30,500".equals(spec)) return "苍穹灵矛";
        return spec;
    }

    /**
     * Lists fighter specs as buttons, with the deployed one disabled, and redraws only when the
     * current fighter or the set of specs changes.
     */
    private void refreshFighterPanel() {
        if (fighterPanel == null || fighterNote == null) return;
        FakeServerCore c = ProbeService.coreRef;
        if (c == null) {
            // The "null" marker makes the panel clear only once while the core is missing, not on
            // every tick.
            if (!"null".equals(lastFighterSig)) {
                lastFighterSig = "null";
                fighterPanel.removeAllViews();
                fighterNote.setText("探针服务启动中…");
            }
            return;
        }
        com.tf.core.PlayerState ps;
        // If reading the state fails, the panel keeps whatever it last showed.
        try { ps = c.getState(); } catch (Throwable t) { return; }
        // Element 0 of the deployed specs is used as the fighter currently deployed.
        String[] dep = ps.deployedSpecs();
        String cur = dep[0];
        java.util.TreeSet<String> specs = new java.util.TreeSet<String>();
        // 显示列表只收正常出战类型（0,×,×）
        for (String s : ps.boughtFighterSpecs()) if (s.startsWith("0,")) specs.add(s);
        for (String s : ps.ownedFighterSpecs()) if (s.startsWith("0,")) specs.add(s);
        // The current spec is added even if it lacks the "0," prefix, so the deployed fighter
        // always has a button.
        specs.add(cur);
        specs.add("0,0,200"); // 始终保留 0,0,200 这一架
        // Example: current "0,28,500" with specs {"0,0,200","0,28,500"} gives
        // "0,28,500|0,0,200,0,28,500,". A real signature always contains '|', so it never equals
        // the "null" marker.
        StringBuilder sig = new StringBuilder(cur).append('|');
        for (String s : specs) sig.append(s).append(',');
        if (sig.toString().equals(lastFighterSig)) return;
        lastFighterSig = sig.toString();
        fighterPanel.removeAllViews();
        for (final String spec : specs) {
            android.widget.Button b = new android.widget.Button(this);
            // The deployed fighter's button is disabled, so a click never re-selects it.
            if (spec.equals(cur)) {
                b.setText(fighterName(spec) + "（出战中）");
                b.setEnabled(false);
            } else {
                b.setText(fighterName(spec));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The core is read again at click time, because the service may have
                        // replaced or dropped it since the buttons were built.
                        FakeServerCore cc = ProbeService.coreRef;
                        if (cc == null) return;
                        cc.switchDeployedFighter(spec);
                        // Without this reset the signature could stay the same until the core
                        // reports the new deployment, and the old disabled button would remain.
                        lastFighterSig = null; // 强制下次重建按钮态
                        fighterNote.setText("已切换为 " + fighterName(spec) + "，下次登录游戏时出战。");
                    }
                });
            }
            fighterPanel.addView(b);
        }
    }

    /** 是否已在电池优化白名单内（6.0 以下无此机制，恒当已允许）。 */
    private boolean batteryWhitelisted() {
        try {
            // Below API 23 there is no battery-optimisation whitelist, so true is returned.
            if (Build.VERSION.SDK_INT < 23) return true;
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A missing PowerManager counts as not whitelisted.
            return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        } catch (Throwable t) {
            // Any exception also reports not whitelisted, so the UI then prompts the user to
            // apply.
            return false;
        }
    }

    /**
     * 申请电池优化白名单。优先弹系统"忽略电池优化"对话框；
     * 不可用则改跳电池优化白名单列表让用户手动改成"不优化"。
     */
    private void requestBatteryWhitelist() {
        // 直接弹系统"是否允许应用忽略电池优化"对话框。
        try {
            // Picks the per-package request dialog on API 23 and later, and the general whitelist
            // list below that.
            Intent i;
            if (Build.VERSION.SDK_INT >= 23) {
                i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(android.net.Uri.parse("package:" + getPackageName()));
            } else {
                // This path is taken only below API 23.
                i = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            }
            startActivity(i);
            // Returning here keeps a successful launch from also opening the fallback screen.
            return;
        } catch (Throwable t) { /* 弹框不可用，降级 */ }
        // 降级：跳全局电池优化白名单列表（让用户找到本应用开"不优化"）
        try {
            // Reached only if the first launch threw; a failure here is ignored, so the button
            // then does nothing.
            startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (Throwable t2) { /* 静默 */ }
    }
}
