// Stand-in replacement backend for tests and local runs (not the real service).
// Routes: one method per POST /api/v1/<route>, each computing its answer from the Store and the request.
package stubserver;

import static stubserver.J.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Answers each POST route from the Store: call settles the Store first and dispatches named
 * routes. Any other route is split at its last slash, its prefix mapped through group to product
 * types, and detail, current, search or checklist handled; anything else throws ApiError 404. Req
 * carries the JSON body, the caller's uid and multipart parts; need throws 422 on a blank field
 * and user throws 401 without a uid. Rejections are ApiErrors carrying a status code and a
 * message. page slices lists into data plus meta: 45 rows at 20 per page give page 3 as rows
 * 41–45, last_page 3.
 */
final class Routes {
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Part {
        final String filename, type;
        final byte[] data;

        Part(String filename, String type, byte[] data) {
            this.filename = filename;
            this.type = type;
            this.data = data;
        }
    }

    static final class Req {
        final JsonObject body;
        final String uid;
        final Map<String, Part> parts;

        Req(JsonObject body, String uid, Map<String, Part> parts) {
            this.body = body;
            this.uid = uid;
            this.parts = parts;
        }

        String s(String k) {
            return J.s(body, k);
        }

        String need(String k, String message) {
            String v = s(k);
            if (blank(v)) throw new ApiError(422, message);
            return v.trim();
        }

        int page() {
            return Math.max(1, i(body, "page", 1));
        }

        int per(int d) {
            return Math.min(100, Math.max(1, i(body, "per_page", d)));
        }

        String user() {
            if (uid == null) throw new ApiError(401, "请先登录");
            return uid;
        }
    }

    static final Set<String> MARKET = Set.of("teamup", "luckybox", "auction");
    private static final String PRODUCT_GONE = "商品不存在或已下架";
    private final Store st;

    Routes(Store st) {
        this.st = st;
    }

    JsonElement call(String route, Req q) {
        st.settle();
        switch (route) {
            case "init": return st.seed.get("init");
            case "app-check-update": return version(q);
            case "app/homepage": return home();
            case "banner/get-by-slug": return el(banners(q.need("slug", "缺少 slug")));
            case "teamup/tabs": return teamupTabs();
            case "teamup/index": return list(q, MARKET);
            case "bid/tabs": return o("sport", withAll(arr(st.seed, "sports")), "status", arr(st.seed, "statuses"));
            case "bid/index": return list(q, Store.BID);
            case "evaluation/index": return list(q, Set.of("evaluation"));
            case "related/index": return list(q, Set.of("related"));
            case "live/index": return lives(q);
            case "faq/index": return st.seed.get("faq");
            case "report/index": return report(q);
            case "external-card/options": return cardOptions();
            case "external-card/index": return externalCards(q);
            case "send-sms-code": return sendCode(q);
            case "auth/login-with-sms-code": return login(q);
            case "auth/login-with-wechat": return loginSocial(q);
            case "auth/login-with-mobile-code": return loginCarrier(q);
            case "user/detail": return st.user(q.user());
            case "user/update-profile": return updateProfile(q);
            case "upload/image": return upload(q);
            case "address/index": return el(addressList(q.user()));
            case "address/create": return saveAddress(q, null);
            case "address/update": return saveAddress(q, myAddress(q));
            case "address/detail": return Store.address(myAddress(q));
            case "address/set-default": return setDefault(myAddress(q));
            case "address/delete": return deleteAddress(myAddress(q));
            case "checkout/product": return checkout(q);
            case "order/create": return createOrder(q);
            case "order/pay": return pay(q);
            case "order/cancel": return cancel(q);
            case "order/index": return orders(q);
            case "order/detail": return st.order(myOrder(q), q.uid);
            case "order/last": return lastOrder(q);
            case "order/show-cardmi": return page(arr(st.cardmi(myOrder(q)), "list"), q.page(), q.per(20));
            case "bid/price/check": q.user(); return st.product(bidProduct(q), q.uid);
            case "bid/price/create": return bid(q);
            case "bid/history": return bidHistory(q);
            case "collection/toggle": return toggleCollect(q);
            case "collection/index": return collectList(q);
            case "message/index": return messageList(q);
            case "message/mark-as-read": return readMessage(q);
            case "message/mark-all-as-read": return readAllMessages(q);
            case "notification/last": return lastNotice(q);
            case "notification/mark-as-read": return readNotice(q);
            case "feedback/create": return feedback(q);
            default: break;
        }
        int slash = route.lastIndexOf('/');
        Set<String> types = slash > 0 ? group(route.substring(0, slash)) : null;
        if (types != null) {
            switch (route.substring(slash + 1)) {
                case "detail": return st.product(product(q.s("id")), q.uid);
                case "current": return st.product(current(types), q.uid);
                case "search": return search(q, types);
                case "checklist": return checklist(q);
                default: break;
            }
        }
        throw new ApiError(404, "接口不存在：" + route);
    }

