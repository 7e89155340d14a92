/*
 * BackendStub: a stand-in for the bravotix agent's PHP backend, which can't be had here.
 *
 * A small HTTP server (JDK's com.sun.net.httpserver only) on 127.0.0.1 that answers the /backend/<name>.php
 * endpoints the app calls. Its data lives in memory, loaded at start from a seed file (stubs/backend/seed.txt
 * by default; the format is explained at the top of that file). Every answer is computed from that state and
 * from the request. Used in-process by the tests (start / baseUrl / stop) and by the README's start command:
 *
 *     java stubs/backend/BackendStub.java [port] [seed-file]      (port 8080 and stubs/backend/seed.txt by default)
 *
 * GET params come from the query string, POST params from a form-encoded body (UTF-8). Every answer is HTTP 200
 * with a JSON body; refusals are {"status":"error","success":false,"message":"..."}.
 */
package bravotix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendStub {
    private static final Path DEFAULT_SEED = Path.of("stubs", "backend", "seed.txt");
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final class Agent { int id, commission, compensation; String username, password; boolean active; }
    private static final class SalesTime { int id, commission, ratio; String name, time; }
    private static final class SubUser {
        int id, parentId, displayId, commissionRate, compensation; String username, password; boolean active;
    }
    private record Item(int id, String number, long amount) { }
    private static final class Voucher {
        int id, subUserId, parentId, sessionId, voucherNo; String sessionName; LocalDateTime createdAt;
        final List<Item> items = new ArrayList<>();
        long total() { return items.stream().mapToLong(Item::amount).sum(); }
        LocalDate date() { return createdAt.toLocalDate(); }
    }
    /** Figures of one sub-user over some days and sessions. */
    private record Fig(long sales, long commission, long winAmount, long payout) {
        long net() { return sales - commission; }
        long profitLoss() { return net() - payout; }
    }

    private final Map<Integer, Agent> agents = new TreeMap<>();
    private final Map<Integer, SalesTime> times = new TreeMap<>();
    private final Map<Integer, SubUser> subs = new TreeMap<>();
    private final Map<Integer, Voucher> vouchers = new TreeMap<>();
    private final Map<String, List<String>> closed = new HashMap<>(), front = new HashMap<>(); // key: date|session
    private final Map<String, String> winning = new HashMap<>();
    private int nextSubId = 1, nextVoucherId = 1, nextItemId = 1;
    private HttpServer server;

    private BackendStub() { }

    // ---------------------------------------------------------------- public API

    /** Starts on 127.0.0.1:port (0 = a free port) with the given seed file, or stubs/backend/seed.txt if null. */
    public static BackendStub start(int port, Path seed) {
        BackendStub stub = new BackendStub();
        Path file = seed != null ? seed : DEFAULT_SEED;
        try {
            if (!Files.isRegularFile(file)) throw new IllegalArgumentException("seed file not found: " + file.toAbsolutePath());
            stub.loadSeed(Files.readAllLines(file, UTF_8));
            stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/backend/"; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println(stub.baseUrl());
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed(List<String> lines) {
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+");
            try {
                seedLine(f);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("seed line " + (n + 1) + " (" + line + "): " + e.getMessage(), e);
            }
        }
    }

    private void seedLine(String[] f) {
        switch (f[0]) {
            case "agent" -> {
                Agent a = new Agent();
                a.id = num(f[1]); a.username = f[2]; a.password = f[3];
                a.commission = num(f[4]); a.compensation = num(f[5]); a.active = num(f[6]) == 1;
                agents.put(a.id, a);
            }
            case "time" -> {
                SalesTime t = new SalesTime();
                t.id = num(f[1]); t.name = f[2]; t.time = f[3]; t.commission = num(f[4]); t.ratio = num(f[5]);
                times.put(t.id, t);
            }
            case "sub" -> {
                SubUser s = new SubUser();
                s.id = num(f[1]); s.parentId = num(f[2]); s.displayId = num(f[3]); s.username = f[4]; s.password = f[5];
                s.commissionRate = num(f[6]); s.compensation = num(f[7]); s.active = num(f[8]) == 1;
                if (!agents.containsKey(s.parentId)) throw new IllegalArgumentException("unknown agent " + s.parentId);
                subs.put(s.id, s);
                nextSubId = Math.max(nextSubId, s.id + 1);
            }
            case "closed", "front" -> {
                List<String> list = (f[0].equals("closed") ? closed : front)
                        .computeIfAbsent(key(seedDate(f[1]), num(f[2])), k -> new ArrayList<>());
                list.addAll(List.of(f).subList(3, f.length));
            }
            case "win" -> winning.put(key(seedDate(f[1]), num(f[2])), f[3]);
            case "voucher" -> {
                SubUser s = subs.get(num(f[1]));
                if (s == null) throw new IllegalArgumentException("unknown sub-user " + f[1] + " (put its sub line first)");
                List<Item> items = new ArrayList<>();
                for (String pair : List.of(f).subList(5, f.length)) {
                    String[] kv = pair.split("=", 2);
                    items.add(bet(kv[0], kv.length > 1 ? kv[1] : ""));
                }
                SalesTime t = times.get(num(f[2]));
                if (t == null) throw new IllegalArgumentException("unknown sales time " + f[2] + " (put its time line first)");
                saveVoucher(s, t.id, t.name, items, LocalDateTime.of(seedDate(f[3]), LocalTime.parse(f[4])));
            }
            default -> throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    private static LocalDate seedDate(String s) {
        if (!s.startsWith("today")) return LocalDate.parse(s);
        String rest = s.substring(5);
        return LocalDate.now().plusDays(rest.isEmpty() ? 0 : Integer.parseInt(rest));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Object out;
        try {
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) parseForm(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
            String path = ex.getRequestURI().getPath();
            String name = path.startsWith("/backend/") ? path.substring("/backend/".length()) : path;
            synchronized (this) { out = route(name, p); }
        } catch (RuntimeException e) {
            out = error(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        byte[] body = write(new StringBuilder(), out).toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
    }

    private Object route(String name, Map<String, String> p) {
        return switch (name) {
            case "login.php" -> login(p);
            case "change_password.php" -> changePassword(p);
            case "get_time_settings.php" -> timeSettings();
            case "get_sub_users.php" -> subUsers(p);
            case "get_next_sub_user_id.php" -> ok("next_id", nextDisplayId(agent(p, "parent_user_id").id));
            case "add_sub_user.php" -> saveSubUser(p, null);
            case "update_sub_user.php" -> saveSubUser(p, sub(p, "id"));
            case "delete_sub_user.php" -> deleteSubUser(sub(p, "id"));
            case "get_closed_numbers.php" -> numberList(closed, p);
            case "get_front_numbers.php" -> numberList(front, p);
            case "add_voucher.php" -> addVoucher(p);
            case "add_voucher_items.php" -> addVoucherItems(p);
            case "get_vouchers.php" -> listVouchers(p);
            case "get_voucher_details.php" -> voucherDetails(voucher(p));
            case "delete_voucher.php" -> { vouchers.remove(voucher(p).id); yield ok("message", "Voucher deleted"); }
            case "get_combined_numbers.php" -> combinedNumbers(p);
            case "get_winning_numbers.php" -> winningNumber(p);
            case "get_user_weekly_sales.php" -> weeklySales(p);
            case "get_account_summary_range.php" -> summaryRange(p);
            case "get_account_summary.php" -> accountSummary(p);
            default -> error("Unknown endpoint: " + name);
        };
    }

    // ---------------------------------------------------------------- accounts

    private Object login(Map<String, String> p) {
        String username = req(p, "username"), password = req(p, "password");
        Agent a = agents.values().stream().filter(x -> x.username.equals(username)).findFirst().orElse(null);
        if (a == null || !a.password.equals(password)) return error("Invalid username or password");
        return ok("user_id", a.id, "username", a.username, "commission", a.commission,
                "compensation", a.compensation, "is_active", a.active ? 1 : 0);
    }

    private Object changePassword(Map<String, String> p) {
        Agent a = agent(p, "user_id");
        String oldPw = req(p, "old_password"), newPw = req(p, "new_password");
        if (!a.password.equals(oldPw)) return error("Old password is wrong");
        a.password = newPw;
        return ok("message", "Password changed");
    }

    private Object timeSettings() {
        List<Object> data = new ArrayList<>();
        for (SalesTime t : times.values())
            data.add(obj("id", t.id, "name", t.name, "time", t.time, "commission", t.commission, "ratio", t.ratio));
        return obj("success", true, "data", data);
    }

    private Object subUsers(Map<String, String> p) {
        Agent a = agent(p, "parent_user_id");
        LocalDate date = optDate(p, "date");
        int session = optInt(p, "session_id", 0);
        List<Object> data = new ArrayList<>();
        for (SubUser s : subsOf(a.id)) {
            long sales = sum(vouchersOf(s.id, date, session)), commission = pct(sales, s.commissionRate);
            data.add(obj("id", s.id, "parent_user_id", s.parentId, "display_id", s.displayId, "username", s.username,
                    "password", s.password, "commission_rate", s.commissionRate, "compensation", s.compensation,
                    "is_active", s.active ? 1 : 0, "total_sales", sales, "commission_amount", commission,
                    "net_amount", sales - commission));
        }
        return ok("data", data);
    }

    private int nextDisplayId(int parentId) {
        return subsOf(parentId).stream().mapToInt(s -> s.displayId).max().orElse(0) + 1;
    }

    /** add_sub_user (existing == null) or update_sub_user. */
    private Object saveSubUser(Map<String, String> p, SubUser existing) {
        int parentId = existing != null ? existing.parentId : agent(p, "parent_user_id").id;
        String username = req(p, "username").strip();
        String password = p.getOrDefault("password", "").strip();
        if (existing == null && password.isEmpty()) return error("Password is required");
        int commission = reqInt(p, "commission_rate"), compensation = optInt(p, "compensation", 85);
        if (commission < 0 || commission > 100 || compensation < 0 || compensation > 100)
            return error("commission_rate and compensation must be 0-100");
        for (SubUser other : subsOf(parentId))
            if (other != existing && other.username.equals(username)) return error("Username already exists");
        SubUser s = existing;
        if (s == null) {
            s = new SubUser();
            s.id = nextSubId++; s.parentId = parentId; s.displayId = nextDisplayId(parentId);
            subs.put(s.id, s);
        }
        s.username = username;
        if (!password.isEmpty()) s.password = password;
        s.commissionRate = commission; s.compensation = compensation;
        s.active = optInt(p, "is_active", 1) == 1;
        return ok("message", existing == null ? "Sub-user added" : "Sub-user updated", "id", s.id);
    }

    private Object deleteSubUser(SubUser s) {
        subs.remove(s.id);
        vouchers.values().removeIf(v -> v.subUserId == s.id);
        return ok("message", "Sub-user deleted");
    }

    // ---------------------------------------------------------------- numbers and vouchers

    private Object numberList(Map<String, List<String>> source, Map<String, String> p) {
        List<Object> data = new ArrayList<>();
        for (String n : source.getOrDefault(key(reqDate(p, "date"), reqInt(p, "session_id")), List.of())) data.add(obj("number", n));
        return ok("data", data);
    }

    private Object winningNumber(Map<String, String> p) {
        String n = winning.get(key(reqDate(p, "date"), reqInt(p, "session_id")));
        return n == null ? error("No winning number for that date and session") : ok("data", obj("number", n));
    }

    private Object addVoucher(Map<String, String> p) {
        SubUser s = sub(p, "sub_user_id");
        SalesTime t = times.get(reqInt(p, "session_id"));
        if (t == null) return error("Unknown session_id " + p.get("session_id"));
        List<Item> items = items(p);
        if (items.isEmpty()) return error("No items");
        Voucher v = saveVoucher(s, t.id, p.getOrDefault("session_name", t.name), items, LocalDateTime.now().withNano(0));
        return ok("message", "Voucher saved", "voucher_id", v.id, "voucher_no", v.voucherNo, "total_amount", v.total());
    }

    private Voucher saveVoucher(SubUser s, int sessionId, String sessionName, List<Item> items, LocalDateTime at) {
        Voucher v = new Voucher();
        v.id = nextVoucherId++; v.subUserId = s.id; v.parentId = s.parentId; v.sessionId = sessionId;
        v.sessionName = sessionName; v.createdAt = at;
        v.voucherNo = vouchersOf(s.id, at.toLocalDate(), 0).stream().mapToInt(x -> x.voucherNo).max().orElse(0) + 1;
        addItems(v, items);
        vouchers.put(v.id, v);
        return v;
    }

    private void addItems(Voucher v, List<Item> items) {
        for (Item it : items) v.items.add(new Item(nextItemId++, it.number(), it.amount()));
    }

    private Object addVoucherItems(Map<String, String> p) {
        Voucher v = voucher(p);
        List<Item> items = items(p);
        if (items.isEmpty()) return error("No items");
        addItems(v, items);
        return ok("message", "Items added", "total_amount", v.total());
    }

    private Object listVouchers(Map<String, String> p) {
        SubUser s = sub(p, "sub_user_id");
        List<Object> data = new ArrayList<>();
        for (Voucher v : vouchersOf(s.id, optDate(p, "date"), optInt(p, "session_id", 0)))
            data.add(obj("id", v.id, "sub_user_id", v.subUserId, "parent_user_id", v.parentId, "voucher_no", v.voucherNo,
                    "total_amount", v.total(), "created_at", TIMESTAMP.format(v.createdAt),
                    "item_count", v.items.size(), "sub_user_name", s.username, "session_id", v.sessionId));
        return ok("data", data);
    }

    private Object voucherDetails(Voucher v) {
        List<Object> data = new ArrayList<>();
        for (Item it : v.items) data.add(obj("id", it.id(), "voucher_id", v.id, "number", it.number(), "amount", it.amount()));
        return ok("data", data, "total_amount", v.total());
    }

    private Object combinedNumbers(Map<String, String> p) {
        SubUser s = sub(p, "sub_user_id");
        Map<String, Long> perNumber = new TreeMap<>();
        for (Voucher v : vouchersOf(s.id, optDate(p, "date"), optInt(p, "session_id", 0)))
            for (Item it : v.items) perNumber.merge(it.number(), it.amount(), Long::sum);
        List<Object> data = new ArrayList<>();
        long total = 0;
        for (Map.Entry<String, Long> e : perNumber.entrySet()) {
            data.add(obj("index", data.size() + 1, "number", e.getKey(), "amount", e.getValue()));
            total += e.getValue();
        }
        return ok("data", data, "grand_total", total);
    }

    // ---------------------------------------------------------------- summaries

    private Object weeklySales(Map<String, String> p) {
        Agent a = agent(p, "user_id");
        List<Object> rows = new ArrayList<>();
        long totalSales = 0, totalCommission = 0;
        for (LocalDate d : days(p)) {
            List<Object> sessions = new ArrayList<>();
            for (SalesTime t : times.values()) {
                long sales = 0;
                for (SubUser s : subsOf(a.id)) sales += sum(vouchersOf(s.id, d, t.id));
                long commission = pct(sales, a.commission);
                sessions.add(obj("session_id", t.id, "session_name", t.name, "sales", sales, "commission", commission));
                totalSales += sales;
                totalCommission += commission;
            }
            rows.add(obj("day", dayName(d), "date", d.toString(), "sessions", sessions));
        }
        return obj("success", true, "data", obj("rows", rows, "total_sales", totalSales, "total_commission", totalCommission));
    }

    private Object summaryRange(Map<String, String> p) {
        Agent a = agent(p, "user_id");
        int subId = optInt(p, "sub_user_id", 0);
        List<SubUser> who = subId > 0 ? List.of(sub(p, "sub_user_id")) : subsOf(a.id);
        if (subId > 0 && who.get(0).parentId != a.id) return error("Sub-user " + subId + " is not a sub-user of user " + a.id);
        List<Object> rows = new ArrayList<>();
        long totalProfit = 0;
        for (LocalDate d : days(p)) {
            List<Object> sessions = new ArrayList<>();
            long dayProfit = 0;
            for (SalesTime t : times.values()) {
                long pl = 0;
                for (SubUser s : who) pl += fig(s, List.of(d), t.id).profitLoss();
                sessions.add(obj("session_id", t.id, "session_name", t.name, "profit_loss", pl,
                        "winning_number", winning.getOrDefault(key(d, t.id), "")));
                dayProfit += pl;
            }
            rows.add(obj("day", dayName(d), "date", d.toString(), "sessions", sessions, "day_profit", dayProfit));
            totalProfit += dayProfit;
        }
        return obj("success", true, "data", obj("rows", rows, "total_profit", totalProfit));
    }

    private Object accountSummary(Map<String, String> p) {
        Agent a = agent(p, "user_id");
        List<LocalDate> days = days(p);
        int session = optInt(p, "session_id", 0);
        List<SubUser> who = subsOf(a.id);
        if (who.isEmpty()) return obj("success", false, "message", "No sub-users", "error", "No sub-users", "data", List.of());
        Set<String> winners = new LinkedHashSet<>();
        for (LocalDate d : days)
            for (SalesTime t : times.values())
                if (session == 0 || session == t.id) {
                    String w = winning.get(key(d, t.id));
                    if (w != null) winners.add(w);
                }
        List<Object> data = new ArrayList<>();
        for (SubUser s : who) {
            Fig f = fig(s, days, session);
            data.add(obj("user_id", s.id, "name", s.username, "commission_rate", s.commissionRate,
                    "total_amount", f.sales(), "commission_amount", f.commission(), "after_commission", f.net(),
                    "winning_number", String.join(",", winners), "winning_amount", f.winAmount(),
                    "winning_payout", f.payout(), "winning_ratio", s.compensation, "profit_loss", f.profitLoss()));
        }
        return obj("success", true, "data", data);
    }

    /** A sub-user's figures over the given days, one session (0 = all). */
    private Fig fig(SubUser s, List<LocalDate> days, int session) {
        long sales = 0, win = 0;
        for (LocalDate d : days)
            for (SalesTime t : times.values()) {
                if (session != 0 && session != t.id) continue;
                List<Voucher> vs = vouchersOf(s.id, d, t.id);
                sales += sum(vs);
                String w = winning.get(key(d, t.id));
                if (w != null) for (Voucher v : vs) for (Item it : v.items) if (it.number().equals(w)) win += it.amount();
            }
        long commission = pct(sales, s.commissionRate);
        return new Fig(sales, commission, win, win * s.compensation);
    }

    private List<LocalDate> days(Map<String, String> p) {
        LocalDate from = reqDate(p, "start_date"), to = reqDate(p, "end_date");
        if (to.isBefore(from) || ChronoUnit.DAYS.between(from, to) > 366)
            throw new IllegalArgumentException("end_date must be 0-366 days after start_date");
        List<LocalDate> days = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) days.add(d);
        return days;
    }

    private static String dayName(LocalDate d) {
        return d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- state helpers

    private List<SubUser> subsOf(int parentId) {
        return subs.values().stream().filter(s -> s.parentId == parentId).toList();
    }

    /** A sub-user's vouchers, oldest first; date null = any day, session 0 = any session. */
    private List<Voucher> vouchersOf(int subId, LocalDate date, int session) {
        return vouchers.values().stream()
                .filter(v -> v.subUserId == subId && (date == null || v.date().equals(date)) && (session == 0 || v.sessionId == session))
                .sorted((x, y) -> x.createdAt.equals(y.createdAt) ? Integer.compare(x.id, y.id) : x.createdAt.compareTo(y.createdAt))
                .toList();
    }

    private static long sum(List<Voucher> vs) { return vs.stream().mapToLong(Voucher::total).sum(); }

    private static long pct(long amount, int rate) { return Math.round(amount * rate / 100.0); }

    private static String key(LocalDate d, int session) { return d + "|" + session; }

    private Agent agent(Map<String, String> p, String name) {
        Agent a = agents.get(reqInt(p, name));
        if (a == null) throw new IllegalArgumentException("Unknown user " + p.get(name));
        return a;
    }

    private SubUser sub(Map<String, String> p, String name) {
        SubUser s = subs.get(reqInt(p, name));
        if (s == null) throw new IllegalArgumentException("Unknown sub-user " + p.get(name));
        return s;
    }

    private Voucher voucher(Map<String, String> p) {
        Voucher v = vouchers.get(reqInt(p, "voucher_id"));
        if (v == null) throw new IllegalArgumentException("Unknown voucher " + p.get("voucher_id"));
        return v;
    }

    // ---------------------------------------------------------------- params

    private static String req(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isBlank()) throw new IllegalArgumentException("Missing " + name);
        return v;
    }

    private static int reqInt(Map<String, String> p, String name) { return num(req(p, name).strip()); }

    private static int optInt(Map<String, String> p, String name, int dflt) {
        String v = p.get(name);
        return v == null || v.isBlank() ? dflt : num(v.strip());
    }

    private static LocalDate reqDate(Map<String, String> p, String name) { return date(req(p, name)); }

    private static LocalDate optDate(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null || v.isBlank() ? null : date(v);
    }

    private static LocalDate date(String s) {
        try { return LocalDate.parse(s.strip()); }
        catch (RuntimeException e) { throw new IllegalArgumentException("Not a yyyy-MM-dd date: " + s); }
    }

    private static int num(String s) {
        try { return Integer.parseInt(s); }
        catch (NumberFormatException e) { throw new IllegalArgumentException("Not a number: " + s); }
    }

    /** The `items` param (a JSON array of {"number", "amount"}), checked, as unsaved items (id 0). */
    private static List<Item> items(Map<String, String> p) {
        List<Map<String, String>> objects;
        try {
            objects = new ItemsParser(req(p, "items")).parse();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("items is not a JSON array of {number, amount}: " + e.getMessage());
        }
        List<Item> out = new ArrayList<>();
        for (Map<String, String> o : objects) out.add(bet(o.getOrDefault("number", ""), o.getOrDefault("amount", "")));
        return out;
    }

    private static Item bet(String number, String amount) {
        long a;
        try { a = Math.round(Double.parseDouble(amount.strip())); }
        catch (NumberFormatException e) { throw new IllegalArgumentException("Bad amount for number " + number + ": " + amount); }
        if (number.isBlank() || a <= 0) throw new IllegalArgumentException("Bad item: " + number + " = " + amount);
        return new Item(0, number.strip(), a);
    }

    /** Minimal JSON reader for the `items` shape only: an array of flat objects whose values are strings or bare. */
    private static final class ItemsParser {
        private final String s;
        private int i;

        ItemsParser(String s) { this.s = s; }

        List<Map<String, String>> parse() {
            List<Map<String, String>> list = new ArrayList<>();
            expect('[');
            if (!skip(']')) { do list.add(object()); while (skip(',')); expect(']'); }
            if (!s.substring(i).isBlank()) throw new IllegalArgumentException("trailing text at " + i);
            return list;
        }

        private Map<String, String> object() {
            Map<String, String> m = new LinkedHashMap<>();
            expect('{');
            if (skip('}')) return m;
            do {
                String k = string();
                expect(':');
                m.put(k, peek() == '"' ? string() : bare());
            } while (skip(','));
            expect('}');
            return m;
        }

        private String bare() {
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            if (start == i) throw new IllegalArgumentException("value expected at " + i);
            return s.substring(start, i);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                int k = "btnfr".indexOf(e);
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(k >= 0 ? "\b\t\n\f\r".charAt(k) : e);
            }
            return b.toString();
        }

        private boolean skip(char c) {
            if (peek() != c) return false;
            i++;
            return true;
        }

        private char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (!skip(c)) throw new IllegalArgumentException("'" + c + "' expected at " + i);
        }
    }

    // ---------------------------------------------------------------- JSON out

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("status", "success");
        m.putAll(obj(kv));
        return m;
    }

    private static Map<String, Object> error(String message) {
        return obj("status", "error", "success", false, "message", message);
    }

    private static StringBuilder write(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else if (v instanceof Map<?, ?> m) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                b.append(sep);
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof List<?> l) {
            b.append('[');
            for (int k = 0; k < l.size(); k++) {
                if (k > 0) b.append(',');
                write(b, l.get(k));
            }
            b.append(']');
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
        return b;
    }
}
