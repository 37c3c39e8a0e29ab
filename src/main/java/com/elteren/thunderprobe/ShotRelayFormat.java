package com.elteren.thunderprobe;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * 截图文件队列通道的纯格式化逻辑(与 Android 解耦)。
 *
 * 供 {@link ShotRelay} 写 shot_b64.txt。格式规则:
 *
 * - 首行:{@code SHOTB64 path=<p> crop=<y0>-<y1> jpeg_bytes=<n> lines=<L>}
 * - 数据行:{@code B64 <序号4位> <60字符>}(每行数据 60 字符,最后一行可不足)
 * - 尾行:{@code SHOTB64 END}
 * - 错误响应:{@code SHOTB64 ERROR <reason>}
 * - Base64:标准字母表含填充
 */
public final class ShotRelayFormat {

    /** 每条 B64 数据行的 base64 字符数。 */
    public static final int CHUNK = 60;

    private ShotRelayFormat() {}

    /** 解析后的截图请求参数。 */
    public static final class Req {
        public final String path;
        public final int y0;
        public final int y1;

        Req(String path, int y0, int y1) {
            this.path = path;
            this.y0 = y0;
            this.y1 = y1;
        }
    }

    /**
     * 解析 shot_req.txt 文本。格式:{@code 绝对路径[|裁剪top%|裁剪bot%]}(首行,忽略其后内容)。
     * 百分比缺省 0 / 100。非法请求(空路径、百分比越界、非数字)返回 null。
     */
    public static Req parse(String reqText) {
        if (reqText == null) return null;
        String t = reqText.trim();
        if (t.isEmpty()) return null;
        int nl = t.indexOf('\n');
        // Trimming the line also strips a trailing \r from CRLF text.
        String line = nl >= 0 ? t.substring(0, nl).trim() : t;
        // Limit -1 keeps empty trailing fields, so "path|" and "path||80" are accepted and fall
        // back to the defaults.
        String[] parts = line.split("\\|", -1);
        if (parts.length > 3) return null; // 最多三段:绝对路径|裁剪top%|裁剪bot%
        String path = parts[0].trim();
        if (path.isEmpty()) return null;
        int y0 = 0;
        int y1 = 100;
        try {
            if (parts.length >= 2 && !parts[1].trim().isEmpty()) y0 = Integer.parseInt(parts[1].trim());
            if (parts.length >= 3 && !parts[2].trim().isEmpty()) y1 = Integer.parseInt(parts[2].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Accepted ranges are y0 0..99 and y1 1..100, with y0 strictly below y1. "p|10|10" is
        // rejected.
        if (y0 < 0 || y1 > 100 || y0 >= y1) return null;
        return new Req(path, y0, y1);
    }

    /** 请求签名 = 去首尾空白的请求原文 + png mtime;同一签名已处理过则跳过(done 标记比对用)。 */
    public static String signature(String reqText, long pngMtime) {
        String t = reqText == null ? "" : reqText.trim();
        // Because of the trim, edits that only add surrounding whitespace do not count as a new
        // request.
        return t + "@" + pngMtime;
    }

    public static String header(String path, int y0, int y1, int jpegBytes, int lines) {
        return "SHOTB64 path=" + path + " crop=" + y0 + "-" + y1
                + " jpeg_bytes=" + jpegBytes + " lines=" + lines;
    }

    /** Base64 按 CHUNK 分行,每行形如 {@code B64 NNNN <60chars>};最后一行可不足。 */
    public static List<String> dataLines(String b64) {
        List<String> out = new ArrayList<>();
        if (b64 == null) b64 = "";
        int n = b64.length();
        int idx = 0;
        // Example: a 1000-byte JPEG encodes to 1336 chars, giving 23 lines (22 full, the last with
        // 16 chars). Empty input gives no data lines. Indices past 9999 widen to five digits.
        for (int i = 0; i < n; i += CHUNK, idx++) {
            int end = Math.min(n, i + CHUNK);
            out.add(String.format(Locale.US, "B64 %04d %s", idx, b64.substring(i, end)));
        }
        return out;
    }

    /** 完整 shot_b64.txt 文本:header 行 + 数据行 + {@code SHOTB64 END} 尾行,均以 \n 结尾。 */
    public static String render(String path, int y0, int y1, byte[] jpegBytes) {
        String b64 = Base64.getEncoder().encodeToString(jpegBytes);
        List<String> lines = dataLines(b64);
        StringBuilder sb = new StringBuilder();
        sb.append(header(path, y0, y1, jpegBytes.length, lines.size())).append('\n');
        for (String l : lines) sb.append(l).append('\n');
        sb.append("SHOTB64 END").append('\n');
        return sb.toString();
    }

    /** 错误响应:{@code SHOTB64 ERROR <reason>}。 */
    public static String errorText(String reason) {
        return "SHOTB64 ERROR " + (reason == null ? "unknown" : reason) + "\n";
    }
}
