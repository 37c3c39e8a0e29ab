/*
 * Builds the protobuf bodies for the login and game-entry exchanges and renders each one as an
 * indented text dump, reading and writing fields by number through the Wire helpers. Incoming
 * requests are parsed leniently: Wire.parse splits the bytes into fields, the req* helpers pick
 * single values, and any DecodeException becomes a null result. Replies and pushes are built
 * bottom-up, encoding nested messages into their own buffers first and embedding them as
 * length-delimited bytes. Each builder has a describe counterpart that walks the same fields in
 * the same order, so the two must be changed together.
 */
package com.tf.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Hand-written protobuf handling for the login/game messages: request
// parsing (lax), reply/push building, and human-readable text dumps of the
// fields. Fields are addressed by number.
public final class Msgs {

    private Msgs() {}

    // --- text rendering -----------------------------------------------------

    /** Escapes the UTF-8 bytes of a string for the text dump: C-style escapes, octal for non-printable bytes. */
    static String escapeText(String utf8) {
        byte[] bytes = utf8.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (byte bt : bytes) {
            // Masking with 0xFF makes the byte unsigned, so UTF-8 continuation and lead bytes
            // (0x80 and up) fall into the octal branch instead of arriving as negative ints.
            int b = bt & 0xFF;
            switch (b) {
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                default:
                    // Only printable ASCII from space up to '~' is copied as-is; the quote and
                    // backslash cases above are caught first, so they never reach this test.
                    if (b >= 0x20 && b < 0x7F) {
                        sb.append((char) b);
                    } else {
                        // Each non-printable byte becomes a backslash and three octal digits, so
                        // "é" (UTF-8 bytes 0xC3 0xA9) renders as \303\251 and a tab-free control
                        // byte such as 0x01 as \001.
                        sb.append(String.format("\\%03o", b));
                    }
            }
        }
        return sb.toString();
    }

    /** Names cooperation index values; unknown values render as bare numbers. */
    static String coopIndexName(long idx) {
        // Only the values 0 to 5 have names; anything else, including negatives, falls to the
        // default and prints as its decimal number.
        switch ((int) idx) {
            case 0: return "INDEX_UN_KOWN";
            case 1: return "INDEX_1";
            case 2: return "INDEX_2";
            case 3: return "INDEX_3";
            case 4: return "INDEX_4";
            case 5: return "INDEX_5";
            default: return Long.toString(idx);
        }
    }

    private static void line(StringBuilder sb, int indent, String text) {
        // Each indent level adds two spaces, so indent 1 yields "  text" and every call ends its
        // entry with a newline.
        for (int i = 0; i < indent; i++) {
            sb.append("  ");
        }
        sb.append(text).append('\n');
    }

    // ========================================================================
    // Request parsing (lax)
    // ========================================================================

    private static long reqVarint(List<Wire.Field> f, int num) throws Wire.DecodeException {
        // The field comes from Wire.last for this number; an absent field reads as 0, so callers
        // rely on reqHas to tell a missing field from an explicit zero.
        Wire.Field fd = Wire.last(f, num);
        if (fd == null) {
            return 0;
        }
        // Wire type 0 is varint; a field sent as any other type aborts the whole parse through the
        // exception.
        if (fd.wt != 0) {
            throw new Wire.DecodeException("wrong wire type for varint field " + num);
        }
        return fd.varint;
    }

    private static boolean reqHas(List<Wire.Field> f, int num) {
        return Wire.last(f, num) != null;
    }

    /**
     * Absent string fields read as the empty string; present ones must be length-delimited (wire
     * type 2) and are decoded as UTF-8 by Wire.utf8String.
     */
    private static String reqString(List<Wire.Field> f, int num) throws Wire.DecodeException {
        Wire.Field fd = Wire.last(f, num);
        if (fd == null) {
            return "";
        }
        if (fd.wt != 2) {
            throw new Wire.DecodeException("wrong wire type for string field " + num);
        }
        return Wire.utf8String(fd.bytes);
    }

    /**
     * The has* flags record which fields were actually on the wire, because the value fields alone
     * cannot tell "absent" from 0 or "".
     */
    public static final class LoginOnlineReq {
        public long uid;
        public int platformType;
        public String sid = "";
        public boolean hasUid, hasPlatformType, hasSid;
    }

