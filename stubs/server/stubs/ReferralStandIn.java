/*
 * Stand-in for the referral SDK's marketing service (not the real service) on
 * ri.referral-sdk.example (install check, GET; its URL-decoded query is recorded as its body),
 * stats.referral-sdk.example (user stats) and
 * api.referral-sdk.example (POST /v2/<endpoint> with a JSON body, answers with JSON). It keeps
 * the users it registered, who referred whom, the shares, rewards and coupons it was told of,
 * and serves the campaigns of stubs/data/campaigns.json (texts URL-encoded, as the SDK decodes
 * them; encoded user details are URL-decoded). Set disabled to answer the install check with
 * the SDK switched off; add a campaign id to withdrawn to stop serving that campaign.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralStandIn implements HttpHandler {
    private static final String[] TEXTS = { "campaignName", "offerTitle", "offerDescription", "launchMessage",
            "launchButtonText", "remindButtonText", "shareMessage", "shareTitle" };
    public boolean disabled;
    public final Set<String> withdrawn = new HashSet<>();
    /** Every request body received, by endpoint name, in order. */
    public final Map<String, List<JSONObject>> received = new LinkedHashMap<>();
    /** Users by user key: code, name, email, deviceId, referrer (a user key), points, coupons. */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final List<JSONObject> shares = new ArrayList<>();
    private final List<JSONObject> rewards = new ArrayList<>();
    private final Map<String, JSONArray> poolCoupons = new LinkedHashMap<>();
    private int nextId = 1;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/res/")) {
                byte[] png = Files.readAllBytes(Paths.get("stubs/data/campaign.png"));
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                return;
            }
            String endpoint = host.startsWith("ri.") ? "RI" : host.startsWith("stats.") ? "RecordAppUserStats"
                    : path.substring(path.lastIndexOf('/') + 1);
            String raw = StubServer.body(ex);
            JSONObject in = raw.isEmpty() ? new JSONObject(StubServer.query(ex)) : new JSONObject(raw);
            received.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(in);
            JSONObject out = answer(endpoint, in, users.get(in.optString("userkey")));
            if (out == null) {
                StubServer.send(ex, 404, "application/json", "{}");
                return;
            }
            if (endpoint.equals("RI")) ex.getResponseHeaders().set("x-version-av1.1", "1");
            StubServer.send(ex, 200, "application/json", out.toString());
        } catch (JSONException e) {
            StubServer.send(ex, 400, "application/json", "{\"Message\":\"Bad request\"}");
        }
    }

    private JSONObject answer(String endpoint, JSONObject in, JSONObject user) throws IOException, JSONException {
        JSONObject out = new JSONObject().put("Message", "Success").put("success", true);
        switch (endpoint) {
            case "RI":
                return new JSONObject().put("success", !disabled).put("disablesdk", disabled);
            case "Register": {
                JSONObject unq = decoded(in, "unqkey");
                String key = UUID.randomUUID().toString().replace("-", "");
                user = new JSONObject().put("code", "R" + nextId++).put("email", unq.optString("EmailId"))
                        .put("name", unq.optString("name", unq.optString("EmailId"))).put("deviceId", unq.optString("deviceId"))
                        .put("points", 0).put("coupons", new JSONArray());
                users.put(key, user);
                JSONObject referrer = byCode(in.optString("ReferrerCode"));
                if (referrer != null) user.put("referrer", keyOf(referrer));
                return referrerDetails(out.put("userKey", key), user)
                        .put("isExistingUser", in.optBoolean("isExistingUser"));
            }
            case "CheckForAttribution":
            case "GetReferrerInfo": {
                JSONObject referrer = byCode(in.optString("referrerCode"));
                String device = decoded(in, "unqkey").optString("deviceId", null);
                boolean existing = false;
                for (JSONObject u : users.values())
                    existing |= device != null && device.equals(u.optString("deviceId"));
                if (user != null && referrer != null && referrer != user && !user.has("referrer"))
                    user.put("referrer", keyOf(referrer));
                return out.put("isExistingUser", existing).put("hasReferrer", referrer != null)
                        .put("isReferrerConfirmed", user != null && user.has("referrer"))
                        .put("referrerCode", referrer == null ? "" : referrer.getString("code"))
                        .put("referrerName", referrer == null ? "" : referrer.optString("name"))
                        .put("welcomeMessage", encode(referrer == null ? "Welcome!"
                                : "Your friend " + referrer.optString("name") + " has invited you to explore this app!"));
            }
            case "RecordProductAttribution": {
                for (int i = shares.size() - 1; i >= 0; i--)
                    if (!in.has("clickid") || in.getString("clickid").equals(shares.get(i).getString("clickId"))) {
                        JSONObject s = shares.get(i);
                        for (String k : new String[] { "clickId", "productCode", "productName", "productImageURL",
                                "productCategory", "extraInfo", "referrerCode" })
                            out.put(k, s.opt(k));
                        return out;
                    }
                return out.put("success", false);
            }
            case "RecordDevProfile":
            case "RecordAppUserStats":
            case "RecordSocialActions":
            case "DebugRegister":
                return out;
        }
        if (user == null)
            return new JSONObject().put("success", false).put("Message", "User not found.");
        switch (endpoint) {
            case "GetCampaign": {
                JSONArray current = new JSONArray(), data = new JSONArray();
                for (JSONObject c : campaigns()) {
                    if (withdrawn.contains(c.getString("campaignId"))) continue;
                    current.put(new JSONObject().put("campaignId", c.getString("campaignId"))
                            .put("growthHackType", c.getString("growthHackType")));
                    for (String t : TEXTS) if (c.has(t)) c.put(t, encode(c.getString(t)));
                    JSONArray actions = c.getJSONArray("socialActions");
                    for (int i = 0; i < actions.length(); i++)
                        for (String t : TEXTS)
                            if (actions.getJSONObject(i).has(t))
                                actions.getJSONObject(i).put(t, encode(actions.getJSONObject(i).getString(t)));
                    data.put(c.put("referralCode", user.getString("code"))
                            .put("shortCode", user.getString("code") + "-" + c.getString("tag"))
                            .put("resourcepath", "https://api.referral-sdk.example/res"));
                }
                return out.put("currentCampaigns", current).put("campaignData", data).put("whiteLabel", "False");
            }
            case "CustomizeReferralCode": {
                JSONObject other = byCode(in.optString("customUrlTag"));
                if (other != null && other != user)
                    return out.put("success", false).put("Message", "Referral code is taken.");
                user.put("code", in.getString("customUrlTag"));
                return out;
            }
            case "UpdateUserInfo": {
                JSONObject unq = decoded(in, "unqkey");
                if (unq.has("EmailId")) user.put("email", unq.getString("EmailId"));
                if (unq.has("name")) user.put("name", unq.getString("name"));
                return out;
            }
            case "SubmitReferralCode": {
                JSONObject referrer = byCode(in.optString("referrerCode"));
                if (referrer == null || referrer == user || user.has("referrer"))
                    return out.put("success", false).put("Message", referrer == null ? "Invalid referral code."
                            : referrer == user ? "Own referral code." : "User already attributed.");
                user.put("referrer", keyOf(referrer));
                return referrerDetails(out, user);
            }
            case "RecordImpressionsClicks":
                return out.put("statsId", in.optBoolean("impression") ? "S" + nextId++ : "");
            case "RecordProductShares":
                shares.add(in.put("clickId", "C" + nextId++));
                return out;
            case "SaveConversionEvent":
                return out.put("conversions", new JSONArray().put(convert(in, user)));
            case "GetUserRewards":
            case "GetUserBalance": {
                JSONArray list = new JSONArray();
                for (JSONObject r : rewards)
                    if (r.getString("userkey").equals(keyOf(user))) list.put(r);
                return out.put("rewards", list).put("balance", user.getInt("points"));
            }
            case "GetCouponPools": {
                JSONArray pools = new JSONArray();
                for (JSONObject c : campaigns())
                    if (c.getString("campaignId").equals(in.optString("campaignid")))
                        pools = c.getJSONArray("couponPools");
                for (int i = 0; i < pools.length(); i++)
                    pools.getJSONObject(i).put("available", coupons(pools.getJSONObject(i)).length()).remove("coupons");
                return out.put("pools", pools);
            }
            case "RedeemFromPool": {
                JSONObject pool = null;
                for (JSONObject c : campaigns())
                    for (int i = 0; i < c.getJSONArray("couponPools").length(); i++)
                        if (c.getJSONArray("couponPools").getJSONObject(i).getString("poolId").equals(in.optString("poolId")))
                            pool = c.getJSONArray("couponPools").getJSONObject(i);
                if (pool == null || coupons(pool).length() == 0 || user.getInt("points") < pool.getInt("cost"))
                    return out.put("success", false).put("Message", pool == null ? "Pool not found."
                            : coupons(pool).length() == 0 ? "No coupons left." : "Not enough points.");
                user.put("points", user.getInt("points") - pool.getInt("cost"));
                user.getJSONArray("coupons").put(new JSONObject().put("poolId", pool.getString("poolId"))
                        .put("couponCode", coupons(pool).remove(0)));
                return out;
            }
            case "GetUserCoupons":
                return out.put("coupons", user.getJSONArray("coupons"));
            case "RequestGetFriends": {
                JSONArray friends = new JSONArray();
                for (JSONObject u : users.values())
                    if (keyOf(user).equals(u.optString("referrer")))
                        friends.put(new JSONObject().put("name", u.optString("name")).put("email", u.optString("email")));
                int size = in.optInt("pagesize", 10), from = in.optInt("pageindex") * size;
                JSONArray page = new JSONArray();
                for (int i = from; i < Math.min(friends.length(), from + size); i++) page.put(friends.get(i));
                return out.put("friends", page).put("total", friends.length());
            }
            case "GetCampaignTerms":
                for (JSONObject c : campaigns())
                    if (c.getString("campaignId").equals(in.optString("campaignid")))
                        return out.put("Message", encode(c.getString("terms")));
                return null;
            default:
                return null;
        }
    }

    /** Pays the rules of the campaign whose event this is, when the user was referred. */
    private JSONObject convert(JSONObject in, JSONObject user) throws IOException, JSONException {
        JSONObject conversion = new JSONObject().put("friend", JSONObject.NULL).put("user", JSONObject.NULL);
        JSONObject referrer = users.get(user.optString("referrer"));
        if (referrer == null) return conversion;
        double value = in.optDouble("transactionValue", 0);
        if (Double.isNaN(value)) value = 0;
        for (JSONObject c : campaigns()) {
            if (!c.getString("growthHackType").equals(in.optString("growthHack"))) continue;
            JSONArray rules = c.getJSONArray("rewardRules");
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                boolean toReferrer = rule.getString("rewardUserType").equals("Referrer");
                if (!rule.getString("eventName").equalsIgnoreCase(in.optString("eventName"))
                        || value < rule.getInt("minTranValue") || (!toReferrer && "1".equals(in.optString("onlyref"))))
                    continue;
                JSONObject to = toReferrer ? referrer : user;
                to.put("points", to.getInt("points") + rule.getInt("reward"));
                JSONObject reward = new JSONObject().put("rewarddtlid", nextId++).put("userkey", keyOf(to))
                        .put("reward", rule.getInt("reward")).put("eventName", rule.getString("eventName"));
                rewards.add(reward);
                conversion.put(toReferrer ? "user" : "friend", reward);
            }
        }
        return conversion;
    }

    private JSONObject referrerDetails(JSONObject out, JSONObject user) throws JSONException {
        JSONObject referrer = users.get(user.optString("referrer"));
        return out.put("referrerCode", referrer == null ? JSONObject.NULL : referrer.getString("code"))
                .put("hasReferrer", referrer != null).put("isReferrerConfirmed", referrer != null)
                .put("referrerName", referrer == null ? JSONObject.NULL : referrer.optString("name"))
                .put("attributionSetting", "1").put("rewardType", "3");
    }

    private JSONArray coupons(JSONObject pool) throws JSONException {
        return poolCoupons.computeIfAbsent(pool.getString("poolId"), k -> pool.optJSONArray("coupons"));
    }

    private JSONObject byCode(String code) {
        for (JSONObject u : users.values())
            if (u.optString("code").equalsIgnoreCase(code)) return u;
        return null;
    }

    private String keyOf(JSONObject user) {
        for (Map.Entry<String, JSONObject> e : users.entrySet())
            if (e.getValue() == user) return e.getKey();
        return null;
    }

    private static List<JSONObject> campaigns() throws IOException, JSONException {
        JSONArray arr = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/campaigns.json")), StandardCharsets.UTF_8));
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) list.add(arr.getJSONObject(i));
        return list;
    }

    private static JSONObject decoded(JSONObject in, String key) throws JSONException {
        return in.has(key) ? new JSONObject(URLDecoder.decode(in.getString(key), StandardCharsets.UTF_8)) : new JSONObject();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