    /** The product types a route prefix stands for. */
    static Set<String> group(String type) {
        switch (type) {
            case "teamup": return MARKET;
            case "bid": case "bid_auction": case "bid_offer": case "bid_best_price": return Store.BID;
            case "moment": case "luckybox": return Set.of("luckybox");
            case "auction": case "evaluation": case "related": return Set.of(type);
            default: return null;
        }
    }

    static JsonObject page(List<? extends JsonElement> all, int page, int per) {
        int total = all.size(), last = Math.max(1, (total + per - 1) / per), from = Math.min(total, (page - 1) * per);
        List<? extends JsonElement> rows = all.subList(from, Math.min(total, from + per));
        return o("data", new ArrayList<>(rows), "meta", o("total", total, "current_page", page, "per_page", per, "last_page", last,
                "from", rows.isEmpty() ? null : from + 1, "to", rows.isEmpty() ? null : from + rows.size(), "mute", 0, "title", null));
    }

    static JsonObject page(JsonArray all, int page, int per) {
        List<JsonElement> list = new ArrayList<>();
        all.forEach(list::add);
        return page(list, page, per);
    }

    private JsonObject product(String id) {
        JsonObject p = id == null ? null : st.products.get(id.trim());
        if (p == null) throw new ApiError(400, PRODUCT_GONE);
        return p;
    }

    // ---- catalogue ----

    private JsonObject version(Req q) {
        String platform = q.need("platform", "缺少 platform");
        JsonObject v = null;
        for (JsonElement e : arr(st.seed, "versions")) {
            JsonObject x = e.getAsJsonObject();
            if (platform.equals(s(x, "platform")) && (v == null || i(x, "version_code", 0) > i(v, "version_code", 0))) v = x;
        }
        if (v == null) throw new ApiError(404, "暂无该平台的版本");
        JsonObject out = v.deepCopy();
        out.remove("platform");
        if (blank(s(v, "download_url"))) out.addProperty("download_url", st.base + "download/app-" + s(v, "version_name") + ".apk");
        return out;
    }

    private JsonObject home() {
        JsonObject h = obj(st.seed, "home");
        return o("app.top", banners("app.top"), "home.entrance", banners("home.entrance"),
                "teamup_products", section(obj(h, "teamup"), Set.of("teamup")), "bid_products", section(obj(h, "bid"), Store.BID));
    }

    private JsonObject section(JsonObject text, Set<String> types) {
        List<JsonObject> items = filter(types, "all", "onsale", null, null).stream().limit(4).map(p -> st.product(p, null)).collect(Collectors.toList());
        return o("name", s(text, "name"), "intro", s(text, "intro"), "items", items);
    }

