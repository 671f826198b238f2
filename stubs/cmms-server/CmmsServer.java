/*
 * CmmsServer: a small working REPLACEMENT for the CMMS provisioning server that
 * com.ixlator.android.cmmsclient talks to. The real server cannot be had; this one is written
 * from the client's calls (CmmsManager) and the reply shapes its data objects read. It is not
 * the real server and keeps everything in memory: domains and language files (settings),
 * validation requests, users with their devices, balances, vouchers, preferences, address books,
 * black lists, social links, privacy requests, popups and client status. Every answer is
 * computed from the request and that state.
 *
 * Start (plain JDK 11+, no other jar):
 *   java stubs/cmms-server/CmmsServer.java [--port 8090] [--host 127.0.0.1] [--context /cmms]
 *        [--resource-host 127.0.0.1] [--latest-version 1.0.0] [--voucher CODE=AMOUNT]...
 *        [--user LOGIN:PASSWORD:DEVICE]...
 * --user provisions a user of the first domain the way an operator would, for the logins that
 * have no signup of their own (found by login and password, or by the device's IMEI).
 * --port 0 picks a free port. The first line printed is
 *   "CMMS replacement listening on http://HOST:PORT/CONTEXT"
 * and that URL is the CMMS url to give CmmsApi.init; any version and end point follow it.
 *
 * Rules of this replacement (not of the real server):
 * - The validation code for a number is its last four digits; it is also printed, as the SMS
 *   the real server would send.
 * - A social network access token stands for the social account id on that network.
 * - Errors answer HTTP 400/401/403/404 with {"errorCode":N,"description":...}, using the codes
 *   JsonManagerException describes; a request it cannot read answers 500.
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class CmmsServer {

    static final String VALIDATION_TYPE = "com.ixlator.cmms.application.validation.type";
    static final String ALREADY_INSTALLED = "com.ixlator.cmms.application.already.installed";
    static final long VALIDATION_TTL_MS = 10 * 60 * 1000L;

    /** One failed request: HTTP status plus the CMMS error code for the body. */
    static class CmmsError extends RuntimeException {
        final int status;
        final int errorCode;

        CmmsError(int status, int errorCode, String description) {
            super(description);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    static class Domain {
        /** countryCode: the dial code; region: the ISO country the client reads as the domain's country code */
        String name, id, priority, countryName, countryCode, region;
        boolean visible;
        Map<String, String> languageNames = new LinkedHashMap<>();
        String defaultLanguage;
    }

    static class Validation {
        String requestId, phoneNumber, code, domain, passKey;
        long expires;
    }

    static class SocialLink {
        long id;
        String type, socialId, name;
        String visibility = "PUBLIC", permissionRequirement = "NONE";
        String lastStatus;
    }

    static class User {
        long id;
        String username, password, phoneNumber, domain, pushToken, passKey;
        Set<String> devices = new LinkedHashSet<>();
        int configurationVersion = 1;
        double balance;
        Map<String, Map<String, String>> preferences = new LinkedHashMap<>();
        Map<String, List<String>> addressBook = new LinkedHashMap<>();
        Map<String, Map<String, Object>> blackList = new LinkedHashMap<>();
        Map<String, SocialLink> social = new LinkedHashMap<>();
        /** network + "/" + requester social id -> approval status, for requests sent to this user */
        Map<String, String> privacyRequests = new LinkedHashMap<>();
        Map<Long, String> additionalIdentities = new LinkedHashMap<>();
        Map<String, String> attributes = new LinkedHashMap<>();
        boolean popupSigned;
        int clientStatus;
        List<String> smsSent = new ArrayList<>();
        double[] location;
    }

    private final String resourceHost;
    private final int[] latestVersion;
    private final List<Domain> domains = new ArrayList<>();
    private final Map<String, Double> vouchers = new LinkedHashMap<>();
    private final Set<String> usedVouchers = new LinkedHashSet<>();
    private final Map<String, Validation> validations = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;
    private HttpServer server;
    private final String context;

    CmmsServer(String resourceHost, String latestVersion, Map<String, Double> vouchers, String context) {
        this.resourceHost = resourceHost;
        this.context = context;
        String[] parts = latestVersion.split("\\.");
        this.latestVersion = new int[3];
        for (int i = 0; i < 3 && i < parts.length; i++)
            this.latestVersion[i] = Integer.parseInt(parts[i]);
        this.vouchers.putAll(vouchers);

        domains.add(domain("cmms.test", "1", "1", "Israel", "972", "IL", true, "en", "English", "he", "Hebrew"));
        domains.add(domain("second.test", "2", "2", "Poland", "48", "PL", true, "pl", "Polski", "en", "English"));
        domains.add(domain("hidden.test", "3", "3", "Germany", "49", "DE", false, "de", "Deutsch"));
    }

    private static Domain domain(String name, String id, String priority, String countryName, String countryCode,
                                 String region, boolean visible, String... languages) {
        Domain d = new Domain();
        d.name = name;
        d.id = id;
        d.priority = priority;
        d.countryName = countryName;
        d.countryCode = countryCode;
        d.region = region;
        d.visible = visible;
        for (int i = 0; i < languages.length; i += 2)
            d.languageNames.put(languages[i], languages[i + 1]);
        d.defaultLanguage = languages[0];
        return d;
    }

    public static void main(String[] args) throws IOException {
        int port = 8090;
        String host = "127.0.0.1", context = "/cmms", resourceHost = null, latest = "1.0.0";
        Map<String, Double> vouchers = new LinkedHashMap<>();
        List<String> userSpecs = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--host": host = args[i + 1]; break;
                case "--context": context = args[i + 1]; break;
                case "--resource-host": resourceHost = args[i + 1]; break;
                case "--latest-version": latest = args[i + 1]; break;
                case "--voucher": {
                    String[] kv = args[i + 1].split("=", 2);
                    vouchers.put(kv[0], Double.parseDouble(kv[1]));
                    break;
                }
                case "--user": userSpecs.add(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (vouchers.isEmpty()) {
            vouchers.put("100200300", 10.0);
            vouchers.put("400500600", 25.0);
        }
        CmmsServer cmms = new CmmsServer(resourceHost == null ? host : resourceHost, latest, vouchers, context);
        for (String spec : userSpecs) {
            String[] p = spec.split(":", 3);
            User u = new User();
            u.id = cmms.nextId++;
            u.username = p[0];
            u.password = p[1];
            u.domain = cmms.domains.get(0).name;
            if (p.length > 2)
                u.devices.add(p[2]);
            cmms.users.put(u.username, u);
        }
        cmms.start(host, port);
        System.out.println("CMMS replacement listening on http://" + host + ":" + cmms.server.getAddress().getPort() + context);
        System.out.flush();
    }

    void start(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext(context, this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        int status;
        String body;
        String contentType = "application/json";
        Map<String, String> extraHeaders = new LinkedHashMap<>();
        try {
            Request rq = new Request(ex, context);
            Object res;
            synchronized (this) {
                res = route(rq, extraHeaders);
            }
            if (res instanceof Integer) {
                status = (Integer) res;
                body = null;
            } else if (res instanceof String) {
                status = 200;
                body = (String) res;
                contentType = "text/xml; charset=utf-8";
            } else {
                status = 200;
                body = Json.write(res);
            }
        } catch (CmmsError e) {
            status = e.status;
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("errorCode", e.errorCode);
            err.put("description", e.getMessage());
            body = Json.write(err);
        } catch (RuntimeException e) {
            status = 500;
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("errorCode", 2);
            err.put("description", String.valueOf(e));
            body = Json.write(err);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        Headers h = ex.getResponseHeaders();
        for (Map.Entry<String, String> e : extraHeaders.entrySet())
            h.add(e.getKey(), e.getValue());
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            h.set("Content-Type", contentType);
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    static class Request {
        final String method;
        final List<String> path = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final Headers headers;
        final String body;

        Request(HttpExchange ex, String context) throws IOException {
            method = ex.getRequestMethod();
            headers = ex.getRequestHeaders();
            String p = ex.getRequestURI().getRawPath().substring(context.length());
            for (String s : p.split("/"))
                if (!s.isEmpty())
                    path.add(decode(s));
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) {
                        String key = decode(kv.substring(0, i));
                        // The client URL-encodes only the SBB password (space as '+'); every
                        // other value arrives raw, where '+' is the phone number prefix.
                        query.put(key, key.equals("password")
                                ? URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8)
                                : decode(kv.substring(i + 1)));
                    }
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toString(StandardCharsets.UTF_8);
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        }

        Map<String, Object> json() {
            if (body.isEmpty())
                return new LinkedHashMap<>();
            Object o = Json.parse(body);
            if (!(o instanceof Map))
                throw new IllegalArgumentException("body is not a JSON object");
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
            return m;
        }

        String header(String name) {
            return headers.getFirst(name);
        }
    }

    // ---------------------------------------------------------------- routing

    private Object route(Request rq, Map<String, String> outHeaders) {
        List<String> p = rq.path;
        if (!p.isEmpty() && p.get(0).equals("ClientLanguageResourceServlet"))
            return languageResource(rq, outHeaders);
        if (p.size() < 3)
            throw new CmmsError(404, 13, "Unknown path");
        // The first two parts are the client's version and end point.
        List<String> r = p.subList(2, p.size());
        String m = rq.method;
        int n = r.size();
        String last = r.get(n - 1);

        if (n == 1) {
            switch (last) {
                case "getDomains": return getDomains();
                case "getDomainByMDN": return getDomainByMDN(rq.header("mdn"));
                case "getDomainLanguages": return getDomainLanguages(rq.query.get("domainName"));
                case "getCallInfo": return getCallInfo(rq);
                case "getPopup": return popup(userByHeader(rq));
                case "signPopup": {
                    User u = userByHeader(rq);
                    u.popupSigned = true;
                    return popup(u);
                }
                case "getClientStatus": return map("status", userByHeader(rq).clientStatus);
                case "getUserByImei": return getUserByImei(rq.header("imei"));
                case "getUserByLogin": return getUserByLogin(rq.header("login"), rq.header("password"));
                default:
                    if (m.equals("DELETE"))
                        return deactivateService(auth(rq, last), rq.query.get("deviceId"));
            }
        } else if (n == 2) {
            switch (last) {
                case "redeem": return redeem(auth(rq, r.get(0)), rq.json());
                case "location": return location(auth(rq, r.get(0)), rq);
                case "attributes": return attributes(auth(rq, r.get(0)), rq.json());
                case "sendSMS": return sendSms(userByHeader(rq), r.get(0), rq.body);
                case "updateClientStatus": {
                    userByHeader(rq).clientStatus = Integer.parseInt(r.get(0));
                    return map();
                }
                default:
                    if (m.equals("POST") && r.get(0).equals("-"))
                        return signup(rq, r.get(1));
                    if (m.equals("DELETE"))
                        return unassignDevice(auth(rq, r.get(0)), r.get(1));
            }
        } else {
            String device = r.get(1);
            switch (r.get(2)) {
                case "validateMobileNumber":
                    return validate(rq.query.get("phoneNumber"), rq.query.get("validationMethod"),
                            rq.query.get("domainName"), rq.query.get("passKey"));
                case "validateMobileNumberSbb":
                    return validate(rq.query.get("phoneNumber"), rq.query.get("validationMethod"),
                            rq.query.get("domainName"), rq.query.get("password"));
                case "login": return loginJson(onDevice(auth(rq, r.get(0)), device));
                case "keepAlive": return keepAlive(onDevice(auth(rq, r.get(0)), device), rq);
                case "push": {
                    onDevice(auth(rq, r.get(0)), device).pushToken = rq.query.get("token");
                    return map();
                }
                case "reassignDevice": {
                    User u = auth(rq, r.get(0));
                    u.devices.clear();
                    u.devices.add(device);
                    return map();
                }
                case "addressBook": return addressBook(auth(rq, r.get(0)), "true".equals(rq.query.get("clearPreviousValues")), rq.json());
                case "preferences": return preferences(auth(rq, r.get(0)), rq.json());
                case "balance": return balanceJson(auth(rq, r.get(0)), 0);
                case "ranking": return ranking(auth(rq, r.get(0)), Integer.parseInt(rq.query.get("currentRanking")));
                case "blackList": return blackList(auth(rq, r.get(0)), m, rq);
                case "identity": {
                    User u = auth(rq, r.get(0));
                    if (n == 3)
                        return assignIdentity(u, rq.query.get("validationRequestId"), rq.query.get("validationCode"));
                    if (u.additionalIdentities.remove(Long.parseLong(r.get(3))) == null)
                        throw new CmmsError(404, 13, "No such identity");
                    return map();
                }
                case "social":
                    if (n >= 4)
                        return social(auth(rq, r.get(0)), r.get(3), r.subList(4, n), rq);
            }
        }
        throw new CmmsError(404, 13, "Unknown request " + m + " " + r);
    }

    // ---------------------------------------------------------------- users and auth

    /** The user named in the path, who must match the Basic credentials ("user[@domain]:password"). */
    private User auth(Request rq, String pathUser) {
        String h = rq.header("Authorization");
        if (h == null || !h.startsWith("Basic "))
            throw new CmmsError(401, 5, "Request should be authenticated");
        String cred = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = cred.indexOf(':');
        String name = colon < 0 ? cred : cred.substring(0, colon);
        String password = colon < 0 ? "" : cred.substring(colon + 1);
        int at = name.lastIndexOf('@');
        if (at > 0)
            name = name.substring(0, at);
        User u = users.get(name);
        if (u == null || !u.password.equals(password) || !name.equals(pathUser))
            throw new CmmsError(401, 5, "Request should be authenticated");
        return u;
    }

    private User onDevice(User u, String device) {
        if (!u.devices.contains(device))
            throw new CmmsError(403, 12, "Login is being performed from an unassigned device");
        return u;
    }

    /** The user named by the userName header (user name or phone number). */
    private User userByHeader(Request rq) {
        User u = findUser(rq.header("userName"));
        if (u == null)
            throw new CmmsError(404, 13, "Target user was not located");
        return u;
    }

    private User findUser(String login) {
        if (login == null)
            return null;
        User u = users.get(login);
        if (u != null)
            return u;
        String digits = digits(login);
        for (User x : users.values())
            if (!digits.isEmpty() && digits.equals(x.phoneNumber))
                return x;
        return null;
    }

    private User userByPhone(String digits) {
        for (User x : users.values())
            if (x.phoneNumber.equals(digits) || x.additionalIdentities.containsValue(digits))
                return x;
        return null;
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    // ---------------------------------------------------------------- domains and languages

    private Object getDomains() {
        List<Object> list = new ArrayList<>();
        for (Domain d : domains) {
            list.add(map("domainName", d.name, "domainId", d.id, "priority", d.priority, "attributes", attrs(
                    "com.ixlator.domain.country.name", d.countryName,
                    "com.ixlator.domain.country.code", d.region,
                    "com.ixlator.domain.client.visible", String.valueOf(d.visible))));
        }
        return map("requestId", newRequestId(), "domains", list);
    }

    private Domain domain(String name) {
        for (Domain d : domains)
            if (d.name.equalsIgnoreCase(name))
                return d;
        return null;
    }

    private Object getDomainByMDN(String mdn) {
        String digits = digits(mdn);
        for (Domain d : domains)
            if (digits.startsWith(d.countryCode))
                return map("domainName", d.name);
        throw new CmmsError(404, 13, "No domain for " + mdn);
    }

    private Object getDomainLanguages(String domainName) {
        Domain d = domain(domainName);
        if (d == null)
            throw new CmmsError(404, 13, "Unknown domain " + domainName);
        List<Object> codes = new ArrayList<>(), entities = new ArrayList<>();
        for (Map.Entry<String, String> e : d.languageNames.entrySet()) {
            codes.add(e.getKey());
            entities.add(map("code", e.getKey(), "name", e.getValue(), "defaultLang", e.getKey().equals(d.defaultLanguage)));
        }
        return map("domainLanguages", codes, "languages", entities);
    }

    /** Language file version: one per domain and language in this replacement. */
    private Object languageResource(Request rq, Map<String, String> outHeaders) {
        Domain d = domain(rq.query.get("domain"));
        String code = rq.query.get("languageCode");
        if (d == null || code == null || !d.languageNames.containsKey(code))
            throw new CmmsError(404, 13, "No language file");
        String version = String.valueOf(Integer.parseInt(d.id) + 1);
        outHeaders.put("X-language-version", version);
        outHeaders.put("X-language-code", code);
        if (version.equals(rq.query.get("version")))
            return 304;
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<file_info domain_id=\"" + d.name + "\" language=\"" + code + "\" os=\"" + rq.query.get("platform")
                + "\" version=\"" + version + "\">\n"
                + "<id string_name=\"language_name\">" + d.languageNames.get(code) + "</id>\n"
                + "<id string_name=\"country_name\">" + d.countryName + "</id>\n"
                + "</file_info>\n";
    }

    // ---------------------------------------------------------------- validation and signup

    private String newRequestId() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private Object validate(String phoneNumber, String method, String domainName, String passKey) {
        String digits = digits(phoneNumber);
        if (digits.length() < 4)
            throw new CmmsError(400, 8, "Failed validating mobile number");
        Validation v = new Validation();
        v.requestId = newRequestId();
        v.phoneNumber = digits;
        v.code = digits.substring(digits.length() - 4);
        v.domain = domainName;
        v.passKey = passKey;
        v.expires = System.currentTimeMillis() + VALIDATION_TTL_MS;
        validations.put(v.requestId, v);
        System.out.println("SMS to +" + digits + ": validation code " + v.code);
        return map("requestId", v.requestId, "attributes", attrs(
                VALIDATION_TYPE, method == null ? "SMS" : method,
                ALREADY_INSTALLED, String.valueOf(userByPhone(digits) != null)));
    }

    private Validation checkValidation(String requestId, String code) {
        Validation v = requestId == null ? null : validations.get(requestId);
        if (v == null)
            throw new CmmsError(400, 7, "Request ID is invalid, phone number should be validated again");
        if (v.expires < System.currentTimeMillis()) {
            validations.remove(requestId);
            throw new CmmsError(400, 9, "Validation code has expired");
        }
        if (!v.code.equals(code))
            throw new CmmsError(400, 6, "Validation code provided by the user is incorrect");
        validations.remove(requestId);
        return v;
    }

    private Object signup(Request rq, String device) {
        Validation v = checkValidation(rq.query.get("validationRequestId"), rq.query.get("validationCode"));
        User u = userByPhone(v.phoneNumber);
        String notification = "EXISTING_USER";
        if (u == null) {
            notification = "NEW_USER";
            u = new User();
            u.id = nextId++;
            u.username = "u" + u.id;
            u.phoneNumber = v.phoneNumber;
            Domain d = domain(v.domain);
            u.domain = d != null ? d.name : domains.get(0).name;
            users.put(u.username, u);
        }
        u.password = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        if (v.passKey != null)
            u.passKey = v.passKey;
        u.devices.add(device);
        List<Object> identities = new ArrayList<>();
        for (Map.Entry<Long, String> e : u.additionalIdentities.entrySet())
            identities.add(map("id", e.getKey(), "phoneNumber", "+" + e.getValue()));
        List<Object> social = new ArrayList<>();
        for (SocialLink s : u.social.values())
            social.add(socialIdentity(s));
        return map("signupLoginNotification", notification, "phoneNumber", "+" + u.phoneNumber,
                "username", u.username, "password", u.password,
                "knownAdditionalIdentities", identities, "knownSocialIdentities", social,
                "loginResponse", loginJson(u),
                "preferences", attrs("com.ixlator.cmms.application.client.preferences.public.nickname", u.username));
    }

    private Object assignIdentity(User u, String requestId, String code) {
        Validation v = checkValidation(requestId, code);
        User owner = userByPhone(v.phoneNumber);
        if (owner != null && owner != u)
            throw new CmmsError(400, 4, "During additional entity addon system discovered that the identity is in use by other user");
        long id = nextId++;
        u.additionalIdentities.put(id, v.phoneNumber);
        return map("id", id, "phoneNumber", "+" + v.phoneNumber);
    }

    private Object getUserByImei(String imei) {
        if (imei != null && !imei.isEmpty())
            for (User u : users.values())
                for (String device : u.devices)
                    if (device.startsWith(imei))
                        return credentials(u);
        throw new CmmsError(404, 13, "Target user was not located");
    }

    private Object getUserByLogin(String login, String password) {
        User u = findUser(login);
        if (u == null)
            throw new CmmsError(404, 13, "Target user was not located");
        if (password != null && !password.equals(u.password) && !password.equals(u.passKey))
            throw new CmmsError(401, 5, "Request should be authenticated");
        return credentials(u);
    }

    private Object credentials(User u) {
        return map("user", u.username, "password", u.password, "domain", u.domain);
    }

    private Object deactivateService(User u, String device) {
        onDevice(u, device);
        users.remove(u.username);
        return map();
    }

    private Object unassignDevice(User u, String device) {
        if (!u.devices.remove(device))
            throw new CmmsError(403, 12, "Login is being performed from an unassigned device");
        return map();
    }

    // ---------------------------------------------------------------- login and keep-alive

    private Object loginJson(User u) {
        long expiration = System.currentTimeMillis() + 24 * 3600 * 1000L;
        List<Object> resources = new ArrayList<>();
        resources.add(map("resourceType", "com.ixlator.resource.voip.sbc", "ip", resourceHost, "port", 5060,
                "allocationExpiration", expiration, "protocol", "UDP", "attributes", attrs()));
        resources.add(map("resourceType", "com.ixlator.resource.im", "ip", resourceHost, "port", 5222,
                "allocationExpiration", expiration, "protocol", "TCP",
                "attributes", attrs("com.ixlator.allocation.primary.resource", "true")));
        resources.add(map("resourceType", "com.ixlator.resource.voip.stun", "ip", resourceHost, "port", 3478,
                "allocationExpiration", expiration, "protocol", "UDP", "attributes", attrs()));

        Map<String, Map<String, String>> services = new LinkedHashMap<>();
        Map<String, String> call = new LinkedHashMap<>();
        call.put("com.ixlator.cmms.application.call.username", u.phoneNumber);
        call.put("com.ixlator.cmms.application.call.authentication.username", u.username);
        call.put("com.ixlator.cmms.application.call.authentication.password", u.password);
        call.put("com.ixlator.cmms.application.call.domain.name", u.domain);
        call.put("com.ixlator.cmms.application.call.ssw.address", resourceHost);
        call.put("com.ixlator.cmms.application.call.ssw.port", "5060");
        call.put("com.ixlator.cmms.application.call.transport.type", "UDP");
        call.put("dtmf.send.mode", "RTP_OUTOFBAND");
        services.put("com.ixlator.cmms.service.call", call);
        Map<String, String> chat = new LinkedHashMap<>();
        chat.put("com.ixlator.cmms.application.chat.username", u.username);
        chat.put("com.ixlator.cmms.application.chat.domain.name", u.domain);
        chat.put("com.ixlator.cmms.application.chat.authentication.password", u.password);
        services.put("com.ixlator.cmms.service.chat", chat);
        for (Map.Entry<String, Map<String, String>> e : u.preferences.entrySet())
            services.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>()).putAll(e.getValue());
        List<Object> serviceList = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : services.entrySet())
            serviceList.add(map("serviceType", e.getKey(), "attributes", attrs(e.getValue())));

        Domain d = domain(u.domain);
        String countryCode = d != null ? d.countryCode : "";
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("com.ixlator.cmms.application.client.keep.alive.enabled", "true");
        attributes.put("com.ixlator.cmms.application.client.keep.alive.timeout", "300");
        attributes.putAll(u.attributes);
        return map("userId", u.id, "resources", resources, "services", serviceList,
                "numberManipulationRules", List.of(map("regularExpression", "^0", "charactersToRemove", 1, "prefixToAdd", "+" + countryCode)),
                "voipPolicyRules", List.of(map("mcc", "*", "mnc", "*", "wifi", 1, "mobileData", 1)),
                "prioritizedCodecs", List.of("PCMA", "PCMU", "G729"),
                "currentBalance", balanceJson(u, 0),
                "configurationVersion", String.valueOf(u.configurationVersion),
                "attributes", attrs(attributes));
    }

    private Object keepAlive(User u, Request rq) {
        Map<String, Object> mdp = rq.json();
        int[] client = {intOf(mdp.get("majorVersion")), intOf(mdp.get("minorVersion")), intOf(mdp.get("patchVersion"))};
        int cmp = 0;
        for (int i = 0; i < 3 && cmp == 0; i++)
            cmp = Integer.compare(client[i], latestVersion[i]);
        String message = String.valueOf(u.configurationVersion).equals(rq.query.get("clientConfigurationVersion"))
                ? "NO_CHANGE" : "RELOAD_CONFIGURATION";
        return map("requestId", newRequestId(), "clientMessage", message,
                "versionUpdateAvailable", cmp < 0, "criticalUpdate", client[0] < latestVersion[0],
                "majorVersion", String.valueOf(latestVersion[0]), "minorVersion", String.valueOf(latestVersion[1]),
                "patchVersion", String.valueOf(latestVersion[2]),
                "downloadLink", "http://" + resourceHost + "/download/" + latestVersion[0] + "." + latestVersion[1] + "." + latestVersion[2],
                "attributes", attrs());
    }

    private Object preferences(User u, Map<String, Object> body) {
        for (Object o : list(body.get("preferences"))) {
            Map<String, Object> sd = asMap(o);
            Map<String, String> attrs = u.preferences.computeIfAbsent(String.valueOf(sd.get("serviceType")), k -> new LinkedHashMap<>());
            for (Object a : list(sd.get("attributes"))) {
                Map<String, Object> am = asMap(a);
                attrs.put(String.valueOf(am.get("type")), String.valueOf(am.get("value")));
            }
        }
        u.configurationVersion++;
        return map();
    }

    private Object attributes(User u, Map<String, Object> body) {
        for (Object a : list(body.get("attributes"))) {
            Map<String, Object> am = asMap(a);
            u.attributes.put(String.valueOf(am.get("name")), String.valueOf(am.get("value")));
        }
        return map();
    }

    private Object location(User u, Request rq) {
        u.location = new double[]{Double.parseDouble(rq.query.get("latitude")), Double.parseDouble(rq.query.get("longitude")),
                Double.parseDouble(rq.query.get("timestamp"))};
        return map("latitude", u.location[0], "longitude", u.location[1], "timestamp", (long) u.location[2]);
    }

    // ---------------------------------------------------------------- balance

    private Object balanceJson(User u, double recharge) {
        return map("id", String.valueOf(u.id), "billing_model", "PREPAID", "value", u.balance,
                "expiration", "2099-12-31", "currencyInfo", map("displayName", "Euro", "code", "EUR"),
                "currency", "EUR", "rechargeValue", recharge);
    }

    private Object redeem(User u, Map<String, Object> body) {
        String voucher = null;
        for (Object a : list(body.get("redeemAttributes"))) {
            Map<String, Object> am = asMap(a);
            if ("flashVoucher".equals(am.get("name")))
                voucher = String.valueOf(am.get("value"));
        }
        Double amount = voucher == null ? null : vouchers.get(voucher);
        if (amount == null || usedVouchers.contains(voucher))
            throw new CmmsError(400, 3, "Request was denied due to restrictions on the server");
        usedVouchers.add(voucher);
        u.balance += amount;
        return balanceJson(u, amount);
    }

    // ---------------------------------------------------------------- address book, ranking, black list

    private Object addressBook(User u, boolean clear, Map<String, Object> body) {
        if (clear)
            u.addressBook.clear();
        for (String key : new String[]{"addedEntries", "modifiedEntries"}) {
            for (Object o : list(body.get(key))) {
                Map<String, Object> e = asMap(o);
                List<String> phones = new ArrayList<>();
                for (Object ph : list(e.get("phoneNumbers")))
                    phones.add(String.valueOf(ph));
                u.addressBook.put(String.valueOf(e.get("nativeEntryId")), phones);
            }
        }
        for (Object o : list(body.get("deletedEntries")))
            u.addressBook.remove(String.valueOf(asMap(o).get("nativeEntryId")));

        List<Object> entries = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : u.addressBook.entrySet()) {
            for (String phone : e.getValue()) {
                User other = userByPhone(digits(phone));
                if (other == null || other == u)
                    continue;
                Map<String, Object> block = u.blackList.get(blockKey(other.id, other.phoneNumber));
                entries.add(map("nativeEntryId", intOf(e.getKey()), "nativePhoneNumber", phone,
                        "e164PhoneNumber", "+" + digits(phone), "isPrimaryNumber", digits(phone).equals(other.phoneNumber),
                        "primaryPhoneNumber", "+" + other.phoneNumber, "userId", other.id,
                        "blockCall", block != null && Boolean.TRUE.equals(block.get("blockCall")),
                        "blockChat", block != null && Boolean.TRUE.equals(block.get("blockChat"))));
            }
        }
        return map("applicationUserEntries", entries);
    }

    /** Ranking of an application user: in how many address books their number stands. */
    private Object ranking(User u, int currentRanking) {
        List<Object> rankings = new ArrayList<>();
        Set<User> seen = new LinkedHashSet<>();
        for (List<String> phones : u.addressBook.values())
            for (String phone : phones) {
                User other = userByPhone(digits(phone));
                if (other != null && other != u)
                    seen.add(other);
            }
        for (User other : seen) {
            int rank = 0;
            for (User x : users.values())
                if (x != other && containsNumber(x, other))
                    rank++;
            if (rank > currentRanking)
                rankings.add(map("userId", other.id, "primaryPhoneNumber", "+" + other.phoneNumber, "currentRanking", rank));
        }
        return map("applicationUserRankings", rankings);
    }

    private boolean containsNumber(User book, User target) {
        for (List<String> phones : book.addressBook.values())
            for (String phone : phones)
                if (userByPhone(digits(phone)) == target)
                    return true;
        return false;
    }

    private static String blockKey(Object userId, Object phone) {
        return userId + "/" + digits(String.valueOf(phone));
    }

    private Object blackList(User u, String method, Request rq) {
        if (method.equals("PUT")) {
            for (Object o : list(rq.json().get("instructions"))) {
                Map<String, Object> in = asMap(o);
                String key = in.get("socialId") != null
                        ? in.get("socialType") + "/" + in.get("socialId")
                        : blockKey(in.get("userId"), in.get("primaryPhoneNumber"));
                if (Boolean.TRUE.equals(in.get("blockCall")) || Boolean.TRUE.equals(in.get("blockChat")))
                    u.blackList.put(key, in);
                else
                    u.blackList.remove(key);
            }
            return map();
        }
        return map("instructions", new ArrayList<Object>(u.blackList.values()));
    }

    // ---------------------------------------------------------------- social

    private Object socialIdentity(SocialLink s) {
        return map("id", s.id, "type", s.type, "socialId", s.socialId, "name", s.name, "email", null, "imageUrl", null);
    }

    private SocialLink link(User u, String type) {
        SocialLink s = u.social.get(type);
        if (s == null)
            throw new CmmsError(400, 14, "Target social network is not connected to user or the credentials were changed");
        return s;
    }

    private Object social(User u, String type, List<String> rest, Request rq) {
        String m = rq.method;
        if (rest.isEmpty()) {
            if (m.equals("POST")) {
                String token = rq.query.get("accessToken");
                if (token == null || token.isEmpty())
                    throw new CmmsError(400, 14, "Target social network is not connected to user or the credentials were changed");
                SocialLink s = new SocialLink();
                s.id = nextId++;
                s.type = type;
                s.socialId = token;
                s.name = u.username;
                u.social.put(type, s);
                return map();
            }
            if (m.equals("DELETE")) {
                link(u, type);
                u.social.remove(type);
                return map();
            }
            return socialIdentity(link(u, type));
        }
        SocialLink mine = link(u, type);
        switch (rest.get(0)) {
            case "contacts":
                return contacts(u, type, 1, Integer.MAX_VALUE);
            case "contactsPages": {
                int page = Integer.parseInt(rq.query.get("pageNumber"));
                int size = Integer.parseInt(rq.query.get("numberOfItemsPerPage"));
                if (page < 1 || size < 1)
                    throw new CmmsError(400, 3, "Request was denied due to restrictions on the server");
                return contacts(u, type, page, size);
            }
            case "status": {
                mine.lastStatus = String.valueOf(rq.json().get("body"));
                return map();
            }
            case "privacy":
                if (rest.size() == 2 && rest.get(1).equals("settings")) {
                    Map<String, Object> body = rq.json();
                    mine.visibility = String.valueOf(body.get("visibility"));
                    mine.permissionRequirement = String.valueOf(body.get("permissionRequirement"));
                    return map();
                }
                if (rest.size() == 3 && rest.get(1).equals("request")) {
                    String socialId = rest.get(2);
                    if (m.equals("POST")) {
                        User target = socialUser(type, socialId);
                        if (target == null)
                            throw new CmmsError(404, 13, "Target user was not located");
                        target.privacyRequests.put(type + "/" + mine.socialId, "PENDING");
                        return map();
                    }
                    String key = type + "/" + socialId;
                    if (!u.privacyRequests.containsKey(key))
                        throw new CmmsError(404, 13, "Target user was not located");
                    u.privacyRequests.put(key, String.valueOf(rq.json().get("approvalStatus")));
                    return map();
                }
        }
        throw new CmmsError(404, 13, "Unknown social request " + rest);
    }

    private User socialUser(String type, String socialId) {
        for (User x : users.values()) {
            SocialLink s = x.social.get(type);
            if (s != null && s.socialId.equals(socialId))
                return x;
        }
        return null;
    }

    /**
     * The other users linked on the same network. A PRIVATE user is left out; one whose
     * permission requirement is APPROVAL shows the status of this user's request to them.
     */
    private Object contacts(User u, String type, int page, int size) {
        String mySocialId = u.social.get(type).socialId;
        List<Object> all = new ArrayList<>();
        for (User x : users.values()) {
            SocialLink s = x.social.get(type);
            if (x == u || s == null || "PRIVATE".equals(s.visibility))
                continue;
            String status = "VISIBLE";
            if ("APPROVAL".equals(s.permissionRequirement))
                status = x.privacyRequests.getOrDefault(type + "/" + mySocialId, "NOT_REQUESTED");
            Map<String, Object> block = u.blackList.get(blockKey(x.id, x.phoneNumber));
            all.add(map("socialContact", map("socialId", s.socialId, "socialType", type, "firstName", s.name,
                            "lastName", "", "middleName", "", "emailAddress", null, "imageUrl", null),
                    "userId", x.id, "primaryPhoneNumber", "+" + x.phoneNumber,
                    "blockCall", block != null && Boolean.TRUE.equals(block.get("blockCall")),
                    "blockChat", block != null && Boolean.TRUE.equals(block.get("blockChat")),
                    "visibilityStatus", status, "username", x.username, "userGraphNodeId", x.id,
                    "sipUsername", x.phoneNumber, "xmppUsername", x.username + "@" + x.domain));
        }
        long from = Math.min((long) (page - 1) * size, all.size());
        long to = Math.min(from + size, all.size());
        return map("applicationUsers", new ArrayList<>(all.subList((int) from, (int) to)), "nonApplicationUsers", new ArrayList<>());
    }

    // ---------------------------------------------------------------- popup, SMS, call info

    private Object popup(User u) {
        return map("popupText", "Terms of use for " + u.username, "popupSigned", u.popupSigned);
    }

    private Object sendSms(User from, String to, String message) {
        if (digits(to).isEmpty())
            throw new CmmsError(400, 10, "Non mobile number is being used");
        from.smsSent.add(to + ":" + message);
        System.out.println("SMS from " + from.username + " to " + to + ": " + message);
        return map("to", to, "length", message.length());
    }

    private Object getCallInfo(Request rq) {
        User u = userByHeader(rq);
        String token = rq.query.get("token");
        if (token == null || !token.equals(u.pushToken))
            throw new CmmsError(401, 5, "Request should be authenticated");
        return map("at", token, "or", true);
    }

    // ---------------------------------------------------------------- small helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static List<Object> attrs(String... kv) {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < kv.length; i += 2)
            l.add(map("type", kv[i], "value", kv[i + 1]));
        return l;
    }

    static List<Object> attrs(Map<String, String> m) {
        List<Object> l = new ArrayList<>();
        for (Map.Entry<String, String> e : m.entrySet())
            l.add(map("type", e.getKey(), "value", e.getValue()));
        return l;
    }

    /** A list value; the client may send one object where it means a one-element list. */
    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        if (o == null)
            return new ArrayList<>();
        if (o instanceof List)
            return (List<Object>) o;
        List<Object> l = new ArrayList<>();
        l.add(o);
        return l;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map))
            throw new IllegalArgumentException("expected a JSON object: " + o);
        return (Map<String, Object>) o;
    }

    static int intOf(Object o) {
        if (o instanceof Number)
            return ((Number) o).intValue();
        try {
            return Integer.parseInt(String.valueOf(o));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Minimal JSON reader and writer. The reader is lenient in the way org.json is: an unquoted
     * word is true, false, null, a number, or else a string, as some client objects write their
     * string values without quotes.
     */
    static class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != j.s.length())
                throw new IllegalArgumentException("trailing text at " + j.i);
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
        }

        private char next() {
            ws();
            if (i >= s.length())
                throw new IllegalArgumentException("unexpected end of JSON");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (next() != c)
                throw new IllegalArgumentException("expected '" + c + "' at " + i);
            i++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (next() == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    Object key = next() == '"' ? string() : word();
                    expect(':');
                    m.put(String.valueOf(key), value());
                    if (next() == ',') {
                        i++;
                        continue;
                    }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (next() == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    if (next() == ',') {
                        i++;
                        continue;
                    }
                    expect(']');
                    return l;
                }
            }
            // A single-quoted string, which org.json also reads as a string, is not one here: it
            // falls to word() and keeps its quote marks.
            if (c == '"')
                return string();
            return word();
        }

        private String string() {
            i++;
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length())
                    throw new IllegalArgumentException("unterminated string");
                char c = s.charAt(i++);
                if (c == '"')
                    return sb.toString();
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        private Object word() {
            int start = i;
            while (i < s.length() && ",:]}".indexOf(s.charAt(i)) < 0)
                i++;
            String w = s.substring(start, i).trim();
            if (w.isEmpty())
                throw new IllegalArgumentException("expected a value at " + start);
            if (w.equals("true"))
                return Boolean.TRUE;
            if (w.equals("false"))
                return Boolean.FALSE;
            if (w.equals("null"))
                return null;
            // Every integer comes back as a Long, even one that fits an int, where org.json gives
            // an Integer; intOf and the Number checks accept either.
            if (w.matches("-?[0-9]+"))
                return Long.parseLong(w);
            if (w.matches("-?[0-9]+(\\.[0-9]+)?([eE][-+]?[0-9]+)?"))
                return Double.parseDouble(w);
            return w;
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(sb, o);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object o) {
            if (o == null || o instanceof Boolean || o instanceof Number) {
                sb.append(o);
            } else if (o instanceof Map) {
                sb.append('{');
                Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) o).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<?, ?> e = it.next();
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                    if (it.hasNext())
                        sb.append(',');
                }
                sb.append('}');
            } else if (o instanceof List) {
                sb.append('[');
                List<?> l = (List<?>) o;
                for (int k = 0; k < l.size(); k++) {
                    if (k > 0)
                        sb.append(',');
                    write(sb, l.get(k));
                }
                sb.append(']');
            } else {
                quote(sb, String.valueOf(o));
            }
        }

        private static void quote(StringBuilder sb, String v) {
            sb.append('"');
            for (char c : v.toCharArray()) {
                if (c == '"' || c == '\\')
                    sb.append('\\').append(c);
                else if (c < 0x20)
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
            sb.append('"');
        }
    }
}