    /**
     * Returns null on any DecodeException from Wire.parse or the req* helpers, so callers must
     * null-check before describing the result.
     */
    public static LoginOnlineReq parseLoginOnline(byte[] data) {
        try {
            List<Wire.Field> f = Wire.parse(data);
            LoginOnlineReq r = new LoginOnlineReq();
            // Presence is recorded for every field before any value is read, so the flags are set
            // even if a later wrong-type field makes the method throw and return null.
            r.hasUid = reqHas(f, 1);
            r.hasPlatformType = reqHas(f, 2);
            r.hasSid = reqHas(f, 3);
            r.uid = reqVarint(f, 1);
            // The varint is cast to int, so only its low 32 bits become platformType.
            r.platformType = (int) reqVarint(f, 2);
            r.sid = reqString(f, 3);
            return r;
        } catch (Wire.DecodeException e) {
            return null;
        }
    }

    public static final class ReloginReq {
        public long uid;
        public int platformType;
        public String sid = "";
        public String cid = "";
        public boolean hasUid, hasPlatformType, hasSid, hasCid;
    }

    /**
     * Same lenient scheme as parseLoginOnline, with a fourth string field cid; any decode failure
     * yields null.
     */
    public static ReloginReq parseRelogin(byte[] data) {
        try {
            List<Wire.Field> f = Wire.parse(data);
            ReloginReq r = new ReloginReq();
            r.hasUid = reqHas(f, 1);
            r.hasPlatformType = reqHas(f, 2);
            r.hasSid = reqHas(f, 3);
            r.hasCid = reqHas(f, 4);
            r.uid = reqVarint(f, 1);
            r.platformType = (int) reqVarint(f, 2);
            r.sid = reqString(f, 3);
            r.cid = reqString(f, 4);
            return r;
        } catch (Wire.DecodeException e) {
            return null;
        }
    }

    public static final class FriendOnlineReq {
        /**
         * Values keep the order they appeared on the wire, and duplicates are kept.
         */
        public final List<Long> fuids = new ArrayList<>();
    }

    /** fuids is repeated int64: accepts both varint and packed encodings. */
    public static FriendOnlineReq parseFriendOnline(byte[] data) {
        try {
            List<Wire.Field> f = Wire.parse(data);
            FriendOnlineReq r = new FriendOnlineReq();
            // Every occurrence of field 1 is visited, not just one, because a repeated field may
            // arrive as several varints, several packed chunks, or a mix of both.
            for (Wire.Field fd : f) {
                if (fd.num != 1) {
                    continue;
                }
                if (fd.wt == 0) {
                    r.fuids.add(fd.varint);
                } else if (fd.wt == 2) {
                    // A packed chunk is a run of back-to-back varints inside one length-delimited
                    // payload; the outer loop reads varints until the payload is used up.
                    int pos = 0, n = fd.bytes.length;
                    while (pos < n) {
                        long v = 0;
                        int shift = 0;
                        boolean done = false;
                        while (pos < n) {
                            int bt = fd.bytes[pos++] & 0xFF;
                            // Each byte contributes its low seven bits at the current shift; for
                            // bytes 0xAC 0x02, v is 0x2C, then 2 shifted by 7 is added, giving 44
                            // + 256 = 300.
                            v |= (long) (bt & 0x7F) << shift;
                            shift += 7;
                            if ((bt & 0x80) == 0) {
                                done = true;
                                break;
                            }
                            // A run still carrying the continuation bit after the tenth byte
                            // (shift 70) is rejected.
                            if (shift >= 70) {
                                throw new Wire.DecodeException("packed varint too long");
                            }
                        }
                        // The payload ended while the last byte still had its continuation bit
                        // set, so the final value is incomplete and the whole request is rejected.
                        if (!done) {
                            throw new Wire.DecodeException("truncated packed varint");
                        }
                        r.fuids.add(v);
                    }
                } else {
                    // Any wire type other than varint or length-delimited for field 1 fails the
                    // request; fields with other numbers are skipped above regardless of type.
                    throw new Wire.DecodeException("wrong wire type for fuids");
                }
            }
            return r;
        } catch (Wire.DecodeException e) {
            return null;
        }
    }

    public static final class LoginGameReq {
        public long playerId;
        public int platformType;
        public String loginTocken = "";
        public long roomId;
        public String roomTocken = "";
        public boolean hasPlayerId, hasPlatformType, hasLoginTocken, hasRoomId, hasRoomTocken;
    }