    private List<JsonObject> banners(String slug) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(st.seed, "banners")) {
            JsonObject b = e.getAsJsonObject();
            if (slug.equals(s(b, "slug")))
                out.add(o("id", s(b, "id"), "name", s(b, "name"), "type", "image", "image", st.img(s(b, "image")), "link", s(b, "link"),
                        "description", s(b, "name"), "video", null));
        }
        return out;
    }

    private static JsonArray withAll(JsonArray list) {
        JsonArray out = new JsonArray();
        out.add(o("name", "全部", "value", "all"));
        out.addAll(list);
        return out;
    }

    private JsonArray teamupTabs() {
        JsonArray out = new JsonArray();
        for (JsonElement e : withAll(arr(st.seed, "sports"))) {
            String sport = s(e.getAsJsonObject(), "value");
            List<JsonObject> sections = new ArrayList<>();
            for (JsonElement x : withAll(arr(st.seed, "statuses")))
                sections.add(o("name", s(x.getAsJsonObject(), "name"), "filters", o("sport_id", sport, "status", s(x.getAsJsonObject(), "value"))));
            out.add(o("tab", o("name", s(e.getAsJsonObject(), "name"), "filters", o("sport_id", sport)), "sections", sections));
        }
        return out;
    }

    private static boolean any(String v) {
        return blank(v) || "all".equals(v);
    }

    private static int rank(String status) {
        return "onsale".equals(status) ? 0 : "comming_soon".equals(status) ? 1 : 2;
    }

    /** Products of these types, filtered by sport, status ("finished" takes every ended state) and keyword, then sorted. */
    private List<JsonObject> filter(Set<String> types, String sport, String status, String order, String keyword) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : st.products.values()) {
            String ps = st.status(p);
            if (!types.contains(s(p, "type")) || (!any(sport) && !sport.equals(s(p, "sport")))) continue;
            if (!any(status) && !(status.equals(ps) || ("finished".equals(status) && rank(ps) == 2))) continue;
            if (!blank(keyword) && !has(s(p, "name"), keyword.trim()) && !has(s(p, "sub"), keyword.trim()) && !has(s(p, "number"), keyword.trim())) continue;
            out.add(p);
        }
        Comparator<JsonObject> byPrice = Comparator.comparing(st::price);
        Comparator<JsonObject> byEnd = Comparator.comparing(p -> l(p, "end"), Comparator.nullsLast(Comparator.naturalOrder()));
        if ("price_asc".equals(order)) out.sort(byPrice);
        else if ("price_desc".equals(order)) out.sort(byPrice.reversed());
        else if ("end_at_asc".equals(order)) out.sort(byEnd);
        else if ("end_at_desc".equals(order)) out.sort(Comparator.comparing(p -> l(p, "end"), Comparator.nullsLast(Comparator.reverseOrder())));
        else out.sort(Comparator.comparingInt(p -> rank(st.status(p))));
        return out;
    }

    private JsonObject listPage(Req q, List<JsonObject> items) {
        return page(items.stream().map(p -> st.product(p, q.uid)).collect(Collectors.toList()), q.page(), q.per(20));
    }

    private JsonObject list(Req q, Set<String> types) {
        JsonObject f = obj(q.body, "filters");
        return listPage(q, filter(types, s(f, "sport_id"), s(f, "status"), s(f, "order"), null));
    }

    private JsonObject search(Req q, Set<String> types) {
        return listPage(q, filter(types, null, null, null, q.s("keyword")));
    }

    /** The product a "current" link opens: the one on sale ending first, else the next to start, else the latest. */
    private JsonObject current(Set<String> types) {
        List<JsonObject> all = filter(types, null, null, "end_at_asc", null);
        return all.stream().filter(p -> "onsale".equals(st.status(p))).findFirst()
                .or(() -> all.stream().filter(p -> "comming_soon".equals(st.status(p))).min(Comparator.comparing(p -> l(p, "start"))))
                .or(() -> all.stream().reduce((a, b) -> b)).orElseThrow(() -> new ApiError(400, PRODUCT_GONE));
    }

    private JsonObject checklist(Req q) {
        JsonObject p = product(q.s("product_id")), cl = st.checklists.get(s(p, "checklist"));
        if (cl == null) throw new ApiError(404, "该商品暂无卡单");
        String kw = q.s("keyword");
        List<JsonElement> rows = new ArrayList<>();
        for (JsonElement e : arr(cl, "rows")) {
            JsonObject r = e.getAsJsonObject();
            if (blank(kw) || has(s(r, "team_cn"), kw) || has(s(r, "team"), kw) || has(s(r, "player_cn"), kw) || has(s(r, "player"), kw) || has(s(r, "card_set"), kw))
                rows.add(r);
        }
        JsonObject out = page(rows, q.page(), q.per(20));
        out.getAsJsonObject("meta").add("columns", cl.get("columns"));
        out.getAsJsonObject("meta").add("columns_text", cl.get("columns_text"));
        return out;
    }

    private JsonObject lives(Req q) {
        String want = q.s("live_status");
        List<JsonObject> all = st.lives.values().stream().filter(l -> any(want) || want.equals(st.liveStatus(l)))
                .sorted(Comparator.comparingInt((JsonObject l) -> List.of("live", "pending", "finished").indexOf(st.liveStatus(l)))
                        .thenComparingLong(l -> "finished".equals(st.liveStatus(l)) ? -l(l, "start") : l(l, "start")))
                .map(l -> st.live(s(l, "id"))).collect(Collectors.toList());
        return page(all, q.page(), q.per(20));
    }

    /** The draw report of a finished team-up: each checklist card, drawn for a buyer in turn. */
    private JsonObject report(Req q) {
        JsonObject p = product(q.s("id"));
        String kw = q.s("keyword");
        List<JsonObject> out = new ArrayList<>();
        JsonObject cl = st.checklists.get(s(p, "checklist"));
        if (cl != null && st.hasReport(p, st.status(p))) {
            Set<String> buyers = new LinkedHashSet<>();
            st.ordersOf(p).stream().filter(o -> Store.PAID.contains(s(o, "status"))).forEach(o -> buyers.add(s(o, "user")));
            buyers.addAll(st.users.keySet().stream().limit(4).collect(Collectors.toList()));
            List<String> who = new ArrayList<>(buyers);
            Long end = l(p, "end");
            JsonArray rows = arr(cl, "rows");
            for (int k = 0; k < rows.size(); k++) {
                JsonObject r = rows.get(k).getAsJsonObject(), u = st.users.get(who.get(k % who.size()));
                boolean win = r.get("is_win").getAsBoolean();
                String title = s(r, "player_cn") + " " + s(r, "card_set") + " " + s(r, "car_set_number");
                if (!blank(kw) && !has(title, kw) && !has(s(u, "name"), kw)) continue;
                out.add(o("user", st.user(s(u, "id")), "title", title, "is_win_prize", win ? 1 : 0, "win_prize_text", win ? "中卡" : "未中",
                        "win_prize_images", List.of(st.img(s(p, "cover")), st.img("prize")), "draw_finish_at", Store.date(end == null ? st.t0 : end),
                        "is_current_user", s(u, "id").equals(q.uid)));
            }
        }
        return page(out, q.page(), q.per(20));
    }

    private JsonObject cardOptions() {
        JsonObject opt = obj(st.seed, "card_options").deepCopy();
        BigDecimal min = st.cards.stream().map(c -> dec(c, "final")).min(Comparator.naturalOrder()).orElse(BigDecimal.ZERO);
        BigDecimal max = st.cards.stream().map(c -> dec(c, "final")).max(Comparator.naturalOrder()).orElse(BigDecimal.ZERO);
        opt.add("price", o("min", min.intValue(), "max", max.setScale(0, java.math.RoundingMode.CEILING).intValue()));
        return opt;
    }

    private JsonObject externalCards(Req q) {
        String trade = q.s("trade_type"), sport = q.s("sport"), kw = q.s("keyword"), order = q.s("orderbys");
        BigDecimal min = dec(q.body, "min_price"), max = dec(q.body, "max_price");
        Predicate<JsonObject> keep = c -> (any(trade) || trade.equals(s(c, "trade_type"))) && (any(sport) || sport.equals(s(c, "sport")))
                && (min == null || dec(c, "final").compareTo(min) >= 0) && (max == null || dec(c, "final").compareTo(max) <= 0)
                && (blank(kw) || has(s(c, "name"), kw.trim()));
        Comparator<JsonObject> sort = "price_asc".equals(order) ? Comparator.comparing(c -> dec(c, "final"))
                : "price_desc".equals(order) ? Comparator.comparing((JsonObject c) -> dec(c, "final")).reversed()
                : Comparator.comparingLong((JsonObject c) -> l(c, "deal")).reversed();
        Map<String, String> texts = new java.util.HashMap<>();
        for (JsonElement e : arr(obj(st.seed, "card_options"), "trade_types")) texts.put(s(e.getAsJsonObject(), "value"), s(e.getAsJsonObject(), "key"));
        List<JsonObject> rows = st.cards.stream().filter(keep).sorted(sort).map(c -> o("id", s(c, "id"), "cover_image", st.img(s(c, "cover")),
                "name", s(c, "name"), "trade_type", s(c, "trade_type"), "trade_type_text", texts.get(s(c, "trade_type")),
                "deal_at", Store.date(l(c, "deal")), "bid_count", i(c, "bids", 0), "origin_price", money(dec(c, "origin")),
                "final_price", money(dec(c, "final")))).collect(Collectors.toList());
        return page(rows, q.page(), q.per(100));
    }

    // ---- account ----

    private JsonObject sendCode(Req q) {
        String mobile = Store.mobile(q.s("mobile"));
        if (!mobile.matches("1\\d{10}")) throw new ApiError(422, "请输入正确的手机号码");
        String code = String.format("%06d", st.rnd.nextInt(1_000_000));
        st.codes.put(mobile, code);
        st.lastCodes.put(mobile, code);
        // Sends no SMS: the code is only printed to standard output, so a local run reads it from
        // the server log, and lastCodes keeps a copy that login does not remove.
        System.out.println("[stand-in SMS] code for " + mobile + ": " + code);
        return o("mobile", mobile, "expires_in", 300);
    }

    private JsonObject login(Req q) {
        String mobile = Store.mobile(q.s("mobile"));
        if (!mobile.matches("1\\d{10}")) throw new ApiError(422, "请输入正确的手机号码");
        String code = q.need("sms_code", "请输入验证码"), sent = st.codes.get(mobile);
        if (sent == null) throw new ApiError(422, "请先获取验证码");
        if (!sent.equals(code)) throw new ApiError(422, "验证码错误");
        st.codes.remove(mobile);
        return st.login(mobile);
    }

    private JsonObject loginSocial(Req q) {
        String code = q.need("auth_code", "授权失败，请重试");
        String uid = st.socialUsers.get(code);
        boolean isNew = uid == null;
        if (isNew) {
            uid = s(st.createUser(null, "新卡友" + (st.users.size() + 1)), "id");
            st.socialUsers.put(code, uid);
        }
        return st.session(st.users.get(uid), isNew);
    }

    private JsonObject loginCarrier(Req q) {
        String mobile = st.carrier.get(q.need("client_token", "一键登录失败，请使用验证码登录"));
        if (mobile == null) throw new ApiError(422, "一键登录失败，请使用验证码登录");
        return st.login(mobile);
    }

    private JsonObject updateProfile(Req q) {
        JsonObject u = st.users.get(q.user());
        String name = q.s("name"), avatar = q.s("avatar"), birthday = q.s("birthday"), gender = q.s("gender");
        if (name != null && blank(name)) throw new ApiError(422, "昵称不能为空");
        if (name != null && name.trim().length() > 20) throw new ApiError(422, "昵称不能超过20个字");
        if (avatar != null && blank(avatar)) throw new ApiError(422, "头像不能为空");
        if (gender != null && !Set.of("male", "female").contains(gender)) throw new ApiError(422, "性别只能是 male 或 female");
        if (birthday != null) {
            try {
                if (LocalDate.parse(birthday).isAfter(LocalDate.now())) throw new ApiError(422, "生日不能晚于今天");
            } catch (java.time.format.DateTimeParseException e) {
                throw new ApiError(422, "生日格式应为 yyyy-MM-dd");
            }
        }
        if (name != null) u.addProperty("name", name.trim());
        if (avatar != null) u.addProperty("avatar", avatar.trim());
        if (birthday != null) u.addProperty("birthday", birthday);
        if (gender != null) u.addProperty("gender", gender);
        return st.user(q.uid);
    }

    private JsonObject upload(Req q) {
        q.user();
        Part f = q.parts.get("file");
        if (f == null || f.data.length == 0) throw new ApiError(422, "请选择要上传的图片");
        String name = f.filename == null ? "" : f.filename.toLowerCase();
        String ext = name.endsWith(".png") || (f.data.length > 3 && f.data[1] == 'P' && f.data[2] == 'N') ? "png"
                : name.endsWith(".gif") ? "gif" : name.endsWith(".webp") ? "webp" : "jpg";
        String file = st.nextId("up") + "." + ext;
        st.uploads.put(file, f.data);
        return st.img(st.base + "uploads/" + file);
    }

    // ---- addresses ----

    private List<JsonObject> addressList(String uid) {
        return st.addresses.values().stream().filter(a -> uid.equals(s(a, "user")))
                .sorted(Comparator.comparingInt((JsonObject a) -> -i(a, "is_default", 0))).map(Store::address).collect(Collectors.toList());
    }

    private JsonObject myAddress(Req q) {
        JsonObject a = st.addresses.get(q.need("id", "缺少地址 id"));
        if (a == null || !q.user().equals(s(a, "user"))) throw new ApiError(404, "地址不存在");
        return a;
    }

    private JsonObject saveAddress(Req q, JsonObject a) {
        String uid = q.user();
        String contact = q.need("contact", "请填写收货人"), mobile = Store.mobile(q.need("mobile", "请填写手机号码"));
        if (!mobile.matches("1\\d{10}")) throw new ApiError(422, "请输入正确的手机号码");
        String province = q.need("province", "请选择所在地区"), detail = q.need("detail", "请填写详细地址");
        if (a == null) {
            a = o("id", st.nextId("ad"), "user", uid);
            st.addresses.put(s(a, "id"), a);
        }
        a.addProperty("contact", contact);
        a.addProperty("mobile", mobile);
        a.addProperty("province", province);
        a.addProperty("city", q.s("city"));
        a.addProperty("district", q.s("district"));
        a.addProperty("detail", detail);
        boolean first = addressList(uid).size() == 1;
        a.addProperty("is_default", 0);
        if (first || i(q.body, "is_default", 0) == 1) setDefault(a);
        return Store.address(a);
    }

    private JsonElement setDefault(JsonObject a) {
        for (JsonObject x : st.addresses.values()) if (s(a, "user").equals(s(x, "user"))) x.addProperty("is_default", x == a ? 1 : 0);
        return Store.address(a);
    }

    private JsonElement deleteAddress(JsonObject a) {
        st.addresses.remove(s(a, "id"));
        JsonObject next = st.defaultAddress(s(a, "user"));
        if (i(a, "is_default", 0) == 1 && next != null) setDefault(next);
        return null;
    }

    // ---- buying ----

    /** Throws unless this quantity of the product can be bought now. */
    private void purchasable(JsonObject p, int qty) {
        String status = st.status(p);
        if (st.isBid(p) && !p.has("buy_now")) throw new ApiError(422, "竞拍商品请通过出价参与");
        if (!"onsale".equals(status)) throw new ApiError(422, "商品当前不可购买（" + Store.STATUS_TEXT.get(status) + "）");
        if (qty < 1) throw new ApiError(422, "购买数量至少为 1");
        int avail = st.available(p);
        if (qty > avail) throw new ApiError(422, "库存不足，仅剩 " + avail + " 件");
        if (qty > i(p, "max_q", 10)) throw new ApiError(422, "每单限购 " + i(p, "max_q", 10) + " 件");
    }

    private JsonObject checkout(Req q) {
        q.user();
        String id = q.need("id", "缺少商品 id");
        Set<String> types = group(String.valueOf(q.s("type")));
        JsonObject p = "current".equals(id) && types != null ? current(types) : product(id);
        int qty = i(q.body, "quantity", 1);
        purchasable(p, qty);
        JsonObject rule = st.rule(p, qty);
        BigDecimal unit = rule != null ? dec(rule, "price") : st.listPrice(p);
        return o("product", st.product(p, q.uid), "total_amount", money(unit.multiply(BigDecimal.valueOf(qty))),
                "discount_checked_id", rule == null ? null : s(rule, "id"));
    }

    private static String method(String m) {
        if (m == null || !Store.PAY_TEXT.containsKey(m)) throw new ApiError(422, "不支持的支付方式");
        return m;
    }

    private JsonObject createOrder(Req q) {
        String uid = q.user();
        JsonArray items = arr(q.body, "products");
        if (items.size() == 0 || !items.get(0).isJsonObject()) throw new ApiError(422, "请选择要购买的商品");
        JsonObject item = items.get(0).getAsJsonObject(), addr = st.addresses.get(q.s("address_id"));
        if (addr == null || !uid.equals(s(addr, "user"))) throw new ApiError(422, "请选择收货地址");
        String method = method(q.s("payment_method"));
        JsonObject p = product(s(item, "product_id"));
        int qty = i(item, "quantity", 1);
        purchasable(p, qty);
        JsonObject o = st.newOrder(uid, p, qty, addr, method, q.s("order_type"), null);
        st.message(uid, "order", "订单已提交", "订单 " + s(o, "trade_no") + " 已提交，请在30分钟内完成支付。", "/pages/order-detail/order-detail?id=" + s(o, "id"));
        return st.orderResult(o);
    }

    private JsonObject myOrder(Req q) {
        JsonObject o = st.orders.get(q.need("id", "缺少订单 id"));
        if (o == null || !q.user().equals(s(o, "user"))) throw new ApiError(404, "订单不存在");
        return o;
    }

    private JsonObject pay(Req q) {
        JsonObject o = myOrder(q);
        if (!"unpaid".equals(s(o, "status"))) throw new ApiError(422, "订单当前状态不可支付");
        o.addProperty("method", method(blank(q.s("payment_method")) ? s(o, "method") : q.s("payment_method")));
        return st.orderResult(o);
    }

    private JsonElement cancel(Req q) {
        JsonObject o = myOrder(q);
        if (!"unpaid".equals(s(o, "status"))) throw new ApiError(422, "只有待支付的订单可以取消");
        o.addProperty("status", "cancelled");
        return null;
    }

    private List<JsonObject> myOrders(String uid) {
        return st.orders.values().stream().filter(o -> uid.equals(s(o, "user")))
                .sorted(Comparator.comparingLong((JsonObject o) -> l(o, "created")).reversed()).collect(Collectors.toList());
    }

    private JsonObject orders(Req q) {
        String status = s(obj(q.body, "filters"), "status");
        List<JsonObject> rows = myOrders(q.user()).stream().filter(o -> any(status) || status.equals(s(o, "status")))
                .map(o -> st.order(o, q.uid)).collect(Collectors.toList());
        return page(rows, q.page(), q.per(20));
    }

    private JsonElement lastOrder(Req q) {
        List<JsonObject> mine = myOrders(q.user());
        return mine.isEmpty() ? null : st.order(mine.get(0), q.uid);
    }

    // ---- bidding ----

    private JsonObject bidProduct(Req q) {
        JsonObject p = product(q.s("id"));
        if (!st.isBid(p)) throw new ApiError(422, "该商品不支持出价");
        return p;
    }

    private JsonObject bid(Req q) {
        String uid = q.user();
        JsonObject p = bidProduct(q);
        String status = st.status(p);
        if ("comming_soon".equals(status)) throw new ApiError(422, "竞拍尚未开始");
        if (!"onsale".equals(status)) throw new ApiError(422, "竞拍已结束");
        BigDecimal price = dec(q.body, "price");
        if (price == null || price.signum() <= 0) throw new ApiError(422, "请输入正确的出价");
        if (st.chancesLeft(p, uid) <= 0) throw new ApiError(422, "您的议价次数已用完");
        BigDecimal min = st.minBid(p, uid);
        if (price.compareTo(min) < 0) throw new ApiError(422, "出价不能低于 ¥" + money(min));
        st.bids.add(o("id", st.nextId("bid"), "product", s(p, "id"), "user", uid, "price", money(price), "at", st.now()));
        String notice = "bid_auction".equals(s(p, "type")) ? "出价成功，您当前是最高出价者"
                : "报价已提交，剩余 " + st.chancesLeft(p, uid) + " 次机会，结束后最高报价者成交";
        return o("bargainin_notice", notice);
    }

    private JsonObject bidHistory(Req q) {
        JsonObject p = bidProduct(q);
        List<JsonObject> all = st.bidsOf(s(p, "id"));
        JsonObject top = all.isEmpty() ? null : all.get(0);
        List<JsonObject> rows = all.stream().sorted(Comparator.comparingLong((JsonObject b) -> l(b, "at")).reversed()).map(b -> {
            JsonObject u = st.users.get(s(b, "user"));
            return o("avatar", st.img(s(u, "avatar")), "name", s(b, "user").equals(q.uid) ? s(u, "name") : Store.mask(s(u, "name")),
                    "is_bid", b == top, "price", money(dec(b, "price")), "created_at_text", st.ago(l(b, "at")));
        }).collect(Collectors.toList());
        JsonObject out = page(rows, q.page(), q.per(20));
        out.getAsJsonObject("meta").add("product", st.product(p, q.uid));
        return out;
    }

    // ---- collection, messages, feedback ----

    private JsonObject toggleCollect(Req q) {
        String uid = q.user(), id = s(product(q.s("id")), "id");
        Set<String> set = st.collections.computeIfAbsent(uid, k -> new LinkedHashSet<>());
        boolean now = !set.remove(id);
        if (now) set.add(id);
        return o("is_collect", now);
    }

    private JsonObject collectList(Req q) {
        String status = q.s("status"), kw = q.s("keyword");
        List<String> ids = new ArrayList<>(st.collections.getOrDefault(q.user(), Set.of()));
        java.util.Collections.reverse(ids);
        List<JsonObject> rows = ids.stream().map(st.products::get).filter(p -> {
            boolean live = rank(st.status(p)) < 2;
            return (any(status) || ("onsale".equals(status) == live)) && (blank(kw) || has(s(p, "name"), kw) || has(s(p, "sub"), kw));
        }).map(p -> st.product(p, q.uid)).collect(Collectors.toList());
        return page(rows, q.page(), q.per(20));
    }

    private List<JsonObject> myMessages(String uid) {
        return st.messages.stream().filter(m -> uid.equals(s(m, "user"))).collect(Collectors.toList());
    }

    private JsonObject messageList(Req q) {
        String type = q.s("type");
        List<JsonObject> rows = myMessages(q.user()).stream().filter(m -> any(type) || type.equals(s(m, "type")))
                .sorted(Comparator.comparingLong((JsonObject m) -> l(m, "at")).reversed())
                .map(m -> o("id", s(m, "id"), "title", s(m, "title"), "content", s(m, "content"),
                        "link_type", s(m, "link") != null && s(m, "link").startsWith("http") ? "url" : "path", "link", s(m, "link"),
                        "is_read", m.get("read").getAsBoolean(), "created_at", Store.date(l(m, "at")), "created_at_text", st.ago(l(m, "at"))))
                .collect(Collectors.toList());
        return page(rows, q.page(), q.per(20));
    }

    private JsonElement readMessage(Req q) {
        String id = q.need("id", "缺少消息 id");
        JsonObject m = myMessages(q.user()).stream().filter(x -> id.equals(s(x, "id"))).findFirst()
                .orElseThrow(() -> new ApiError(404, "消息不存在"));
        m.addProperty("read", true);
        return null;
    }

    private JsonObject readAllMessages(Req q) {
        List<JsonObject> mine = myMessages(q.user());
        long n = mine.stream().filter(m -> !m.get("read").getAsBoolean()).count();
        mine.forEach(m -> m.addProperty("read", true));
        return o("count", n);
    }

    private JsonElement lastNotice(Req q) {
        String uid = q.user();
        return st.notices.stream().filter(n -> uid.equals(s(n, "user")) && !n.get("read").getAsBoolean())
                .max(Comparator.comparingLong(n -> l(n, "at"))).map(n -> (JsonElement) o("id", s(n, "id"), "order_id", s(n, "order_id")))
                .orElse(null);
    }

    /** Marks a win notice read; the app sends the notice's order id, so either id is accepted. */
    private JsonElement readNotice(Req q) {
        String uid = q.user(), id = q.need("id", "缺少通知 id");
        List<JsonObject> hit = st.notices.stream().filter(n -> uid.equals(s(n, "user")) && (id.equals(s(n, "id")) || id.equals(s(n, "order_id"))))
                .collect(Collectors.toList());
        if (hit.isEmpty()) throw new ApiError(404, "通知不存在");
        hit.forEach(n -> n.addProperty("read", true));
        return null;
    }

    private JsonObject feedback(Req q) {
        String content = q.need("content", "请输入反馈内容");
        if (content.length() > 500) throw new ApiError(422, "反馈内容不能超过500字");
        JsonObject f = o("id", st.nextId("fb"), "user", q.uid, "content", content, "at", st.now());
        st.feedback.add(f);
        return o("id", s(f, "id"));
    }
}
