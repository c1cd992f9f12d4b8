/*
 * Stand-in for the class server (the live and playback back end the ZalreRex SDK talks to).
 * A plain program that serves, on 127.0.0.1 only:
 *  - the HTTP API of com.zalrerex.sdk.http.HttpApi and the URLs its answers hand out (commandsV3 with
 *    its qa/ and draw/ files, chat lists, broadcasts, a recorded video, page images and avatars);
 *  - the player's licence portal (PlayerConfig.portalUrl), which always refuses;
 *  - a socket.io endpoint (netty-socketio: Engine.IO v3 / Socket.IO v2, what socket.io-client 1.0.x
 *    speaks); a client joins the room of its access_token, sends `income {cmd, args:[..]}` with an ack
 *    `{code, msg, data}` and gets the room's events as `_broadcast {cmd, args}`.
 * Every answer is computed from the room file it is started with and from what it has received.
 * Usage: ClassServer room.json [httpPort [socketPort]]
 */
package com.zalrerex.classserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ClassServer {
    private static final ObjectMapper M = new ObjectMapper();
    /** seconds of recorded chat or questions in one playback list file */
    private static final int SEGMENT = 60;
    private static final Set<String> VIDEO = new HashSet<>(Arrays.asList("101", "102", "103", "151"));
    private static final Set<String> NOT_DRAW = new HashSet<>(Arrays.asList("1", "start", "stop", "101", "102", "103", "151"));
    /** socket commands only the teacher side (any role but "user") may send */
    private static final Pattern TEACHER = Pattern.compile("live:cmd|vote:|announce:|lottery:|member:|rtc:|question:(reply|audit)|broadcast|award:|interaction");

    private final JsonNode file;
    private final int httpPort, socketPort;
    private final String base;
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final Map<UUID, Room> sessions = new HashMap<>();
    /** when the server started (s): a pseudo-live room's vodLive times count from it */
    private final long started = now();
    private SocketIOServer io;

    /** One room: its part of the room file and what the server received for it. */
    private static class Room {
        final String id;
        final JsonNode conf;
        String action;
        long startTime;
        boolean rtcOpen;
        int robots, flowers, seq;
        ObjectNode notice, roll;
        final ArrayNode chat = M.createArrayNode(), log = M.createArrayNode(), events = M.createArrayNode();
        /** latest page turn and video commands, sent to a client that joins a started class */
        final Map<String, JsonNode> state = new LinkedHashMap<>();
        final Map<UUID, JsonNode> online = new LinkedHashMap<>();
        final Map<String, ObjectNode> votes = new LinkedHashMap<>(), questions = new LinkedHashMap<>(), upUsers = new LinkedHashMap<>();
        final Map<String, Map<String, String>> ballots = new HashMap<>();
        final Map<String, String> applies = new LinkedHashMap<>(), invites = new LinkedHashMap<>(), lines = new HashMap<>();
        final Map<String, Long> lastFlower = new HashMap<>();
        final Map<String, Integer> scores = new HashMap<>();
        final Map<String, int[]> awards = new HashMap<>();

        Room(String id, JsonNode conf) {
            this.id = id;
            this.conf = conf;
            action = conf.path("action").asText("wait");
            if ("start".equals(action)) startTime = now();
            robots = conf.path("robots").asInt();
        }

        long classTime() { return "start".equals(action) ? now() - startTime : 0; }

        int total() {
            Set<String> xids = new HashSet<>();
            for (JsonNode u : online.values()) xids.add(u.path("xid").asText());
            return xids.size();
        }
    }

    private static class Res {
        final int code;
        final String type;
        final byte[] body;

        Res(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    public static void main(String[] args) throws Exception {
        JsonNode file = M.readTree(new File(args[0]));
        int http = args.length > 1 ? Integer.parseInt(args[1]) : file.path("httpPort").asInt();
        int socket = args.length > 2 ? Integer.parseInt(args[2]) : file.path("socketPort").asInt();
        new ClassServer(file, http, socket).start();
    }

    ClassServer(JsonNode file, int httpPort, int socketPort) {
        this.file = file;
        this.httpPort = httpPort;
        this.socketPort = socketPort;
        this.base = "http://127.0.0.1:" + httpPort;
    }

    void start() throws IOException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        config.setAuthorizationListener(data -> {
            JsonNode u = user(data.getSingleUrlParam("access_token"));
            return u != null && room(u) != null;
        });
        io = new SocketIOServer(config);
        io.addConnectListener(this::onConnect);
        io.addDisconnectListener(this::onDisconnect);
        io.addEventListener("income", JsonNode.class, this::onIncome);
        io.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::serve);
        http.start();
        System.out.println("class server: http " + base + ", socket.io http://127.0.0.1:" + socketPort);
    }

    // ---------------------------------------------------------------- socket.io

    private synchronized void onConnect(SocketIOClient client) {
        JsonNode u = user(client.getHandshakeData().getSingleUrlParam("access_token"));
        Room r = room(u);
        sessions.put(client.getSessionId(), r);
        r.online.put(client.getSessionId(), u);
        client.joinRoom(r.id);
        client.sendEvent("member:join:me", obj("online", obj("total", r.total())));
        io.getRoomOperations(r.id).sendEvent("_broadcast", client, event("member:join:other", person(u).put("total", r.total())));
        if ("start".equals(r.action) && !r.state.isEmpty()) {
            client.sendEvent("_broadcast", event("live:cmd", M.valueToTree(r.state.values())));
        }
    }

    private synchronized void onDisconnect(SocketIOClient client) {
        Room r = sessions.remove(client.getSessionId());
        JsonNode u = r == null ? null : r.online.remove(client.getSessionId());
        if (u != null) relay(r, "member:leave", person(u).put("total", r.total()));
    }

    private synchronized void onIncome(SocketIOClient client, JsonNode data, AckRequest ack) {
        Room r = sessions.get(client.getSessionId());
        String cmd = data.path("cmd").asText();
        ObjectNode res;
        try {
            res = r == null ? err(401, "未加入房间") : income(r, r.online.get(client.getSessionId()), cmd, data.path("args"), client);
        } catch (RuntimeException e) {
            res = err(500, String.valueOf(e));
        }
        System.out.println("income " + cmd + " -> " + res.path("code"));
        if (ack.isAckRequested()) ack.sendAckData(res);
    }

    /** Handles one client send; what it relays to the room is what the ack's data holds. */
    private ObjectNode income(Room r, JsonNode u, String cmd, JsonNode args, SocketIOClient client) {
        ObjectNode a = args.path(0).isObject() ? (ObjectNode) args.path(0).deepCopy() : M.createObjectNode();
        String xid = a.path("xid").asText();
        if ("chat:send".equals(cmd)) return chat(r, u, a, client);
        if ("user".equals(u.path("role").asText()) && TEACHER.matcher(cmd).lookingAt()) return err(403, "没有权限");
        JsonNode out = a;
        switch (cmd) {
            case "live:cmd":
                ArrayNode list = M.createArrayNode();
                for (JsonNode c : args) list.add(liveCmd(r, u, c));
                out = list;
                break;
            case "vote:new":
                String vid = "v" + (++r.seq);
                a.put("vid", vid).put("status", 1).put("time", r.classTime());
                r.votes.put(vid, a);
                r.ballots.put(vid, new LinkedHashMap<>());
                break;
            case "vote:pub":
                ObjectNode vote = r.votes.get(a.path("vid").asText());
                if (vote == null) return err(404, "没有这个投票");
                vote.put("status", 2);
                out = stats(r, vote);
                break;
            case "vote:del":
                if (r.votes.remove(a.path("vid").asText()) == null) return err(404, "没有这个投票");
                break;
            case "question:reply":
                ObjectNode q = r.questions.get(a.path("qid").asText());
                if (q == null) return err(404, "没有这个提问");
                ObjectNode reply = question(r, u, a.path("msg").asText());
                ((ArrayNode) q.get("answer")).add(reply.deepCopy().put("qid", q.path("id").asText()));
                out = reply.put("qid", q.path("id").asText()).set("question", q.deepCopy());
                break;
            case "announce:notice":
                r.notice = a.put("time", String.valueOf(now()));
                break;
            case "announce:roll":
                r.roll = a;
                break;
            case "broadcast":
            case "interaction":
                if (!a.has("uniqid")) a.put("uniqid", "e" + (++r.seq));
                for (int i = r.events.size() - 1; i >= 0; i--) {
                    if (r.events.get(i).path("args").path("uniqid").equals(a.get("uniqid"))) r.events.remove(i);
                }
                r.events.add(obj("cmd", cmd, "args", a, "time", r.classTime()));
                break;
            case "lottery:stop":
                if (!a.has("result")) {
                    List<JsonNode> pool = new ArrayList<>();
                    Set<String> seen = new HashSet<>();
                    for (JsonNode x : r.online.values()) {
                        if ("user".equals(x.path("role").asText()) && seen.add(x.path("xid").asText())) pool.add(x);
                    }
                    Collections.shuffle(pool);
                    ArrayNode result = a.putArray("result");
                    for (JsonNode x : pool.subList(0, Math.min(a.path("num").asInt(1), pool.size()))) {
                        result.add(obj("xid", x.path("xid").asText(), "nickname", x.path("nickname").asText()));
                    }
                    a.put("launchName", u.path("nickname").asText()).put("time", r.classTime());
                }
                break;
            case "member:robots":
                r.robots = a.path("robots").path("total").asInt(r.robots);
                break;
            case "rtc:start":
            case "rtc:stop":
                r.rtcOpen = "rtc:start".equals(cmd);
                if (!r.rtcOpen) {
                    r.upUsers.clear();
                    r.applies.clear();
                    r.invites.clear();
                }
                break;
            case "rtc:up":
                out = rtcUser(r, xid, a);
                r.upUsers.put(xid, (ObjectNode) out);
                r.applies.remove(xid);
                r.invites.remove(xid);
                break;
            case "rtc:down":
            case "rtc:kick":
                out = rtcUser(r, xid, a);
                r.upUsers.remove(xid);
                break;
            case "rtc:invite":
                r.invites.put(xid, a.path("inviteStatus").asText());
                break;
            case "rtc:power":
                if (r.upUsers.containsKey(xid)) r.upUsers.get(xid).put("drawPower", a.path("job").asInt());
                break;
            case "award:send":
                String to = a.path("toXid").asText();
                int[] sum = r.awards.computeIfAbsent(to, k -> new int[2]);
                sum[0] += a.path("amount").asInt();
                sum[1] += a.path("score").asInt();
                JsonNode target = userByXid(r, to);
                a.put("sendXid", u.path("xid").asInt()).put("liveid", r.id).put("roomid", r.id)
                        .put("amountTotal", sum[0]).put("scoreTotal", sum[1])
                        .put("toUid", target == null ? "" : target.path("uid").asText())
                        .put("toNick", target == null ? "" : target.path("nickname").asText());
                break;
        }
        relay(r, cmd, out);
        return ok(out);
    }

    private ObjectNode chat(Room r, JsonNode u, ObjectNode a, SocketIOClient client) {
        if (r.conf.path("disableall").asInt() == 1 && "user".equals(u.path("role").asText())) return err(10010, "全员禁言中");
        String msg = a.path("msg").asText();
        if (msg.isEmpty()) return err(10011, "消息不能为空");
        ObjectNode e = person(u).put("msg", msg).put("time", String.valueOf(r.classTime()));
        e.set("chat", obj("enable", 1));
        r.chat.add(e);
        while (r.chat.size() > r.conf.path("chatListSize").asInt(50)) r.chat.remove(0);
        io.getRoomOperations(r.id).sendEvent("_broadcast", client, event("chat:send", e));
        return ok(e);
    }

    /** A room command as the room keeps and relays it: class time, sender, page image, streams. */
    private ObjectNode liveCmd(Room r, JsonNode u, JsonNode in) {
        ObjectNode c = in.isObject() ? (ObjectNode) in.deepCopy() : M.createObjectNode();
        String t = c.path("t").asText();
        if ("start".equals(t)) {
            r.action = "start";
            r.startTime = now();
            r.log.removeAll();
        }
        if ("start".equals(t) || "stop".equals(t)) r.state.clear();
        if ("stop".equals(t)) r.action = "stop";
        if (!c.has("st")) c.put("st", r.classTime());
        if (!c.has("x")) c.put("x", u.path("xid").asInt());
        if ("1".equals(t)) {
            page(r, c);
            c.put("hd", draws(r, c.path("p").asInt()).size() > 0 ? "t" : "f");
        }
        if ("103".equals(t) && !c.has("stream") && !c.has("streams")) {
            ArrayNode streams = c.putArray("streams");
            for (JsonNode s : r.conf.path("streams")) streams.add(stream(s));
            c.put("liveid", r.id);
        }
        if ("1".equals(t) || VIDEO.contains(t)) r.state.put("102".equals(t) ? "101" : t, c);
        r.log.add(c);
        return c;
    }

    private void relay(Room r, String cmd, JsonNode args) {
        io.getRoomOperations(r.id).sendEvent("_broadcast", event(cmd, args));
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        Res res;
        try {
            Map<String, String> q = params(uri.getRawQuery());
            q.putAll(params(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8)));
            synchronized (this) {
                res = route(uri.getPath(), q);
            }
        } catch (Exception e) {
            res = new Res(500, "text/plain", utf8(String.valueOf(e)));
        }
        byte[] body = res.body;
        int code = res.code;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (code == 200 && range != null && range.matches("bytes=\\d+-")) {
            int from = Math.min(body.length, Integer.parseInt(range.substring(6, range.length() - 1)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            body = Arrays.copyOfRange(body, from, body.length);
            code = 206;
        }
        System.out.println(ex.getRequestMethod() + " " + uri.getPath() + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private Res route(String path, Map<String, String> q) throws IOException {
        String token = q.get("access_token");
        JsonNode u = user(token);
        Room r = u == null ? null : room(u);
        String[] seg = path.split("/");
        switch (path) {
            case "/auth/access":
                String granted = file.path("accessKeys").path(q.getOrDefault("access_key", "")).asText();
                return json(granted.isEmpty() ? err(10002, "access_key无效") : ok(obj("access_token", granted)));
            case "/live/playback.php":
                return playback(q, token, r);
            case "/live/preLoad.php":
                return preload(token, r);
            case "/live/cdn/operators":
            case "/live/cdn/operator":
                return json(operators(path.endsWith("s"), q));
            case "/api/sdk/portal.php":
                // The maker's portal, which validates the player's licence: no portal is here, so it refuses every request.
                System.out.println("portal " + q.get("cmd") + " appid=" + q.get("appid") + " url=" + q.get("url") + " -> refused");
                return json(err(403, "播放器授权校验未通过: appId/accessKey 无法验证"));
        }
        if (path.startsWith("/doc/") || path.startsWith("/avatar/")) return image(path);
        // The body is one line of text labelled video/mp4, not a playable recording; only its
        // length and URL matter to callers here, such as the size total in preload.
        if (path.startsWith("/media/")) return new Res(200, "video/mp4", utf8("recorded class " + path));
        if (path.startsWith("/vod/") && seg.length > 3) return vod(rooms(seg[2]), path.substring(path.indexOf('/', 5) + 1), q);
        if (path.startsWith("/log/") || path.startsWith("/stats/")) return json(ok(obj("received", q.size())));
        if (path.startsWith("/live/") && q.containsKey("get_url")) {
            StringBuilder lines = new StringBuilder();
            for (JsonNode room : file.path("rooms")) {
                for (JsonNode s : room.path("streams")) {
                    if (path.substring(6).equals(s.path("path").asText())) lines.append(stream(s).path("hosts").path("rtmp").asText()).append('\n');
                }
            }
            return new Res(lines.length() == 0 ? 404 : 200, "text/plain", utf8(lines.toString().trim()));
        }
        if (r == null) return json(err(10001, "无效的access_token"));
        String xid = u.path("xid").asText();
        String role = u.path("role").asText();
        switch (path) {
            case "/live/init":
                return json(init(r, u));
            case "/live/events":
                int time = q.containsKey("time") ? num(q.get("time")) : -1;
                Set<String> status = new HashSet<>(Arrays.asList(q.getOrDefault("status", "").split(",")));
                ArrayNode list = M.createArrayNode();
                if ("vote".equals(q.get("type"))) {
                    for (ObjectNode v : r.votes.values()) {
                        if (v.path("time").asLong() >= time && (status.contains("") || status.contains(v.path("status").asText()))) list.add(v);
                    }
                    return json(ok(obj("votes", list)));
                }
                for (JsonNode e : r.events) if (e.path("time").asLong() >= time) list.add(e);
                return json(ok(obj("events", list)));
            case "/live/vote/detail":
                ObjectNode detail = r.votes.get(q.get("vid"));
                return json(detail == null ? err(404, "没有这个投票") : ok(stats(r, detail)));
            case "/live/vote":
                ObjectNode vote = r.votes.get(q.get("vid"));
                if (vote == null || vote.path("status").asInt() != 1) return json(err(10020, "投票已结束"));
                Map<String, String> ballots = r.ballots.get(q.get("vid"));
                if (ballots.containsKey(xid)) return json(err(10021, "已经投过票"));
                ballots.put(xid, q.getOrDefault("option", ""));
                return json(ok(obj("vid", q.get("vid"), "option", q.get("option"))));
            case "/live/flower":
                int interval = r.conf.path("flower").path("time_interval").asInt();
                Long last = r.lastFlower.get(xid);
                if (last != null && now() - last < interval) {
                    return json(obj("code", 15000, "msg", "送花太频繁", "data", obj("left_time", interval - (now() - last))));
                }
                r.lastFlower.put(xid, now());
                ObjectNode flower = person(u).put("total", ++r.flowers);
                relay(r, "flower:send", flower);
                return json(ok(flower));
            case "/live/draw":
                ObjectNode up = r.upUsers.get(xid);
                if ("user".equals(role) && (up == null || up.path("drawPower").asInt() != 1)) return json(err(10030, "没有画笔权限"));
                ObjectNode draw = liveCmd(r, u, M.readTree(q.getOrDefault("content", "{}")));
                relay(r, "live:cmd", M.createArrayNode().add(draw));
                return json(ok(draw));
            case "/live/rtc/action":
                return json(rtcAction(r, u, q.getOrDefault("job", ""), num(q.get("state"))));
            case "/live/rtc/respond":
                r.invites.remove(xid);
                relay(r, "rtc:respondinvite", obj("xid", xid, "type", q.get("type")));
                return json(ok(null));
            case "/auth/download":
                System.out.println("download " + q.get("id") + " " + q.get("event") + " by " + xid);
                return json(ok(obj("id", q.get("id"), "event", q.get("event"))));
            case "/live/commands":
                ArrayNode cmds = M.createArrayNode();
                for (JsonNode c : draws(r, num(q.get("start")))) cmds.add(c.toString());
                return json(ok(cmds));
            case "/live/question":
                String msg = q.getOrDefault("msg", "");
                if (msg.isEmpty()) return json(obj("code", 10040, "msg", "提问内容为空", "error", "empty"));
                ObjectNode asked = question(r, u, msg);
                asked.putArray("answer");
                r.questions.put(asked.path("id").asText(), asked);
                relay(r, "question:ask", asked);
                return json(ok(asked));
            case "/live/questions":
                return json(ok(M.valueToTree(r.questions)));
            case "/live/score":
                int score = num(q.get("score")), had = r.scores.getOrDefault(xid, 0);
                r.scores.put(xid, num(q.get("type")) == 1 ? Math.max(had, score) : had + score);
                if (r.upUsers.containsKey(xid)) r.upUsers.get(xid).put("score", r.scores.get(xid));
                return json(ok(obj("score", r.scores.get(xid), "answer_count", num(q.get("answer_count")))));
            default:
                return new Res(404, "text/plain", utf8("not found: " + path));
        }
    }

    private ObjectNode init(Room r, JsonNode u) {
        JsonNode c = r.conf, teacher = user(c.path("teacher").asText()), rtc = c.path("rtc");
        ArrayNode applies = M.createArrayNode();
        for (Map.Entry<String, String> e : r.applies.entrySet()) applies.add(obj("xid", e.getKey(), "status", e.getValue()));
        int camera = r.state.containsKey("101") && r.state.get("101").path("t").asInt() == 101 ? 1 : 0;
        return obj("code", 0, "msg", "ok",
                "websocket", M.createArrayNode().add("http://127.0.0.1:" + socketPort),
                "live", obj("duration", r.classTime()),
                "ext", c.path("ext").isObject() ? c.get("ext") : obj(),
                "hostGroup", c.path("hostGroup"),
                "initEvent", r.events,
                "appHost", base,
                "cmdDelay", c.path("cmdDelay").asInt(),
                "cmdTimeDelayMax", c.path("cmdTimeDelayMax").asInt(),
                "heartbeatInterval", c.path("heartbeatInterval").asInt(),
                "InitData", obj("action", r.action, "title", c.path("title").asText(), "startTime", r.startTime),
                "nowTime", now(),
                "flower", obj("code", 0, "data", c.path("flower")),
                "user", person(u).put("roomid", r.id),
                "zhubo", teacher == null ? obj() : person(teacher),
                "announce", obj("notice", r.notice, "roll", r.roll),
                "course", vodLive(r, obj("info", obj("action", r.action, "course_name", c.path("title").asText()))),
                "room", obj("chat", obj("disableall", c.path("disableall").asInt()), "modetype", c.path("modetype").asText("3"),
                        "chatList", r.chat, "robotList", obj("total", r.robots), "pptDisplay", c.path("pptDisplay").asInt(1)),
                "usercamera", obj("status", r.rtcOpen ? "start" : "stop", "autoUp", rtc.path("autoUp").asInt(),
                        "rtcVideoProfile", rtc.path("rtcVideoProfile").asText(""), "upUsers", r.upUsers, "applyList", applies,
                        "inviteList", r.invites, "small_rtmp", obj("uid", teacher == null ? "" : teacher.path("uid").asText()),
                        "zhuboMedia", obj("video", obj("status", camera), "audio", obj("status", "start".equals(r.action) ? 1 : 0))),
                "modules", c.path("modules").isObject() ? c.get("modules") : obj());
    }

    /**
     * A recording played as live: the room's vodLive times (s) are those at the server's start, moved on by the
     * time since then; its recording is the room's playback section.
     */
    private ObjectNode vodLive(Room r, ObjectNode course) {
        JsonNode v = r.conf.get("vodLive");
        if (v == null) return course;
        long elapsed = now() - started, toStart = v.path("timeToStart").asLong(), late = Math.max(0, elapsed - toStart);
        return course.set("vodLive", obj("isVodLive", 1, "timeToStart", Math.max(0, toStart - elapsed),
                "timeToStop", Math.max(0, v.path("timeToStop").asLong() - elapsed), "seekTime", v.path("seekTime").asLong() + late));
    }

    private ObjectNode rtcAction(Room r, JsonNode u, String job, int state) {
        String xid = u.path("xid").asText();
        if ("init".equals(job)) {
            JsonNode rtc = r.conf.path("rtc");
            return rtc.isObject() ? ok(obj("appID", rtc.path("appID").asText(), "channel", r.id, "channelKey", r.id + ":" + xid, "xid", xid))
                    : err(10050, "本房间没有连麦");
        }
        if (!r.rtcOpen) return err(10051, "连麦未开启");
        switch (job) {
            case "apply":
                if (r.conf.path("rtc").path("autoUp").asInt() == 1) {
                    ObjectNode up = rtcUser(r, xid, obj());
                    r.upUsers.put(xid, up);
                    relay(r, "rtc:up", up);
                } else {
                    r.applies.put(xid, "apply");
                    relay(r, "rtc:apply", person(u).put("status", "apply"));
                }
                return ok(null);
            case "cancel":
                r.applies.remove(xid);
                relay(r, "rtc:cancel", person(u));
                return ok(null);
            case "down":
                relay(r, "rtc:down", rtcUser(r, xid, obj()));
                r.upUsers.remove(xid);
                return ok(null);
            case "media":
                ObjectNode up = r.upUsers.get(xid);
                if (up == null || state < 1 || state > 4) return err(10052, "不在台上");
                up.put(state <= 2 ? "video" : "audio", state % 2);
                relay(r, "rtc:media", obj("xid", u.path("xid").asInt(), "job", state, "status", state % 2 == 1 ? 11 : 10));
                return ok(null);
            default:
                return err(10053, "未知操作 " + job);
        }
    }

    /** GET /live/cdn/operators (the lines of the room of token uid) or POST /live/cdn/operator (choose one). */
    private ObjectNode operators(boolean list, Map<String, String> q) {
        String uid = q.getOrDefault("uid", "");
        JsonNode u = user(uid);
        if (u == null) return err(10001, "无效的uid");
        Room r = room(u);
        JsonNode streams = r.conf.path("streams");
        if (list) {
            String chosen = r.lines.getOrDefault(uid, streams.path(0).path("name").asText());
            ArrayNode items = M.createArrayNode();
            for (JsonNode s : streams) {
                items.add(obj("sourceName", s.path("name").asText(), "isSelected", chosen.equals(s.path("name").asText()), "stream", stream(s)));
            }
            return obj("code", 0, "msg", "ok", "cdnItems", items);
        }
        for (JsonNode s : streams) {
            if (s.path("name").asText().equals(q.get("source_name"))) {
                r.lines.put(uid, q.get("source_name"));
                // the relay addresses of the line, which MediaUrlConfig puts before the line's own host, app and path
                return ok(M.createArrayNode().add(stream(s).path("hosts").path("rtmp").asText()));
            }
        }
        return err(10060, "没有这条线路");
    }

    // ---------------------------------------------------------------- the recorded class

    private Res playback(Map<String, String> q, String token, Room r) {
        ObjectNode answer;
        if (r == null || !r.conf.has("playback")) {
            answer = r == null ? err(10001, "无效的access_token") : err(10004, "本课程没有回放");
        } else {
            JsonNode pb = r.conf.path("playback");
            int d = pb.path("duration").asInt();
            String media = base + "/media/" + r.id + ".mp4?duration=" + d;
            JsonNode u = user(token);
            ObjectNode tip = obj("enable", 0);
            if (pb.has("tipVideo")) {
                ArrayNode ads = M.createArrayNode();
                for (JsonNode s : pb.path("tipVideo").path("durations")) {
                    ads.add(obj("duration", s.asText(), "url", M.createArrayNode().add(base + "/media/ad_" + ads.size() + ".mp4?duration=" + s.asInt())));
                }
                tip = obj("enable", 1, "config", obj("tipVideoSkip", obj("enable", pb.path("tipVideo").path("skip").asInt())), "videoList", ads);
            }
            answer = obj("code", 0, "msg", "ok", "type", r.conf.path("courseType").asInt(), "tipVideoData", tip,
                    "modules", r.conf.path("modules"),
                    "data", obj("id", r.id, "rid", r.id, "pid", r.conf.path("partnerId").asText(), "hostGroup", r.conf.path("hostGroup"),
                            "user", person(u), "avatarHost", base, "defaultAvatar", avatars(),
                            "commandsV3", base + "/vod/" + r.id + "/cmd.json?access_token=" + token, "duration", d,
                            "videos", M.createArrayNode().add(obj("type", "video", "startTime", 0, "endTime", d * 1000, "duration", d * 1000,
                                    "url", media, "urlList", M.createArrayNode().add(media).add(media + "&line=2"))),
                            "album", pb.has("album") ? pb.get("album") : M.createArrayNode().add(obj("id", r.id, "title", r.conf.path("title").asText(), "access_token", token))));
        }
        String text = q.containsKey("callback") ? q.get("callback") + "(" + answer + ")" : answer.toString();
        return new Res(200, "application/javascript", utf8(text));
    }

    /** Download info: every file of the recorded class, with their total size. */
    private Res preload(String token, Room r) throws IOException {
        if (r == null || !r.conf.has("playback")) return new Res(404, "text/plain", utf8("no playback"));
        String dir = base + "/vod/" + r.id, tq = "?access_token=" + token;
        ObjectNode cmd = commandsV3(r);
        List<String> data = new ArrayList<>(Arrays.asList(base + "/live/playback.php?callback=vodCallback&access_token=" + token,
                dir + "/cmd.json" + tq, cmd.path("broadcast").asText()));
        for (JsonNode x : cmd.path("qa")) data.add(dir + "/qa/" + x.path("loc").asText() + tq);
        Set<String> ppt = new LinkedHashSet<>();
        for (JsonNode x : cmd.path("pages")) {
            data.add(dir + "/draw/" + x.path("drawfile").asText() + tq);
            String[] f = x.path("page").path("c").asText().split("\\|");
            if (!f[0].isEmpty()) ppt.addAll(Arrays.asList(f[0] + f[1] + "_" + f[5] + ".jpg", f[0] + f[1] + "_" + f[5] + "_s.jpg"));
        }
        List<String> statics = new ArrayList<>();
        avatars().elements().forEachRemaining(a -> statics.add(a.asText()));
        String video = base + "/media/" + r.id + ".mp4?duration=" + r.conf.path("playback").path("duration").asInt();
        long size = 0;
        for (List<String> urls : Arrays.asList(data, new ArrayList<>(ppt), statics, Collections.singletonList(video))) {
            for (String url : urls) {
                URI uri = URI.create(url);
                size += route(uri.getPath(), params(uri.getRawQuery())).body.length;
            }
        }
        JsonNode u = user(token);
        ObjectNode info = obj("title", r.conf.path("title").asText(), "id", r.id, "totalDuration", r.conf.path("playback").path("duration").asText(),
                "filesize", String.valueOf(size), "videoType", "1",
                "user", obj("partner_id", r.conf.path("partnerId").asText(), "uid", u.path("uid").asText(), "roomid", r.id,
                        "xid", u.path("xid").asText(), "asset_id", r.id, "asset_type", r.conf.path("courseType").asText()));
        return json(obj("info", info, "data", data, "ppt", ppt, "static", statics, "video", M.createArrayNode().add(M.createArrayNode().add(video)),
                "playList", M.createArrayNode().add(obj("id", r.id, "access_token", token)), "thumb", ppt.size() > 1 ? new ArrayList<>(ppt).get(1) : ""));
    }

    /** Files under /vod/<room>/: cmd.json, chat.php?start=, qa/qa_<start>.json, draw/<page>.json, broadcast.json. */
    private Res vod(Room r, String name, Map<String, String> q) {
        JsonNode pb = r == null ? null : r.conf.get("playback");
        if (pb == null) return new Res(404, "text/plain", new byte[0]);
        if (name.equals("cmd.json")) return json(commandsV3(r));
        if (name.equals("broadcast.json")) return json(pb.path("broadcasts"));
        if (name.equals("chat.php")) return json(obj("list", window(pb.path("chat"), num(q.get("start")))));
        if (name.startsWith("qa/qa_")) return json(obj("list", window(pb.path("questions"), num(name.replaceAll("\\D", "")))));
        List<ObjectNode> pages = pages(r);
        int i = name.startsWith("draw/") ? num(name.replaceAll("\\D", "")) : -1;
        return i >= 0 && i < pages.size() ? json(pages.get(i).get("draw")) : new Res(404, "text/plain", new byte[0]);
    }

    private ObjectNode commandsV3(Room r) {
        JsonNode pb = r.conf.path("playback");
        String dir = base + "/vod/" + r.id;
        ArrayNode pages = M.createArrayNode(), cameras = M.createArrayNode(), msg = M.createArrayNode(), qa = M.createArrayNode();
        List<ObjectNode> recorded = pages(r);
        for (int i = 0; i < recorded.size(); i++) pages.add(obj("page", recorded.get(i).get("page"), "drawfile", i + ".json"));
        for (JsonNode c : pb.path("commands")) {
            if (c.path("t").asInt() == 101 || c.path("t").asInt() == 102) {
                cameras.add(obj("type", c.path("t").asText(), "time", (int) (c.path("st").asDouble() * 1000)));
            }
        }
        for (int s = 0; s < pb.path("duration").asInt(); s += SEGMENT) {
            if (window(pb.path("chat"), s).size() > 0) msg.add(obj("start", "" + s, "end", "" + (s + SEGMENT - 1), "loc", dir + "/chat.php?start=" + s));
            if (window(pb.path("questions"), s).size() > 0) qa.add(obj("start", s, "end", s + SEGMENT - 1, "loc", "qa_" + s + ".json"));
        }
        return obj("pages", pages, "msg", msg, "qa", qa, "cameras", cameras, "broadcast", dir + "/broadcast.json");
    }

    /** The recorded page turns, each with the drawing made on it until the next turn. */
    private List<ObjectNode> pages(Room r) {
        List<ObjectNode> out = new ArrayList<>();
        ArrayNode drawn = null;
        for (JsonNode in : r.conf.path("playback").path("commands")) {
            ObjectNode c = in.deepCopy();
            if (c.path("t").asInt() == 1) {
                page(r, c);
                drawn = M.createArrayNode();
                out.add(obj("page", c, "draw", drawn));
            } else if (!NOT_DRAW.contains(c.path("t").asText()) && drawn != null) {
                drawn.add(c);
            }
        }
        return out;
    }

    private static ArrayNode window(JsonNode items, int start) {
        ArrayNode out = M.createArrayNode();
        for (JsonNode x : items) if (x.path("time").asInt() >= start && x.path("time").asInt() < start + SEGMENT) out.add(x);
        return out;
    }

    /** Fills a page turn's page command: a document page image served here, or a plain board. */
    private void page(Room r, ObjectNode c) {
        int p = c.path("p").asInt();
        JsonNode pages = r.conf.path("pages");
        if (!c.has("c")) {
            c.put("c", (p > 10000 ? "" : base + "/doc/" + r.id + "/") + "|" + p + "|0|0|0|" + pages.path("width").asInt()
                    + "|" + (p > 10000 ? pages.path("color").asText() : ""));
        }
        if (!c.has("name")) c.put("name", String.valueOf(p));
    }

    /** The drawing the room received on page p. */
    private List<JsonNode> draws(Room r, int p) {
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode c : r.log) if (c.path("p").asInt() == p && !NOT_DRAW.contains(c.path("t").asText())) out.add(c);
        return out;
    }

    /** A generated page image (/doc/<room>/<pid>_<width>[_s].jpg: one bar per page number) or avatar. */
    private Res image(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String[] parts = name.replaceAll("\\..*$", "").split("_");
        JsonNode pages = file.path("rooms").path(path.split("/")[2]).path("pages");
        boolean doc = path.startsWith("/doc/") && parts.length > 1;
        int w = doc ? num(parts[1]) / (name.contains("_s.") ? 5 : 1) : 64, n = doc ? num(parts[0]) : 0;
        int h = doc ? w * pages.path("height").asInt(3) / pages.path("width").asInt(4) : 64;
        BufferedImage img = new BufferedImage(Math.max(w, 8), Math.max(h, 8), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(name.hashCode() & 0x7F7F7F));
        g.drawRect(1, 1, img.getWidth() - 3, img.getHeight() - 3);
        for (int i = 0; i < Math.min(n, 20); i++) g.fillRect(w / 10 + i * w / 25, h / 3, w / 50 + 1, h / 3);
        if (!doc) g.fillOval(8, 8, 48, 48);
        g.dispose();
        String format = name.endsWith(".png") ? "png" : "jpg";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return new Res(200, "png".equals(format) ? "image/png" : "image/jpeg", out.toByteArray());
    }

    // ---------------------------------------------------------------- helpers

    private JsonNode user(String token) { return token == null ? null : file.path("users").get(token); }

    private Room room(JsonNode u) { return rooms(u.path("room").asText()); }

    private Room rooms(String id) { return file.path("rooms").has(id) ? rooms.computeIfAbsent(id, k -> new Room(k, file.path("rooms").get(k))) : null; }

    private JsonNode userByXid(Room r, String xid) {
        for (JsonNode u : file.path("users")) {
            if (u.path("room").asText().equals(r.id) && u.path("xid").asText().equals(xid)) return u;
        }
        return null;
    }

    private static ObjectNode person(JsonNode u) {
        return obj("xid", u.path("xid").asInt(), "uid", u.path("uid").asText(), "nickname", u.path("nickname").asText(),
                "role", u.path("role").asText(), "gid", u.path("gid").asInt(), "a", 0, "avatar", "");
    }

    private ObjectNode question(Room r, JsonNode u, String content) {
        return person(u).put("id", String.format("%06d", ++r.seq)).put("content", content).put("time", String.valueOf(r.classTime()));
    }

    /** A user on stage as the RTC events carry it (media state from the teacher's args, score from /live/score). */
    private ObjectNode rtcUser(Room r, String xid, JsonNode a) {
        if (r.upUsers.containsKey(xid)) return r.upUsers.get(xid);
        JsonNode u = userByXid(r, xid);
        return obj("xid", num(xid), "uid", u == null ? "" : u.path("uid").asText(), "nickname", u == null ? "" : u.path("nickname").asText(),
                "role", u == null ? "user" : u.path("role").asText(), "video", a.path("video").asInt(1), "audio", a.path("audio").asInt(1),
                "score", r.scores.getOrDefault(xid, 0), "drawPower", 0);
    }

    private ObjectNode stats(Room r, ObjectNode vote) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonNode op : vote.path("op")) counts.put(op.asText(), 0);
        Collection<String> ballots = r.ballots.get(vote.path("vid").asText()).values();
        for (String b : ballots) for (String op : b.split(",")) counts.computeIfPresent(op.trim(), (k, n) -> n + 1);
        ArrayNode list = M.createArrayNode();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            list.add(obj("op", e.getKey(), "opNum", e.getValue(), "percent", (ballots.isEmpty() ? 0 : Math.round(100.0 * e.getValue() / ballots.size())) + "%"));
        }
        return obj("vid", vote.path("vid").asText(), "title", vote.path("title").asText(), "statsList", list);
    }

    /** The room's lines as the SDK's StreamBean: hosts default to this server. */
    private ObjectNode stream(JsonNode s) {
        ObjectNode out = s.deepCopy();
        if (!out.has("hosts")) out.set("hosts", obj("rtmp", "127.0.0.1:" + httpPort, "flv", "127.0.0.1:" + httpPort));
        return out;
    }

    private ObjectNode avatars() {
        return obj("spadmin", base + "/avatar/spadmin.png", "admin", base + "/avatar/admin.png", "user", base + "/avatar/user.png");
    }

    private static ObjectNode obj(Object... kv) {
        ObjectNode o = M.createObjectNode();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1] instanceof JsonNode ? (JsonNode) kv[i + 1] : M.valueToTree(kv[i + 1]));
        }
        return o;
    }

    private static ObjectNode event(String cmd, JsonNode args) { return obj("cmd", cmd, "args", args); }

    private static ObjectNode ok(Object data) { return obj("code", 0, "msg", "ok", "data", data); }

    private static ObjectNode err(int code, String msg) { return obj("code", code, "msg", msg); }

    private static Res json(Object o) { return new Res(200, "application/json; charset=utf-8", utf8(String.valueOf(M.valueToTree(o)))); }

    private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
