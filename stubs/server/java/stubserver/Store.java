// Stand-in replacement backend for tests and local runs (not the real service).
// Store: the in-memory state, seeded from seed.json, and the views and rules computed from it.
package stubserver;

import static stubserver.J.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

final class Store {
    static final Set<String> BID = Set.of("bid_auction", "bid_offer", "bid_best_price");
    static final Set<String> PAID = Set.of("wait_delivery", "shipping", "finished");
    static final Set<String> TEAMISH = Set.of("teamup", "luckybox");
    static final Map<String, String> TYPE_TEXT = Map.of("teamup", "拼团", "luckybox", "瞬购", "auction", "降价拍",
            "evaluation", "评级", "related", "师徒", "bid_auction", "竞拍", "bid_offer", "议价", "bid_best_price", "最优价");
    static final Map<String, String> STATUS_TEXT = Map.of("comming_soon", "即将开始", "onsale", "进行中",
            "sellout", "已售罄", "finished", "已结束", "fail", "已流拍");
    static final Map<String, String> ORDER_TEXT = Map.of("unpaid", "待支付", "wait_delivery", "待发货",
            "shipping", "待收货", "finished", "已完成", "cancelled", "已取消");
    static final Map<String, String> PAY_TEXT = Map.of("app-wechat", "W 支付", "app-alipay", "A 支付");
    static final long MIN = 60_000L;
    private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("MM月dd日 HH:mm").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneId.systemDefault());

    final String base;
    final long t0 = System.currentTimeMillis();
    final JsonObject seed;
    final Map<String, JsonObject> products = new LinkedHashMap<>(), users = new LinkedHashMap<>(), addresses = new LinkedHashMap<>(),
            orders = new LinkedHashMap<>(), merchants = new HashMap<>(), lives = new LinkedHashMap<>(), checklists = new HashMap<>();
    final List<JsonObject> bids = new ArrayList<>(), messages = new ArrayList<>(), notices = new ArrayList<>(),
            feedback = new ArrayList<>(), cards = new ArrayList<>();
    final Map<String, Set<String>> collections = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>(), codes = new HashMap<>(), lastCodes = new HashMap<>(),
            socialUsers = new HashMap<>(), carrier = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Random rnd = new Random();
    private int seq = 1000;

    Store(String base) {
        this.base = base;
        seed = JsonParser.parseString(new String(resource("seed.json"), StandardCharsets.UTF_8).replace("{base}", base)).getAsJsonObject();
        for (JsonElement e : arr(seed, "merchants")) merchants.put(s(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : arr(seed, "lives")) keep(lives, times(e));
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("checklists").entrySet())
            checklists.put(e.getKey(), expandChecklist(e.getValue().getAsJsonObject()));
        for (JsonElement e : arr(seed, "products")) {
            JsonObject p = times(e);
            keep(products, p);
            for (int k = 1; k <= i(p, "copies", 0); k++) keep(products, copy(p, k));
        }
        int n = 0;
        for (JsonObject p : products.values()) p.addProperty("number", String.format("GR%05d", 10001 + n++));
        for (JsonElement e : arr(seed, "users")) {
            JsonObject u = times(e);
            u.addProperty("avatar", url(s(u, "avatar")));
            keep(users, u);
        }
        for (JsonElement e : arr(seed, "addresses")) keep(addresses, e.getAsJsonObject());
        for (JsonElement e : arr(seed, "bids")) bids.add(times(e));
        for (JsonElement e : arr(seed, "orders")) {
            JsonObject s = times(e), p = products.get(s(s, "product"));
            JsonObject o = newOrder(s(s, "user"), p, i(s, "qty", 1), addresses.get(s(s, "address")), s(s, "method"), null, null);
            orders.remove(s(o, "id"));
            for (String k : new String[] {"id", "status", "created", "paid", "express"}) if (s.has(k)) o.add(k, s.get(k));
            o.addProperty("expire", l(o, "created") + 30 * MIN);
            o.addProperty("trade_no", tradeNo(l(o, "created"), s(o, "id")));
            keep(orders, o);
        }
        for (JsonElement e : arr(seed, "messages")) messages.add(times(e));
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("collections").entrySet()) {
            Set<String> set = new LinkedHashSet<>();
            e.getValue().getAsJsonArray().forEach(x -> set.add(x.getAsString()));
            collections.put(e.getKey(), set);
        }
        seed.getAsJsonObject("carrier_tokens").entrySet().forEach(e -> carrier.put(e.getKey(), e.getValue().getAsString()));
        JsonObject ext = seed.getAsJsonObject("external_cards");
        for (JsonElement e : arr(ext, "templates")) {
            JsonObject t = times(e);
            for (int k = 0; k <= i(ext, "copies", 0); k++) {
                JsonObject c = t.deepCopy();
                c.addProperty("id", "x" + (cards.size() + 1));
                if (k > 0) {
                    c.addProperty("name", s(t, "name") + " · 第" + (k + 1) + "笔");
                    c.addProperty("final", dec(t, "final").multiply(BigDecimal.valueOf(100 - 9L * k)).divide(BigDecimal.valueOf(100)));
                    c.addProperty("deal", l(t, "deal") - k * 1440 * MIN);
                    c.addProperty("bids", i(t, "bids", 0) / (k + 1));
                }
                cards.add(c);
            }
        }
        settle();
    }

    static byte[] resource(String name) {
        try (InputStream in = Store.class.getResourceAsStream("/stubserver/" + name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void keep(Map<String, JsonObject> map, JsonObject o) {
        map.put(s(o, "id"), o);
    }

    /** Seed times are minutes from now; they become epoch milliseconds. */
    private JsonObject times(JsonElement e) {
        JsonObject o = e.getAsJsonObject().deepCopy();
        for (String k : new String[] {"start", "end", "created", "paid", "at", "deal"})
            if (o.has(k) && !o.get(k).isJsonNull()) o.addProperty(k, t0 + (long) (o.get(k).getAsDouble() * MIN));
        JsonObject ex = obj(o, "express");
        if (ex != null) for (JsonElement t : arr(ex, "traces")) {
            JsonArray a = t.getAsJsonArray();
            a.set(1, el(t0 + a.get(1).getAsLong() * MIN));
        }
        return o;
    }

    /** Repeats a seed product with varied number, price, stock, sport, cover and times. */
    private JsonObject copy(JsonObject p, int k) {
        JsonObject c = p.deepCopy();
        c.remove("copies");
        c.addProperty("id", s(p, "id") + "-" + k);
        c.addProperty("name", s(p, "name") + "（第" + (k + 1) + "团）");
        c.addProperty("price", dec(p, "price").add(BigDecimal.valueOf(k % 4 * 10L)));
        int stock = i(p, "stock", 1);
        c.addProperty("sold", k % 9 == 8 ? stock : (i(p, "sold", 0) + k * 5) % stock);
        JsonArray sports = arr(seed, "sports"), covers = arr(seed, "covers");
        c.addProperty("sport", s(sports.get(k % sports.size()).getAsJsonObject(), "value"));
        c.addProperty("cover", covers.get(k % covers.size()).getAsString());
        if (k % 7 == 6) c.addProperty("start", t0 + k * 30 * MIN);
        Long end = l(p, "end");
        if (end != null) c.addProperty("end", k % 10 == 9 ? t0 - 60 * MIN : end + k * 180 * MIN);
        return c;
    }

    private JsonObject expandChecklist(JsonObject cl) {
        JsonArray rows = new JsonArray();
        JsonArray sets = arr(cl, "sets");
        for (int si = 0; si < sets.size(); si++) {
            JsonArray set = sets.get(si).getAsJsonArray();
            for (JsonElement r : arr(cl, "rows")) {
                JsonArray a = r.getAsJsonArray();
                String[] v = new String[4];
                for (int x = 0; x < 4; x++) v[x] = a.get(x).isJsonNull() ? null : a.get(x).getAsString();
                int n = rows.size() + 1;
                rows.add(o("id", "c" + n, "team_cn", v[0], "team", v[1], "player_cn", v[2], "player", v[3], "seq", String.valueOf(n),
                        "card_set", set.get(0).getAsString(), "car_set_number", set.get(1).getAsString(),
                        "title", v[2] + " " + set.get(0).getAsString(), "is_win", si > 0));
            }
        }
        return o("columns", cl.get("columns"), "columns_text", cl.get("columns_text"), "rows", rows);
    }

    // ---- small helpers ----

    long now() {
        return System.currentTimeMillis();
    }

    String nextId(String prefix) {
        return prefix + (++seq);
    }

    static String date(Long ms) {
        return ms == null ? null : FULL.format(Instant.ofEpochMilli(ms));
    }

    static String shortDate(Long ms) {
        return ms == null ? null : SHORT.format(Instant.ofEpochMilli(ms));
    }

    String ago(long ms) {
        long m = (now() - ms) / MIN;
        if (m < 1) return "刚刚";
        if (m < 60) return m + "分钟前";
        if (m < 1440) return (m / 60) + "小时前";
        return shortDate(ms);
    }

    String url(String img) {
        return img == null || img.startsWith("http") ? img : base + "img/" + img + ".png";
    }

    JsonObject img(String name) {
        if (name == null) return null;
        String u = url(name);
        return o("file", u, "thumb_square", u, "thumb_s", u, "thumb_m", u, "thumb_l", u, "thumb_o", u);
    }

    static String mask(String name) {
        return name == null || name.isEmpty() ? "匿名" : name.charAt(0) + "**";
    }

    static String mobile(String raw) {
        return raw == null ? "" : raw.replaceAll("[\\s-]", "");
    }

    static JsonObject btn(boolean status, boolean disabled, String text) {
        return o("disabled", disabled, "status", status, "text", text, "data", null);
    }

    // ---- users ----

    JsonObject userByMobile(String mobile) {
        return users.values().stream().filter(u -> mobile.equals(s(u, "mobile"))).findFirst().orElse(null);
    }

    JsonObject createUser(String mobile, String name) {
        JsonObject u = o("id", nextId("u"), "mobile", mobile, "name", name, "avatar", url("avatar"), "created", now());
        keep(users, u);
        return u;
    }

    /** Signs the user of this mobile in, creating the user on first sign-in. */
    JsonObject login(String mobile) {
        JsonObject u = userByMobile(mobile);
        boolean isNew = u == null;
        if (isNew) u = createUser(mobile, "卡友" + mobile.substring(Math.max(0, mobile.length() - 4)));
        return session(u, isNew);
    }

    JsonObject session(JsonObject u, boolean isNew) {
        String token = "tk" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, s(u, "id"));
        return o("token", token, "user", user(s(u, "id")), "is_new", isNew);
    }

    JsonObject user(String uid) {
        JsonObject u = users.get(uid);
        String g = s(u, "gender");
        long unread = messages.stream().filter(m -> uid.equals(s(m, "user")) && !m.get("read").getAsBoolean()).count();
        return o("id", uid, "name", s(u, "name"), "avatar", s(u, "avatar"), "mobile", s(u, "mobile"), "intro", s(u, "intro"),
                "birthday", s(u, "birthday"), "gender", g, "gender_text", "male".equals(g) ? "男" : "female".equals(g) ? "女" : "保密",
                "following_count", 0, "follower_count", 0, "content_count", 0, "created_at", date(l(u, "created")),
                "is_followed", false, "view_count", 0, "groups", new JsonArray(), "unread_count", unread);
    }

    JsonObject defaultAddress(String uid) {
        return addresses.values().stream().filter(a -> uid.equals(s(a, "user")))
                .max(Comparator.comparingInt(a -> i(a, "is_default", 0))).orElse(null);
    }

    static JsonObject address(JsonObject a) {
        if (a == null) return null;
        return o("id", s(a, "id"), "contact", s(a, "contact"), "mobile", s(a, "mobile"), "province", s(a, "province"),
                "city", s(a, "city"), "district", s(a, "district"), "detail", s(a, "detail"), "is_default", i(a, "is_default", 0));
    }

    void message(String uid, String type, String title, String content, String link) {
        messages.add(o("id", nextId("msg"), "user", uid, "type", type, "title", title, "content", content, "link", link,
                "read", false, "at", now()));
    }

    // ---- products ----

    boolean isBid(JsonObject p) {
        return BID.contains(s(p, "type"));
    }

    List<JsonObject> ordersOf(JsonObject p) {
        String id = s(p, "id");
        return orders.values().stream().filter(o -> id.equals(s(o, "product")))
                .sorted(Comparator.comparingLong((JsonObject o) -> l(o, "created")).reversed()).collect(Collectors.toList());
    }

    int available(JsonObject p) {
        int used = i(p, "sold", 0) + ordersOf(p).stream().filter(o -> !"cancelled".equals(s(o, "status"))).mapToInt(o -> i(o, "qty", 1)).sum();
        return Math.max(0, i(p, "stock", 1) - used);
    }

    /** Bids on a product, highest first (earlier wins a tie). */
    List<JsonObject> bidsOf(String pid) {
        return bids.stream().filter(b -> pid.equals(s(b, "product")))
                .sorted(Comparator.comparing((JsonObject b) -> dec(b, "price")).reversed().thenComparingLong(b -> l(b, "at")))
                .collect(Collectors.toList());
    }

    String status(JsonObject p) {
        Long start = l(p, "start"), end = l(p, "end");
        if (start != null && now() < start) return "comming_soon";
        boolean ended = end != null && now() >= end;
        int avail = available(p);
        if (isBid(p)) return ended || avail == 0 ? (avail == 0 || !bidsOf(s(p, "id")).isEmpty() ? "sellout" : "fail") : "onsale";
        if (avail == 0) return "sellout";
        return ended ? "finished" : "onsale";
    }

    List<BigDecimal> ladder(JsonObject p) {
        List<BigDecimal> steps = new ArrayList<>();
        BigDecimal min = dec(p, "min"), step = dec(p, "step");
        for (BigDecimal v = dec(p, "max"); v.compareTo(min) > 0; v = v.subtract(step)) steps.add(v);
        steps.add(min);
        return steps;
    }

    int ladderIndex(JsonObject p, int size) {
        Long start = l(p, "start");
        long elapsed = now() - (start == null ? t0 : start);
        return (int) Math.max(0, Math.min(size - 1, elapsed / (i(p, "cycle", 10) * MIN)));
    }

    /** The price a product shows now: the ladder step for a falling-price auction, the top bid for a bid. */
    BigDecimal price(JsonObject p) {
        if ("auction".equals(s(p, "type"))) {
            List<BigDecimal> l = ladder(p);
            return l.get(ladderIndex(p, l.size()));
        }
        if (isBid(p)) {
            List<JsonObject> b = bidsOf(s(p, "id"));
            return b.isEmpty() ? dec(p, "origin") : dec(b.get(0), "price");
        }
        return dec(p, "price");
    }

    BigDecimal origin(JsonObject p) {
        BigDecimal o = dec(p, "origin");
        return o != null ? o : "auction".equals(s(p, "type")) ? dec(p, "max") : dec(p, "price");
    }

    /** The price a buyer pays per piece before quantity discounts. */
    BigDecimal listPrice(JsonObject p) {
        return isBid(p) ? dec(p, "buy_now") : price(p);
    }

    List<JsonObject> rules(JsonObject p) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray d = arr(p, "discount");
        for (int k = 0; k < d.size(); k++) {
            JsonArray r = d.get(k).getAsJsonArray();
            out.add(o("id", s(p, "id") + "-r" + (k + 1), "min_quantity", r.get(0).getAsInt(), "price", money(r.get(1).getAsBigDecimal()),
                    "rule_text", "满" + r.get(0).getAsInt() + "件 每件¥" + money(r.get(1).getAsBigDecimal())));
        }
        return out;
    }

    /** The discount rule that applies to this quantity: the one with the largest minimum not above it. */
    JsonObject rule(JsonObject p, int qty) {
        return rules(p).stream().filter(r -> i(r, "min_quantity", 0) <= qty).max(Comparator.comparingInt(r -> i(r, "min_quantity", 0))).orElse(null);
    }

    /** Min price for the next bid: above the top bid (open auction) or above the user's own last offer (sealed offers). */
    BigDecimal minBid(JsonObject p, String uid) {
        List<JsonObject> all = bidsOf(s(p, "id"));
        if (!"bid_auction".equals(s(p, "type"))) all = all.stream().filter(b -> s(b, "user").equals(uid)).collect(Collectors.toList());
        return all.isEmpty() ? dec(p, "origin") : dec(all.get(0), "price").add(dec(p, "step"));
    }

    int chancesLeft(JsonObject p, String uid) {
        if ("bid_auction".equals(s(p, "type"))) return 99;
        long used = bids.stream().filter(b -> s(p, "id").equals(s(b, "product")) && s(b, "user").equals(uid)).count();
        return (int) Math.max(0, i(p, "chances", 3) - used);
    }

    boolean hasReport(JsonObject p, String status) {
        return TEAMISH.contains(s(p, "type")) && p.has("checklist") && ("sellout".equals(status) || "finished".equals(status));
    }

    JsonObject merchant(String id) {
        JsonObject m = merchants.get(id);
        if (m == null) return null;
        long sold = orders.values().stream().filter(o -> PAID.contains(s(o, "status")) && id.equals(s(products.get(s(o, "product")), "merchant"))).count();
        return o("id", id, "name", s(m, "name"), "logo", img(s(m, "logo")), "history_buy_count", i(m, "count", 0) + sold,
                "level", o("id", s(m, "level"), "level", i(m, "rank", 0), "name", s(m, "level_name"), "slug", s(m, "level")));
    }

    String liveStatus(JsonObject l) {
        return now() < l(l, "start") ? "pending" : now() < l(l, "end") ? "live" : "finished";
    }

    JsonObject live(String id) {
        JsonObject l = lives.get(id);
        if (l == null) return null;
        String st = liveStatus(l), pic = url(s(l, "img"));
        long start = l(l, "start"), end = l(l, "end");
        return o("id", id, "roomid", s(l, "room"), "name", s(l, "name"), "duration", (end - start) / MIN + "分钟", "live_status", st,
                "live_status_text", Map.of("pending", "直播预告", "live", "正在直播", "finished", "直播回放").get(st),
                "cover", pic, "share_image", pic, "feeds_image", pic, "anchor_name", s(l, "anchor"), "start_at", date(start),
                "end_at", date(end), "merchant", merchant(s(l, "merchant")), "time_text", shortDate(start) + " 开播");
    }

    private static List<JsonObject> pairs(JsonObject p, String key, String a, String b) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(p, key)) out.add(o(a, e.getAsJsonArray().get(0).getAsString(), b, e.getAsJsonArray().get(1).getAsString()));
        return out;
    }

    /** The product as the app reads it, for lists and detail alike; uid (may be null) personalises it. */
    JsonObject product(JsonObject p, String uid) {
        String id = s(p, "id"), type = s(p, "type"), st = status(p);
        int stock = i(p, "stock", 1), avail = available(p);
        Long start = l(p, "start"), end = l(p, "end");
        List<JsonObject> paid = ordersOf(p).stream().filter(o -> PAID.contains(s(o, "status"))).collect(Collectors.toList());
        int bought = i(p, "sold", 0) + paid.stream().mapToInt(o -> i(o, "qty", 1)).sum();
        List<JsonObject> logs = paid.stream().limit(10).map(o -> {
            JsonObject u = users.get(s(o, "user"));
            return o("number", s(o, "trade_no"), "date_time", date(l(o, "created")), "nums", i(o, "qty", 1), "avatar", s(u, "avatar"),
                    "user_name", mask(s(u, "name")), "product_info", "购买了 " + i(o, "qty", 1) + " 份");
        }).collect(Collectors.toList());
        String stockText = "teamup".equals(type) ? "已拼 " + (stock - avail) + "/" + stock : "剩余 " + avail + " 件";
        List<JsonObject> images = new ArrayList<>();
        for (JsonElement e : arr(p, "images")) images.add(img(e.getAsString()));
        List<JsonObject> tags = new ArrayList<>();
        for (JsonElement e : arr(p, "tags")) tags.add(o("name", e.getAsJsonArray().get(0).getAsString(), "color", e.getAsJsonArray().get(1).getAsString()));
        boolean onsale = "onsale".equals(st);
        JsonObject buy = isBid(p) ? btn(p.has("buy_now") && onsale, false, p.has("buy_now") ? "一口价 ¥" + money(dec(p, "buy_now")) : null)
                : btn(true, !onsale, onsale ? ("auction".equals(type) ? "立即抢购" : "立即购买") : STATUS_TEXT.get(st));
        JsonObject buttons = o("buy", buy, "report", btn(hasReport(p, st), false, "查看开卡报告"),
                "bargainin", btn(isBid(p) && (onsale || "comming_soon".equals(st)), !onsale, "bid_auction".equals(type) ? "我要出价" : "我要议价"));
        String succ = "teamup".equals(type) && avail == 0 ? date(paid.isEmpty() ? (start == null ? t0 : start) : l(paid.get(0), "created")) : null;
        JsonObject v = o("id", id, "product_type", type, "product_type_text", TYPE_TEXT.get(type), "product_title", s(p, "name"),
                "title", s(p, "sub"), "price", money(price(p)), "origin_price", money(origin(p)), "cover_image", img(s(p, "cover")),
                "total_stock", stock, "available_stock", avail, "stock_text", stockText, "number", s(p, "number"), "spec_type", "single",
                "available_at", date(start), "end_at", date(end), "available_at_text", start == null ? null : shortDate(start) + " 开始",
                "end_at_text", end == null ? null : shortDate(end) + (now() >= end ? " 已结束" : " 结束"), "buy_count", bought,
                "buy_logs", logs, "detail", s(p, "detail"), "is_time_limit", onsale && end != null && (isBid(p) || "teamup".equals(type)),
                "top_images", images, "detail_images", images, "min_quantity", 1, "max_quantity", Math.min(i(p, "max_q", 10), avail),
                "wechat_buttons", buttons, "merchant", merchant(s(p, "merchant")), "buy_button_text", s(buy, "text"), "live", live(s(p, "live")),
                "warning_text", s(p, "warning"), "is_backlist", false, "tags", tags,
                "video", p.has("video") ? o("cover_url", url(s(p, "cover")), "video_url", base + "video/" + s(p, "video") + ".mp4") : null, "metas", pairs(p, "metas", "name", "value"),
                "is_collect", uid != null && collections.getOrDefault(uid, Set.of()).contains(id), "status", st, "status_text", STATUS_TEXT.get(st),
                "progress", o("percent", (stock - avail) * 100f / stock, "text", stockText), "discount_rule", rules(p),
                "teamup_type_text", s(p, "teamup_type"), "random_type_text", s(p, "random_type"), "enabled_at", s(p, "enabled"),
                "teamup_succ_at", succ, "sport_id", s(p, "sport"), "bid_product_id", id);
        if ("auction".equals(type)) {
            List<BigDecimal> steps = ladder(p);
            int idx = ladderIndex(p, steps.size());
            long begin = start == null ? t0 : start, cycle = i(p, "cycle", 10) * MIN;
            List<JsonObject> logsP = new ArrayList<>();
            for (int k = 0; k < steps.size(); k++) logsP.add(o("price", money(steps.get(k)), "start_at", date(begin + k * cycle), "is_current", k == idx));
            List<JsonObject> sales = ordersOf(p).stream().filter(o -> !"cancelled".equals(s(o, "status"))).collect(Collectors.toList());
            v.add("max_price", el(money(dec(p, "max"))));
            v.addProperty("min_price", money(dec(p, "min")));
            v.addProperty("price_reduction_cycle", i(p, "cycle", 10));
            v.add("price_logs", el(logsP));
            v.add("current_price_end_at", el(idx < steps.size() - 1 ? date(begin + (idx + 1) * cycle) : null));
            v.addProperty("max_start_at", date(begin));
            v.addProperty("min_start_at", date(begin + (steps.size() - 1) * cycle));
            v.addProperty("min_trade_price", money(sales.isEmpty() ? steps.get(idx) : dec(sales.get(0), "unit")));
        }
        if (isBid(p)) {
            List<JsonObject> all = bidsOf(id);
            v.addProperty("bid_count", String.valueOf(all.size()));
            v.addProperty("bid_count_text", all.size() + "次出价");
            v.addProperty("min_price", money(minBid(p, uid)));
            v.addProperty("next_price", money(minBid(p, uid)));
            if (uid != null) {
                List<JsonObject> mine = bids.stream().filter(b -> id.equals(s(b, "product")) && uid.equals(s(b, "user")))
                        .sorted(Comparator.comparingLong((JsonObject b) -> l(b, "at")).reversed()).collect(Collectors.toList());
                int left = chancesLeft(p, uid);
                v.addProperty("my_high_bid", money(mine.stream().map(b -> dec(b, "price")).max(Comparator.naturalOrder()).orElse(BigDecimal.ZERO)));
                v.addProperty("available_chance", onsale ? left : 0);
                v.addProperty("available_chance_text", "bid_auction".equals(type) ? "不限出价次数" : "剩余 " + left + " 次议价机会");
                v.add("history", el(mine.stream().map(b -> o("price", money(dec(b, "price")), "time", date(l(b, "at")))).collect(Collectors.toList())));
            }
        }
        return v;
    }

    // ---- orders ----

    JsonObject newOrder(String uid, JsonObject p, int qty, JsonObject addr, String method, String type, BigDecimal fixedUnit) {
        BigDecimal base = fixedUnit != null ? fixedUnit : listPrice(p);
        JsonObject rule = fixedUnit != null ? null : rule(p, qty);
        BigDecimal unit = rule != null ? dec(rule, "price") : base;
        String id = nextId("o");
        long now = now();
        JsonObject o = o("id", id, "user", uid, "product", s(p, "id"), "qty", qty, "unit", money(unit), "base", money(base),
                "rule", rule == null ? null : s(rule, "rule_text"), "status", "unpaid", "created", now,
                "expire", now + (isBid(p) ? 1440 : 30) * MIN, "method", method, "type", type == null ? s(p, "type") : type,
                "address", address(addr), "trade_no", tradeNo(now, id));
        keep(orders, o);
        return o;
    }

    static String tradeNo(long created, String id) {
        return STAMP.format(Instant.ofEpochMilli(created)) + id.replaceAll("\\D", "");
    }

    /** Card secrets of a team-up or lucky-box order: assigned once it is paid (a team-up also waits until it is full). */
    JsonObject cardmi(JsonObject o) {
        JsonObject p = products.get(s(o, "product"));
        JsonObject cl = checklists.get(s(p, "checklist"));
        List<JsonObject> list = new ArrayList<>();
        if (cl == null || !TEAMISH.contains(s(p, "type")) || !PAID.contains(s(o, "status"))) return o("status", "none", "list", list);
        if ("teamup".equals(s(p, "type")) && "onsale".equals(status(p))) return o("status", "wait_assign", "list", list);
        JsonArray rows = arr(cl, "rows");
        int h = Math.abs(s(o, "id").hashCode());
        for (int k = 0; k < i(o, "qty", 1) * 3; k++) {
            JsonObject r = rows.get((h + k * 7) % rows.size()).getAsJsonObject();
            boolean win = r.get("is_win").getAsBoolean();
            list.add(o("id", s(o, "id") + "-" + (k + 1), "name", s(r, "player_cn") + " · " + s(r, "card_set") + " " + s(r, "car_set_number"),
                    "text", win ? "中卡" : "普卡", "is_win", win));
        }
        return o("status", "available", "list", list);
    }

    JsonObject order(JsonObject o, String uid) {
        JsonObject p = products.get(s(o, "product"));
        String st = s(o, "status"), type = s(p, "type");
        int qty = i(o, "qty", 1);
        BigDecimal unit = dec(o, "unit"), base = dec(o, "base");
        boolean unpaid = "unpaid".equals(st), done = "finished".equals(st);
        JsonObject pv = product(p, uid);
        pv.addProperty("price", money(unit));
        JsonObject ex = obj(o, "express"), express = null;
        if (ex != null) {
            List<JsonObject> traces = new ArrayList<>();
            for (JsonElement t : arr(ex, "traces")) traces.add(o("event", t.getAsJsonArray().get(0).getAsString(), "time", date(t.getAsJsonArray().get(1).getAsLong())));
            traces.sort(Comparator.comparing((JsonObject t) -> s(t, "time")).reversed());
            express = o("id", s(o, "id"), "tracking_number", s(ex, "no"), "company", o("id", s(ex, "company"), "name", s(ex, "company")), "traces", traces);
        }
        JsonObject live = TEAMISH.contains(type) ? live(s(p, "live")) : null;
        JsonObject cm = cardmi(o);
        List<JsonObject> discount = new ArrayList<>();
        if (base.compareTo(unit) > 0) discount.add(o("name", s(o, "rule"), "value", "-¥" + money(base.subtract(unit).multiply(BigDecimal.valueOf(qty)))));
        List<JsonObject> recommend = products.values().stream().filter(x -> x != p && type.equals(s(x, "type")) && "onsale".equals(status(x)))
                .limit(4).map(x -> product(x, uid)).collect(Collectors.toList());
        Long expire = l(o, "expire");
        JsonObject buttons = o("pay", btn(unpaid, false, "立即支付"), "cancel", btn(unpaid && !isBid(p), false, "取消订单"),
                "express", btn(express != null && ("shipping".equals(st) || done), false, "查看物流"),
                "live", btn(live != null, false, "观看直播"), "buy_again", btn(done && !isBid(p) && "onsale".equals(status(p)), false, "再来一单"),
                "report", btn(done && hasReport(p, status(p)), false, "查看开卡报告"));
        JsonObject addr = obj(o, "address");
        JsonArray full = cm.getAsJsonArray("list"), cmList = new JsonArray();
        for (int k = 0; k < Math.min(3, full.size()); k++) cmList.add(full.get(k));
        return o("id", s(o, "id"), "order_id", s(o, "id"), "trade_no", s(o, "trade_no"), "quantity", qty, "created_at", date(l(o, "created")),
                "paid_at", date(l(o, "paid")), "merchant", merchant(s(p, "merchant")), "order_type", s(o, "type"),
                "order_type_text", TYPE_TEXT.getOrDefault(s(o, "type"), TYPE_TEXT.get(type)), "status", st, "status_text", ORDER_TEXT.get(st),
                "total_amount", money(unit.multiply(BigDecimal.valueOf(qty))), "address", addr, "payment_method", s(o, "method"),
                "payment_method_text", PAY_TEXT.getOrDefault(String.valueOf(s(o, "method")), null), "contact", s(addr, "contact"), "express", express,
                "wechat_buttons", buttons, "unpay_countdown", unpaid ? String.valueOf(Math.max(0, (expire - now()) / 1000)) : null,
                "unpay_countdown_end_at", unpaid ? date(expire) : null, "recommend_products", recommend, "product", pv,
                "show_teamup_info", TEAMISH.contains(type), "cardmi_list", cmList, "cardmi_status", s(cm, "status"),
                "live", live, "discount_value", discount);
    }

    /** Fresh payment parameters for a pay provider stand-in (nothing is ever charged). */
    JsonObject payment(JsonObject o) {
        String method = s(o, "method"), nonce = UUID.randomUUID().toString().replace("-", "");
        String total = money(dec(o, "unit").multiply(BigDecimal.valueOf(i(o, "qty", 1))));
        String prepay = "prepay" + nonce.substring(0, 16), ts = String.valueOf(now() / 1000);
        String sign = Integer.toHexString((prepay + nonce + ts + total).hashCode()).toUpperCase();
        if ("app-wechat".equals(method))
            return o("method", method, "params", o("appid", "standin-app", "partnerid", "1000000001", "prepayid", prepay,
                    "package", "Sign=StandIn", "noncestr", nonce, "timestamp", ts, "sign", sign));
        return o("method", method, "params", "app_id=standin-app&out_trade_no=" + s(o, "trade_no") + "&total_amount=" + total
                + "&subject=order-" + s(o, "id") + "&nonce=" + nonce + "&timestamp=" + ts + "&sign=" + sign);
    }

    JsonObject orderResult(JsonObject o) {
        BigDecimal qty = BigDecimal.valueOf(i(o, "qty", 1)), unit = dec(o, "unit"), base = dec(o, "base");
        return o("order_id", s(o, "id"), "total_amount", money(unit.multiply(qty)), "product_amount", money(base.multiply(qty)),
                "delivery_amount", "0.00", "discount_amount", money(base.subtract(unit).multiply(qty)), "status", s(o, "status"),
                "payment", s(o, "method") == null ? null : payment(o));
    }

    /** Time-driven changes, applied before each request: unpaid orders expire; ended bids go to their top bidder. */
    void settle() {
        long now = now();
        for (JsonObject o : orders.values())
            if ("unpaid".equals(s(o, "status")) && now > l(o, "expire")) o.addProperty("status", "cancelled");
        for (JsonObject p : new ArrayList<>(products.values())) {
            Long end = l(p, "end");
            if (!isBid(p) || p.has("settled") || end == null || now < end) continue;
            p.addProperty("settled", true);
            List<JsonObject> all = bidsOf(s(p, "id"));
            if (all.isEmpty() || available(p) == 0) continue;
            String uid = s(all.get(0), "user");
            JsonObject o = newOrder(uid, p, 1, defaultAddress(uid), null, s(p, "type"), dec(all.get(0), "price"));
            notices.add(o("id", nextId("n"), "user", uid, "order_id", s(o, "id"), "read", false, "at", now));
            message(uid, "order", "恭喜您竞拍成功", "您以 ¥" + s(o, "unit") + " 拍得「" + s(p, "name") + "」，请在24小时内完成支付。",
                    "/pages/order-detail/order-detail?id=" + s(o, "id"));
        }
    }
}