    /**
     * Five-field variant of the lenient parse; roomId is kept as a full long while platformType is
     * cast to int.
     */
    public static LoginGameReq parseLoginGame(byte[] data) {
        try {
            List<Wire.Field> f = Wire.parse(data);
            LoginGameReq r = new LoginGameReq();
            r.hasPlayerId = reqHas(f, 1);
            r.hasPlatformType = reqHas(f, 2);
            r.hasLoginTocken = reqHas(f, 3);
            r.hasRoomId = reqHas(f, 4);
            r.hasRoomTocken = reqHas(f, 5);
            r.playerId = reqVarint(f, 1);
            r.platformType = (int) reqVarint(f, 2);
            r.loginTocken = reqString(f, 3);
            r.roomId = reqVarint(f, 4);
            r.roomTocken = reqString(f, 5);
            return r;
        } catch (Wire.DecodeException e) {
            return null;
        }
    }

    // --- text renderers for the parsed requests -----------------------------

    public static String describeLoginOnline(LoginOnlineReq r) {
        // Only fields flagged as present are printed, in field-number order, so a request with no
        // fields renders as an empty string.
        StringBuilder sb = new StringBuilder();
        if (r.hasUid) line(sb, 0, "uid: " + r.uid);
        if (r.hasPlatformType) line(sb, 0, "platformType: " + r.platformType);
        if (r.hasSid) line(sb, 0, "sid: \"" + escapeText(r.sid) + "\"");
        return sb.toString();
    }

    public static String describeRelogin(ReloginReq r) {
        StringBuilder sb = new StringBuilder();
        if (r.hasUid) line(sb, 0, "uid: " + r.uid);
        if (r.hasPlatformType) line(sb, 0, "platformType: " + r.platformType);
        if (r.hasSid) line(sb, 0, "sid: \"" + escapeText(r.sid) + "\"");
        if (r.hasCid) line(sb, 0, "cid: \"" + escapeText(r.cid) + "\"");
        return sb.toString();
    }

    public static String describeFriendOnline(FriendOnlineReq r) {
        StringBuilder sb = new StringBuilder();
        // One "fuids:" line per element in wire order, the usual text form for a repeated scalar;
        // an empty list gives an empty string.
        for (Long v : r.fuids) {
            line(sb, 0, "fuids: " + v);
        }
        return sb.toString();
    }

    public static String describeLoginGame(LoginGameReq r) {
        StringBuilder sb = new StringBuilder();
        if (r.hasPlayerId) line(sb, 0, "playerId: " + r.playerId);
        if (r.hasPlatformType) line(sb, 0, "platformType: " + r.platformType);
        if (r.hasLoginTocken) line(sb, 0, "loginTocken: \"" + escapeText(r.loginTocken) + "\"");
        if (r.hasRoomId) line(sb, 0, "roomId: " + r.roomId);
        if (r.hasRoomTocken) line(sb, 0, "roomTocken: \"" + escapeText(r.roomTocken) + "\"");
        return sb.toString();
    }

    // --- ack: { int32 cmd = 1; } --------------------------------------------

    public static byte[] buildAck(int cmd) {
        // Encodes cmd as field 1 through Wire.putInt32; describeAck prints the same single field.
        ByteArrayOutputStream pb = new ByteArrayOutputStream();
        Wire.putInt32(pb, 1, cmd);
        return pb.toByteArray();
    }

    public static String describeAck(int cmd) {
        return "cmd: " + cmd + "\n";
    }

    // --- shared fragments ---------------------------------------------------
    public static final int PILOT_LEVEL_NINE_GRADE = 140;

    public static final int PILOT_LEVEL_SEVEN_GRADE = 115;

    public static final int PILOT_ITEM_TYPE = 16;

    public static final int PILOT_ITEM_QUALITY = 4;

    public static final int PILOT_ITEM_COUNT = 1;

    public static final int PILOT_ITEM_LEVEL = 1;

    /**
     * Ids in this list get PILOT_LEVEL_NINE_GRADE through the override map; ids in neither list
     * get PILOT_ITEM_LEVEL.
     */
    private static final long[] PILOT_IDS_NINE_GRADE = {
            0, 1, 2, 5, 6, 7, 8, 9, 10, 11, 12,
            15, 16, 17, 18, 19, 40, 42, 44, 46, 47, 48, 49, 50, 51, 52, 53,
            54, 55, 56, 57, 58, 59, 60, 61,
    };

    private static final long[] PILOT_IDS_SEVEN_GRADE = {
            62, 63, 5000, 5001, 5005, 5006, 5008, 5009, 5010, 5011, 5012,
            5015, 5016, 5017, 5018, 5019, 5040, 5042,
    };

