// The stand-in game server's state and calls: users, sessions, SMS codes, friends, gifts,
// check-ins, rooms and seats in memory, each answer computed from what was sent and stored.
// Part of the plain stand-in of the game's server (see GameServer); it does not referee a game.
package gameserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Api {
    static final int OK = 0, NO_ROOM = 100004, FULL = 100005, STARTED = 100010, NO_MONEY = 100012,
            WRONG_CODE = 100000, EXISTS = 100001, WRONG_PWD = 100002, LEVEL_LOW = 100016,
            ROOM_PWD = 100017, TOO_MANY_CODES = 100011, NOT_ALLOWED = 100006, CHECKED_IN = 100014,
            NO_USER = 100007, SESSION_TIMEOUT = 1006, NO_ROOM_TO_JOIN = -1;
    static final int GRAB_PRICE = 25, CODES_PER_DAY = 10;
    /** The check-in reward of each day of a streak, as the app's sign-in table shows them. */
    static final int[] CHECK_IN_REWARDS = {2, 4, 8, 16, 26, 38, 64, 128};

    /** The gift catalogue: mark, name, price, popularity (marks as the app's gift maps key them). */
    static final Object[][] GIFTS = {
            {"gift_rose", "玫瑰花", 1, 1}, {"gift_shoes", "拖鞋", 1, -1}, {"gift_sugar", "棒棒糖", 2, 2},
            {"gift_goodman", "好人牌", 5, 5}, {"gift_wolf", "狼人牌", 5, -5}, {"gift_bomb", "炸弹", 10, -10},
            {"gift_verygood", "666", 6, 6}, {"gift_bianbian", "便便", 2, -2}, {"gift_egg", "臭鸡蛋", 2, -2},
            {"gift_zan", "赞", 1, 1}, {"gift_cuke", "黄瓜", 3, 3}, {"gift_medicine", "药别停", 5, 5},
            {"gift_like", "喜欢你", 10, 10}, {"gift_kiss", "么么哒", 10, 10}, {"gift_pipixia", "皮皮虾我们走", 20, 20},
            {"gift_diamond", "钻石", 50, 50}, {"gift_car", "跑车", 100, 100}, {"gift_plane", "飞机", 200, 200},
            {"gift_youting", "游艇", 500, 500}, {"gift_rocket", "火箭", 1000, 1000}};

    static final class User {
        int id, sex, popularity, balance, exp, win, lose, escape, thirdType, checkDays;
        String phone, pwd, thirdId, nick, img = "", sign = "", region = "";
        long createTm, updateTm;
        LocalDate lastCheckIn;
        final Set<Integer> friends = new LinkedHashSet<>(), requests = new LinkedHashSet<>();
    }

    static final class Room {
        int id, size, otherIn, owner;
        String name, pwd;
        boolean started;
        final TreeMap<Integer, Integer> seats = new TreeMap<>(); // seat -> uid
        final Set<Integer> locked = new LinkedHashSet<>(), ready = new LinkedHashSet<>(), wolfSeats = new LinkedHashSet<>();
        final List<Integer> pending = new ArrayList<>(); // joined over HTTP, not yet over the socket
        final Map<Integer, Integer> grabs = new HashMap<>(); // uid -> role asked for with wolf.yyRole

        Integer seatOf(int uid) {
            for (Map.Entry<Integer, Integer> e : seats.entrySet()) {
                if (e.getValue() == uid) return e.getKey();
            }
            return null;
        }

        int freeSeat() {
            for (int poi = 1; poi <= 12; poi++) {
                if (!seats.containsKey(poi) && !locked.contains(poi)) return poi;
            }
            return -1;
        }

        int openSeats() {
            int n = 0;
            for (int poi = 1; poi <= 12; poi++) {
                if (!seats.containsKey(poi) && !locked.contains(poi)) n++;
            }
            return n;
        }
    }

    static final class GiftRecord {
        int from, to, num, popularity;
        String mark, name;
        long tm;
    }

    private final GameServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Integer> codesToday = new HashMap<>();
    private final Map<Integer, Room> rooms = new LinkedHashMap<>();
    private final List<GiftRecord> giftRecords = new ArrayList<>();
    private final List<GameServer.Conn> conns = new ArrayList<>();
    private JsonObject version;
    private int nextUid = 10001, nextRoom = 1001, nextOrder = 1;
    private LocalDate codesDay = LocalDate.now();
    private int daysPassed;

    Api(GameServer server) {
        this.server = server;
    }

    // ---------------------------------------------------------------- HTTP calls

    synchronized String call(String api, String reqData, String sid, String xuid) {
        JsonObject p = params(reqData);
        if (api == null) api = "";
        switch (api) { // calls made before a session exists
            case "wolf.vCode": return vCode(p).toString();
            case "wolf.reg": return reg(p).toString();
            case "mobile.common.login": return login(p).toString();
            case "wolf.validateVcode": return validateVcode(p).toString();
            case "wolf.third": return third(p).toString();
            case "wolf.getVersion": return ok(value(OK, version)).toString();
            case "wolf.updatePwd":
                if (p.has("vcode")) return resetPwd(p).toString();
                break;
            default:
        }
        Integer uid = sid == null ? null : sessions.get(sid);
        if (uid == null || (xuid != null && !xuid.isEmpty() && !xuid.equals(String.valueOf(uid))) || !users.containsKey(uid)) {
            JsonObject reply = envelope(SESSION_TIMEOUT, "session timed out", null);
            reply.addProperty("errcode", 500);
            reply.addProperty("errmsg", "session timed out");
            // the join replies are read as "no value and code 1006" (HomeFragment)
            if (!api.equals("wolf.joinRoom") && !api.equals("wolf.createRoom")) {
                reply.add("value", value(SESSION_TIMEOUT));
            }
            return reply.toString();
        }
        User me = users.get(uid);
        JsonObject reply = call(api, p, me);
        if (reply == null) {
            System.out.println("stand-in game server: no such api " + api + " " + reqData);
            reply = envelope(1, "no such api: " + api, value(1));
        }
        return reply.toString();
    }

    private JsonObject call(String api, JsonObject p, User me) {
        switch (api) {
            case "wolf.updatePwd": return changePwd(p, me);
            case "wolf.updateUser": return updateUser(p, me);
            case "wolf.getUser": return getUser(p, me);
            case "wolf.gifts": return gifts();
            case "wolf.checkInfo": return checkInfo(me);
            case "wolf.checkIn": return checkIn(me);
            case "wolf.ph": return ranking(p);
            case "wolf.pre": return order(p);
            case "wolf.friends": return list(me.friends, p, me);
            case "wolf.dsqFriends": return list(me.requests, p, me);
            case "wolf.addFriend": return addFriend(p, me);
            case "wolf.agree": return agree(p, me);
            case "wolf.giveGift": return giveGift(p, me);
            case "wolf.giftRecord": return giftRecord(p, me);
            case "wolf.createRoom": return createRoom(p, me);
            case "wolf.joinRoom": return joinRoom(rooms.get(num(p, "id", 0)), me, null, false);
            case "wolf.joinTalkRoom": return joinRoom(rooms.get(num(p, "id", 0)), me, str(p, "pwd"), true);
            case "wolf.randomJoin": return randomJoin(me, 10, 0);
            case "wolf.randomJoinAdvance": return randomJoin(me, 12, 0);
            case "wolf.randomJoinAiShen": return randomJoin(me, 0, 1);
            case "wolf.randomJoinTalk": return randomJoin(me, 0, 2);
            case "wolf.roomInfo": return roomInfo(p);
            case "wolf.outRoom": return outRoom(p, me);
            case "wolf.poiOperate": return seatLock(p, me);
            case "wolf.kick": return kick(p, me);
            case "wolf.forbidSay": return forbidSay(p, me);
            case "wolf.readyStatus": return readyStatus(p, me);
            case "wolf.startGame": return startGame(p, me);
            case "wolf.yyRole": return grabRole(p, me);
            case "wolf.wolfKill": return wolfKill(p, me);
            case "wolf.wolfKillEnd": case "wolf.nwAction": case "wolf.nwActionEnd": case "wolf.yyjAction":
            case "wolf.vote": case "wolf.voteEnd": case "wolf.sayEnd": case "wolf.wordsEnd":
            case "wolf.lrAction": case "wolf.lrActionEnd": case "wolf.lrBtAction": case "wolf.lrBtActionEnd":
            case "wolf.yhzAction": case "wolf.yhzActionEnd": case "wolf.ssAction": case "wolf.asAction":
            case "wolf.asActionEnd": case "wolf.isGameOver":
                return ok(value(OK)); // the game's decisions are pushed by whoever runs the server
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject vCode(JsonObject p) {
        String phone = str(p, "userName");
        if (phone.isEmpty()) return fail(WRONG_CODE, "no phone");
        if (!codesDay.equals(today())) {
            codesDay = today();
            codesToday.clear();
        }
        int sent = codesToday.merge(phone, 1, Integer::sum);
        if (sent > CODES_PER_DAY) return fail(TOO_MANY_CODES, "too many codes today");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        // The code is only printed to the console and no SMS goes out, whereas a real verification
        // service texts it to the phone.
        System.out.println("stand-in game server: SMS code for " + phone + ": " + code);
        return ok(value(OK));
    }

    private boolean codeMatches(JsonObject p) {
        String code = codes.get(str(p, "userName"));
        return code != null && code.equals(str(p, "vcode"));
    }

    private JsonObject reg(JsonObject p) {
        String phone = str(p, "userName");
        if (userByPhone(phone) != null) return fail(EXISTS, "account exists");
        if (!codeMatches(p)) return fail(WRONG_CODE, "wrong code");
        codes.remove(phone);
        User u = newUser(null);
        u.phone = phone;
        u.pwd = str(p, "pwd");
        return ok(value(OK, publicJson(u, u)));
    }

    private JsonObject login(JsonObject p) {
        User u = userByPhone(str(p, "loginName"));
        if (u == null || u.pwd == null || !u.pwd.equals(str(p, "passwd"))) return fail(WRONG_PWD, "wrong account or password");
        JsonObject v = value(OK);
        v.addProperty("msession", newSession(u.id));
        JsonObject user = publicJson(u, u);
        user.addProperty("pwd", u.pwd);
        v.add("user", user);
        return ok(v);
    }

    private JsonObject validateVcode(JsonObject p) {
        if (userByPhone(str(p, "userName")) == null) return fail(NO_USER, "no such account");
        return codeMatches(p) ? ok(value(OK)) : fail(WRONG_CODE, "wrong code");
    }

    private JsonObject resetPwd(JsonObject p) {
        User u = userByPhone(str(p, "userName"));
        if (u == null) return fail(NO_USER, "no such account");
        if (!codeMatches(p)) return fail(WRONG_CODE, "wrong code");
        codes.remove(u.phone);
        u.pwd = str(p, "pwd");
        return ok(value(OK));
    }

    private JsonObject changePwd(JsonObject p, User me) {
        if (me.pwd == null || !me.pwd.equals(str(p, "oriPwd"))) return fail(WRONG_PWD, "wrong password");
        me.pwd = str(p, "pwd");
        return ok(value(OK));
    }

    private JsonObject third(JsonObject p) {
        String thirdId = str(p, "thirdId");
        int type = num(p, "type", 0);
        if (thirdId.isEmpty()) return fail(NO_USER, "no third-party id");
        User u = null;
        for (User x : users.values()) {
            if (thirdId.equals(x.thirdId) && x.thirdType == type) u = x;
        }
        if (u == null) {
            u = newUser(str(p, "nick"));
            u.thirdId = thirdId;
            u.thirdType = type;
            u.sex = num(p, "sex", 0);
            u.region = str(p, "region");
            u.img = str(p, "img");
        }
        JsonObject data = publicJson(u, u);
        data.addProperty("type", type);
        data.addProperty("third_id", thirdId);
        data.addProperty("msession", newSession(u.id));
        return ok(value(OK, data));
    }

    private JsonObject updateUser(JsonObject p, User me) {
        if (p.has("nick")) me.nick = str(p, "nick");
        if (p.has("img")) me.img = str(p, "img");
        if (p.has("sign")) me.sign = str(p, "sign");
        if (p.has("region")) me.region = str(p, "region");
        if (p.has("sex")) me.sex = num(p, "sex", me.sex);
        me.updateTm = Math.max(now(), me.createTm + 1);
        return ok(value(OK));
    }

    private JsonObject getUser(JsonObject p, User me) {
        User u = users.get(num(p, "id", num(p, "uid", 0)));
        return u == null ? ok(value(OK)) : ok(value(OK, publicJson(u, me)));
    }

    // ---------------------------------------------------------------- main screen

    private JsonObject gifts() {
        JsonObject v = value(OK);
        for (Object[] g : GIFTS) {
            JsonObject gift = new JsonObject();
            gift.addProperty("mark", (String) g[0]);
            gift.addProperty("name", (String) g[1]);
            gift.addProperty("price", (Integer) g[2]);
            gift.addProperty("popularity", (Integer) g[3]);
            v.getAsJsonArray("dataList").add(gift);
        }
        return ok(v);
    }

    private JsonObject checkInfo(User me) {
        LocalDate today = today();
        boolean current = me.lastCheckIn != null && !me.lastCheckIn.isBefore(today.minusDays(1));
        JsonObject info = new JsonObject();
        // the streak's day that today's slot is (the app greys the days before it)
        info.addProperty("days", today.equals(me.lastCheckIn) ? me.checkDays : current ? me.checkDays % CHECK_IN_REWARDS.length + 1 : 0);
        info.addProperty("today", today.equals(me.lastCheckIn) ? 1 : 0);
        return ok(value(OK, info));
    }

    private JsonObject checkIn(User me) {
        LocalDate today = today();
        if (today.equals(me.lastCheckIn)) return fail(CHECKED_IN, "already checked in today");
        boolean inRow = today.minusDays(1).equals(me.lastCheckIn) && me.checkDays < CHECK_IN_REWARDS.length;
        me.checkDays = inRow ? me.checkDays + 1 : 1;
        me.lastCheckIn = today;
        me.balance += CHECK_IN_REWARDS[me.checkDays - 1];
        JsonObject info = new JsonObject();
        info.addProperty("days", me.checkDays);
        info.addProperty("today", 1);
        info.addProperty("balance", me.balance);
        return ok(value(OK, info));
    }

    private JsonObject ranking(JsonObject p) {
        int status = num(p, "status", 3);
        List<User> all = new ArrayList<>(users.values());
        Comparator<User> order = status == 1 ? Comparator.comparingInt(u -> u.exp)
                : status == 2 ? Comparator.comparingDouble(Api::winRate) : Comparator.comparingInt(u -> u.popularity);
        all.sort(order.reversed().thenComparingInt(u -> u.id));
        List<Integer> ids = new ArrayList<>();
        for (User u : all) ids.add(u.id);
        return list(ids, p, null);
    }

    private static double winRate(User u) {
        int games = u.win + u.lose + u.escape;
        return games == 0 ? 0 : (double) u.win / games;
    }

    private JsonObject order(JsonObject p) {
        int val = num(p, "val", 0);
        if (val <= 0) return fail(NOT_ALLOWED, "no amount");
        JsonObject o = new JsonObject();
        o.addProperty("trade_no", "T" + System.currentTimeMillis() + (nextOrder++));
        o.addProperty("prepay_id", "wx" + new BigInteger(64, random).toString(16));
        o.addProperty("val", val);
        return ok(value(OK, o)); // unpaid: only a paid order would add coins
    }

    // ---------------------------------------------------------------- friends and gifts

    /** A page (pageSize, pageNo) of users, the FriendsBean way. */
    private JsonObject list(Iterable<Integer> ids, JsonObject p, User viewer) {
        int size = Math.max(1, num(p, "pageSize", 100)), page = Math.max(1, num(p, "pageNo", 1));
        JsonObject v = value(OK);
        int i = 0;
        for (int id : ids) {
            if (i++ >= (page - 1) * size && i <= page * size && users.containsKey(id)) {
                v.getAsJsonArray("dataList").add(publicJson(users.get(id), viewer));
            }
        }
        return ok(v);
    }

    private JsonObject addFriend(JsonObject p, User me) {
        User to = users.get(num(p, "uid", num(p, "id", 0)));
        if (to == null || to == me) return fail(NO_USER, "no such user");
        if (!me.friends.contains(to.id)) to.requests.add(me.id);
        JsonObject req = new JsonObject();
        req.addProperty("uid", to.id);
        req.addProperty("friend", me.friends.contains(to.id) ? 1 : 0);
        return ok(value(OK, req));
    }

    private JsonObject agree(JsonObject p, User me) {
        int from = num(p, "uid", 0);
        if (!me.requests.remove(from) || !users.containsKey(from)) return fail(NO_USER, "no such request");
        me.friends.add(from);
        users.get(from).friends.add(me.id);
        users.get(from).requests.remove(me.id);
        return ok(value(OK));
    }

    private JsonObject giveGift(JsonObject p, User me) {
        User to = users.get(num(p, "desUid", 0));
        Object[] gift = null;
        for (Object[] g : GIFTS) {
            if (g[0].equals(str(p, "mark"))) gift = g;
        }
        int n = num(p, "num", 1);
        if (to == null || gift == null || n <= 0) return fail(NO_USER, "no such user or gift");
        int cost = (Integer) gift[2] * n;
        if (me.balance < cost) return fail(NO_MONEY, "balance too low");
        me.balance -= cost;
        GiftRecord r = new GiftRecord();
        r.from = me.id;
        r.to = to.id;
        r.mark = (String) gift[0];
        r.name = (String) gift[1];
        r.num = n;
        r.popularity = (Integer) gift[3];
        r.tm = System.currentTimeMillis();
        to.popularity += r.popularity * n;
        giftRecords.add(r);
        JsonObject left = new JsonObject();
        left.addProperty("balance", me.balance);
        return ok(value(OK, left));
    }

    private JsonObject giftRecord(JsonObject p, User me) {
        int uid = num(p, "uid", 0) == 0 ? me.id : num(p, "uid", 0);
        int size = Math.max(1, num(p, "pageSize", 100)), page = Math.max(1, num(p, "pageNo", 1));
        JsonObject v = value(OK);
        int i = 0;
        for (int k = giftRecords.size() - 1; k >= 0; k--) {
            GiftRecord r = giftRecords.get(k);
            if (r.to == uid && i++ >= (page - 1) * size && i <= page * size) {
                v.getAsJsonArray("dataList").add(recordJson(r, r.from));
            }
        }
        return ok(v);
    }

    private JsonObject recordJson(GiftRecord r, int other) {
        JsonObject o = new JsonObject();
        o.addProperty("mark", r.mark);
        o.addProperty("name", r.name);
        o.addProperty("num", r.num);
        o.addProperty("popularity", r.popularity);
        o.addProperty("tm", String.valueOf(r.tm));
        o.addProperty("uid", other);
        o.addProperty("nick", users.containsKey(other) ? users.get(other).nick : "");
        return o;
    }

    // ---------------------------------------------------------------- rooms (HTTP side)

    private JsonObject createRoom(JsonObject p, User me) {
        int otherIn = num(p, "otherIn", 0);
        Room room = newRoom(me.id, num(p, "size", 12), otherIn, str(p, "name"), str(p, "pwd"));
        leaveAll(me.id, room.id);
        room.pending.add(me.id);
        return roomReply(room);
    }

    private JsonObject joinRoom(Room room, User me, String pwd, boolean talk) {
        if (room == null || (room.otherIn == 2) != talk) return fail(NO_ROOM, "no such room");
        if (talk && !room.pwd.isEmpty() && !room.pwd.equals(pwd)) return fail(ROOM_PWD, "wrong room password");
        if (room.seatOf(me.id) == null && !room.pending.contains(me.id)) {
            if (room.started) return fail(STARTED, "game started");
            if (room.otherIn == 1 && me.exp < 190) return fail(LEVEL_LOW, "level too low");
            if (room.openSeats() <= room.pending.size()) return fail(FULL, "room full");
        }
        leaveAll(me.id, room.id);
        if (!room.pending.contains(me.id)) room.pending.add(me.id);
        return roomReply(room);
    }

    private JsonObject randomJoin(User me, int size, int otherIn) {
        for (Room room : rooms.values()) {
            if (room.otherIn == otherIn && (size == 0 || room.size == size) && !room.started && room.pwd.isEmpty()
                    && room.openSeats() > room.pending.size() && room.seatOf(me.id) == null) {
                return joinRoom(room, me, "", otherIn == 2);
            }
        }
        return fail(NO_ROOM_TO_JOIN, "no room to join");
    }

    private JsonObject roomReply(Room room) {
        JsonObject v = value(OK);
        JsonObject map = v.getAsJsonObject("map");
        map.addProperty("address", "127.0.0.1:" + server.httpPort());
        map.addProperty("id", room.id);
        map.add("room", roomObject(room));
        return ok(v);
    }

    private JsonObject roomInfo(JsonObject p) {
        Room room = rooms.get(num(p, "id", 0));
        if (room == null) return fail(NO_ROOM, "no such room");
        return roomReply(room);
    }

    private Room myRoom(JsonObject p, User me) {
        Room room = rooms.get(num(p, "id", num(p, "roomId", 0)));
        return room != null && (room.seatOf(me.id) != null || room.pending.contains(me.id)) ? room : null;
    }

    private JsonObject outRoom(JsonObject p, User me) {
        Room room = myRoom(p, me);
        if (room != null) leave(room, me.id, false);
        return ok(value(OK));
    }

    private JsonObject seatLock(JsonObject p, User me) {
        Room room = myRoom(p, me);
        int poi = num(p, "poi", 0), operate = num(p, "operate", 0);
        if (room == null || room.owner != me.id || room.started) return fail(NOT_ALLOWED, "not the owner");
        if (poi < 1 || poi > 12 || room.seats.containsKey(poi)) return fail(NOT_ALLOWED, "seat taken");
        if (operate == 2) room.locked.add(poi);
        else room.locked.remove(poi);
        send(room, "21#" + poi + "#" + (operate == 2 ? 2 : 1), 0);
        return ok(value(OK));
    }

    private JsonObject kick(JsonObject p, User me) {
        Room room = myRoom(p, me);
        int uid = num(p, "uid", 0);
        if (room == null || room.owner != me.id || uid == me.id) return fail(NOT_ALLOWED, "not the owner");
        if (room.seatOf(uid) == null) return fail(NO_USER, "not in the room");
        leave(room, uid, true);
        return ok(value(OK));
    }

    private JsonObject forbidSay(JsonObject p, User me) {
        Room room = myRoom(p, me);
        if (room == null) return fail(NOT_ALLOWED, "not in the room");
        send(room, "24#" + (num(p, "operate", 1) == 2 ? 2 : 1), me.id);
        return ok(value(OK));
    }

    private JsonObject readyStatus(JsonObject p, User me) {
        Room room = myRoom(p, me);
        Integer poi = room == null ? null : room.seatOf(me.id);
        if (poi == null || room.started) return fail(NOT_ALLOWED, "not seated");
        int status = num(p, "status", 0) == 1 ? 1 : 0;
        if (status == 1) room.ready.add(me.id);
        else room.ready.remove(me.id);
        send(room, "16#" + me.id + "#" + poi + "#0#" + status, 0);
        return ok(value(OK));
    }

    private JsonObject startGame(JsonObject p, User me) {
        Room room = myRoom(p, me);
        if (room == null || room.owner != me.id || room.started) return fail(NOT_ALLOWED, "not the owner");
        room.started = true;
        room.ready.clear();
        return ok(value(OK));
    }

    private JsonObject grabRole(JsonObject p, User me) {
        Room room = myRoom(p, me);
        if (room == null) return fail(NOT_ALLOWED, "not in the room");
        if (me.balance < GRAB_PRICE) return fail(NO_MONEY, "balance too low");
        room.grabs.put(me.id, num(p, "role", -1)); // paid only when the role is given
        return ok(value(OK));
    }

    private JsonObject wolfKill(JsonObject p, User me) {
        Room room = myRoom(p, me);
        if (room == null) return fail(NOT_ALLOWED, "not in the room");
        int target = num(p, "uid", 0);
        Integer voterSeat = room.seatOf(me.id), targetSeat = room.seatOf(target);
        if (voterSeat != null && targetSeat != null) { // a wolf's pick goes to the other wolves
            for (int seat : room.wolfSeats) {
                Integer wolf = room.seats.get(seat);
                if (seat != voterSeat && wolf != null) sendUser(room, wolf, "17#" + target + "#" + targetSeat + "#" + voterSeat);
            }
        }
        return ok(value(OK));
    }

    // ---------------------------------------------------------------- rooms (state and socket)

    private Room newRoom(int owner, int size, int otherIn, String name, String pwd) {
        Room room = new Room();
        room.id = nextRoom++;
        room.size = size == 10 ? 10 : 12;
        room.otherIn = otherIn;
        room.owner = owner;
        room.name = name;
        room.pwd = pwd;
        for (int poi = room.size + 1; poi <= 12; poi++) room.locked.add(poi);
        rooms.put(room.id, room);
        return room;
    }

    private JsonObject roomObject(Room room) {
        JsonObject o = new JsonObject();
        o.addProperty("id", room.id);
        o.addProperty("name", room.name);
        o.addProperty("type", room.otherIn == 2 || room.size == 12 ? 1 : 0);
        o.addProperty("otherIn", room.otherIn);
        o.addProperty("channelName", "room" + room.id);
        o.addProperty("hxId", String.valueOf(100000 + room.id)); // the IM chat room has an id of its own
        JsonArray queue = new JsonArray();
        for (int poi = 1; poi <= 12; poi++) {
            if (!room.seats.containsKey(poi) && !room.locked.contains(poi)) queue.add(poi);
        }
        o.add("queue", queue);
        JsonObject userMap = new JsonObject();
        for (Map.Entry<Integer, Integer> e : room.seats.entrySet()) {
            User u = users.get(e.getValue());
            JsonObject seat = new JsonObject();
            seat.addProperty("uid", u.id);
            seat.addProperty("owner", u.id == room.owner);
            seat.addProperty("poi", e.getKey());
            seat.addProperty("status", u.id == room.owner || room.ready.contains(u.id) ? 3 : 0);
            JsonObject info = new JsonObject();
            info.addProperty("nick", u.nick);
            info.addProperty("sex", u.sex);
            info.addProperty("img", u.img);
            seat.add("userInfoDo", info);
            userMap.add(String.valueOf(u.id), seat);
        }
        o.add("userMap", userMap);
        return o;
    }

    /** Seats the user (if not seated yet); tells the others. Returns the seat, or -1 when full. */
    private int seat(Room room, int uid) {
        Integer poi = room.seatOf(uid);
        room.pending.remove((Integer) uid);
        if (poi != null) return poi;
        int free = room.freeSeat();
        if (free < 0) return -1;
        room.seats.put(free, uid);
        if (room.seatOf(room.owner) == null && !room.pending.contains(room.owner)) room.owner = uid;
        User u = users.get(uid);
        send(room, "1#" + uid + "#" + free + "#" + field(u.nick) + "#" + field(u.img) + "#" + u.sex, uid);
        return free;
    }

    /** Takes the user out: "3#uid#seat" to all when kicked, else "2#..." (with the new owner) to the others. */
    private void leave(Room room, int uid, boolean kicked) {
        room.pending.remove((Integer) uid);
        room.ready.remove(uid);
        room.grabs.remove(uid);
        Integer poi = room.seatOf(uid);
        if (poi != null) {
            User u = users.get(uid);
            room.seats.remove(poi);
            if (kicked) {
                send(room, "3#" + uid + "#" + poi, 0);
            } else {
                String line = "2#" + uid + "#" + poi + "#" + field(u.nick);
                Map.Entry<Integer, Integer> next = room.owner == uid ? room.seats.firstEntry() : null;
                if (next != null) {
                    room.owner = next.getValue();
                    line += "#" + next.getValue() + "#" + next.getKey() + "#" + field(users.get(next.getValue()).nick);
                }
                send(room, line, uid);
                if (next != null) send(room, "28#0#" + next.getKey() + "#0#" + next.getValue(), uid);
            }
        }
        for (GameServer.Conn c : conns) {
            if (c.uid == uid && c.roomId == room.id) c.roomId = 0;
        }
        if (room.seats.isEmpty() && room.pending.isEmpty()) rooms.remove(room.id);
    }

    /** Leaves every room but the one given (a user is in one room at a time). */
    private void leaveAll(int uid, int except) {
        for (Room r : new ArrayList<>(rooms.values())) {
            if (r.id != except && (r.seatOf(uid) != null || r.pending.contains(uid))) leave(r, uid, false);
        }
    }

    synchronized void connected(GameServer.Conn conn) {
        conns.add(conn);
    }

    synchronized void closed(GameServer.Conn conn) {
        conns.remove(conn); // the user stays seated until wolf.outRoom or a kick
    }

    /**
     * A line from a client. The join is "5#roomId#uid", "5#roomId" or the signed form
     * "0#0#5#time#roomId#sign". Without a known uid the connection belongs to the user that joined
     * the room over HTTP first (or a seated user whose connection is gone).
     */
    synchronized void line(GameServer.Conn conn, String line) {
        String[] f = line.split("#");
        boolean signed = f.length >= 5 && f[0].equals("0") && f[1].equals("0");
        String action = signed ? f[2] : f[0];
        String content = signed ? f[4] : f.length > 1 ? f[1] : "";
        if (!action.equals("5")) return;
        Room room = rooms.get(toInt(content, 0));
        Integer uid = null;
        if (room != null) {
            int named = !signed && f.length > 2 ? toInt(f[2], 0) : 0;
            if (users.containsKey(named)) {
                uid = named;
            } else if (!room.pending.isEmpty()) {
                uid = room.pending.get(0);
            } else {
                for (int seated : room.seats.values()) {
                    if (uid == null && !hasConnection(room, seated)) uid = seated;
                }
            }
        }
        // a user already seated (not joining again over HTTP) gets its socket bound without a reply
        boolean fresh = uid != null && (room.pending.contains(uid) || room.seatOf(uid) == null);
        if (fresh) leaveAll(uid, room.id);
        int poi = uid == null ? -1 : seat(room, uid);
        if (poi < 0) {
            conn.send("5#1#no room");
            return;
        }
        for (GameServer.Conn c : conns) {
            if (c != conn && c.uid == uid) c.roomId = 0;
        }
        conn.uid = uid;
        conn.roomId = room.id;
        if (fresh) conn.send("5#0#" + roomObject(room));
    }

    private boolean hasConnection(Room room, int uid) {
        for (GameServer.Conn c : conns) {
            if (c.uid == uid && c.roomId == room.id) return true;
        }
        return false;
    }

    /** Sends a line to every client in the room but the one of exceptUid (0 = to all). */
    private void send(Room room, String line, int exceptUid) {
        for (GameServer.Conn c : new ArrayList<>(conns)) {
            if (c.roomId == room.id && (exceptUid == 0 || c.uid != exceptUid)) c.send(line);
        }
    }

    private void sendUser(Room room, int uid, String line) {
        for (GameServer.Conn c : new ArrayList<>(conns)) {
            if (c.roomId == room.id && c.uid == uid) c.send(line);
        }
    }

    /** A pushed line goes to the room's clients (uid 0) or one of them; the room notes what it says about the game. */
    synchronized void push(int roomId, int uid, String line) {
        Room room = rooms.get(roomId);
        if (room == null) {
            System.out.println("stand-in game server: no room " + roomId);
            return;
        }
        String[] f = line.split("#");
        if (f[0].equals("4")) { // game start: a wolf's line lists the wolves' seats at tokens 1, 4, 6, 8
            room.started = true;
            room.ready.clear();
            String[] tokens = f.length > 1 ? f[1].split(" ") : new String[0];
            for (int i : new int[]{1, 4, 6, 8}) {
                if (tokens.length > 1 && i < tokens.length && toInt(tokens[i], 0) > 0) room.wolfSeats.add(toInt(tokens[i], 0));
            }
            Integer grabbed = room.grabs.remove(uid); // a role asked for with wolf.yyRole is paid when given
            if (grabbed != null && grabbed == (tokens.length > 1 ? 0 : f.length > 3 ? toInt(f[3], -1) : -1)) {
                users.get(uid).balance -= GRAB_PRICE;
            }
        } else if (f[0].equals("13")) { // game over: the room is a lobby again
            room.started = false;
            room.wolfSeats.clear();
            room.grabs.clear();
        }
        if (uid == 0) send(room, line, 0);
        else sendUser(room, uid, line);
    }

    synchronized void closeAll() {
        for (GameServer.Conn c : conns) c.close();
        conns.clear();
    }

    // ---------------------------------------------------------------- helpers for tests / console

    synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    synchronized int addUser(String phone, String password, String nick) {
        User u = newUser(nick);
        u.phone = phone;
        u.pwd = md5(password);
        u.updateTm = u.createTm + 1;
        return u.id;
    }

    synchronized String login(int uid) {
        return users.containsKey(uid) ? newSession(uid) : null;
    }

    synchronized void setUserField(int uid, String key, Object value) {
        User u = users.get(uid);
        if (u == null) throw new IllegalArgumentException("no user " + uid);
        String text = String.valueOf(value);
        int n = toInt(text, 0);
        switch (key) {
            case "nick": u.nick = text; break;
            case "img": case "img_min": u.img = text; break;
            case "sign": u.sign = text; break;
            case "region": u.region = text; break;
            case "balance": u.balance = n; break;
            case "exp": u.exp = n; break;
            case "popularity": u.popularity = n; break;
            case "win": u.win = n; break;
            case "lose": u.lose = n; break;
            case "escape": u.escape = n; break;
            case "sex": u.sex = n; break;
            default: throw new IllegalArgumentException("no field " + key);
        }
    }

    synchronized void expireSessions() {
        sessions.clear();
    }

    synchronized void nextDay() {
        daysPassed++;
    }

    private LocalDate today() {
        return LocalDate.now().plusDays(daysPassed);
    }

    synchronized void setVersion(int code, int force, String viewName, String content, String url) {
        JsonObject v = new JsonObject();
        v.addProperty("version", code);
        v.addProperty("force", force);
        v.addProperty("viewName", viewName);
        v.addProperty("content", content);
        v.addProperty("url", url);
        version = v;
    }

    synchronized int openRoom(int owner, int size, int otherIn, String name, String pwd) {
        if (!users.containsKey(owner)) throw new IllegalArgumentException("no user " + owner);
        leaveAll(owner, 0);
        Room room = newRoom(owner, size, otherIn, name == null ? "" : name, pwd == null ? "" : pwd);
        seat(room, owner);
        return room.id;
    }

    synchronized int enter(int roomId, int uid) {
        Room room = rooms.get(roomId);
        if (room == null || !users.containsKey(uid)) return -1;
        leaveAll(uid, roomId);
        return seat(room, uid);
    }

    synchronized void leave(int roomId, int uid) {
        Room room = rooms.get(roomId);
        if (room != null) leave(room, uid, false);
    }

    synchronized String roomJson(int roomId) {
        return rooms.containsKey(roomId) ? roomObject(rooms.get(roomId)).toString() : null;
    }

    synchronized String describe() {
        StringBuilder sb = new StringBuilder();
        for (Room r : rooms.values()) {
            sb.append("room ").append(r.id).append(r.started ? " (in game)" : "").append(" owner ").append(r.owner)
                    .append(" seats ").append(r.seats).append(" locked ").append(r.locked).append('\n');
        }
        for (User u : users.values()) {
            sb.append("user ").append(u.id).append(' ').append(u.phone != null ? u.phone : u.thirdId).append(' ')
                    .append(u.nick).append(" balance ").append(u.balance).append('\n');
        }
        return sb.toString().trim();
    }

    // ---------------------------------------------------------------- small helpers

    private User newUser(String nick) {
        User u = new User();
        u.id = nextUid++;
        u.nick = nick == null || nick.isEmpty() ? "player" + u.id : nick;
        u.createTm = u.updateTm = now();
        users.put(u.id, u);
        return u;
    }

    private User userByPhone(String phone) {
        for (User u : users.values()) {
            if (phone != null && !phone.isEmpty() && phone.equals(u.phone)) return u;
        }
        return null;
    }

    private String newSession(int uid) {
        String sid = new BigInteger(128, random).toString(16);
        sessions.put(sid, uid);
        return sid;
    }

    /** A user as the profile screens read it; friend = 1 when the viewer is a friend. */
    private JsonObject publicJson(User u, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("nick", u.nick);
        o.addProperty("sex", u.sex);
        o.addProperty("img", u.img);
        o.addProperty("img_min", u.img);
        o.addProperty("sign", u.sign);
        o.addProperty("region", u.region);
        o.addProperty("popularity", u.popularity);
        o.addProperty("balance", u.balance);
        o.addProperty("exp", u.exp);
        o.addProperty("win", u.win);
        o.addProperty("lose", u.lose);
        o.addProperty("escape", u.escape);
        o.addProperty("friend", viewer != null && viewer.friends.contains(u.id) ? 1 : 0);
        o.addProperty("create_tm", u.createTm);
        o.addProperty("update_tm", u.updateTm);
        JsonArray received = new JsonArray();
        for (GiftRecord r : giftRecords) {
            if (r.to == u.id) received.add(recordJson(r, r.from));
        }
        o.add("received", received);
        return o;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JsonObject envelope(int code, String msg, JsonObject value) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (value != null) o.add("value", value);
        return o;
    }

    private static JsonObject ok(JsonObject value) {
        return envelope(0, value.get("code").getAsInt() == OK ? "success" : "fail", value);
    }

    private static JsonObject fail(int code, String why) {
        JsonObject reply = ok(value(code));
        reply.addProperty("msg", why);
        return reply;
    }

    /** {"code":..,"dataList":[..],"map":{}}; a JsonObject argument becomes the one dataList entry. */
    private static JsonObject value(int code, JsonObject... data) {
        JsonObject v = new JsonObject();
        v.addProperty("code", code);
        JsonArray list = new JsonArray();
        for (JsonObject d : data) list.add(d);
        v.add("dataList", list);
        v.add("map", new JsonObject());
        return v;
    }

    /** reqData is a JSON array text holding one object; absent or empty gives {}. */
    private static JsonObject params(String reqData) {
        try {
            JsonElement e = new JsonParser().parse(reqData == null || reqData.trim().isEmpty() ? "{}" : reqData);
            if (e.isJsonArray() && e.getAsJsonArray().size() > 0) e = e.getAsJsonArray().get(0);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ex) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int num(JsonObject p, String key, int def) {
        return toInt(str(p, key), def);
    }

    private static int toInt(String s, int def) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** A text put in a socket line: no field separators or line breaks. */
    private static String field(String s) {
        return s == null ? "" : s.replace('#', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
