// Stand-in for the app's backend (http://203.0.113.{1,10,30}:8091/), which can't be had here.
// Built from the app's own calls (see shared notes endpoints.md); state lives in memory. Only what an
// administrator would create is read from data.json (-Dstandin.data, default
// stubs/server/standin/data.json); everything else comes from the app's calls. The app reaches it
// through the JVM proxy settings, so the request host is ignored and only the path counts.
// WeChat pay is a billing stand-in: orders stay unpaid until a test calls markPaid / markCompleted.
// Start alone: java stubs/server/standin/StandInServer.java [port]   (prints the port)
package standin;

import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import java.util.stream.*;
import javax.imageio.ImageIO;

/**
 * Answers HTTP on the loopback address: /img/ paths give a generated single-colour PNG or earlier
 * uploaded bytes, /page/ paths give HTML from the data file, and every other path is looked up in
 * route by its first two segments and answered as a JSON envelope of status, message and data.
 * Query fields, form fields and JSON bodies are merged into one Q, so an endpoint reads them
 * alike. Requests run on four daemon threads, but route, pay and complete all hold the instance
 * lock, and new records take their ids from the shared counter seq. An order stays in type "2"
 * until pay moves it to "4", which credits the buyer's inviter; complete then moves it to "3".
 */
public class StandInServer {
  static final String BASE = "http://203.0.113.10:8091/";
  static volatile StandInServer last;
  final HttpServer http;
  final ExecutorService pool;
  final Random rnd = new Random();
  int seq = 1;
  final M D, cfg;
  final Map<String, M> goods = new LinkedHashMap<>(), shops = new LinkedHashMap<>(), users = new LinkedHashMap<>(),
    addrs = new LinkedHashMap<>(), cart = new LinkedHashMap<>(), orders = new LinkedHashMap<>(),
    leads = new LinkedHashMap<>(), rooms = new LinkedHashMap<>(), lotteries = new LinkedHashMap<>();
  final List<M> favs = new ArrayList<>(), foots = new ArrayList<>(), certs = new ArrayList<>(), feedback = new ArrayList<>(),
    refunds = new ArrayList<>(), commissions = new ArrayList<>(), withdrawals = new ArrayList<>(), hhrDel = new ArrayList<>(),
    draws = new ArrayList<>();
  final Map<String, String> sms = new HashMap<>(), remarks = new HashMap<>(), tokens = new HashMap<>(), pendingRoom = new HashMap<>();
  final List<byte[]> uploads = new ArrayList<>();
  final Map<String, byte[]> colours = new ConcurrentHashMap<>();
  /** Endpoints (as "sysUser/getUserImg") that a test makes fail: their HTTP code, with a status 500 answer. */
  final Map<String, Integer> failing = new ConcurrentHashMap<>();