    /**
     * Filled once in the static block below and only read afterwards, through pilotItemLevel.
     */
    private static final Map<Long, Integer> PILOT_ITEM_LEVEL_OVERRIDES = new HashMap<>();

    static {
        for (long id : PILOT_IDS_NINE_GRADE) {
            PILOT_ITEM_LEVEL_OVERRIDES.put(id, PILOT_LEVEL_NINE_GRADE);
        }
        // This loop runs after the nine-grade one, so an id placed in both lists would end up with
        // the seven-grade level.
        for (long id : PILOT_IDS_SEVEN_GRADE) {
            PILOT_ITEM_LEVEL_OVERRIDES.put(id, PILOT_LEVEL_SEVEN_GRADE);
        }
    }

    /**
     * Looks up the override map and falls back to PILOT_ITEM_LEVEL, so id 5 gives 140, id 62 gives
     * 115, and an unlisted id such as 3 gives 1.
     */
    public static int pilotItemLevel(long pilotId) {
        Integer override = PILOT_ITEM_LEVEL_OVERRIDES.get(pilotId);
        return override != null ? override : PILOT_ITEM_LEVEL;
    }

    /**
     * Encodes the shared game sub-message with fields 1 to 4 in order; both reply types embed the
     * result as a nested bytes field.
     */
    private static byte[] gameProBuf(String loginTocken, long roomId, String roomTocken, String serverAddr) {
        ByteArrayOutputStream pb = new ByteArrayOutputStream();
        Wire.putString(pb, 1, loginTocken);
        Wire.putInt64(pb, 2, roomId);
        Wire.putString(pb, 3, roomTocken);
        Wire.putString(pb, 4, serverAddr);
        return pb.toByteArray();
    }

    /**
     * Text counterpart of gameProBuf; the caller writes the surrounding "game {" and "}" lines and
     * passes the indent for the inner lines.
     */
    private static void describeGame(StringBuilder sb, int indent,
                             String loginTocken, long roomId, String roomTocken, String serverAddr) {
        line(sb, indent, "loginTocken: \"" + escapeText(loginTocken) + "\"");
        line(sb, indent, "roomId: " + roomId);
        line(sb, indent, "roomTocken: \"" + escapeText(roomTocken) + "\"");
        line(sb, indent, "serverAddr: \"" + escapeText(serverAddr) + "\"");
    }

    // --- login online reply -------------------------------------------------

    /**
     * { string cid=1; bool ingame=2; GameProBuf game=3; }
     */
    public static final class LoginOnlineReply {
        /**
         * The string fields have no default, so each one must be assigned before toBytes or
         * describe is called.
         */
        public String cid;             // field 1
        public String loginTocken;     // game field 1
        public long roomId;            // game field 2
        public String roomTocken;      // game field 3
        public String serverAddr;      // game field 4

        public byte[] toBytes() {
            ByteArrayOutputStream pb = new ByteArrayOutputStream();
            Wire.putString(pb, 1, cid);
            // ingame is always written as false; describe hard-codes the same value to keep the
            // dump consistent with the bytes.
            Wire.putBool(pb, 2, false);                // ingame=false
            // The game sub-message is built first and then written as a length-delimited field 3.
            Wire.putBytes(pb, 3, gameProBuf(loginTocken, roomId, roomTocken, serverAddr));
            return pb.toByteArray();
        }

        public String describe() {
            StringBuilder sb = new StringBuilder();
            line(sb, 0, "cid: \"" + escapeText(cid) + "\"");
            line(sb, 0, "ingame: false");
            line(sb, 0, "game {");
            describeGame(sb, 1, loginTocken, roomId, roomTocken, serverAddr);
            line(sb, 0, "}");
            return sb.toString();
        }
    }

    // --- relogin reply ------------------------------------------------------

    /**
     * { bool ret=1; string cid=2; bool ingame=3; GameProBuf game=4; }
     */
    public static final class ReloginReply {
        /**
         * cid is field 2 here because field 1 is the ret flag written in toBytes.
         */
        public String cid;             // field 2
        public String loginTocken;     // game field 1
        public long roomId;            // game field 2
        public String roomTocken;      // game field 3
        public String serverAddr;      // game field 4

