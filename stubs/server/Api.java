// Part of the stand-in for the app's own server: its state, kept in memory, and one small method per path.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Api {

    static class Fail extends RuntimeException {
        final String status;

        Fail(String status) {
            super(status, null, false, false);
            this.status = status;
        }
    }

    interface Call {
        Object run(Session s, User u, JsonObject q);
    }

    static class Session {
        String xid, key, uid, phone, salt, captcha;
    }

    static class User {
        String uid, inviter, postDay;
        int state = 1, invited, coin, posts, notices;
        byte[] avatar;
        List<String> contacts = new ArrayList<>();
        Set<String> signDays = new TreeSet<>(), uploads = new LinkedHashSet<>();
        List<Notice> noticeList = new ArrayList<>();
        List<Advice> adviceList = new ArrayList<>();
        List<Ticket> tickets = new ArrayList<>();
        List<Record> records = new ArrayList<>();
        List<Baby> babies = new ArrayList<>();
    }

    static class Group {
        String gid, name;
        transient String owner;
        List<String> members = new ArrayList<>();
    }

    static class Post {
        String pid, sender, type, mime, content, place;
        long time;
        int coin;
        List<Photo> photos = new ArrayList<>();
        List<String> likers = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        transient Set<String> recipients = new LinkedHashSet<>();
        transient boolean committed;
    }

    static class Photo {
        String pid, note, label, place;
        long time;
        double latitude, longitude;
        int altitude;
        transient String owner;
        transient ByteArrayOutputStream raw = new ByteArrayOutputStream();
        transient volatile byte[] min, max;
    }

    static class Comment {
        String cid, pid, sender, recipient, content;
        long time;
    }

    static class Notice {
        String nid, sender, recipient, master, pid, post, thumbnail, comment;
        int type;
        long time;
    }

    static class Advice {
        String aid, content;
        long time;
    }

    static class Ticket {
        String tid, gid, uid, name, account, username;
        long time;
        transient String parent;
    }

    static class Record {
        String rid, name;
        int coin;
        long time;
    }

    static class Baby {
        String bid, name, birthday;
        int sex;
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private long counter = random.nextInt(1 << 20);
    private final JsonArray goods, publicors;
    private final Map<String, Call> paths = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final Map<String, Photo> photos = new HashMap<>();
    private final List<JsonObject> issues = new ArrayList<>();

    Api(JsonObject data) {
        goods = data.getAsJsonArray("goods");
        publicors = data.getAsJsonArray("publicors");
        paths.put("/user/sendCaptcha", this::sendCaptcha);
        paths.put("/user/validateCaptcha", this::validateCaptcha);
        paths.put("/user/getCoin", (s, u, q) -> Map.of("coin", u.coin));
        paths.put("/user/sign", this::sign);
        paths.put("/user/updateInviter", this::updateInviter);
        paths.put("/user/check", this::check);
        paths.put("/user/getContacts", (s, u, q) -> u.contacts);
        paths.put("/user/updateContacts", (s, u, q) -> set(u.contacts, new LinkedHashSet<>(strs(q, "contacts"))));
        paths.put("/user/addContact", (s, u, q) -> none(u.contacts.contains(str(q, "phone")) || u.contacts.add(str(q, "phone"))));
        paths.put("/user/removeContact", (s, u, q) -> none(u.contacts.remove(str(q, "phone"))));
        paths.put("/group/list", (s, u, q) -> groups.values().stream().filter(g -> g.owner.equals(u.uid)).toList());
        paths.put("/group/save", this::saveGroup);
        paths.put("/group/updateName", (s, u, q) -> none(group(u, q).name = str(q, "name")));
        paths.put("/group/updateMembers", (s, u, q) -> set(group(u, q).members, new LinkedHashSet<>(strs(q, "members"))));
        paths.put("/group/delete", (s, u, q) -> none(groups.remove(group(u, q).gid)));
        paths.put("/post/send", this::send);
        paths.put("/post/commit", this::commit);
        paths.put("/post/get", (s, u, q) -> visible(u, q));
        paths.put("/post/fetchLatest", (s, u, q) -> feed(u, q));
        paths.put("/post/fetchEarlier", (s, u, q) -> feed(u, q));
        paths.put("/post/cancel", this::cancel);
        paths.put("/post/like", this::like);
        paths.put("/post/unlike", (s, u, q) -> none(visible(u, q).likers.remove(u.uid)));
        paths.put("/post/getRecipients", (s, u, q) -> own(u, q).recipients);
        paths.put("/post/addRecipient", this::addRecipient);
        paths.put("/post/removeRecipient", (s, u, q) -> none(own(u, q).recipients.remove(str(q, "recipient"))));
        paths.put("/comment/send", this::comment);
        paths.put("/comment/cancel", this::uncomment);
        paths.put("/event/get", this::event);
        paths.put("/notice/fetchLatest", (s, u, q) -> {
            u.notices = 0;
            return page(u.noticeList, n -> n.nid, n -> true, null, null);
        });
        paths.put("/notice/fetchEarlier", (s, u, q) -> page(u.noticeList, n -> n.nid, n -> true, str(q, "nid"), null));
        paths.put("/notice/fetchLater", (s, u, q) -> page(u.noticeList, n -> n.nid, n -> true, null, str(q, "nid")));
        paths.put("/notice/clear", (s, u, q) -> set(u.noticeList, List.of()));
        paths.put("/advice/fetchLatest", (s, u, q) -> {
            u.notices = 0;
            return page(u.adviceList, a -> a.aid, a -> true, null, null);
        });
        paths.put("/advice/fetchEarlier", (s, u, q) -> page(u.adviceList, a -> a.aid, a -> true, str(q, "aid"), null));
        paths.put("/advice/fetchLater", (s, u, q) -> page(u.adviceList, a -> a.aid, a -> true, null, str(q, "aid")));
        paths.put("/advice/clear", (s, u, q) -> set(u.adviceList, List.of()));
        paths.put("/avatar/upload", this::uploadAvatar);
        paths.put("/avatar/get", this::avatar);
        paths.put("/publicor/list", (s, u, q) -> publicors);
        paths.put("/publicor/get", this::publicor);
        paths.put("/issue/save", this::issue);
        paths.put("/baby/list", (s, u, q) -> u.babies);
        paths.put("/baby/save", this::saveBaby);
        paths.put("/goods/list", (s, u, q) -> goods(g -> !g.has("parent")));
        paths.put("/goods/findChildren", (s, u, q) -> goods(g -> g.has("parent") && g.get("parent").getAsString().equals(str(q, "gid"))));
        paths.put("/goods/exchange", this::exchange);
        paths.put("/goods/draw", this::draw);
        paths.put("/ticket/list", (s, u, q) -> page(u.tickets, t -> t.tid, t -> t.gid.equals(str(q, "gid")) || str(q, "gid").equals(t.parent), str(q, "tid"), null));
        paths.put("/record/list", (s, u, q) -> page(u.records, r -> r.rid, r -> true, str(q, "rid"), null));
        paths.put("/record/getDays", this::days);
    }

    /** Runs the path's method; the reply is its JSON, or null for Void. A Fail carries another X-Status. */
    synchronized String call(String path, Session s, JsonObject q) {
        Call call = paths.get(path);
        if (call == null)
            throw new Fail("404");
        User u = s.uid == null ? null : users.get(s.uid);
        if (u == null && !path.equals("/user/sendCaptcha") && !path.equals("/user/validateCaptcha"))
            throw new Fail("402");
        Object reply = call.run(s, u, q);
        return reply == null ? null : gson.toJson(reply);
    }

    synchronized Session session(String xid) {
        Session s = xid == null ? null : sessions.get(xid);
        if (s == null)
            throw new Fail("402");
        return s;
    }

    /** A new pre-login session; its xid and key as JSON. */
    synchronized String getKey() {
        Session s = newSession(null);
        return gson.toJson(Map.of("xid", s.xid, "key", s.key));
    }

    synchronized Photo pendingPhoto(String xid, String pid) {
        Session s = sessions.get(xid);
        Photo p = photos.get(pid);
        return s == null || p == null || !p.owner.equals(s.uid) ? null : p;
    }

    synchronized byte[] image(String pid, boolean min) {
        Photo p = photos.get(pid);
        return p == null ? null : min ? p.min : p.max;
    }

    private Session newSession(String uid) {
        Session s = new Session();
        s.xid = hex(12);
        s.key = hex(16);
        s.uid = uid;
        sessions.put(s.xid, s);
        return s;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** 24 hex chars: seconds then a counter, so ids sort in creation order and start below 7fffffff. */
    private String id() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter);
    }

    static String str(JsonObject q, String key) {
        JsonElement e = q.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double num(JsonObject q, String key) {
        String v = str(q, key);
        return v == null || v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    static List<String> strs(JsonObject q, String key) {
        List<String> list = new ArrayList<>();
        if (q.get(key) instanceof JsonArray array)
            for (JsonElement e : array)
                list.add(e.getAsString());
        return list;
    }

    /** A Void reply, after the change its argument made. */
    private static Object none(Object changed) {
        return null;
    }

    private static <T> Object set(Collection<T> target, Collection<T> items) {
        target.clear();
        target.addAll(items);
        return null;
    }

    /** Newest first, at most 10 older than before, or all newer than after. */
    private static <T> List<T> page(Collection<T> items, Function<T, String> id, Predicate<T> keep, String before, String after) {
        List<T> list = new ArrayList<>(items);
        Collections.reverse(list);
        list.removeIf(t -> !keep.test(t) || before != null && id.apply(t).compareTo(before) >= 0 || after != null && id.apply(t).compareTo(after) <= 0);
        return after != null || list.size() <= 10 ? list : new ArrayList<>(list.subList(0, 10));
    }

    private Object sendCaptcha(Session s, User u, JsonObject q) {
        s.phone = str(q, "uid");
        s.salt = hex(8);
        s.captcha = String.format("%04d", random.nextInt(10000));
        System.out.println("captcha " + s.phone + " " + s.captcha);
        return Map.of("salt", s.salt);
    }

    private Object validateCaptcha(Session s, User u, JsonObject q) {
        if (s.captcha == null || !s.captcha.equals(str(q, "captcha")) || !s.salt.equals(str(q, "salt")))
            throw new Fail("0");
        sessions.remove(s.xid);
        u = users.computeIfAbsent(s.phone, phone -> new User());
        u.uid = s.phone;
        Session n = newSession(u.uid);
        return Map.of("xid", n.xid, "key", n.key, "uid", u.uid, "state", u.state, "invited", u.invited);
    }

    private void earn(User u, int coin, String name) {
        u.coin += coin;
        Record r = new Record();
        r.rid = id();
        r.name = name;
        r.coin = coin;
        r.time = System.currentTimeMillis();
        u.records.add(r);
    }

    private void advise(User u, String content) {
        Advice a = new Advice();
        a.aid = id();
        a.content = content;
        a.time = System.currentTimeMillis();
        u.adviceList.add(a);
        u.notices++;
    }

    private Object sign(Session s, User u, JsonObject q) {
        if (!u.signDays.add(LocalDate.now().toString()))
            return Map.of("coin", 0);
        JsonObject g = goodsByKey("sign");
        earn(u, g.get("price").getAsInt(), g.get("name").getAsString());
        return Map.of("coin", g.get("price").getAsInt());
    }

    private Object updateInviter(Session s, User u, JsonObject q) {
        User inviter = users.get(str(q, "inviter"));
        if (inviter == null || inviter == u || u.inviter != null)
            return Map.of("invited", 0);
        u.inviter = inviter.uid;
        u.invited = 1;
        JsonObject g = goodsByKey("invite");
        earn(inviter, g.get("price").getAsInt(), g.get("name").getAsString());
        advise(inviter, u.uid + " 设置您为邀请人，您获得" + g.get("price").getAsInt() + "金币");
        return Map.of("invited", 1);
    }

    private Object check(Session s, User u, JsonObject q) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String phone : strs(q, "phones"))
            list.add(Map.of("phone", phone, "state", users.containsKey(phone) ? users.get(phone).state : 0));
        return list;
    }

    private Group group(User u, JsonObject q) {
        Group g = groups.get(str(q, "gid"));
        if (g == null || !g.owner.equals(u.uid))
            throw new Fail("0");
        return g;
    }

    private Object saveGroup(Session s, User u, JsonObject q) {
        Group g = new Group();
        g.gid = id();
        g.name = str(q, "name");
        g.owner = u.uid;
        groups.put(g.gid, g);
        return Map.of("gid", g.gid);
    }

    private static boolean canSee(Post p, String uid) {
        return p.sender.equals(uid) || p.committed && p.recipients.contains(uid);
    }

    private Post visible(User u, JsonObject q) {
        Post p = posts.get(str(q, "pid"));
        if (p == null || !canSee(p, u.uid))
            throw new Fail("0");
        return p;
    }

    private Post own(User u, JsonObject q) {
        Post p = posts.get(str(q, "pid"));
        if (p == null || !p.sender.equals(u.uid))
            throw new Fail("0");
        return p;
    }

    private Object send(Session s, User u, JsonObject q) {
        Post p = new Post();
        p.pid = id();
        p.sender = u.uid;
        p.type = str(q, "type");
        p.mime = str(q, "mime");
        p.content = str(q, "content");
        p.place = str(q, "place");
        p.time = System.currentTimeMillis();
        p.recipients.addAll(strs(q, "recipients"));
        if (q.get("photos") instanceof JsonArray array)
            for (JsonElement e : array) {
                JsonObject o = e.getAsJsonObject();
                Photo ph = new Photo();
                ph.pid = id();
                ph.owner = u.uid;
                ph.note = str(o, "note");
                ph.label = str(o, "label");
                ph.place = str(o, "place");
                ph.time = (long) num(o, "time");
                ph.latitude = num(o, "latitude");
                ph.longitude = o.has("longitude") ? num(o, "longitude") : num(o, "logitude");
                ph.altitude = (int) num(o, "altitude");
                p.photos.add(ph);
                photos.put(ph.pid, ph);
            }
        JsonObject g = goodsByKey("post");
        String today = LocalDate.now().toString();
        if (p.type != null && g.get("types").getAsString().contains(p.type) && !today.equals(u.postDay)) {
            u.postDay = today;
            p.coin = g.get("price").getAsInt();
            earn(u, p.coin, g.get("name").getAsString());
        }
        posts.put(p.pid, p);
        return p;
    }

    private Object commit(Session s, User u, JsonObject q) {
        Post p = own(u, q);
        if (!p.committed) {
            p.committed = true;
            for (String r : p.recipients)
                if (users.containsKey(r) && !r.equals(u.uid))
                    users.get(r).posts++;
        }
        return null;
    }

    private Object feed(User u, JsonObject q) {
        String uid = str(q, "uid"), before = str(q, "pid");
        if (uid == null && before == null)
            u.posts = 0;
        return page(posts.values(), p -> p.pid, p -> canSee(p, u.uid) && (uid == null || p.sender.equals(uid)), before, null);
    }

    private Object cancel(Session s, User u, JsonObject q) {
        Post p = own(u, q);
        posts.remove(p.pid);
        for (Photo ph : p.photos)
            photos.remove(ph.pid);
        return null;
    }

    private void notice(int type, User from, String to, Post p, String recipient, String comment) {
        User t = users.get(to);
        if (t == null || t == from)
            return;
        Notice n = new Notice();
        n.nid = id();
        n.type = type;
        n.sender = from.uid;
        n.recipient = recipient;
        n.master = p.sender;
        n.pid = p.pid;
        n.post = p.content;
        n.thumbnail = p.photos.isEmpty() ? null : p.photos.get(0).pid;
        n.comment = comment;
        n.time = System.currentTimeMillis();
        t.noticeList.add(n);
        t.notices++;
    }

    private Object like(Session s, User u, JsonObject q) {
        Post p = visible(u, q);
        if (!p.likers.contains(u.uid)) {
            p.likers.add(u.uid);
            notice(1, u, p.sender, p, null, null);
        }
        return null;
    }

    private Object addRecipient(Session s, User u, JsonObject q) {
        Post p = own(u, q);
        String r = str(q, "recipient");
        if (p.recipients.add(r) && p.committed && users.containsKey(r))
            users.get(r).posts++;
        return null;
    }

    private Object comment(Session s, User u, JsonObject q) {
        Post p = visible(u, q);
        Comment c = new Comment();
        c.cid = id();
        c.pid = p.pid;
        c.sender = u.uid;
        c.recipient = str(q, "recipient");
        c.content = str(q, "content");
        c.time = System.currentTimeMillis();
        p.comments.add(c);
        notice(0, u, p.sender, p, c.recipient, c.content);
        if (c.recipient != null && !c.recipient.equals(p.sender))
            notice(0, u, c.recipient, p, c.recipient, c.content);
        return c;
    }

    private Object uncomment(Session s, User u, JsonObject q) {
        for (Post p : posts.values())
            if (p.comments.removeIf(c -> c.cid.equals(str(q, "cid")) && c.sender.equals(u.uid)))
                return null;
        throw new Fail("0");
    }

    private Object event(Session s, User u, JsonObject q) {
        Map<String, Object> e = Map.of("post", u.posts, "notice", u.notices, "uploads", new ArrayList<>(u.uploads));
        u.uploads.clear();
        return e;
    }

    private Object uploadAvatar(Session s, User u, JsonObject q) {
        u.avatar = Base64.getUrlDecoder().decode(str(q, "file").replaceAll("\\s", ""));
        u.state = 2;
        for (User o : users.values())
            if (o.contacts.contains(u.uid))
                o.uploads.add(u.uid);
        return null;
    }

    private Object avatar(Session s, User u, JsonObject q) {
        User o = users.get(str(q, "uid"));
        if (o == null || o.avatar == null)
            throw new Fail("0");
        return Map.of("file", Base64.getUrlEncoder().encodeToString(o.avatar));
    }

    private Object publicor(Session s, User u, JsonObject q) {
        for (JsonElement e : publicors)
            if (e.getAsJsonObject().get("id").getAsString().equals(str(q, "pid")))
                return Map.of("name", e.getAsJsonObject().get("name").getAsString(), "type", e.getAsJsonObject().get("type").getAsInt());
        throw new Fail("0");
    }

    private Object issue(Session s, User u, JsonObject q) {
        q.addProperty("uid", u.uid);
        q.addProperty("time", System.currentTimeMillis());
        issues.add(q);
        return null;
    }

    private Object saveBaby(Session s, User u, JsonObject q) {
        String bid = str(q, "bid");
        Baby b = u.babies.stream().filter(x -> x.bid.equals(bid)).findFirst().orElse(null);
        if (b == null) {
            if (bid != null && !bid.isEmpty())
                throw new Fail("0");
            b = new Baby();
            b.bid = id();
            u.babies.add(b);
        }
        b.name = str(q, "name");
        b.birthday = str(q, "birthday");
        b.sex = (int) num(q, "sex");
        return b;
    }

    private JsonObject goodsByKey(String key) {
        for (JsonElement e : goods)
            if (e.getAsJsonObject().get("key").getAsString().equals(key))
                return e.getAsJsonObject();
        return null;
    }

    private List<Map<String, Object>> goods(Predicate<JsonObject> keep) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonElement e : goods) {
            JsonObject g = e.getAsJsonObject();
            if (keep.test(g))
                list.add(Map.of("gid", g.get("gid").getAsString(), "name", g.get("name").getAsString(), "key", g.get("key").getAsString(),
                        "category", g.get("category").getAsInt(), "price", g.get("price").getAsInt()));
        }
        return list;
    }

    private static boolean offline(JsonObject g) {
        return g == null || g.has("offline") && g.get("offline").getAsBoolean();
    }

    private Ticket ticket(User u, JsonObject g, String account, String username) {
        Ticket t = new Ticket();
        t.tid = id();
        t.gid = g.get("gid").getAsString();
        t.parent = g.has("parent") ? g.get("parent").getAsString() : null;
        t.uid = u.uid;
        t.name = g.get("name").getAsString();
        t.account = account;
        t.username = username;
        t.time = System.currentTimeMillis();
        u.tickets.add(t);
        return t;
    }

    private Object exchange(Session s, User u, JsonObject q) {
        JsonObject g = null;
        for (JsonElement e : goods)
            if (e.getAsJsonObject().get("gid").getAsString().equals(str(q, "gid")))
                g = e.getAsJsonObject();
        if (offline(g))
            throw new Fail("3");
        int price = g.get("price").getAsInt();
        if (u.coin < price)
            throw new Fail("2");
        String account = str(q, "account");
        if (account == null || account.isEmpty())
            throw new Fail("0");
        earn(u, -price, g.get("name").getAsString());
        ticket(u, g, account, str(q, "username"));
        advise(u, "您已用" + price + "金币兑换" + g.get("name").getAsString() + "，账号" + account);
        return null;
    }

    private Object draw(Session s, User u, JsonObject q) {
        JsonObject g = goodsByKey("phone");
        if (offline(g))
            throw new Fail("4");
        int price = g.get("price").getAsInt();
        if (u.coin < price)
            throw new Fail("3");
        earn(u, -price, g.get("name").getAsString());
        if (random.nextDouble() >= g.get("chance").getAsDouble())
            throw new Fail("2");
        ticket(u, g, u.uid, null);
        advise(u, "恭喜您在" + g.get("name").getAsString() + "中中奖");
        return null;
    }

    /** Accepts "2015-06", "2015-6" or "2015年6月". */
    private Object days(Session s, User u, JsonObject q) {
        Matcher m = Pattern.compile("(\\d{4})\\D+(\\d{1,2})").matcher(str(q, "date"));
        List<Integer> days = new ArrayList<>();
        if (m.find()) {
            String month = String.format("%s-%02d-", m.group(1), Integer.parseInt(m.group(2)));
            for (String day : u.signDays)
                if (day.startsWith(month))
                    days.add(Integer.parseInt(day.substring(8)));
        }
        return days;
    }
}
