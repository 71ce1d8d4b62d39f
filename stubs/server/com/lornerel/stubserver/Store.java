// Stand-in for the app's backend (not part of the app): the in-memory model, the routes and the rules.
package com.lornerel.stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

final class Store {
    static final int OK = 1, FAILED = 0, BAD_PAGE = 10004, BAD_PARAM = 10005, NOT_FOUND = 10006, DUP = 10008,
            SERVER = 10010, LOGIN = 20001, INVITED = 20003, SMS = 20004, BIND = 20005, AUTH = 90401, PERM = 90601;
    static final long CODE_TTL = 600;
    static final SecureRandom RND = new SecureRandom();

    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg, null, false, false); this.code = code; }
    }

    /** One parsed request; the server fills it, the routes read it. */
    static final class Req {
        String method, path, host, token, cookie;
        int port;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final List<Integer> ids = new ArrayList<>();
        User me;
        String s(String k) { String v = p.get(k); return v == null ? "" : v; }
        int i(String k) { try { return Integer.parseInt(s(k).trim()); } catch (NumberFormatException e) { return 0; } }
    }

    static final class User {
        int id, family, perm, loginCount, seenPost, relMark, relPrev;
        String username = "", nickname = "", email = "", phone = "", gender = "U", avatar = "", birth = "", city = "",
                innername = "", openid = "", password;
    }
    static final class Post { int id, family, author, audLen; long time; String info = "", aud = ""; final List<String> pics = new ArrayList<>(); }
    static final class Comment { int id, post, author, replyTo, audLen; long time; String info = "", aud = ""; }
    static final class Regard { int id, author, receiver, replyTo, replyBy, audLen; long created, sent; String type = "S", info = "", aud = ""; boolean checked, seen, read; }
    static final class Tip { int id, creator, notice; long spec; String title = "", desc = ""; boolean checked; }
    static final class SysMsg { int id, receiver; long time; String title, desc, type; boolean checked; }

    final Path media;
    int seq;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Set<Integer> families = new HashSet<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final Map<Integer, Regard> regards = new LinkedHashMap<>();
    final Map<Integer, Tip> tips = new LinkedHashMap<>();
    final Map<Integer, SysMsg> sysmsgs = new LinkedHashMap<>();
    final List<Map<String, Object>> feedbacks = new ArrayList<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, String[]> codes = new HashMap<>();
    final Map<String, String> lastCodes = new HashMap<>(), wxCodes = new HashMap<>(), wxTokens = new HashMap<>();

    Store(Path media) { this.media = media; }

    // ---------------------------------------------------------------- helpers
    static Fail fail(int code, String msg) { return new Fail(code, msg); }
    static long now() { return System.currentTimeMillis() / 1000; }
    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    static Map<String, Object> ok(Object... kv) { Map<String, Object> m = o("code", OK); m.putAll(o(kv)); return m; }
    static String rnd(int n) {
        String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(a.charAt(RND.nextInt(a.length())));
        return b.toString();
    }
    static String fmt(long t) {
        return Instant.ofEpochSecond(t).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
    static long parse(String s) {
        s = s.trim();
        if (s.matches("\\d{9,11}")) return Long.parseLong(s);
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"}) {
            try { return LocalDateTime.parse(s, DateTimeFormatter.ofPattern(f)).atZone(ZoneId.systemDefault()).toEpochSecond(); }
            catch (RuntimeException e) { /* next */ }
        }
        try { return LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toEpochSecond(); }
        catch (RuntimeException e) { throw fail(BAD_PARAM, "时间格式错误"); }
    }
    static Long cursor(Req r) {
        String s = r.s("last_item_time").trim();
        try { return s.isEmpty() || s.equals("0") ? null : parse(s); } catch (Fail f) { throw fail(BAD_PAGE, "分页参数无效"); }
    }
    /** Newest first (ties: higher id first), strictly before the cursor, at most lim rows. */
    static <T> List<T> page(Collection<T> all, Predicate<T> f, ToLongFunction<T> t, Long cur, int lim) {
        List<T> l = new ArrayList<>(all);
        Collections.reverse(l);
        return l.stream().filter(f).filter(x -> cur == null || t.applyAsLong(x) < cur)
                .sorted(Comparator.comparingLong(t).reversed()).limit(lim).collect(Collectors.toList());
    }
    static String phone(String s) {
        s = s.trim();
        if (!s.matches("\\+?\\d{5,20}")) throw fail(BAD_PARAM, "手机号格式错误");
        return s;
    }
    static String disp(User u) { return !u.nickname.isEmpty() ? u.nickname : !u.innername.isEmpty() ? u.innername : u.phone; }
    String save(String dir, String name, byte[] data) {
        try {
            Path f = media.resolve(dir).resolve(name);
            Files.createDirectories(f.getParent());
            Files.write(f, data);
            return "media/" + dir + "/" + name;
        } catch (IOException e) { throw fail(SERVER, "文件保存失败"); }
    }
    static byte[] file(Req r, String name) { byte[] b = r.files.get(name); return b == null || b.length == 0 ? null : b; }
    User user(int id) { User u = users.get(id); if (u == null) throw fail(NOT_FOUND, "用户不存在"); return u; }
    User byPhone(String ph) { return users.values().stream().filter(u -> u.phone.equals(ph)).findFirst().orElse(null); }
    List<User> members(int fid) { return users.values().stream().filter(u -> fid != 0 && u.family == fid).collect(Collectors.toList()); }
    User newUser() {
        User u = new User();
        u.id = ++seq;
        u.seenPost = u.relMark = u.relPrev = seq;
        users.put(u.id, u);
        return u;
    }
    User invite(String phone, String name, int fid) {
        User u = newUser();
        u.username = u.phone = phone;
        u.innername = name.trim();
        u.family = fid;
        return u;
    }
    void newFamily(User u) { u.family = ++seq; u.perm = 1; families.add(u.family); }
    void sys(User u, String title, String desc, String type) {
        SysMsg m = new SysMsg();
        m.id = ++seq; m.receiver = u.id; m.time = now(); m.title = title; m.desc = desc; m.type = type;
        sysmsgs.put(m.id, m);
    }
    void code(String phone, String action, String vcode, boolean use) {
        String[] c = codes.get(phone + "|" + action);
        if (c == null || !c[0].equals(vcode.trim()) || now() > Long.parseLong(c[1])) throw fail(SMS, "验证码错误或已过期");
        if (use) codes.remove(phone + "|" + action);
    }
    User logIn(Req r, User u) {
        u.loginCount++;
        r.cookie = rnd(40);
        tokens.put(r.cookie, u.id);
        return u;
    }
    final Set<String> usedWxCodes = new HashSet<>();

    String wxCode(String openid) {
        if (openid == null || openid.isEmpty()) openid = "o" + rnd(27);
        String c = rnd(32);
        wxCodes.put(c, openid);
        System.out.println("[wx] " + openid + " code " + c);
        return c;
    }
    boolean delivered(Regard g) { return g.replyTo == 0 && g.sent <= now(); }
    boolean triggered(Tip t) { return now() >= t.spec - t.notice * 86400L; }
    boolean isRel(Comment c, User me) {
        Post p = posts.get(c.post);
        return p != null && c.author != me.id && (p.author == me.id || c.replyTo == me.id);
    }

    // ---------------------------------------------------------------- JSON shapes
    Map<String, Object> uj(User u) {
        return o("id", u.id, "username", u.username, "nickname", u.nickname, "email", u.email, "phone", u.phone,
                "gender", u.gender, "avatar", u.avatar, "birth", u.birth, "city", u.city, "family", u.family,
                "innername", u.innername, "info_completed", u.nickname.isEmpty() ? 0 : 1, "family_perm", u.perm,
                "login_count", u.loginCount);
    }
    Map<String, Object> cj(Comment c) {
        User a = users.get(c.author), t = users.get(c.replyTo);
        return o("id", c.id, "author", c.author, "author_nickname", disp(a), "author_avatar", a.avatar, "post", c.post,
                "info", c.info, "aud", c.aud, "aud_len", c.audLen, "created_time", fmt(c.time),
                "reply_to", t == null ? 0 : t.id, "reply_to_nickname", t == null ? "" : disp(t));
    }
    Map<String, Object> pj(Post p) {
        User a = users.get(p.author);
        List<Object> cs = comments.values().stream().filter(c -> c.post == p.id).map(this::cj).collect(Collectors.toList());
        return o("id", p.id, "family", p.family, "author", p.author, "author_nickname", disp(a), "author_avatar", a.avatar,
                "info", p.info, "pic", p.pics.isEmpty() ? "" : p.pics.get(0), "aud", p.aud, "created_time", fmt(p.time),
                "aud_len", p.audLen, "pic_num", p.pics.size(), "comments", cs);
    }
    /** A regard; its reply goes along as reply_by when the reply's sent_time is at or before replyUntil. */
    Map<String, Object> gj(Regard g, long replyUntil) {
        User a = users.get(g.author), t = users.get(g.receiver);
        Map<String, Object> m = o("id", g.id, "author", a.id, "author_nickname", disp(a), "author_avatar", a.avatar,
                "author_innername", a.innername, "info", g.info, "pic", "", "aud", g.aud, "aud_len", g.audLen,
                "created_time", fmt(g.created), "type", g.type, "receiver", t.id, "receiver_innername", t.innername,
                "receiver_nickname", disp(t), "sent_time", fmt(g.sent), "receiver_avatar", t.avatar, "is_checked", g.checked);
        Regard rep = regards.get(g.replyBy);
        if (rep != null && rep.sent <= replyUntil) m.put("reply_by", gj(rep, -1));
        return m;
    }
    Map<String, Object> tj(Tip t) {
        return o("id", t.id, "creator", t.creator, "title", t.title, "spec_date", fmt(t.spec), "notice_type", t.notice,
                "desc", t.desc, "is_triggered", triggered(t), "is_checked", t.checked);
    }
    Map<String, Object> rj(Comment c) {
        User a = users.get(c.author);
        Post p = posts.get(c.post);
        return o("id", c.id, "author_avatar", a.avatar, "author_nickname", disp(a), "cmt_info", c.info, "cmt_aud", c.aud,
                "cmt_aud_len", c.audLen, "post", p.id, "post_pic", p.pics.isEmpty() ? "" : p.pics.get(0),
                "post_info", p.info, "created_time", fmt(c.time));
    }
    Map<String, Object> sj(SysMsg m) {
        return o("id", m.id, "title", m.title, "receiver", m.receiver, "desc", m.desc, "type", m.type,
                "is_checked", m.checked, "created_time", fmt(m.time));
    }
    static Map<String, Object> conv(int count, int sender, String type, long time, String content, String avatar, String nick) {
        return o("msg_count", count, "sender", sender, "msg_type", type, "item_time", fmt(time), "item_content", content,
                "sender_avatar", avatar, "sender_nickname", nick, "t", time);
    }

    // ---------------------------------------------------------------- routing
    synchronized Map<String, Object> handle(Req r) {
        StringBuilder k = new StringBuilder(r.method);
        for (String s : r.path.split("/")) {
            if (s.isEmpty()) continue;
            if (s.matches("\\d{1,9}")) { r.ids.add(Integer.valueOf(s)); s = "#"; }
            k.append(k.indexOf(" ") < 0 ? " " : "/").append(s);
        }
        try {
            Map<String, Object> pub = open(k.toString(), r);
            if (pub != null) return pub;
            Integer uid = r.token == null ? null : tokens.get(r.token);
            if (uid == null) throw fail(LOGIN, "需要登录");
            r.me = users.get(uid);
            return auth(k.toString(), r);
        } catch (Fail f) {
            return o("code", f.code, "msg", f.getMessage() == null ? "" : f.getMessage());
        }
    }

    private Map<String, Object> open(String k, Req r) {
        switch (k) {
            case "POST v1/auth/verify_phone": {
                String ph = phone(r.s("phone")), action = r.s("action").trim();
                User u = byPhone(ph);
                Integer me = r.token == null ? null : tokens.get(r.token);
                if (action.equals("signup")) { if (u != null && u.password != null) throw fail(DUP, "该手机号已注册"); }
                else if (action.equals("reset")) { if (u == null) throw fail(NOT_FOUND, "该手机号未注册"); }
                else if (action.equals("bind")) { if (u != null && (me == null || u.id != me)) throw fail(BIND, "该手机号已被其他账号绑定"); }
                else throw fail(BAD_PARAM, "参数错误");
                String c = String.format("%06d", RND.nextInt(1_000_000));
                codes.put(ph + "|" + action, new String[] {c, String.valueOf(now() + CODE_TTL)});
                lastCodes.put(ph, c);
                System.out.println("[sms] " + ph + " " + action + " code " + c);
                return ok();
            }
            case "POST v1/auth/check_code":
                code(phone(r.s("phone")), r.s("action").trim(), r.s("vcode"), false);
                return ok();
            case "POST v1/auth/reset_password": {
                String ph = phone(r.s("phone")), pw = r.s("password1");
                User u = byPhone(ph);
                if (u == null) throw fail(NOT_FOUND, "该手机号未注册");
                if (pw.isEmpty()) throw fail(BAD_PARAM, "密码不能为空");
                code(ph, "reset", r.s("vcode"), true);
                u.password = pw;
                return ok();
            }
            case "POST v1/auth/signup":
            case "POST v1/auth/signup1": {
                String ph = phone(r.s("username")), pw = r.s("password1");
                if (pw.isEmpty()) throw fail(BAD_PARAM, "密码不能为空");
                User u = byPhone(ph);
                if (u != null && u.password != null) throw fail(DUP, "该手机号已注册");
                boolean one = k.endsWith("1");
                if (one) code(ph, "signup", r.s("vcode"), true);
                if (u == null) { u = newUser(); u.username = u.phone = ph; }
                u.password = pw;
                if (!one) return ok("uid", u.id, "fid", u.family);
                if (u.family == 0) newFamily(u);
                logIn(r, u);
                return ok("uid", u.id, "fid", u.family);
            }
            case "POST v1/auth/login": {
                String name = r.s("username").trim();
                User u = users.values().stream().filter(x -> !name.isEmpty() && (x.username.equals(name) || x.phone.equals(name)))
                        .findFirst().orElse(null);
                if (u == null) throw fail(FAILED, "用户名或密码错误");
                if (u.password == null) throw fail(INVITED, "请先设置登录密码");
                if (!u.password.equals(r.s("password"))) throw fail(FAILED, "用户名或密码错误");
                return ok("data", uj(logIn(r, u)));
            }
            case "POST v1/auth/open_login": {
                String openid = r.s("openid").trim();
                if (openid.isEmpty()) throw fail(BAD_PARAM, "参数错误");
                if (!openid.equals(wxTokens.get(r.s("access_token")))) throw fail(AUTH, "微信授权无效");
                User u = users.values().stream().filter(x -> openid.equals(x.openid)).findFirst().orElse(null);
                if (u == null) {
                    u = newUser();
                    u.openid = openid;
                    u.username = "wx_" + openid;
                    u.nickname = r.s("open_name").trim();
                    u.avatar = r.s("avatar_url").trim();
                }
                return ok("data", uj(logIn(r, u)));
            }
            case "GET download/query_version": {
                String ver = System.getProperty("lornerel.version", "1.0");
                String name = "lornerel-" + ver.replaceAll("[^\\w.-]", "_") + ".apk";
                Path f = media.resolve("download").resolve(name);
                if (!Files.isRegularFile(f)) {
                    byte[] b = new byte[96 * 1024];
                    for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 31 + 7);
                    System.arraycopy(new byte[] {'P', 'K', 3, 4}, 0, b, 0, 4);
                    save("download", name, b);
                }
                String host = r.host == null || r.host.isEmpty() ? "127.0.0.1:" + r.port : r.host;
                return ok("version", ver, "changelog", System.getProperty("lornerel.changelog", "修复已知问题, 提升稳定性"),
                        "update_url", "http://" + host + "/media/download/" + name, "pkg_size", f.toFile().length());
            }
            case "POST v1/feedbacks": { // the login screen offers it too, so no login is needed (uid 0)
                if (r.s("content").trim().isEmpty()) throw fail(BAD_PARAM, "反馈内容不能为空");
                int uid = r.token == null ? 0 : tokens.getOrDefault(r.token, 0);
                feedbacks.add(o("uid", uid, "content", r.s("content"), "created_time", fmt(now())));
                System.out.println("[feedback] " + uid + ": " + r.s("content"));
                return ok();
            }
            case "GET sns/oauth2/access_token": {
                // A code made by wxCode belongs to that openid; any other fresh code is the first sign-in of a new account.
                String code = r.s("code").trim(), openid = wxCodes.remove(code);
                // Only the code is checked; the real WeChat endpoint also needs appid, secret and
                // grant_type, and rejects codes it did not issue.
                if (openid == null && (code.isEmpty() || !usedWxCodes.add(code))) return o("errcode", 40029, "errmsg", "invalid code");
                if (openid == null) openid = "o" + rnd(27);
                String at = rnd(32);
                wxTokens.put(at, openid);
                // The token never expires here, although 7200 seconds are announced, as the real
                // WeChat API does.
                return o("access_token", at, "expires_in", 7200, "refresh_token", rnd(32), "openid", openid, "scope", "snsapi_userinfo");
            }
            case "GET sns/userinfo": {
                String openid = r.s("openid").trim();
                if (openid.isEmpty() || !openid.equals(wxTokens.get(r.s("access_token").trim())))
                    return o("errcode", 40001, "errmsg", "invalid credential, access_token is invalid or not latest");
                // The profile is made up from the openid's last four characters; the real WeChat
                // endpoint returns the user's own nickname, picture and location.
                return o("openid", openid, "nickname", "微信用户" + openid.substring(Math.max(0, openid.length() - 4)), "sex", 0,
                        "language", "zh_CN", "city", "", "province", "", "country", "", "headimgurl", "", "privilege", List.of());
            }
            default:
                return null;
        }
    }

    private Map<String, Object> auth(String k, Req r) {
        User me = r.me;
        List<Integer> id = r.ids;
        switch (k) {
            case "POST v1/auth/change_password":
                if (me.password != null && !me.password.equals(r.s("password"))) throw fail(FAILED, "原密码错误");
                if (r.s("password1").isEmpty()) throw fail(BAD_PARAM, "新密码不能为空");
                me.password = r.s("password1");
                return ok();
            case "POST v1/auth/bind_phone": {
                String ph = phone(r.s("phone"));
                User u = byPhone(ph);
                if (u != null && u != me) throw fail(BIND, "该手机号已被其他账号绑定");
                code(ph, "bind", r.s("vcode"), true);
                me.phone = ph;
                return ok();
            }
            case "PUT v1/users/#":
                if (id.get(0) != me.id) throw fail(PERM, "操作权限不足");
                return update(r, me);
            case "POST v1/families":
                if (me.family != 0) throw fail(DUP, "您已加入家庭");
                newFamily(me);
                return ok("data", o("id", me.family));
            case "DELETE v1/families/#": {
                if (id.get(0) != me.family || me.family == 0 || me.perm != 1) throw fail(PERM, "只有家庭管理员可以解散家庭");
                List<User> ms = members(me.family);
                if (ms.size() > 1) throw fail(FAILED, "请先移除其他家庭成员");
                int fid = me.family;
                for (User u : ms) { u.family = 0; u.perm = 0; sys(u, "家庭已解散", "您所在的家庭已解散", "D"); }
                families.remove(fid);
                posts.values().removeIf(p -> p.family == fid);
                comments.values().removeIf(c -> !posts.containsKey(c.post));
                return ok();
            }
            case "GET v1/families/#/users":
                if (id.get(0) != me.family) throw fail(PERM, "操作权限不足");
                return ok("data", (me.family == 0 ? List.of(me) : members(me.family)).stream().map(this::uj).collect(Collectors.toList()));
            case "POST v1/families/#/users": {
                if (id.get(0) != me.family || me.family == 0) throw fail(PERM, "请先加入家庭");
                String ph = phone(r.s("phone")), name = r.s("name").trim();
                User u = byPhone(ph);
                if (u != null && u.family == me.family) throw fail(DUP, "该成员已在家庭中");
                if (u != null && u.family != 0 && members(u.family).size() > 1) throw fail(FAILED, "该用户已加入其他家庭");
                if (u != null && u.family != 0) families.remove(u.family); // alone in the family signup1 made: it moves over
                boolean fresh = u == null || u.loginCount == 0;
                if (u == null) u = invite(ph, name, me.family);
                else { u.family = me.family; u.perm = 0; if (!name.isEmpty()) u.innername = name; }
                sys(u, "加入家庭", disp(me) + "将您加入了家庭", "A");
                String sms = fresh ? disp(me) + "邀请您加入我们的家庭, 请下载应用后用本手机号(" + ph + ")登录, 首次登录请点击【忘记密码】设置密码."
                        : disp(me) + "已将您加入我们的家庭, 快打开应用看看吧.";
                return ok("data", uj(u), "sms_content", sms);
            }
            case "GET v1/families/#/users/#":
                return ok("data", uj(user(id.get(1))));
            case "PUT v1/families/#/users/#": {
                User u = user(id.get(1));
                if (u != me && !(me.perm == 1 && me.family != 0 && u.family == me.family)) throw fail(PERM, "只有家庭管理员可以修改成员资料");
                return update(r, u);
            }
            case "DELETE v1/families/#/users/#": {
                User u = user(id.get(1));
                int fid = u.family;
                if (u == me) {
                    me.family = 0;
                    if (me.perm == 1) members(fid).stream().findFirst().ifPresent(n -> n.perm = 1);
                    me.perm = 0;
                    return ok();
                }
                if (!(me.perm == 1 && me.family != 0 && fid == me.family)) throw fail(PERM, "只有家庭管理员可以删除成员");
                u.family = 0;
                u.perm = 0;
                sys(u, "移出家庭", disp(me) + "将您移出了家庭", "R");
                return ok();
            }
            case "GET v1/families/#/get_membership": {
                User u = byPhone(r.s("phone").trim());
                return ok("ship", u == null ? -1 : me.family != 0 && u.family == me.family ? 1 : 0);
            }
            case "GET v1/families/#/new_messages_count": {
                long pc = posts.values().stream().filter(p -> me.family != 0 && p.family == me.family && p.author != me.id && p.id > me.seenPost).count();
                long rc = regards.values().stream().filter(g -> g.receiver == me.id && delivered(g) && !g.seen).count();
                long rel = comments.values().stream().filter(c -> c.id > me.relMark && isRel(c, me)).count();
                return ok("pc", pc, "rc", rc, "rel_msg_c", rel);
            }
            case "POST v1/posts": {
                if (me.family == 0 || (r.p.containsKey("fid") && r.i("fid") != me.family)) throw fail(PERM, "请先加入家庭");
                Post p = new Post();
                p.id = ++seq; p.family = me.family; p.author = me.id; p.time = now(); p.info = r.s("info");
                String base = "p" + p.id + "_" + rnd(6);
                for (Map.Entry<String, byte[]> e : r.files.entrySet()) {
                    if (e.getKey().matches("pic\\d*") && e.getValue().length > 0 && p.pics.size() < 9) {
                        int n = p.pics.size();
                        p.pics.add(save("posts/" + me.family, base + (n == 0 ? "" : "_" + n) + ".jpg", e.getValue()));
                    }
                }
                byte[] aud = file(r, "aud");
                if (aud != null) { p.aud = save("aud", "p" + p.id + "_" + rnd(6) + ".amr", aud); p.audLen = r.i("aud_len"); }
                if (p.info.trim().isEmpty() && p.pics.isEmpty() && aud == null) throw fail(BAD_PARAM, "内容不能为空");
                posts.put(p.id, p);
                return ok("data", pj(p));
            }
            case "GET v1/posts": {
                Long cur = cursor(r);
                boolean mine = r.s("q").equals("me");
                if (!mine && r.p.containsKey("fid") && r.i("fid") != me.family) throw fail(PERM, "操作权限不足");
                if (!mine && cur == null) me.seenPost = seq;
                List<Post> l = page(posts.values(), p -> me.family != 0 && p.family == me.family && (!mine || p.author == me.id),
                        p -> p.time, cur, 10);
                return ok("data", l.stream().map(this::pj).collect(Collectors.toList()));
            }
            case "GET v1/posts/comments/rels": {
                Long cur = cursor(r);
                boolean fresh = r.i("t") != 2;
                if (fresh && cur == null) { me.relPrev = me.relMark; me.relMark = seq; }
                List<Comment> l = page(comments.values(), c -> isRel(c, me) && (!fresh || c.id > me.relPrev && c.id <= me.relMark),
                        c -> c.time, cur, 10);
                return ok("data", l.stream().map(this::rj).collect(Collectors.toList()));
            }
            case "GET v1/posts/#":
                return ok("data", pj(post(id.get(0), me)));
            case "DELETE v1/posts/#": {
                Post p = post(id.get(0), me);
                if (p.author != me.id && me.perm != 1) throw fail(PERM, "只能删除自己的动态");
                posts.remove(p.id);
                comments.values().removeIf(c -> c.post == p.id);
                return ok();
            }
            case "POST v1/posts/#/comments": {
                Post p = post(id.get(0), me);
                Comment c = new Comment();
                c.id = ++seq; c.post = p.id; c.author = me.id; c.time = now(); c.info = r.s("info");
                c.replyTo = users.containsKey(r.i("reply_to")) ? r.i("reply_to") : 0;
                byte[] aud = file(r, "aud");
                if (aud != null) { c.aud = save("aud", "c" + c.id + "_" + rnd(6) + ".amr", aud); c.audLen = r.i("aud_len"); }
                if (c.info.trim().isEmpty() && aud == null) throw fail(BAD_PARAM, "评论内容不能为空");
                comments.put(c.id, c);
                return ok("data", cj(c));
            }
            case "DELETE v1/posts/#/comments/#": {
                Post p = post(id.get(0), me);
                Comment c = comments.get(id.get(1));
                if (c == null || c.post != p.id) throw fail(NOT_FOUND, "评论不存在或已被删除");
                if (c.author != me.id && me.perm != 1) throw fail(PERM, "只能删除自己的评论");
                comments.remove(c.id);
                return ok();
            }
            case "POST v1/regards/send":
                return send(r, me);
            case "GET v1/regards": {
                int lim = Math.max(1, Math.min(50, r.p.containsKey("limit_count") ? r.i("limit_count") : 10));
                List<Regard> l = page(regards.values(), g -> g.author == me.id && g.replyTo == 0, g -> g.sent, cursor(r), lim);
                long now = now();
                return ok("data", o("regards", l.stream().map(g -> gj(g, now)).collect(Collectors.toList())));
            }
            case "GET v1/regards/received": {
                Long cur = cursor(r);
                int from = r.i("sender");
                Predicate<Regard> f = g -> g.receiver == me.id && delivered(g) && (from == 0 || g.author == from);
                List<Regard> l = page(regards.values(), f, g -> g.sent, cur, 10);
                for (Regard g : cur == null ? regards.values().stream().filter(f).collect(Collectors.toList()) : l) g.seen = g.read = true;
                return ok("data", l.stream().map(g -> gj(g, Long.MAX_VALUE)).collect(Collectors.toList()));
            }
            case "PUT v1/regards/#": {
                Regard g = regard(id.get(0));
                if (g.author != me.id) throw fail(PERM, "只能修改自己的问候");
                if (g.sent <= now()) throw fail(FAILED, "问候已发送, 不能修改");
                g.sent = r.s("sent_time").trim().isEmpty() ? now() : Math.max(now(), parse(r.s("sent_time")));
                return ok("data", gj(g, now()));
            }
            case "DELETE v1/regards/#": {
                Regard g = regard(id.get(0));
                if (g.author != me.id) throw fail(PERM, "只能撤销自己的问候");
                regards.remove(g.id);
                regards.remove(g.replyBy);
                Regard parent = regards.get(g.replyTo);
                if (parent != null) parent.replyBy = 0;
                return ok();
            }
            case "PUT v1/regards/#/check": {
                Regard g = regard(id.get(0));
                if (g.receiver != me.id || g.sent > now()) throw fail(PERM, "操作权限不足");
                g.checked = g.read = g.seen = true;
                return ok();
            }
            case "POST v1/regards/tips": {
                if (r.s("title").trim().isEmpty()) throw fail(BAD_PARAM, "提醒主题不能为空");
                long spec = parse(r.s("spec_date"));
                Tip t = r.i("tid") > 0 ? tip(r.i("tid"), me) : new Tip();
                if (t.id == 0) { t.id = ++seq; t.creator = me.id; }
                t.checked = false;
                t.title = r.s("title").trim(); t.spec = spec; t.notice = Math.max(0, r.i("notice_type")); t.desc = r.s("desc");
                tips.put(t.id, t);
                return ok("data", tj(t));
            }
            case "GET v1/regards/tips": {
                Long cur = cursor(r);
                List<Tip> l = tips.values().stream().filter(t -> t.creator == me.id && (cur == null || t.spec > cur))
                        .sorted(Comparator.comparingLong(t -> t.spec)).limit(cur == null ? Long.MAX_VALUE : 10).collect(Collectors.toList());
                return ok("data", l.stream().map(this::tj).collect(Collectors.toList()));
            }
            case "DELETE v1/regards/tips/#":
                tips.remove(tip(id.get(0), me).id);
                return ok();
            case "POST v1/regards/tips/#/check":
                tip(id.get(0), me).checked = true;
                return ok();
            case "GET v1/regards/pull_messages":
                return pull(r, me);
            case "GET v1/regards/sys_messages": {
                Long cur = cursor(r);
                List<Object> l = page(sysmsgs.values(), m -> m.receiver == me.id, m -> m.time, cur, 10).stream().map(this::sj)
                        .collect(Collectors.toList());
                if (cur == null) sysmsgs.values().stream().filter(m -> m.receiver == me.id).forEach(m -> m.checked = true);
                return ok("data", l);
            }
            default:
                throw fail(NOT_FOUND, "接口不存在");
        }
    }

    // ---------------------------------------------------------------- bigger rules
    Post post(int pid, User me) {
        Post p = posts.get(pid);
        if (p == null) throw fail(NOT_FOUND, "动态不存在或已被删除");
        if (p.family != me.family) throw fail(PERM, "操作权限不足");
        return p;
    }
    Regard regard(int rid) {
        Regard g = regards.get(rid);
        if (g == null) throw fail(NOT_FOUND, "问候不存在或已被撤销");
        return g;
    }
    Tip tip(int tid, User me) {
        Tip t = tips.get(tid);
        if (t == null) throw fail(NOT_FOUND, "提醒不存在或已被删除");
        if (t.creator != me.id) throw fail(PERM, "操作权限不足");
        return t;
    }

    Map<String, Object> update(Req r, User u) {
        if (r.p.containsKey("nickname")) u.nickname = r.s("nickname").trim();
        if (r.p.containsKey("innername")) u.innername = r.s("innername").trim();
        if (r.p.containsKey("email")) u.email = r.s("email").trim();
        if (r.p.containsKey("birth")) u.birth = r.s("birth").trim();
        if (r.p.containsKey("gender")) {
            if (!r.s("gender").matches("[MFU]")) throw fail(BAD_PARAM, "性别参数错误");
            u.gender = r.s("gender");
        }
        byte[] av = file(r, "avatar");
        if (av != null) u.avatar = save("avatar", u.id + "_" + System.currentTimeMillis() + ".jpg", av);
        return ok("data", uj(u));
    }

    Map<String, Object> send(Req r, User me) {
        User to;
        Regard parent = null;
        String ph = r.s("phone").trim();
        if (r.i("reply_to") > 0) {
            parent = regard(r.i("reply_to"));
            if (parent.receiver != me.id || parent.replyTo != 0) throw fail(PERM, "操作权限不足");
            if (regards.containsKey(parent.replyBy)) throw fail(DUP, "已经回复过该问候");
            to = users.get(parent.author);
        } else if (!ph.isEmpty()) {
            to = byPhone(phone(ph));
            if (to == null) to = invite(ph, r.s("name"), 0);
        } else {
            to = user(r.i("rid"));
        }
        if (to == me) throw fail(BAD_PARAM, "不能给自己发送问候");
        byte[] aud = file(r, "aud");
        if (r.s("info").trim().isEmpty() && aud == null) throw fail(BAD_PARAM, "问候内容不能为空");
        Regard g = new Regard();
        g.id = ++seq; g.author = me.id; g.receiver = to.id; g.created = now(); g.info = r.s("info");
        g.type = r.s("type").trim().isEmpty() ? "S" : r.s("type").trim();
        g.sent = r.s("sent_time").trim().isEmpty() ? g.created : Math.max(g.created, parse(r.s("sent_time")));
        if (aud != null) { g.aud = save("aud", "r" + g.id + "_" + rnd(6) + ".amr", aud); g.audLen = r.i("aud_len"); }
        if (parent != null) { g.replyTo = parent.id; parent.replyBy = g.id; }
        regards.put(g.id, g);
        String sms = to.loginCount > 0 ? "" : disp(me) + "给您发送了一条问候, 请下载应用后用本手机号(" + to.phone + ")登录收听, 首次登录请点击【忘记密码】设置密码.";
        return ok("data", gj(g, Long.MAX_VALUE), "sms_content", sms);
    }

    Map<String, Object> pull(Req r, User me) {
        Long cur = cursor(r);
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<Integer, List<Regard>> bySender = regards.values().stream().filter(g -> g.receiver == me.id && delivered(g))
                .collect(Collectors.groupingBy(g -> g.author, LinkedHashMap::new, Collectors.toList()));
        bySender.forEach((sid, l) -> {
            Regard last = l.stream().max(Comparator.comparingLong((Regard g) -> g.sent).thenComparingInt(g -> g.id)).get();
            User s = users.get(sid);
            rows.add(conv((int) l.stream().filter(g -> !g.read).count(), sid, "R", last.sent,
                    last.info.isEmpty() ? "[语音]" : last.info, s.avatar, disp(s)));
            l.forEach(g -> g.seen = true);
        });
        List<SysMsg> ms = sysmsgs.values().stream().filter(m -> m.receiver == me.id).collect(Collectors.toList());
        if (!ms.isEmpty()) {
            SysMsg last = ms.get(ms.size() - 1);
            rows.add(conv((int) ms.stream().filter(m -> !m.checked).count(), 0, "S", last.time, last.title, "", "系统消息"));
        }
        List<Object> out = page(rows, x -> true, x -> (Long) x.get("t"), cur, 10).stream().peek(x -> x.remove("t"))
                .collect(Collectors.toList());
        if (cur == null) {
            List<Tip> ts = tips.values().stream().filter(t -> t.creator == me.id && triggered(t) && !t.checked)
                    .sorted(Comparator.comparingLong(t -> t.spec - t.notice * 86400L)).collect(Collectors.toList());
            Tip last = ts.isEmpty() ? null : ts.get(ts.size() - 1);
            Map<String, Object> t = conv(ts.size(), 0, "T", last == null ? now() : last.spec - last.notice * 86400L,
                    last == null ? "" : last.title, "", "提醒");
            t.remove("t");
            out.add(0, t);
        }
        return ok("data", out);
    }
}