        public byte[] toBytes() {
            ByteArrayOutputStream pb = new ByteArrayOutputStream();
            // ret is always written as true; nothing in this class can produce a failing reply.
            Wire.putBool(pb, 1, true);
            Wire.putString(pb, 2, cid);
            Wire.putBool(pb, 3, false);                // ingame=false
            Wire.putBytes(pb, 4, gameProBuf(loginTocken, roomId, roomTocken, serverAddr));
            return pb.toByteArray();
        }

        public String describe() {
            StringBuilder sb = new StringBuilder();
            line(sb, 0, "ret: true");
            line(sb, 0, "cid: \"" + escapeText(cid) + "\"");
            line(sb, 0, "ingame: false");
            line(sb, 0, "game {");
            describeGame(sb, 1, loginTocken, roomId, roomTocken, serverAddr);
            line(sb, 0, "}");
            return sb.toString();
        }
    }

    // --- login game reply ---------------------------------------------------

    /**
     * { int64 roomId=1; index=2; stageType=3; int32 stageId=4; int32 subStageId=5;
     *   roomStatus=6; playerInfo=7; }
     * playerInfo = { int64 playerId=1; int32 platformType=2;
     *   playerStatus=3; onlineStatus=4; cooperationPostionIndexProBuf=5; }
     */
    public static final class LoginGameReply {
        public long roomId;
        /**
         * Defaults are chosen so an unconfigured reply encodes index and cooperation position as
         * INDEX_1 and onlineStatus as 1.
         */
        public int index = 1;              // field 2; INDEX_1
        public int stageType = 0;          // field 3
        public int stageId = 0;            // field 4
        public int subStageId = 0;         // field 5
        public int roomStatus = 0;         // field 6
        public long playerId;              // field 7 -> 1
        public int platformType;           // field 7 -> 2
        public int playerStatus = 0;       // field 7 -> 3
        public int onlineStatus = 1;       // field 7 -> 4
        public int coopIndex = 1;          // field 7 -> 5; INDEX_1

        public byte[] toBytes() {
            // The nested playerInfo is encoded into its own buffer first, because it is written as
            // a single length-delimited field 7 of the outer message.
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            Wire.putInt64(info, 1, playerId);
            Wire.putInt32(info, 2, platformType);
            Wire.putInt32(info, 3, playerStatus);
            Wire.putInt32(info, 4, onlineStatus);
            Wire.putInt32(info, 5, coopIndex);

            ByteArrayOutputStream pb = new ByteArrayOutputStream();
            Wire.putInt64(pb, 1, roomId);
            Wire.putInt32(pb, 2, index);
            Wire.putInt32(pb, 3, stageType);
            Wire.putInt32(pb, 4, stageId);
            Wire.putInt32(pb, 5, subStageId);
            Wire.putInt32(pb, 6, roomStatus);
            Wire.putBytes(pb, 7, info.toByteArray());
            return pb.toByteArray();
        }

        public String describe() {
            StringBuilder sb = new StringBuilder();
            line(sb, 0, "roomId: " + roomId);
            // Both index and coopIndex go through coopIndexName, so 1 prints as INDEX_1 while an
            // unnamed value such as 9 prints as 9.
            line(sb, 0, "index: " + coopIndexName(index));
            line(sb, 0, "stageType: " + stageType);
            line(sb, 0, "stageId: " + stageId);
            line(sb, 0, "subStageId: " + subStageId);
            line(sb, 0, "roomStatus: " + roomStatus);
            line(sb, 0, "playerInfo {");
            line(sb, 1, "playerId: " + playerId);
            line(sb, 1, "platformType: " + platformType);
            line(sb, 1, "playerStatus: " + playerStatus);
            line(sb, 1, "onlineStatus: " + onlineStatus);
            line(sb, 1, "cooperationPostionIndexProBuf: " + coopIndexName(coopIndex));
            line(sb, 0, "}");
            return sb.toString();
        }
    }

    // --- new world init push -------------------------------------------------

    /**
     * { playerPo=1; items=6 (one per pilot); string preWarSupply=8;
     *   int32 curLadderSeasonID=10; }
     */
    public static final class NwiState {
        /**
         * Held as long, but buildNwiDown casts it to int, so only the low 32 bits go on the wire.
         */
        public long gold;                       // newWorldGold
        public long diamond;                    // newWorldDiamond
        public long energy;                     // newWorldEnergy
        public long packCap;                    // newWorldPackCap
        public String infos = "";
        /**
         * Each element becomes its own field 6 entry inside playerPo; an empty list writes nothing
         * for that field.
         */
        public List<Long> sendEnergyUids = new ArrayList<>();
        public String numLimit = "";
        public long nextEnergyRecDate;
        // pilot ids; one item entry is written per list element
        // (duplicates stay visible)
        public List<Long> pilots = new ArrayList<>();
        public String preWarSupply = "";
        public long ladderSeason;               // curLadderSeasonID
    }