  StandInServer(int port) throws IOException {
    System.setProperty("java.awt.headless", "true");
    D = (M) new Json(Files.readString(Path.of(System.getProperty("standin.data", "stubs/server/standin/data.json")))).val();
    cfg = (M) D.get("cfg");
    for (Object o : D.l("goods")) goods.put(((M) o).s("id"), (M) o);
    for (Object o : D.l("shops")) shops.put(((M) o).s("id"), (M) o);
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; });
    http.setExecutor(pool);
    http.createContext("/", this::handle);
    http.start();
  }

  public static StandInServer start(int port) {
    try { return last = new StandInServer(port); } catch (IOException e) { throw new UncheckedIOException(e); }
  }
  public int port() { return http.getAddress().getPort(); }
  public void stop() { http.stop(0); pool.shutdownNow(); }

  /** Test hook (no HTTP route does this): pending order → paid; credits the buyer's inviter. */
  public static boolean markPaid(String orderId) { return last.pay(orderId); }
  /** Test hook: paid order → completed. */
  public static boolean markCompleted(String orderId) { return last.complete(orderId); }

  /** Same hooks on a given instance. */
  public synchronized boolean pay(String id) {
    M o = orders.get(id);
    if (o == null || !o.s("type").equals("2")) return false;
    o.p("type", "4").p("payTime", ts());
    M buyer = users.get(o.s("user")), inviter = buyer == null ? null : users.get(buyer.s("inviter"));
    for (Object x : o.l("items")) {
      M it = (M) x, g = goods.get(it.s("goodsid"));
      g.put("sales", g.i("sales") + it.i("num"));
      double price = it.d("price") * it.i("num");
      if (inviter != null) commissions.add(new M().p("id", seq++).p("to", inviter.s("id")).p("from", buyer.s("id"))
        .p("name", shops.get(o.s("shopId")).s("name")).p("shopImg", shops.get(o.s("shopId")).s("img"))
        .p("goodsImg", g.s("img")).p("goodsName", g.s("name")).p("size", g.s("size")).p("paytime", o.s("payTime"))
        .p("nickname", buyer.s("nickname")).p("price", price).p("commission", r2(price * cfg.d("commission")))
        .p("month", now("yyyyMM")));
    }
    return true;
  }
  public synchronized boolean complete(String id) {
    M o = orders.get(id);
    if (o == null || !o.s("type").equals("4")) return false;
    o.p("type", "3").p("endTime", ts());
    return true;
  }

  public static void main(String[] a) {
    System.out.println(start(a.length > 0 ? Integer.parseInt(a[0]) : 8091).port());
  }

  // ---------------------------------------------------------------- HTTP plumbing
  void handle(HttpExchange x) throws IOException {
    int code = 200; String type = "application/json;charset=utf-8"; byte[] out;
    try {
      URI u = x.getRequestURI(); String path = u.getPath();
      byte[] body = x.getRequestBody().readAllBytes();
      if (path.startsWith("/img/")) {
        out = image(path.substring(5));
        if (out == null) { code = 404; out = new byte[0]; } else type = path.endsWith(".png") ? "image/png" : "image/jpeg";
      } else if (path.startsWith("/page/")) {
        Object page = ((M) D.get("pages")).get(path.substring(6));
        if (page == null) { code = 404; out = new byte[0]; } else { type = "text/html;charset=utf-8"; out = page.toString().getBytes(StandardCharsets.UTF_8); }
      } else {
        Q r = new Q(); r.m = x.getRequestMethod(); r.seg = path.replaceFirst("^/+", "").split("/", -1);
        form(u.getRawQuery(), r.f);
        String b = new String(body, StandardCharsets.UTF_8).trim();
        if (b.startsWith("{")) r.j = (M) new Json(b).val(); else form(b, r.f);
        Object res;
        Integer fail = failing.get(String.join("/", r.seg));
        if (fail != null) { code = fail; res = env(500, "服务器错误", null); }
        else synchronized (this) { res = route(r); }
        if (res == null) { code = 404; res = env(404, "no such endpoint: " + r.m + " " + path, null); }
        out = Json.write(res).getBytes(StandardCharsets.UTF_8);
      }
    } catch (Exception e) {
      out = Json.write(env(500, "服务器错误: " + e, null)).getBytes(StandardCharsets.UTF_8);
    }
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
    try (OutputStream os = x.getResponseBody()) { os.write(out); }
  }

  static void form(String s, Map<String, String> f) {
    if (s == null || s.isEmpty()) return;
    for (String kv : s.split("&")) {
      int i = kv.indexOf('=');
      String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
      f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
  }

  byte[] image(String name) throws IOException {
    if (name.matches("c/[0-9a-fA-F]{6}\\.png")) return colours.computeIfAbsent(name, n -> {
      BufferedImage im = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics g = im.getGraphics();
      g.setColor(new Color(Integer.parseInt(n.substring(2, 8), 16))); g.fillRect(0, 0, 240, 240);
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      try { ImageIO.write(im, "png", bo); } catch (IOException e) { throw new UncheckedIOException(e); }
      return bo.toByteArray();
    });
    if (!name.matches("\\d+\\.jpg")) return null;
    int n = Integer.parseInt(name.substring(0, name.length() - 4));
    synchronized (this) { return n >= 1 && n <= uploads.size() ? uploads.get(n - 1) : null; }
  }

  static class Q {
    String m; String[] seg; Map<String, String> f = new HashMap<>(); M j = new M();
    String a(int i) { return i < seg.length ? seg[i] : ""; }
    String q(String k) { String v = f.get(k); return v != null ? v : j.s(k); }
    int n(String k, int def) { try { return Integer.parseInt(q(k).trim()); } catch (Exception e) { return def; } }
  }

  // ---------------------------------------------------------------- helpers
  static M env(int status, String message, Object data) { return new M().p("status", status).p("message", message).p("data", data); }
  static M ok(Object data) { return env(200, "成功", data); }
  static M msg(String message) { return env(200, message, null); }
  static M err(String message) { return env(400, message, null); }
  static String ts() { return now("yyyy-MM-dd HH:mm:ss"); }
  static String now(String f) { return new SimpleDateFormat(f).format(new Date()); }
  static double r2(double d) { return Math.round(d * 100) / 100.0; }
  static String fmt(double d) { return String.format("%.2f", d); }
  static boolean any(String s) { return s.replace("%", "").isEmpty(); }
  static <T> List<T> page(List<T> l, Q r, int size) {
    int p = Math.max(1, r.n("page", 1)), s = Math.max(1, r.n("size", size)), from = Math.min(l.size(), (p - 1) * s);
    return new ArrayList<>(l.subList(from, Math.min(l.size(), from + s)));
  }
  static <T> List<T> where(Collection<T> c, Predicate<T> p) { return c.stream().filter(p).collect(Collectors.toList()); }
  static <T> List<Object> map(Collection<T> c, Function<T, Object> f) { return c.stream().map(f).collect(Collectors.toList()); }
  static <T> List<T> rev(List<T> l) { List<T> c = new ArrayList<>(l); Collections.reverse(c); return c; }
  static String unique(Supplier<String> gen, Predicate<String> taken) { String c; do c = gen.get(); while (taken.test(c)); return c; }
  String avatar(M u) { return u == null || u.s("img").isEmpty() ? cfg.s("avatar") : u.s("img"); }
  M shopOf(M g) { return shops.get(g.s("shop")); }
  boolean hasType(M g, String t) { return g.l("types").contains(t); }
  /** same category: the first of a goods' types is its category (goodsType 1) */
  boolean sameKind(M a, M b) { return hasType(a, b.l("types").get(0).toString()); }
  int favCount(String code, String id) { return where(favs, f -> f.s("code").equals(code) && f.s("target").equals(id)).size(); }
  M byPhone(String p) { return users.values().stream().filter(u -> u.s("phone").equals(p)).findFirst().orElse(null); }
  boolean useCode(String phone, String code) { return !code.isEmpty() && code.equals(sms.get(phone)) && sms.remove(phone) != null; }
  M card(M g) {
    return new M().p("id", g.s("id")).p("name", g.s("name")).p("img", g.s("img")).p("price", fmt(g.d("price")))
      .p("TeDian", g.s("td")).p("tedian", g.s("td")).p("city", g.s("city"));
  }
  M look(M g) {
    return new M().p("goodsId", g.s("id")).p("img", g.s("img")).p("name", g.s("name")).p("info", g.s("td"))
      .p("price", fmt(g.d("price"))).p("address", g.s("city")).p("goodsType", g.has("gb") ? 2 : 1);
  }
  M meg(M s) { return new M().p("id", s.s("id")).p("img", s.s("img")).p("name", s.s("name")).p("info", s.s("info")); }
  List<M> top3(M shop) { return goodsOf(shop.s("id")).subList(0, Math.min(3, goodsOf(shop.s("id")).size())); }
  List<M> goodsOf(String shop) { return where(goods.values(), g -> g.s("shop").equals(shop)); }
  M login(M u) { return u.pick("id", "nickname", "phone", "type", "isUsed", "cpName", "cpAddress", "createDate"); }
  List<String> members(M room) { return room.l("members").stream().map(String::valueOf).collect(Collectors.toList()); }
  M roomView(M room) {
    int left = cfg.i("roomSize") - members(room).size();
    return new M().p("roomCode", room.s("roomCode")).p("price", room.d("price"))
      .p("topMsg", left > 0 ? "还差" + left + "人成团" : "拼团成功")
      .p("avatars", map(members(room), id -> avatar(users.get(id))));
  }
  double balance(String u) {
    return where(commissions, c -> c.s("to").equals(u)).stream().mapToDouble(c -> c.d("commission")).sum()
      - where(withdrawals, w -> w.s("user").equals(u)).stream().mapToDouble(w -> w.d("price")).sum();
  }

  /** "|gid%num|gid%num" → items grouped by shop, in order; null if a goods id or number is bad. */
  Map<String, List<M>> parseGoods(String s, double roomPrice) {
    Map<String, List<M>> by = new LinkedHashMap<>();
    for (String part : s.split("\\|")) {
      if (part.isBlank()) continue;
      String[] gn = part.split("%");
      M g = goods.get(gn[0].trim());
      int n;
      try { n = Integer.parseInt(gn[1].trim()); } catch (Exception e) { return null; }
      if (g == null || n < 1) return null;
      by.computeIfAbsent(g.s("shop"), k -> new ArrayList<>())
        .add(new M().p("g", g).p("num", n).p("price", roomPrice > 0 ? roomPrice : g.d("price")));
    }
    return by.isEmpty() ? null : by;
  }
  M confirm(Map<String, List<M>> by) {
    double all = 0; List<Object> groups = new ArrayList<>();
    for (List<M> items : by.values()) {
      List<Object> l = new ArrayList<>();
      for (M it : items) {
        M g = (M) it.get("g"), s = shopOf(g);
        all += it.d("price") * it.i("num");
        l.add(new M().p("goodsid", g.s("id")).p("goodsimg", g.s("img")).p("goodsname", g.s("name"))
          .p("price", fmt(it.d("price"))).p("num", it.s("num")).p("img", s.s("img"))
          .p("shopname", s.s("name")).p("shopid", s.s("id")));
      }
      groups.add(l);
    }
    return ok(new M().p("goods", groups).p("all", fmt(all)).p("deposit", fmt(all * cfg.d("deposit"))));
  }
  String sign(String... parts) throws Exception {
    byte[] h = MessageDigest.getInstance("MD5").digest(String.join("&", parts).getBytes(StandardCharsets.UTF_8));
    StringBuilder sb = new StringBuilder();
    for (byte b : h) sb.append(String.format("%02X", b));
    return sb.toString();
  }
  static double far(M s, String log, String lat) {
    double a1 = Math.toRadians(Double.parseDouble(lat)), a2 = Math.toRadians(s.d("lat")),
      da = a2 - a1, dl = Math.toRadians(s.d("log") - Double.parseDouble(log));
    double h = Math.sin(da / 2) * Math.sin(da / 2) + Math.cos(a1) * Math.cos(a2) * Math.sin(dl / 2) * Math.sin(dl / 2);
    return 6371000 * 2 * Math.asin(Math.sqrt(h));
  }

  // ---------------------------------------------------------------- endpoints
  Object route(Q r) throws Exception {
    String x = r.a(2), uid;
    M u, g, s, o;
    switch (r.a(0) + "/" + r.a(1)) {
      // ---- users / auth / profile / address / uploads
      case "sysUser/note": {
        String ph = x.isEmpty() ? r.q("phone") : x;
        if (!ph.matches("\\d{5,15}")) return err("手机号格式不正确");
        String c = String.format("%06d", rnd.nextInt(1000000));
        sms.put(ph, c);
        return msg(c);
      }
      case "sysUser/zNewLogin": {
        if ((u = byPhone(r.q("phone"))) == null) return err("该手机号未注册");
        boolean sm = r.q("type").equals("2");
        if (sm ? !useCode(u.s("phone"), r.q("code")) : !r.q("code").equals(u.s("password")))
          return err(sm ? "验证码错误" : "账号或密码错误");
        u.put("del", 0);
        return ok(login(u));
      }
      case "sysUser/zNewReg": {
        String ph = r.q("phone");
        if (byPhone(ph) != null) return err("该手机号已注册");
        if (r.q("password").isEmpty()) return err("密码不能为空");
        if (!useCode(ph, r.q("code"))) return err("验证码错误");
        String id = "" + seq++, code = unique(() -> Integer.toString(100000 + rnd.nextInt(900000), 36).toUpperCase(),
          c -> users.values().stream().anyMatch(v -> v.s("code").equals(c)));
        users.put(id, new M().p("id", id).p("phone", ph).p("password", r.q("password"))
          .p("nickname", "用户" + ph.substring(Math.max(0, ph.length() - 4))).p("type", 0).p("isUsed", 1)
          .p("cpName", "").p("cpAddress", "").p("createDate", ts()).p("img", "")
          .p("del", 0).p("code", code).p("inviter", ""));
        return msg("注册成功");
      }
      case "sysUser/getUserImg":
        return (u = byPhone(r.q("phone"))) == null ? err("用户不存在") : ok(u.s("img"));
      case "sysUser/getUserImgNew": {
        if ((u = byPhone(r.q("phone"))) == null) return err("用户不存在");
        String id = u.s("id");
        boolean partner = users.values().stream().anyMatch(v -> v.s("inviter").equals(id))
          || commissions.stream().anyMatch(c -> c.s("to").equals(id));
        return ok(new M().p("header", u.s("img")).p("txcodem", 1).p("wdyj", partner ? 1 : 0));
      }
      case "sysUser/numQgouAndSC":
        return ok(new M().p("sc", "" + where(favs, f -> f.s("user").equals(x)).size())
          .p("qg", "" + where(leads.values(), l -> l.s("user").equals(x)).size())
          .p("ll", "" + where(foots, f -> f.s("user").equals(x)).size())
          .p("pt", where(rooms.values(), m -> members(m).contains(x)).size()));
      case "sysUser/changeUserInfo": {
        if ((u = byPhone(r.q("phone"))) == null) return err("用户不存在");
        String v = r.q("value"), key = r.q("key");
        if (v.isBlank()) return err("内容不能为空");
        if (key.equals("4")) {
          if (byPhone(v) != null) return err("该手机号已被使用");
          u.put("phone", v);
        } else if (List.of("1", "2", "3").contains(key)) u.put(key.equals("1") ? "nickname" : key.equals("2") ? "cpName" : "cpAddress", v);
        else return err("参数错误");
        return env(200, "修改成功", login(u));
      }
      case "sysUser/changeUserImg":
        if ((u = byPhone(r.q("phone"))) == null) return err("用户不存在");
        u.put("img", r.q("img"));
        return msg("修改成功");
      case "sysUser/changePass":
        if ((u = byPhone(r.q("phone"))) == null) return err("用户不存在");
        if (r.q("password").isEmpty()) return err("密码不能为空");
        u.put("password", r.q("password"));
        return msg("修改成功");
      case "sysUser/upImg": {
        String f = r.q("file").replace(' ', '+').replace('-', '+').replace('_', '/');
        if (f.startsWith("data:")) f = f.substring(f.indexOf(',') + 1);
        byte[] b;
        try { b = Base64.getMimeDecoder().decode(f); } catch (IllegalArgumentException e) { return err("图片格式错误"); }
        if (b.length == 0) return err("图片为空");
        uploads.add(b);
        return msg(BASE + "img/" + uploads.size() + ".jpg");
      }
      case "sysUser/zhuxiao":
        if ((u = users.get(r.q("id"))) == null || !u.s("phone").equals(r.q("phone"))) return err("用户不存在");
        if (!useCode(u.s("phone"), r.q("code"))) return err("验证码错误");
        u.put("del", 1);
        return env(200, "注销申请已提交", login(u));
      case "sysUser/zhuxiaoFalse":
        if ((u = users.get(r.q("id"))) == null) return err("用户不存在");
        u.put("del", 0);
        return msg("已取消注销");
      case "sysUser/shdz": {
        if (r.m.equals("GET")) return ok(where(addrs.values(), a -> a.s("user").equals(x)));
        if (r.m.equals("DELETE")) return addrs.remove(x) == null ? err("地址不存在") : ok("true");
        M a = r.m.equals("POST") ? new M().p("id", "" + seq).p("user", x) : addrs.get(x);
        if (a == null || !users.containsKey(a.s("user"))) return err(a == null ? "地址不存在" : "用户不存在");
        if (r.q("name").isBlank() || r.q("phone").isBlank() || r.q("address").isBlank()) return err("请填写完整的收货信息");
        a.p("name", r.q("name")).p("phone", r.q("phone")).p("address", r.q("address")).p("isIndex", r.q("isIndex").equals("1") ? 1 : 0);
        if (r.m.equals("POST")) addrs.put("" + seq++, a);
        if (a.i("isIndex") == 1) for (M b : addrs.values()) if (b != a && b.s("user").equals(a.s("user"))) b.put("isIndex", 0);
        return ok("true");
      }
      case "sysUserRz/add":
        if (!users.containsKey(r.q("user"))) return err("用户不存在");
        if (!List.of("3", "4").contains(r.q("type")) || r.q("name").isBlank()) return err("请填写完整的认证信息");
        certs.add(new M().p("id", seq++).p("form", r.j).p("time", ts()).p("state", "审核中"));
        return ok("true");
      case "sysInfo/add":
        if (r.q("info").isBlank()) return err("内容不能为空");
        feedback.add(new M().p("id", seq++).p("user", r.q("user")).p("info", r.q("info")).p("time", ts()));
        return ok("true");

      // ---- goods
      case "goodsType/getAll": return ok(D.get("types"));
      case "goods/getAllByPage": {
        String city = r.q("city");
        List<M> l = new ArrayList<>(goods.values());
        l.sort(Comparator.comparing((M m) -> !city.isEmpty() && city.contains(m.s("city")) ? 0 : 1)
          .thenComparing(m -> -m.i("sales")));
        return ok(map(l.subList(0, Math.min(l.size(), r.n("size", 16))), this::card));
      }
      case "goods/findGoods": {
        String w = r.q("word").replace("%", ""), cz = r.q("CZ"), fg = r.q("FG"), oc = r.q("otherCode");
        boolean other = !r.q("other").equals("0") && !r.q("other").isEmpty();
        List<M> l = where(goods.values(), m -> (w.isBlank() || m.s("name").contains(w.trim()) || m.s("td").contains(w.trim()))
          && (any(cz) || m.s("cz").equals(cz)) && (any(fg) || hasType(m, fg)) && (!other || any(oc) || hasType(m, oc)));
        // sort menu: 1 newest, 2 most viewed, 4 best selling, else default
        switch (r.q("listType")) {
          case "1": Collections.reverse(l); break;
          case "2": l.sort(Comparator.comparing(m -> -m.i("views"))); break;
          case "4": l.sort(Comparator.comparing(m -> -m.i("sales"))); break;
        }
        return ok(map(page(l, r, 16), this::card));
      }
      case "goods/getCz": return ok(D.get("materials"));
      case "goods/getOne": {
        if ((g = goods.get(x)) == null) return err("商品不存在");
        s = shopOf(g);
        g.put("views", g.i("views") + 1);
        String style = D.l("types").stream().map(t -> (M) t).filter(t -> t.i("goodsType") == 3 && hasType(g, t.s("id")))
          .map(t -> t.s("detail")).findFirst().orElse("");
        List<String> imgs = List.of(g.s("img"));
        return ok(new M().p("goodsBanner", imgs).p("goodsName", g.s("name")).p("price", fmt(g.d("price")))
          .p("td", g.s("td")).p("peopleForSC", "" + favCount("1", x)).p("address", g.s("city")).p("fj", 1)
          .p("kucun", g.i("stock")).p("infoImage", imgs)
          .p("goodsInfo", new M().p("xh", g.s("xh")).p("fg", style).p("address", g.s("city")).p("size", g.s("size"))
            .p("isZz", g.i("isZz")).p("isDz", g.i("isDz")).p("FJS", 1))
          .p("shopInfo", new M().p("shopId", s.s("id")).p("name", s.s("name")).p("heard", s.s("img")).p("info", s.s("info")))
          .p("ry", new M().p("ryId", s.s("ry")).p("ryName", s.s("name")).p("ryImg", s.s("img"))));
      }
      case "goods/neighbor":
        if ((g = goods.get(x)) == null) return err("商品不存在");
        return ok(map(where(goods.values(), m -> m != g && sameKind(m, g)), this::look));
      case "goods/lookAndLook": return ok(map(goodsOf(x), this::look));
      case "goods/getByShop": return ok(map(page(goodsOf(x), r, 16), this::card));

      // ---- shops (sort: 2 newest, 3 most viewed, 5 best selling, else default)
      case "shop/getAll":
        return ok(map(page(new ArrayList<>(shops.values()), r, 10), m -> new M().p("meg", meg(m))
          .p("img", map(top3(m), gg -> new M().p("id", gg.s("id")).p("more1", gg.s("img"))))));
      case "shop/find": {
        String w = r.q("shop").replace("%", "").trim();
        List<M> l = where(shops.values(), m -> m.s("name").contains(w) || m.s("info").contains(w));
        ToIntFunction<M> sales = m -> goodsOf(m.s("id")).stream().mapToInt(gg -> gg.i("sales")).sum();
        switch (r.q("type")) {
          case "2": Collections.reverse(l); break;
          case "3": l.sort(Comparator.comparing(m -> -m.i("ll"))); break;
          case "5": l.sort(Comparator.comparing(m -> -sales.applyAsInt(m))); break;
        }
        return ok(map(page(l, r, 10), m -> new M().p("meg", meg(m)).p("img", map(top3(m), gg -> gg.s("img")))));
      }
      case "shop/getLogoForPageTwo": return ok(cfg.get("brand"));
      case "shop/getOne":
        if ((s = shops.get(x)) == null) return err("店铺不存在");
        s.put("ll", s.i("ll") + 1);
        return ok(new M().p("banner", s.l("banner")).p("headImg", s.s("img")).p("name", s.s("name")).p("phone", s.s("phone"))
          .p("ll", s.i("ll")).p("zx", s.i("zx")).p("sc", favCount("2", x)).p("info", s.s("info")).p("log", s.s("log")).p("lat", s.s("lat")));
      case "shop/phone":
        return (s = shops.get(x)) == null ? err("店铺不存在") : msg(s.s("phone"));
      case "sysUser/fjmdNew": {
        g = goods.get(x);
        if (g == null && !x.equals("0")) return err("商品不存在");
        String log = r.q("log"), lat = r.q("lat");
        boolean at = log.matches("-?[\\d.]+") && lat.matches("-?[\\d.]+");
        List<M> l = where(shops.values(), m -> g == null || goodsOf(m.s("id")).stream().anyMatch(gg -> sameKind(gg, g)));
        if (at) l.sort(Comparator.comparing(m -> far(m, log, lat)));
        return ok(map(l, m -> new M().p("far", at ? "" + Math.round(far(m, log, lat)) : "")
          .p("shop", m.pick("id", "name", "img", "address", "phone", "log", "lat"))));
      }

      // ---- cart
      case "sysBuyTrolley/add": {
        uid = r.q("user");
        if (!users.containsKey(uid)) return err("请先登录");
        if ((g = goods.get(r.q("goods"))) == null) return err("商品不存在");
        int n = r.n("num", 0);
        if (n < 1) return err("数量不正确");
        M line = cart.values().stream().filter(c -> c.s("user").equals(uid) && c.s("goods").equals(g.s("id"))).findFirst().orElse(null);
        if ((line == null ? 0 : line.i("num")) + n > g.i("stock")) return err("库存不足");
        if (line == null) cart.put("" + seq, line = new M().p("id", "" + seq++).p("user", uid).p("goods", g.s("id")).p("num", 0));
        line.put("num", line.i("num") + n);
        return ok("true");
      }
      case "sysBuyTrolley/getAll":
        return ok(map(where(cart.values(), c -> c.s("user").equals(x)), c -> {
          M gg = goods.get(c.s("goods"));
          return new M().p("id", c.s("id")).p("goodsid", gg.s("id")).p("goods", gg.s("name")).p("img", gg.s("img"))
            .p("num", c.i("num")).p("goodsnum", gg.i("stock")).p("price", r2(gg.d("price") * c.i("num")));
        }));
      case "sysBuyTrolley/delete": return cart.remove(x) == null ? err("购物车中没有该商品") : ok("true");
      case "sysBuyTrolley/deleteMore":
        for (String id : x.split("@")) cart.remove(id);
        return ok("true");

      // ---- orders / payment
      case "sysPay/getMoney": {
        Map<String, List<M>> by = parseGoods(r.q("goods"), 0);
        return by == null ? err("商品信息有误") : confirm(by);
      }
      case "gb/getMoney": {
        M room = rooms.values().stream().filter(m -> m.s("roomCode").equals(r.q("roomCode"))).findFirst().orElse(null);
        if (room == null) return err("拼团房间不存在");
        if (!members(room).contains(r.q("userId"))) return err("您不在该拼团中");
        pendingRoom.put(r.q("userId"), room.s("id"));
        return confirm(parseGoods("|" + room.s("goodsId") + "%1", room.d("price")));
      }
      case "sysPay/getPay": {
        uid = r.q("userid");
        if (!users.containsKey(uid)) return err("请先登录");
        M a = addrs.get(r.q("addressId"));
        if (a == null || !a.s("user").equals(uid)) return err("请选择收货地址");
        String pt = r.q("payType");
        if (!pt.equals("1") && !pt.equals("2")) return err("请选择支付方式");
        M room = rooms.get(pendingRoom.getOrDefault(uid, ""));
        List<Map<String, List<M>>> groups = new ArrayList<>();
        Map<String, Integer> need = new HashMap<>();
        for (String grp : r.q("goodsList").split("@")) {
          Map<String, List<M>> by = parseGoods(grp, 0);
          if (by == null) return err("商品信息有误");
          groups.add(by);
          for (List<M> l : by.values()) for (M it : l) {
            String gid = ((M) it.get("g")).s("id");
            if (room != null && room.s("goodsId").equals(gid)) it.put("price", room.d("price"));
            need.merge(gid, it.i("num"), Integer::sum);
          }
        }
        for (Map.Entry<String, Integer> e : need.entrySet())
          if (goods.get(e.getKey()).i("stock") < e.getValue()) return err(goods.get(e.getKey()).s("name") + " 库存不足");
        if (room != null) pendingRoom.remove(uid);
        List<String> ids = new ArrayList<>();
        for (Map<String, List<M>> by : groups) for (Map.Entry<String, List<M>> e : by.entrySet()) {
          String id = "" + seq++;
          double all = 0; List<Object> items = new ArrayList<>();
          for (M it : e.getValue()) {
            M gg = (M) it.get("g");
            gg.put("stock", gg.i("stock") - it.i("num"));
            all += it.d("price") * it.i("num");
            items.add(new M().p("goodsid", gg.s("id")).p("num", it.i("num")).p("price", it.d("price")));
          }
          orders.put(id, new M().p("orderId", id).p("orderCode", now("yyyyMMddHHmmss") + id).p("user", uid).p("shopId", e.getKey())
            .p("items", items).p("allPrice", all).p("payType", pt).p("type", "2")
            .p("address", new M().p("peopleName", a.s("name")).p("phone", a.s("phone")).p("address", a.s("address")).p("addressId", a.s("id")))
            .p("creatTime", ts()).p("payTime", "").p("endTime", ""));
          ids.add(id);
        }
        return ok(ids);
      }
      case "wx/wxpay": {
        if ((o = orders.get(r.q("orderId"))) == null || !o.s("type").equals("2")) return err("订单不存在或已支付");
        String nonce = Long.toHexString(rnd.nextLong()), ts = "" + System.currentTimeMillis() / 1000,
          prepay = "wx" + now("ddHHmmss") + o.s("orderId") + nonce.substring(0, 6);
        o.p("prepayid", prepay).p("payAmount", r.q("totalPrice"));
        return ok(new M().p("parameterMap", new M().p("appid", "wxstandin0000000").p("partnerid", "1900000000")
          .p("prepayid", prepay).p("noncestr", nonce).p("timestamp", ts)
          .p("sign", sign("wxstandin0000000", "1900000000", prepay, nonce, ts))));
      }
      case "sysPay/confirmPayment": {
        // the pay callback's check: paid only after markPaid; the first check of paid orders grants one draw
        String[] ids = r.q("orderId").split("@");
        List<M> paid = where(Arrays.stream(ids).map(orders::get).collect(Collectors.toList()), m -> m != null && !m.s("type").equals("2"));
        String lid = "";
        if (paid.size() == ids.length && paid.stream().noneMatch(m -> m.has("lotteryId"))) {
          lotteries.put(lid = "" + seq++, new M().p("user", paid.get(0).s("user")).p("ok", false));
          for (M m : paid) m.put("lotteryId", lid);
        }
        return ok(new M().p("msg", paid.size() == ids.length).p("lottery", !lid.isEmpty()).p("lotteryId", lid));
      }
      case "sysPay/getAll":
        return ok(map(rev(where(orders.values(), m -> m.s("user").equals(x) && (r.a(3).equals("0") || m.s("type").equals(r.a(3))))), m -> {
          M sh = shops.get(m.s("shopId"));
          return new M().p("orderId", m.s("orderId")).p("shopId", sh.s("id")).p("shopName", sh.s("name")).p("shopImg", sh.s("img"))
            .p("allPrice", fmt(m.d("allPrice"))).p("type", m.s("type")).p("payType", m.s("payType"))
            .p("goods", map(m.l("items"), i -> { M it = (M) i, gg = goods.get(it.s("goodsid"));
              return new M().p("goodsid", gg.s("id")).p("goodsName", gg.s("name")).p("goodsImg", gg.s("img"))
                .p("num", it.i("num")).p("price", fmt(it.d("price"))); }));
        }));
      case "sysPay/getOne": {
        if ((o = orders.get(x)) == null) return err("订单不存在");
        M sh = shops.get(o.s("shopId"));
        String t = o.s("type");
        M top = new M().p("key", t.equals("2") ? "待付款" : t.equals("4") ? "已付款" : "已完成")
          .p("value", t.equals("2") ? "请尽快完成支付" : t.equals("4") ? "商家正在准备发货" : "订单已完成，感谢您的购买")
          .p("type", Integer.parseInt(t));
        return ok(new M().p("top", top).p("address", o.get("address")).p("price", fmt(o.d("allPrice"))).p("bottom_phone", sh.s("phone"))
          .p("goods", map(o.l("items"), i -> { M it = (M) i, gg = goods.get(it.s("goodsid"));
            return new M().p("goodsId", gg.s("id")).p("goodsimg", gg.s("img")).p("goodsname", gg.s("name"))
              .p("goodsNumber", it.s("num")).p("money", fmt(it.d("price") * it.i("num"))).p("shopid", sh.s("id"))
              .p("shopimg", sh.s("img")).p("shopname", sh.s("name"))
              .p("ry", new M().p("id", sh.s("ry")).p("img", sh.s("img")).p("nickname", sh.s("name"))); }))
          .p("info", new M().p("orderCode", o.s("orderCode")).p("creatTime", o.s("creatTime")).p("payTime", o.s("payTime"))
            .p("endTime", o.s("endTime")).p("payType", o.i("payType"))));
      }
      case "sysPay/qx":
        if ((o = orders.get(x)) == null || !o.s("type").equals("2")) return err("只能取消待付款订单");
        for (Object i : o.l("items")) { M it = (M) i, gg = goods.get(it.s("goodsid")); gg.put("stock", gg.i("stock") + it.i("num")); }
        orders.remove(x);
        return ok("true");
      case "sysPay/delete":
        if ((o = orders.get(x)) == null || !o.s("type").equals("3")) return err("只能删除已完成订单");
        orders.remove(x);
        return ok("true");
      case "sysPay/refund": {
        if ((o = orders.get(x)) == null || !r.q("user").isEmpty() && !o.s("user").equals(r.q("user"))) return err("订单不存在");
        if (o.s("type").equals("2")) return err("订单未支付");
        if (o.has("refund")) return err("已提交过退款申请");
        M why = ((M) D.get("reasons")).values().stream().flatMap(l -> ((List<?>) l).stream()).map(m -> (M) m)
          .filter(m -> m.s("id").equals(r.q("why"))).findFirst().orElse(null);
        if (why == null) return err("请选择退款原因");
        M rf = new M().p("orderId", x).p("goodsType", r.q("goodsType")).p("why", why.s("value")).p("price", r.q("price"))
          .p("info", r.q("info")).p("imgs", where(List.of(r.q("img1"), r.q("img2"), r.q("img3")), i -> !i.isEmpty()))
          .p("time", ts());
        refunds.add(rf);
        o.put("refund", rf);
        return msg("退款申请已提交");
      }
      case "sysPay/getThxx": return ok(D.get("reasons"));

      // ---- favourites
      case "sysUserCol/add": {
        String code = r.q("code"), id = r.q("enum");
        uid = r.q("user");
        if (!users.containsKey(uid)) return err("请先登录");
        if (!(code.equals("1") ? goods : code.equals("2") ? shops : Map.of()).containsKey(id)) return err("收藏对象不存在");
        if (where(favs, f -> f.s("user").equals(uid) && f.s("code").equals(code) && f.s("target").equals(id)).isEmpty())
          favs.add(new M().p("scId", seq++).p("user", uid).p("code", code).p("target", id));
        return ok("true");
      }
      case "sysUserCol/delete":
        favs.removeIf(f -> f.s("user").equals(x) && f.s("code").equals(r.q("code")) && f.s("target").equals(r.q("id")));
        return ok("true");
      case "sysUser/isSC":
        return ok("" + favs.stream().anyMatch(f -> f.s("user").equals(x) && f.s("code").equals(r.q("type")) && f.s("target").equals(r.q("id"))));
      case "sysUserCol/getAll":
        return ok(map(page(rev(where(favs, f -> f.s("user").equals(x) && f.s("code").equals("1"))), r, 100), f -> {
          M gg = goods.get(f.s("target"));
          return new M().p("scId", f.i("scId")).p("goodsId", gg.s("id")).p("img", gg.s("img")).p("name", gg.s("name"))
            .p("num", "" + favCount("1", gg.s("id"))).p("price", fmt(gg.d("price")));
        }));
      case "sysUserCol/getshop":
        return ok(map(page(rev(where(favs, f -> f.s("user").equals(x) && f.s("code").equals("2"))), r, 100), f -> {
          M sh = shops.get(f.s("target"));
          return new M().p("meg", meg(sh)).p("img", map(top3(sh), gg -> gg.s("img")));
        }));

      // ---- footprints
      case "sysUserAdminFootLl/inOne": {
        uid = r.q("id");
        String gid = r.q("goodsId");
        if (!users.containsKey(uid) || !goods.containsKey(gid)) return err("参数错误");
        foots.removeIf(f -> f.s("user").equals(uid) && f.s("goodsId").equals(gid));
        foots.add(new M().p("jlId", "" + seq++).p("user", uid).p("goodsId", gid).p("t", System.currentTimeMillis()));
        return ok("true");
      }
      case "sysUserAdminFootLl/lljl": {
        Map<String, List<Object>> days = new LinkedHashMap<>();
        for (M f : page(rev(where(foots, f -> f.s("user").equals(x))), r, 10)) {
          M gg = goods.get(f.s("goodsId"));
          String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(f.s("t"))));
          days.computeIfAbsent(day, k -> new ArrayList<>()).add(new M().p("time", day).p("goodsId", gg.s("id"))
            .p("goodsImg", gg.s("img")).p("name", gg.s("name")).p("price", fmt(gg.d("price"))).p("jlId", f.s("jlId")));
        }
        return ok(new ArrayList<>(days.values()));
      }
      case "sysUserAdminFootLl/delLljl":
        foots.removeIf(f -> f.s("user").equals(r.q("id")) && (r.q("goodsId").equals("0") || f.s("goodsId").equals(r.q("goodsId"))));
        return ok("true");

      // ---- buying leads
      case "qiugou/add": {
        if (!users.containsKey(r.q("user"))) return err("请先登录");
        if (r.q("info").isBlank()) return err("请填写求购信息");
        List<String> imgs = new ArrayList<>();
        for (int i = 1; i <= 8; i++) if (!r.q("img" + i).isEmpty() && !r.q("img" + i).equals("null")) imgs.add(r.q("img" + i));
        String id = "" + seq++;
        leads.put(id, new M().p("id", id).p("user", r.q("user")).p("phone", r.q("phone")).p("info", r.q("info"))
          .p("img", imgs).p("build", now("yyyy-MM-dd HH:mm")));
        return ok("true");
      }
      case "qiugou/getAll":
        return ok(map(page(rev(where(leads.values(), l -> !r.q("type").equals("1") || l.s("user").equals(x))), r, 10), l -> {
          M uu = users.get(l.s("user"));
          return new M().p("id", l.s("id")).p("user", l.s("user")).p("info", l.s("info")).p("img", l.l("img"))
            .p("nickname", uu == null ? "" : uu.s("nickname")).p("userImg", avatar(uu)).p("phone", l.s("phone")).p("build", l.s("build"));
        }));
      case "qiugou/delete": return leads.remove(x) == null ? err("求购信息不存在") : ok("true");

      // ---- group buying
      case "gb/A1_getGoodsType": return ok(D.get("gbTypes"));
      case "gb/A2_getGoodsFromType":
        return ok(map(page(where(goods.values(), m -> m.has("gb") && (r.q("styleId").isEmpty() || m.s("gb").equals(r.q("styleId")))), r, 1000),
          m -> card(m).p("price", fmt(m.d("gp")))));
      case "gb/B1_RoomList":
        return ok(map(rev(where(rooms.values(), m -> members(m).size() < cfg.i("roomSize"))),
          m -> new M().p("id", m.i("id")).p("data", map(members(m), id -> avatar(users.get(id))))));
      case "gb/B2_GoRoom": {
        uid = r.q("user");
        String t = r.q("type"), msg = r.q("msg").trim();
        if (!users.containsKey(uid)) return err("请先登录");
        M room;
        if (t.equals("1")) {
          if ((g = goods.get(r.q("goodsId"))) == null || !g.has("gb")) return err("该商品不支持拼团");
          String code = unique(() -> String.format("%06d", rnd.nextInt(1000000)),
            c -> rooms.values().stream().anyMatch(m -> m.s("roomCode").equals(c)));
          String id = "" + seq++;
          rooms.put(id, room = new M().p("id", id).p("roomCode", code).p("goodsId", g.s("id")).p("price", g.d("gp"))
            .p("members", new ArrayList<>(List.of(uid))).p("time", now("yyyy-MM-dd HH:mm")));
          return ok(roomView(room));
        }
        room = t.equals("3") ? rooms.get(msg) : rooms.values().stream().filter(m -> m.s("roomCode").equals(msg)).findFirst().orElse(null);
        if (room == null || !t.equals("2") && !t.equals("3")) return err("房间不存在");
        if (members(room).contains(uid)) return ok(roomView(room));
        if (members(room).size() >= cfg.i("roomSize")) return err("该团已满员");
        room.l("members").add(uid);
        return ok(roomView(room));
      }
      case "gb/C1_PtList":
        return ok(map(page(rev(where(rooms.values(), m -> members(m).contains(r.q("user")))), r, 10), m -> {
          M gg = goods.get(m.s("goodsId"));
          boolean open = members(m).size() < cfg.i("roomSize");
          return new M().p("id", m.i("id")).p("goodsId", gg.i("id")).p("goodsName", gg.s("name")).p("goodsImg", gg.s("img"))
            .p("goodsPrice", m.d("price")).p("isPtIng", open).p("isPtIngMsg", open ? "拼团中" : "拼团成功").p("avatars", roomView(m).get("avatars"));
        }));
      case "gb/C2_PtIn": {
        M room = rooms.get(r.q("id"));
        if (room == null || !members(room).contains(r.q("user"))) return err("房间不存在");
        return ok(roomView(room));
      }

      // ---- flash sale / special lists
      case "goods/indexMinKill": {
        M t = new M();
        t.putAll((M) D.get("tiles"));
        List<Object> imgs = new ArrayList<>();
        for (int k : new int[]{1, 2, 4, 3}) where(goods.values(), m -> m.l("mk").contains((long) k)).stream().limit(2).forEach(m -> imgs.add(m.s("img")));
        for (M m : goods.values()) if (imgs.size() < 8) imgs.add(m.s("img"));
        return ok(t.p("images", imgs));
      }
      case "goods/MinKillTime": {
        String hm = now("HH:mm");
        List<Object> slots = D.l("slots");
        return ok(new M().p("time", slots).p("next", slots.stream().map(String::valueOf).filter(sl -> sl.compareTo(hm) > 0).findFirst().orElse("0")));
      }
      case "goods/getMinKillList": {
        long k = Long.parseLong(x);
        String st = r.q("style");
        return ok(map(page(where(goods.values(), m -> m.l("mk").contains(k) && (any(st) || st.equals("0") || hasType(m, st))), r, 10), this::card));
      }

      // ---- partners / commission / invite codes / lottery
      case "sysHhrPt/zGetGoods":
        return ok(new M().p("banner", cfg.s("subBanner")).p("goods", map(page(where(goods.values(), m -> m.i("sub") == 1), r, 17), this::card)));
      case "sysHhrPt/BjjdHhr": {
        uid = r.q("user");
        String name = r.q("name"), time = r.q("time"), pid = r.q("id");
        List<M> ps = where(users.values(), v -> v.s("inviter").equals(uid));
        Function<M, String> nm = v -> remarks.getOrDefault(uid + ">" + v.s("id"), v.s("nickname"));
        List<M> pay = rev(where(commissions, c -> c.s("to").equals(uid) && (time.isEmpty() || c.s("month").equals(time)) && (pid.isEmpty() || c.s("from").equals(pid))));
        return ok(new M().p("people", !ps.isEmpty())
          .p("peopleList", map(page(where(ps, v -> nm.apply(v).contains(name)), r, 10), v -> new M().p("user", v.i("id")).p("name", nm.apply(v)).p("img", avatar(v))))
          .p("payMsg", map(page(pay, r, 10), c -> c.pick("id", "name", "shopImg", "goodsImg", "goodsName", "size", "paytime", "nickname", "price", "commission")))
          .p("commissionTotal", r2(pay.stream().mapToDouble(c -> c.d("commission")).sum())).p("totalPrice", r2(pay.stream().mapToDouble(c -> c.d("price")).sum()))
          .p("month", Integer.parseInt(time.matches("\\d{6}") ? time : now("yyyyMM"))));
      }
      case "sysHhrPt/changeName":
        if ((u = users.get(r.q("user"))) == null || !u.s("inviter").equals(r.q("id"))) return err("合伙人不存在");
        remarks.put(r.q("id") + ">" + r.q("user"), r.q("name"));
        return msg("修改成功");
      case "sysHhrPt/delOneHhr":
        if (!users.containsKey(r.q("id")) || r.q("value").isBlank()) return err("请填写原因");
        hhrDel.add(new M().p("user", r.q("id")).p("partner", r.q("user")).p("value", r.q("value")).p("time", ts()));
        return msg("申请已提交");
      case "sysHhrPt/getYj": {
        String month = now("yyyyMM");
        return ok(new M().p("total", r2(balance(x))).p("MTotal",
          r2(where(commissions, c -> c.s("to").equals(x) && c.s("month").equals(month)).stream().mapToDouble(c -> c.d("commission")).sum())));
      }
      case "sysHhrPt/getYjTx": {
        double b = r2(balance(x));
        if (!users.containsKey(x) || b <= 0) return err("暂无可提现佣金");
        withdrawals.add(new M().p("user", x).p("value", "佣金提现").p("time", now("yyyy-MM-dd HH:mm")).p("price", b).p("type", "审核中"));
        return msg("提现申请已提交");
      }
      case "sysHhrPt/getYjList":
        return ok(map(page(rev(where(withdrawals, w -> w.s("user").equals(x))), r, 10),
          w -> new M().p("value", w.s("value")).p("time", w.s("time")).p("price", fmt(w.d("price"))).p("type", w.s("type"))));
      case "sysHhrPt/codeValue":
        return (u = users.get(x)) == null ? err("用户不存在") : env(200, u.s("code"), u.s("code"));
      case "sysHhrPt/initCode": {
        M owner = users.values().stream().filter(v -> v.s("code").equalsIgnoreCase(x)).findFirst().orElse(null);
        if ((u = users.get(r.q("user"))) == null || owner == null || owner == u) return err("邀请码无效");
        if (!u.s("inviter").isEmpty()) return err("已绑定过邀请码");
        u.put("inviter", owner.s("id"));
        return msg("绑定成功");
      }
      case "sysHhrPt/lottery": {
        List<Object> prizes = D.l("prizes");
        M win = (M) prizes.get(rnd.nextInt(prizes.size()));
        String id = "" + seq++;
        draws.add(new M().p("id", id).p("prize", win.s("id")).p("ok", false));
        return env(200, id, new M().p("prize", prizes).p("winning", win.s("id"))
          .p("goods", map(cfg.l("lotteryGoods"), gid -> card(goods.get(gid)))));
      }
      case "sysHhrPt/lotteryMakeSure": {
        // a prize drawn on the wheel, confirmed with a draw that a confirmed payment granted
        M d = rev(draws).stream().filter(m -> !m.is("ok") && m.s("prize").equals(r.q("id"))).findFirst().orElse(null),
          grant = lotteries.get(r.q("lotteryId"));
        if (d == null || grant == null || grant.is("ok")) return err("抽奖记录不存在");
        d.put("ok", true);
        grant.p("ok", true).p("prize", d.s("prize"));
        return ok("true");
      }

      // ---- messages / IM
      case "sysInformation/getAll": return ok(D.get("news"));
      case "sysInformation/getUser": {
        if ((u = users.get(x)) != null)
          return ok(new M().p("code", 200).p("userName", u.s("nickname")).p("userPortrait", avatar(u)).p("createTime", u.s("createDate")));
        s = shops.values().stream().filter(m -> m.s("ry").equals(x)).findFirst().orElse(null);
        return s == null ? env(404, "用户不存在", new M().p("code", 404))
          : ok(new M().p("code", 200).p("userName", s.s("name")).p("userPortrait", s.s("img")).p("createTime", ""));
      }
      case "sysInformation/goutong": {
        // counted against the shop of the goods this user opened last
        M f = rev(where(foots, m -> m.s("user").equals(x))).stream().findFirst().orElse(null);
        if (f == null) return err("无浏览记录");
        s = shopOf(goods.get(f.s("goodsId")));
        s.put("zx", s.i("zx") + 1);
        return ok("true");
      }
      case "sysInformation/regInfoUser":
        if (!users.containsKey(x)) return err("用户不存在");
        return ok(new M().p("token", tokens.computeIfAbsent(x, k -> UUID.randomUUID().toString().replace("-", ""))).p("userId", x).p("code", "200"));

      // ---- banners / version
      case "sysPublicImages/getBanner": {
        Object b = ((M) D.get("banners")).get(x);
        return b == null ? err("无此广告位") : ok(b);
      }
      case "sysPublicImages/MinKillBanner": return ok(((M) D.get("banners")).get("minkill"));
      case "admin/varsion": return ok(D.get("version"));
    }
    return null;
  }

  // ---------------------------------------------------------------- tiny JSON
  static class M extends LinkedHashMap<String, Object> {
    M p(String k, Object v) { put(k, v); return this; }
    boolean has(String k) { return get(k) != null; }
    boolean is(String k) { return Boolean.TRUE.equals(get(k)); }
    String s(String k) { Object v = get(k); return v == null ? "" : v instanceof Double d && d == Math.rint(d) ? "" + d.longValue() : v.toString(); }
    int i(String k) { return (int) d(k); }
    double d(String k) { try { return Double.parseDouble(s(k)); } catch (Exception e) { return 0; } }
    @SuppressWarnings("unchecked") List<Object> l(String k) { Object v = get(k); return v instanceof List ? (List<Object>) v : new ArrayList<>(); }
    M pick(String... ks) { M m = new M(); for (String k : ks) m.put(k, get(k)); return m; }
  }

  static class Json {
    final String s; int i;
    Json(String s) { this.s = s; }
    Object val() {
      ws();
      char c = s.charAt(i);
      if (c == '{') {
        M m = new M(); i++; ws();
        if (s.charAt(i) == '}') { i++; return m; }
        do { ws(); String k = str(); ws(); i++; m.put(k, val()); ws(); } while (s.charAt(i++) == ',');
        return m;
      }
      if (c == '[') {
        List<Object> l = new ArrayList<>(); i++; ws();
        if (s.charAt(i) == ']') { i++; return l; }
        do l.add(val()); while (s.charAt(i++) == ',');
        return l;
      }
      if (c == '"') return str();
      int st = i;
      while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
      String w = s.substring(st, i);
      if (w.equals("null")) return null;
      if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
      return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
    }
    void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    String str() {
      StringBuilder b = new StringBuilder(); i++;
      for (char c; (c = s.charAt(i++)) != '"'; ) {
        if (c != '\\') { b.append(c); continue; }
        c = s.charAt(i++);
        b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f'
          : c == 'u' ? (char) Integer.parseInt(s.substring(i, i += 4), 16) : c);
      }
      return b.toString();
    }
    static String write(Object o) { StringBuilder b = new StringBuilder(); w(o, b); return b.toString(); }
    static void w(Object o, StringBuilder b) {
      if (o instanceof Map<?, ?> m) {
        b.append('{');
        int n = 0;
        for (Map.Entry<?, ?> e : m.entrySet()) { if (n++ > 0) b.append(','); w(String.valueOf(e.getKey()), b); b.append(':'); w(e.getValue(), b); }
        b.append('}');
      } else if (o instanceof Collection<?> c) {
        b.append('[');
        int n = 0;
        for (Object e : c) { if (n++ > 0) b.append(','); w(e, b); }
        b.append(']');
      } else if (o instanceof String str) {
        b.append('"');
        for (char c : str.toCharArray())
          if (c == '"' || c == '\\') b.append('\\').append(c);
          else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
          else b.append(c);
        b.append('"');
      } else if (o instanceof Double d) b.append(d == Math.rint(d) && !d.isInfinite() ? "" + d.longValue() : "" + d);
      else b.append(o);
    }
  }
}