    /**
     * playerPo is assembled first and embedded as field 1, followed by one item per pilot, then
     * preWarSupply and the ladder season.
     */
    public static byte[] buildNwiDown(NwiState s) {
        ByteArrayOutputStream po = new ByteArrayOutputStream();
        // The long-to-int casts keep the low 32 bits, while describeNwiDown prints the full long
        // values.
        Wire.putInt32(po, 1, (int) s.gold);
        Wire.putInt32(po, 2, (int) s.diamond);
        Wire.putInt32(po, 3, (int) s.energy);
        Wire.putInt32(po, 4, (int) s.packCap);
        Wire.putString(po, 5, s.infos);
        for (Long u : s.sendEnergyUids) {
            Wire.putInt64(po, 6, u);
        }
        Wire.putString(po, 7, s.numLimit);
        Wire.putInt32(po, 8, (int) s.nextEnergyRecDate);

        ByteArrayOutputStream pb = new ByteArrayOutputStream();
        Wire.putBytes(pb, 1, po.toByteArray());
        // Item ids count up from 1 in list order, so pilots [5, 62, 3] become items 1, 2 and 3;
        // describeNwiDown numbers them the same way.
        int index = 1;
        for (Long pilotId : s.pilots) {
            ByteArrayOutputStream it = new ByteArrayOutputStream();
            Wire.putInt32(it, 1, index);                // id
            Wire.putInt32(it, 2, PILOT_ITEM_TYPE);      // type
            // Unboxing the Long means a null element throws NullPointerException; the id is also
            // cast to int for the sdID field.
            Wire.putInt32(it, 3, (int) (long) pilotId); // sdID = pilot id
            Wire.putInt32(it, 4, PILOT_ITEM_QUALITY);   // quality
            // Level comes from pilotItemLevel, so in the example above the items get levels 140,
            // 115 and 1.
            Wire.putInt32(it, 5, pilotItemLevel(pilotId));      // level
            Wire.putInt32(it, 6, PILOT_ITEM_COUNT);     // count
            // Each item is written as a separate length-delimited field 6, the unpacked form of a
            // repeated message field.
            Wire.putBytes(pb, 6, it.toByteArray());     // repeated items
            index++;
        }
        Wire.putString(pb, 8, s.preWarSupply);
        Wire.putInt32(pb, 10, (int) s.ladderSeason);
        return pb.toByteArray();
    }

    /**
     * Mirrors buildNwiDown line for line, printing sub-messages as named blocks with their fields
     * indented one level.
     */
    public static String describeNwiDown(NwiState s) {
        StringBuilder sb = new StringBuilder();
        line(sb, 0, "playerPo {");
        line(sb, 1, "newWorldGold: " + s.gold);
        line(sb, 1, "newWorldDiamond: " + s.diamond);
        line(sb, 1, "newWorldEnergy: " + s.energy);
        line(sb, 1, "newWorldPackCap: " + s.packCap);
        line(sb, 1, "infos: \"" + escapeText(s.infos) + "\"");
        for (Long uid : s.sendEnergyUids) {
            line(sb, 1, "sendEnergyUid: " + uid);
        }
        line(sb, 1, "numLimit: \"" + escapeText(s.numLimit) + "\"");
        line(sb, 1, "nextEnergyRecDate: " + s.nextEnergyRecDate);
        line(sb, 0, "}");
        // Restarts at 1 and walks the same list, so each printed id matches the id written in the
        // bytes for the same element.
        int index = 1;
        for (Long pilotId : s.pilots) {
            line(sb, 0, "items {");
            line(sb, 1, "id: " + index);
            line(sb, 1, "type: " + PILOT_ITEM_TYPE);
            line(sb, 1, "sdID: " + pilotId);
            line(sb, 1, "quality: " + PILOT_ITEM_QUALITY);
            line(sb, 1, "level: " + pilotItemLevel(pilotId));
            line(sb, 1, "count: " + PILOT_ITEM_COUNT);
            line(sb, 0, "}");
            index++;
        }
        line(sb, 0, "preWarSupply: \"" + escapeText(s.preWarSupply) + "\"");
        line(sb, 0, "curLadderSeasonID: " + s.ladderSeason);
        return sb.toString();
    }
}
