// Stand-in for the company's hub service, used by the tests and the start command; not the real service.
// HubState holds the in-memory data seeded from stubs/hub-seed.json and answers each call from it.
// Reply keys are the @SerializedName keys of the app's model classes (com.misaren.hub.data.model).
package standin;

import com.google.gson.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.*;
import java.util.*;

final class HubState {
    static final String SEED_FILE = "hub-seed.json";
    static final long SESSION_MILLIS = 8L * 60 * 60 * 1000;
    static final int TYPE_LINK = 2;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter LOCAL_NOW = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss.SSS a", Locale.US);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
    private static final DateTimeFormatter DAY_IN = new DateTimeFormatterBuilder().appendPattern("M/d/uuuu")
            .toFormatter(Locale.US).withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter MULLIGAN_IN = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("M/d/uuuu h:mm a").toFormatter(Locale.US).withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("MM/dd h:mm a", Locale.US);
    private static final DateTimeFormatter WITH_YEAR = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", Locale.US);

    /** What goes back over HTTP. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        String allow;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonObject o) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("IsSuccessful", false);
            o.addProperty("Message", message);
            return json(status, o);
        }
    }

    /** One parsed call. emp is the logged-in employee for calls that need a session. */
    private static final class Req {
        Map<String, String> query;
        JsonObject body;
        String baseUrl;
        JsonObject emp;
    }

    private interface Handler {
        Object answer(Req r); // a JsonObject (sent with 200) or a Reply
    }

    private final Path filesDir;
    private final Map<String, JsonObject> bureaus = new HashMap<>();   // by upper-case code
    private final Map<String, JsonObject> companies = new LinkedHashMap<>(); // by upper-case id
    private final Map<String, JsonObject> employees = new LinkedHashMap<>(); // by lower-case email
    private final Map<String, JsonObject> devices = new HashMap<>();   // DeviceID -> validation record
    private final Map<String, JsonObject> registrations = new HashMap<>(); // RegistrationID -> record
    private final Map<String, JsonObject> sessions = new HashMap<>();  // SessionId -> record
    private final Map<String, Handler> routes = new HashMap<>(); // "GET mobile/..." -> handler
    private static final Set<String> NO_SESSION = new HashSet<>(Arrays.asList("mobile/validatehubcode", "mobile/registerhub", "mobile/login"));

    private HubState(Path filesDir) {
        this.filesDir = filesDir;
        post("mobile/validatehubcode", this::validateHubCode);
        post("mobile/registerhub", this::registerHub);
        post("mobile/login", this::login);
        get("mobile/clock/allowed", this::clockAllowed);
        get("mobile/orggroups", this::orgGroups);
        get("mobile/clock/status", this::clockStatus);
        post("mobile/clock/clockin", this::clockIn);
        post("mobile/clock/clockout", this::clockOut);
        post("mobile/clock/clockin/mulligan", r -> mulligan(r, true));
        post("mobile/clock/clockout/mulligan", r -> mulligan(r, false));
        get("mobile/pto/bucketlist", this::ptoBuckets);
        get("mobile/pto/balance", this::ptoBalance);
        post("mobile/pto", this::ptoRequest);
        get("mobile/pto/requests", this::ptoOpenRequests);
        get("mobile/pto/upcoming", this::ptoUpcoming);
        get("mobile/timesheets", this::timesheets);
        post("mobile/timesheets/submit", this::submitTimesheet);
        get("mobile/codirectory", this::directory);
        get("mobile/deliveries", this::deliveries);
        get("mobile/deliveries/contents", this::deliveryContents);
        get("mobile/cocommunications", this::communications);
        get("mobile/bucketitems/contents", this::bucketItemContents);
        get("mobile/eefilecabinet", this::fileCabinet);
        get("mobile/readreceipts", this::pendingReadReceipts);
        post("mobile/readreceipts/add", this::addReadReceipt);
    }

    private void get(String path, Handler h) {
        routes.put("GET " + path, h);
    }

    private void post(String path, Handler h) {
        routes.put("POST " + path, h);
    }

    // ------------------------------------------------------------------ loading the seed

    static HubState load(Path dir) throws IOException {
        JsonObject seed;
        try {
            seed = JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(SEED_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("Cannot read " + dir.resolve(SEED_FILE) + ": " + e.getMessage(), e);
        }
        HubState s = new HubState(dir.resolve("files"));
        for (JsonElement e : arr(seed, "ServiceBureaus")) s.bureaus.put(str(e.getAsJsonObject(), "Code").toUpperCase(), e.getAsJsonObject());
        Set<String> hubIds = new HashSet<>();
        for (JsonElement e : arr(seed, "Companies")) {
            JsonObject co = e.getAsJsonObject();
            s.companies.put(str(co, "CompanyID").toUpperCase(), co);
            for (JsonElement g : arr(co, "OrgGroups")) {
                if (!g.getAsJsonObject().has("LevelNumber")) throw new IOException("Org group without LevelNumber in seed");
            }
            s.prepareItems(arr(co, "CompanyMessages"), hubIds);
            s.prepareItems(arr(co, "CompanyDocsAndLinks"), hubIds);
        }
        Set<String> deliveryIds = new HashSet<>();
        for (JsonElement e : arr(seed, "Employees")) {
            JsonObject emp = e.getAsJsonObject();
            String email = str(emp, "Email").toLowerCase();
            if (s.employees.put(email, emp) != null) throw new IOException("Duplicate employee " + email);
            if (s.companies.get(str(emp, "CompanyID").toUpperCase()) == null) throw new IOException("Unknown company for " + email);
            ZoneId.of(str(emp, "TimeZone"));
            s.prepareItems(arr(emp, "FileCabinet"), hubIds);
            for (JsonElement d : arr(emp, "Deliveries")) {
                JsonObject item = d.getAsJsonObject();
                if (!deliveryIds.add(str(item, "DeliveryItemID"))) throw new IOException("Duplicate delivery id in seed");
                item.addProperty("FileSizeInKB", s.sizeInKb(str(item, "FileName")));
            }
        }
        return s;
    }

    /** Checks ids are unique and fills FileSizeInKB from the file on disk for file items. */
    private void prepareItems(JsonArray items, Set<String> seen) throws IOException {
        for (JsonElement e : items) {
            JsonObject it = e.getAsJsonObject();
            if (!seen.add(str(it, "ProtectedWebID"))) throw new IOException("Duplicate hub item id " + str(it, "ProtectedWebID"));
            if (str(it, "ProtectedBucketItemID") != null && !seen.add("bucket:" + str(it, "ProtectedBucketItemID")))
                throw new IOException("Duplicate bucket item id " + str(it, "ProtectedBucketItemID"));
            if (intOf(it, "TypeID") != TYPE_LINK && str(it, "FileName") != null) it.addProperty("FileSizeInKB", sizeInKb(str(it, "FileName")));
        }
    }

    private long sizeInKb(String fileName) throws IOException {
        Path f = fileOf(fileName);
        if (f == null) throw new IOException("Seed names a missing file: files/" + fileName);
        return Math.max(1, (Files.size(f) + 1023) / 1024);
    }

    private Path fileOf(String fileName) {
        if (fileName == null || fileName.contains("/") || fileName.contains("\\") || fileName.startsWith(".")) return null;
        Path f = filesDir.resolve(fileName);
        return Files.isRegularFile(f) ? f : null;
    }

    // ------------------------------------------------------------------ dispatch

    synchronized Reply handle(String method, String route, Map<String, String> query, String bodyText, String token, String baseUrl) {
        if (route.startsWith("images/") && "GET".equals(method)) {
            String name = route.substring("images/".length());
            Path f = name.toLowerCase().endsWith(".png") ? fileOf(name) : null;
            return f == null ? Reply.error(404, "Not found.") : fileReply(f, "image/png");
        }
        Handler handler = routes.get(method + " " + route);
        if (handler == null) {
            String allow = routes.containsKey("GET " + route) ? "GET" : routes.containsKey("POST " + route) ? "POST" : null;
            Reply reply = Reply.error(allow == null ? 404 : 405, allow == null ? "Not found." : "Method not allowed.");
            reply.allow = allow;
            return reply;
        }
        Req req = new Req();
        req.query = query;
        req.baseUrl = baseUrl;
        if (!NO_SESSION.contains(route)) {
            req.emp = employeeForToken(token);
            if (req.emp == null) return Reply.error(401, "Authorization has been denied for this request.");
        }
        if ("POST".equals(method)) {
            try {
                JsonElement parsed = bodyText == null || bodyText.trim().isEmpty() ? null : JsonParser.parseString(bodyText);
                if (parsed == null || !parsed.isJsonObject()) return Reply.error(400, "The request body must be a JSON object.");
                req.body = parsed.getAsJsonObject();
            } catch (JsonParseException e) {
                return Reply.error(400, "The request body is not valid JSON.");
            }
        }
        Object answer = handler.answer(req);
        return answer instanceof Reply ? (Reply) answer : Reply.json(200, (JsonObject) answer);
    }

    private JsonObject employeeForToken(String token) {
        if (token == null || token.trim().isEmpty()) return null;
        JsonObject session = sessions.get(token.trim());
        if (session == null) return null;
        if (session.get("ExpiresAt").getAsLong() < System.currentTimeMillis()) {
            sessions.remove(token.trim());
            return null;
        }
        return employees.get(str(session, "Email"));
    }

    // ------------------------------------------------------------------ validation, registration, login

    private Object validateHubCode(Req r) {
        String code = trimmed(r.body, "sbCode");
        JsonObject bureau = code == null ? null : bureaus.get(code.toUpperCase());
        JsonObject inner;
        if (bureau == null) {
            inner = fail("The code entered is not valid.");
        } else {
            // An install that validates again keeps the device id it was given before.
            String guid = trimmed(r.body, "installGuid"), deviceId = "DEV-" + randomHex(8);
            for (Map.Entry<String, JsonObject> d : devices.entrySet())
                if (guid != null && guid.equals(str(d.getValue(), "installGuid"))) deviceId = d.getKey();
            JsonObject device = new JsonObject();
            device.addProperty("ServiceBureauCode", str(bureau, "Code"));
            copy(r.body, device, "installGuid", "deviceType", "deviceVersion", "deviceDesc");
            device.addProperty("ValidatedUtc", System.currentTimeMillis());
            devices.put(deviceId, device);
            inner = ok();
            inner.addProperty("DeviceID", deviceId);
            inner.addProperty("HubDisplayImageUrl", r.baseUrl + "/images/hub_logo.png");
        }
        JsonObject outer = new JsonObject();
        outer.add("ValidateServiceBureauHubCodeAndRegisterHubResult", inner); // the app reads this inner object with HubUtils.GetJsonInnerResult
        return outer;
    }

    private Object registerHub(Req r) {
        String deviceId = trimmed(r.body, "deviceID");
        String companyId = trimmed(r.body, "companyID");
        String email = trimmed(r.body, "email");
        JsonObject device = deviceId == null ? null : devices.get(deviceId);
        JsonObject company = companyId == null ? null : companies.get(companyId.toUpperCase());
        JsonObject emp = email == null ? null : employees.get(email.toLowerCase());
        JsonObject inner;
        if (device == null) {
            inner = fail("This device is not registered. Please enter the service bureau code again.");
        } else if (company == null || !str(company, "ServiceBureauCode").equalsIgnoreCase(str(device, "ServiceBureauCode"))) {
            inner = fail("The company ID is not valid.");
        } else if (emp == null || !str(emp, "CompanyID").equalsIgnoreCase(str(company, "CompanyID"))) {
            inner = fail("The email address is not valid for this company.");
        } else {
            String regId = "REG-" + randomHex(8);
            JsonObject reg = new JsonObject();
            reg.addProperty("DeviceID", deviceId);
            reg.addProperty("CompanyID", str(company, "CompanyID"));
            reg.addProperty("Email", str(emp, "Email").toLowerCase());
            registrations.put(regId, reg);
            inner = ok();
            inner.addProperty("RegistrationID", regId);
            inner.addProperty("CompanyID", str(company, "CompanyID"));
            inner.addProperty("Email", str(emp, "Email"));
            inner.addProperty("BookmarkUrl", r.baseUrl + "/hub/" + str(company, "CompanyID"));
        }
        JsonObject outer = new JsonObject();
        outer.add("RegisterHubResult", inner);
        return outer;
    }

    private Object login(Req r) {
        String email = trimmed(r.body, "emailAddress");
        String code = trimmed(r.body, "password");
        String deviceId = trimmed(r.body, "deviceID");
        JsonObject reg = registrations.get(String.valueOf(trimmed(r.body, "appRegistrationID")));
        if (reg == null) return fail("This hub registration was not found. Please register the hub again.");
        if (deviceId == null || !devices.containsKey(deviceId)) return fail("This device is not registered. Please enter the service bureau code again.");
        JsonObject emp = employees.get(str(reg, "Email"));
        if (email == null || !email.equalsIgnoreCase(str(reg, "Email")) || emp == null || !str(emp, "AccessCode").equals(code))
            return fail("The email address or access code is not valid.");
        String sessionId = randomHex(16);
        long expires = System.currentTimeMillis() + SESSION_MILLIS;
        JsonObject session = new JsonObject();
        session.addProperty("Email", str(reg, "Email"));
        session.addProperty("ExpiresAt", expires);
        sessions.put(sessionId, session);
        JsonObject o = ok();
        o.addProperty("AppCode", str(company(emp), "AppCode"));
        o.addProperty("EmailAddress", str(emp, "Email"));
        o.addProperty("FirstName", str(emp, "FirstName"));
        o.addProperty("TimeZone", str(emp, "TimeZone"));
        o.addProperty("SessionId", sessionId);
        o.addProperty("SessionExpirationUtc", "/Date(" + expires + ")/");
        for (String role : new String[] {"HasTimesheetRole", "HasPtoRole", "HasCoDirectoryRole", "HasTimeEntryRole"}) o.addProperty(role, bool(emp, role));
        return o;
    }

    // ------------------------------------------------------------------ clock

    /** Null when the employee may clock, else the refusal. */
    private JsonObject clockRefusal(JsonObject emp) {
        if (!bool(emp, "HasTimeEntryRole")) return fail("You do not have access to time entry.");
        if (!bool(emp, "ClockingAllowed")) return fail("This device is not allowed to clock in or out.");
        return null;
    }

    private Object clockAllowed(Req r) {
        JsonObject refusal = clockRefusal(r.emp);
        return refusal != null ? refusal : ok();
    }

    private Object orgGroups(Req r) {
        JsonObject co = company(r.emp);
        JsonObject o = ok();
        JsonArray depts = new JsonArray();
        for (JsonElement d : arr(co, "Departments")) depts.add(d.deepCopy());
        JsonArray groups = new JsonArray();
        for (JsonElement g : arr(co, "OrgGroups")) {
            JsonObject group = g.getAsJsonObject(), out = new JsonObject();
            out.addProperty("LevelNumber", intOf(group, "LevelNumber"));
            out.addProperty("OrgGroupName", str(group, "OrgGroupName"));
            out.addProperty("IsTimeEntryRequired", bool(group, "IsTimeEntryRequired"));
            out.addProperty("IsTimeEntryVisible", bool(group, "IsTimeEntryVisible"));
            JsonArray items = new JsonArray();
            for (JsonElement i : arr(group, "OrgItems")) items.add(orgItemOut(group, i.getAsJsonObject()));
            out.add("OrgItems", items);
            groups.add(out);
        }
        o.add("CoDepartments", depts);
        o.add("CoOrgGroups", groups);
        return o;
    }

    private static JsonObject orgItemOut(JsonObject group, JsonObject item) {
        JsonObject o = copy(item, new JsonObject(), "OrgItemID", "OrgItemCode", "OrgItemName");
        o.addProperty("OrgGroupName", str(group, "OrgGroupName"));
        o.addProperty("LevelNumber", intOf(group, "LevelNumber"));
        return o;
    }

    private Object clockStatus(Req r) {
        JsonObject emp = r.emp;
        if (!bool(emp, "HasTimeEntryRole")) return fail("You do not have access to time entry.");
        ZoneId zone = zone(emp);
        JsonObject o = ok();
        o.addProperty("CurrentLocalDateTime", ZonedDateTime.now(zone).format(LOCAL_NOW));
        JsonObject punch = emp.has("CurrentPunch") ? emp.getAsJsonObject("CurrentPunch") : null;
        o.addProperty("IsClockedIn", punch != null);
        if (punch != null) {
            ZonedDateTime in = Instant.ofEpochMilli(punch.get("In").getAsLong()).atZone(zone);
            o.addProperty("ClockInDateShort", in.format(SHORT));
            o.addProperty("ClockInDateWithYear", in.format(WITH_YEAR));
            o.addProperty("InterfaceName", str(punch, "InterfaceName"));
            JsonObject co = company(emp);
            JsonObject dept = find(arr(co, "Departments"), "DepartmentID", str(punch, "DepartmentID"));
            if (dept != null) o.add("Department", dept.deepCopy());
            JsonArray items = new JsonArray(), chosen = arr(punch, "OrgItemIDs");
            for (JsonElement g : arr(co, "OrgGroups")) { // in group (level) order
                for (JsonElement i : arr(g.getAsJsonObject(), "OrgItems")) {
                    if (chosen.contains(i.getAsJsonObject().get("OrgItemID"))) items.add(orgItemOut(g.getAsJsonObject(), i.getAsJsonObject()));
                }
            }
            o.add("OrgItems", items);
        }
        return o;
    }

    /** Department and org items named in a request; error is set when they are not acceptable. */
    private static final class Selection {
        String departmentId;
        final JsonArray itemIds = new JsonArray();
        String error;

        Selection fail(String message) {
            error = message;
            return this;
        }
    }

    /** complete: the department (when the company has any) and every required group must be chosen. */
    private Selection selection(JsonObject co, JsonObject body, boolean complete) {
        Selection s = new Selection();
        s.departmentId = trimmed(body, "departmentID");
        JsonArray depts = arr(co, "Departments");
        if (s.departmentId != null && find(depts, "DepartmentID", s.departmentId) == null) return s.fail("The department is not valid.");
        if (s.departmentId == null && complete && depts.size() > 0) return s.fail("Please select a Department.");
        JsonElement ids = body.get("orgItemIDs");
        Set<String> groupsUsed = new HashSet<>();
        if (ids != null && !ids.isJsonNull()) {
            if (!ids.isJsonArray()) return s.fail("The org item list is not valid.");
            for (JsonElement e : ids.getAsJsonArray()) {
                String id = e.isJsonPrimitive() ? e.getAsString() : null;
                JsonObject group = id == null ? null : groupOfItem(co, id);
                if (group == null) return s.fail("The org item " + (id == null ? e : id) + " is not valid.");
                if (!groupsUsed.add(str(group, "OrgGroupName"))) return s.fail("Only one " + str(group, "OrgGroupName") + " can be selected.");
                s.itemIds.add(id);
            }
        }
        if (complete) {
            for (JsonElement g : arr(co, "OrgGroups")) {
                JsonObject group = g.getAsJsonObject();
                if (bool(group, "IsTimeEntryRequired") && !groupsUsed.contains(str(group, "OrgGroupName")))
                    return s.fail("Please select a " + str(group, "OrgGroupName") + ".");
            }
        }
        return s;
    }

    private static JsonObject punch(long inMillis, Selection s, String interfaceName, JsonObject body) {
        JsonObject p = new JsonObject();
        p.addProperty("In", inMillis);
        p.addProperty("DepartmentID", s.departmentId);
        p.add("OrgItemIDs", s.itemIds.deepCopy());
        p.addProperty("InterfaceName", interfaceName);
        p.addProperty("DeviceInfo", str(body, "deviceInfoValue"));
        return p;
    }

    private Object clockIn(Req r) {
        JsonObject refusal = clockRefusal(r.emp);
        if (refusal != null) return refusal;
        if (r.emp.has("CurrentPunch")) return fail("You are already clocked in.");
        Selection s = selection(company(r.emp), r.body, true);
        if (s.error != null) return fail(s.error);
        r.emp.add("CurrentPunch", punch(System.currentTimeMillis(), s, "Mobile", r.body));
        return ok();
    }

    private Object clockOut(Req r) {
        JsonObject refusal = clockRefusal(r.emp);
        if (refusal != null) return refusal;
        if (!r.emp.has("CurrentPunch")) return fail("You are not clocked in.");
        closePunch(r.emp, System.currentTimeMillis(), "Mobile");
        return ok();
    }

    private static void closePunch(JsonObject emp, long outMillis, String interfaceName) {
        JsonObject p = emp.getAsJsonObject("CurrentPunch");
        emp.remove("CurrentPunch");
        p.addProperty("Out", outMillis);
        p.addProperty("OutInterfaceName", interfaceName);
        arr(emp, "Punches").add(p);
    }

    /**
     * Clock-in mulligan: refused while clocked in; opens a punch from the requested time, or with
     * autoClockOut records a punch from that time to now. Clock-out mulligan: closes the current
     * punch at the requested time (which must not be before its clock-in); with autoClockIn it then
     * opens a punch from that time with the given department and items. Every accepted request is
     * kept in the employee's Mulligans list.
     */
    private Object mulligan(Req r, boolean clockIn) {
        JsonObject emp = r.emp;
        JsonObject refusal = clockRefusal(emp);
        if (refusal != null) return refusal;
        String timeKey = clockIn ? "requestedClockInTimeLocal" : "requestedClockOutTimeLocal";
        String flagKey = clockIn ? "autoClockOut" : "autoClockIn";
        boolean flag = bool(r.body, flagKey);
        String raw = trimmed(r.body, timeKey);
        if (raw == null) return fail("Please enter the date and time.");
        long when;
        try {
            when = LocalDateTime.parse(raw, MULLIGAN_IN).atZone(zone(emp)).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return fail("The requested time '" + raw + "' is not valid.");
        }
        long now = System.currentTimeMillis();
        if (when >= now) return fail("The requested time must be in the past.");
        Selection s = selection(company(emp), r.body, clockIn || flag);
        if (s.error != null) return fail(s.error);
        JsonObject current = emp.has("CurrentPunch") ? emp.getAsJsonObject("CurrentPunch") : null;
        if (clockIn) {
            if (current != null) return fail("You are already clocked in.");
            JsonObject p = punch(when, s, "Mulligan", r.body);
            if (flag) {
                p.addProperty("Out", now);
                p.addProperty("OutInterfaceName", "Mulligan");
                arr(emp, "Punches").add(p);
            } else {
                emp.add("CurrentPunch", p);
            }
        } else {
            if (current != null) {
                if (when < current.get("In").getAsLong()) return fail("The requested clock-out time is before your clock-in time.");
                closePunch(emp, when, "Mulligan");
            }
            if (flag) emp.add("CurrentPunch", punch(when, s, "Mulligan", r.body));
        }
        JsonObject m = new JsonObject();
        m.addProperty("Kind", clockIn ? "ClockIn" : "ClockOut");
        m.addProperty("RequestedTimeLocal", raw);
        m.addProperty("RequestedUtc", when);
        m.addProperty("Message", str(r.body, "messageToApprover"));
        m.addProperty(clockIn ? "AutoClockOut" : "AutoClockIn", flag);
        m.addProperty("DepartmentID", s.departmentId);
        m.add("OrgItemIDs", s.itemIds.deepCopy());
        m.addProperty("SubmittedUtc", now);
        arr(emp, "Mulligans").add(m);
        return ok();
    }

    // ------------------------------------------------------------------ PTO

    private static JsonObject bucketOut(JsonObject b) {
        JsonObject o = copy(b, new JsonObject(), "ProtectedWebID", "Name");
        o.addProperty("IsActive", bool(b, "IsActive"));
        return o;
    }

    private JsonObject bucket(JsonObject emp, String id) {
        return find(arr(company(emp), "PtoBuckets"), "ProtectedWebID", id);
    }

    private Object ptoBuckets(Req r) {
        if (!bool(r.emp, "HasPtoRole")) return fail("You do not have access to PTO.");
        JsonArray list = new JsonArray();
        for (JsonElement b : arr(company(r.emp), "PtoBuckets")) list.add(bucketOut(b.getAsJsonObject()));
        return ok("PtoBuckets", list);
    }

    private Object ptoBalance(Req r) {
        if (!bool(r.emp, "HasPtoRole")) return fail("You do not have access to PTO.");
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(r.emp, "PtoBalances")) {
            JsonObject bal = e.getAsJsonObject(), b = bucket(r.emp, str(bal, "CoPtoBucketID"));
            if (b == null) continue;
            JsonObject o = new JsonObject();
            o.add("CoPtoBucket", bucketOut(b));
            o.addProperty("HoursTaken", num(bal, "HoursTaken"));
            o.addProperty("AvailableHours", num(bal, "AvailableHours"));
            list.add(o);
        }
        return ok("BalanceList", list);
    }

    private Object ptoRequest(Req r) {
        JsonObject emp = r.emp;
        if (!bool(emp, "HasPtoRole")) return fail("You do not have access to PTO.");
        JsonObject b = bucket(emp, trimmed(r.body, "coPtoBucketID"));
        if (b == null || !bool(b, "IsActive")) return fail("Please select a valid PTO type.");
        double hours;
        try {
            String h = trimmed(r.body, "hoursPerDay");
            hours = h == null ? Double.NaN : Double.parseDouble(h);
        } catch (NumberFormatException e) {
            hours = Double.NaN;
        }
        if (!(hours > 0 && hours <= 24)) return fail("Hours per day must be more than 0 and no more than 24.");
        JsonElement datesEl = r.body.get("dates");
        if (datesEl == null || !datesEl.isJsonArray() || datesEl.getAsJsonArray().size() == 0) return fail("Please select at least one date.");
        JsonArray days = new JsonArray();
        Set<LocalDate> seen = new HashSet<>();
        for (JsonElement d : datesEl.getAsJsonArray()) {
            String text = d.isJsonPrimitive() ? d.getAsString().trim() : String.valueOf(d);
            LocalDate date;
            try {
                date = LocalDate.parse(text, DAY_IN);
            } catch (DateTimeParseException e) {
                return fail("The date '" + text + "' is not valid.");
            }
            if (!seen.add(date)) return fail("The date " + date.format(DAY) + " was selected more than once.");
            days.add(date.format(DAY));
        }
        String message = str(r.body, "message");
        if (message != null && message.length() > 1000) return fail("The message is too long.");
        JsonObject req = new JsonObject();
        req.addProperty("RequestDate", LocalDate.now(zone(emp)).format(DAY));
        req.addProperty("CoPtoBucketID", str(b, "ProtectedWebID"));
        req.addProperty("HoursPerDay", hours);
        req.add("PtoDays", days);
        req.addProperty("Message", message);
        arr(emp, "PtoRequests").add(req);
        return ok();
    }

    private Object ptoOpenRequests(Req r) {
        if (!bool(r.emp, "HasPtoRole")) return fail("You do not have access to PTO.");
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(r.emp, "PtoRequests")) {
            JsonObject req = e.getAsJsonObject(), b = bucket(r.emp, str(req, "CoPtoBucketID"));
            JsonObject o = new JsonObject();
            o.addProperty("RequestDate", str(req, "RequestDate"));
            o.addProperty("PtoName", b == null ? null : str(b, "Name"));
            o.addProperty("TotalHours", num(req, "HoursPerDay") * arr(req, "PtoDays").size());
            o.add("PtoDays", arr(req, "PtoDays").deepCopy());
            list.add(o);
        }
        return ok("Ptos", list);
    }

    private Object ptoUpcoming(Req r) {
        if (!bool(r.emp, "HasPtoRole")) return fail("You do not have access to PTO.");
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(r.emp, "UpcomingPtos")) {
            JsonObject up = e.getAsJsonObject(), b = bucket(r.emp, str(up, "CoPtoBucketID"));
            JsonObject o = new JsonObject();
            o.addProperty("PtoName", b == null ? null : str(b, "Name"));
            o.addProperty("HoursPerDay", num(up, "HoursPerDay"));
            o.addProperty("PtoDay", str(up, "PtoDay"));
            list.add(o);
        }
        return ok("UpcomingPtosList", list);
    }

    // ------------------------------------------------------------------ timesheets, directory

    private Object timesheets(Req r) {
        if (!bool(r.emp, "HasTimesheetRole")) return fail("You do not have access to timesheets.");
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(r.emp, "Timesheets")) {
            JsonObject ts = e.getAsJsonObject(), o = copy(ts, new JsonObject(), "ProtectedWebID", "PeriodStartDate", "PeriodEndDate", "CheckDate");
            for (String k : new String[] {"RegHours", "PtoHours", "OTHours", "HolidayHours", "TotalHours"}) o.addProperty(k, num(ts, k));
            o.addProperty("EeTimeSheetStatusID", intOf(ts, "EeTimeSheetStatusID"));
            list.add(o);
        }
        return ok("EeTimesheetList", list);
    }

    private Object submitTimesheet(Req r) {
        if (!bool(r.emp, "HasTimesheetRole")) return fail("You do not have access to timesheets.");
        JsonObject ts = find(arr(r.emp, "Timesheets"), "ProtectedWebID", trimmed(r.body, "timesheetId"));
        if (ts == null) return fail("The timesheet was not found.");
        if (intOf(ts, "EeTimeSheetStatusID") != 1) return fail("Only a timesheet that has not been submitted can be submitted.");
        ts.addProperty("EeTimeSheetStatusID", 2);
        ts.addProperty("SubmittedUtc", System.currentTimeMillis());
        ts.addProperty("SubmittedDeviceInfo", str(r.body, "deviceInfoValue"));
        return ok();
    }

    private Object directory(Req r) {
        if (!bool(r.emp, "HasCoDirectoryRole")) return fail("You do not have access to the company directory.");
        String companyId = str(r.emp, "CompanyID");
        List<JsonObject> people = new ArrayList<>();
        for (JsonObject emp : employees.values()) {
            if (!str(emp, "CompanyID").equalsIgnoreCase(companyId)) continue;
            JsonObject extra = emp.has("Directory") ? emp.getAsJsonObject("Directory") : new JsonObject();
            JsonObject o = copy(emp, new JsonObject(), "FirstName", "LastName");
            if (bool(extra, "ShowEmail")) o.addProperty("Email", str(emp, "Email"));
            copy(extra, o, "CellPhoneNumber", "BirthMonthDay", "FavoriteFood", "FavoritePastime", "UniqueFact");
            people.add(o);
        }
        for (JsonElement e : arr(company(r.emp), "DirectoryOnly")) people.add(e.getAsJsonObject().deepCopy());
        people.sort((a, b) -> (String.valueOf(str(a, "LastName")) + " " + str(a, "FirstName"))
                .compareToIgnoreCase(String.valueOf(str(b, "LastName")) + " " + str(b, "FirstName")));
        JsonArray list = new JsonArray();
        for (JsonObject p : people) list.add(p);
        return ok("Directory", list);
    }

    // ------------------------------------------------------------------ deliveries and hub items

    private Object deliveries(Req r) {
        int tag;
        try {
            tag = Integer.parseInt(String.valueOf(r.query.get("tagID")).trim());
        } catch (NumberFormatException e) {
            return fail("A valid tagID is required.");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(r.emp, "Deliveries")) {
            JsonObject d = e.getAsJsonObject();
            if (intOf(d, "TagID") != tag) continue;
            JsonObject o = copy(d, new JsonObject(), "DeliveryItemID", "EventDate", "FileName");
            o.addProperty("TagID", tag);
            o.addProperty("IsActive", bool(d, "IsActive"));
            o.addProperty("FileSizeInKB", d.get("FileSizeInKB").getAsLong());
            list.add(o);
        }
        return ok("DeliveryItems", list);
    }

    /** The employee's own delivery file; inactive (expired) items and others' items are not served. */
    private Object deliveryContents(Req r) {
        JsonObject d = find(arr(r.emp, "Deliveries"), "DeliveryItemID", trim(r.query.get("deliveryItemID")));
        Path f = d == null || !bool(d, "IsActive") ? null : fileOf(str(d, "FileName"));
        return f == null ? Reply.error(404, "The file was not found.") : fileReply(f, "application/pdf");
    }

    private static JsonObject hubItemOut(JsonObject it, boolean eeSpecific) {
        JsonObject o = copy(it, new JsonObject(), "ProtectedWebID", "ProtectedBucketItemID", "Name", "Reference", "Description");
        o.addProperty("FileSizeInKB", it.has("FileSizeInKB") ? it.get("FileSizeInKB").getAsLong() : 0);
        copy(it, o, "ContentType", "FileName");
        o.addProperty("TypeID", intOf(it, "TypeID"));
        o.addProperty("IsActive", bool(it, "IsActive"));
        o.addProperty("IsVisibleToEe", bool(it, "IsVisibleToEe"));
        o.addProperty("IsEeSpecificItem", eeSpecific);
        o.addProperty("RequiresReadReceipt", bool(it, "RequiresReadReceipt"));
        return o;
    }

    private static JsonArray hubItemsOut(JsonArray items, boolean eeSpecific) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) out.add(hubItemOut(e.getAsJsonObject(), eeSpecific));
        return out;
    }

    private Object communications(Req r) {
        JsonObject co = company(r.emp), o = ok();
        o.add("CompanyMessageList", hubItemsOut(arr(co, "CompanyMessages"), false));
        o.add("CompanyDocAndLinkList", hubItemsOut(arr(co, "CompanyDocsAndLinks"), false));
        return o;
    }

    private Object fileCabinet(Req r) {
        return ok("EeHubItemList", hubItemsOut(arr(r.emp, "FileCabinet"), true));
    }

    /** Company items the employee can see, then the employee's own items. */
    private List<JsonObject> visibleItems(JsonObject emp, boolean company, boolean own) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray[] sources = {company ? arr(company(emp), "CompanyMessages") : new JsonArray(),
                company ? arr(company(emp), "CompanyDocsAndLinks") : new JsonArray(), own ? arr(emp, "FileCabinet") : new JsonArray()};
        for (JsonArray a : sources) for (JsonElement e : a) out.add(e.getAsJsonObject());
        return out;
    }

    private Object bucketItemContents(Req r) {
        String id = trim(r.query.get("bucketItemID"));
        for (JsonObject it : visibleItems(r.emp, true, true)) {
            if (id == null || !id.equals(str(it, "ProtectedBucketItemID"))) continue;
            Path f = bool(it, "IsActive") && bool(it, "IsVisibleToEe") ? fileOf(str(it, "FileName")) : null;
            if (f == null) break;
            String type = str(it, "ContentType");
            return fileReply(f, type == null ? "application/octet-stream" : type);
        }
        return Reply.error(404, "The file was not found.");
    }

    private Object pendingReadReceipts(Req r) {
        Set<String> acknowledged = acknowledged(r.emp);
        JsonArray list = new JsonArray();
        for (JsonObject it : visibleItems(r.emp, true, false)) {
            if (bool(it, "RequiresReadReceipt") && !acknowledged.contains(str(it, "ProtectedWebID"))) list.add(hubItemOut(it, false));
        }
        for (JsonObject it : visibleItems(r.emp, false, true)) {
            if (bool(it, "RequiresReadReceipt") && !acknowledged.contains(str(it, "ProtectedWebID"))) list.add(hubItemOut(it, true));
        }
        return ok("HubItemList", list);
    }

    private static Set<String> acknowledged(JsonObject emp) {
        Set<String> out = new HashSet<>();
        for (JsonElement e : arr(emp, "AcknowledgedItems")) out.add(e.getAsString());
        return out;
    }

    private Object addReadReceipt(Req r) {
        String id = trimmed(r.body, "hubItemId");
        JsonElement eeFlag = r.body.get("isEeHubItem");
        boolean searchCompany = eeFlag == null || eeFlag.isJsonNull() || !bool(r.body, "isEeHubItem");
        boolean searchOwn = eeFlag == null || eeFlag.isJsonNull() || bool(r.body, "isEeHubItem");
        JsonObject item = null;
        for (JsonObject it : visibleItems(r.emp, searchCompany, searchOwn)) {
            if (id != null && id.equals(str(it, "ProtectedWebID"))) item = it;
        }
        if (item == null) return fail("The item was not found.");
        if (!bool(item, "RequiresReadReceipt")) return fail("This item does not require a read receipt.");
        if (!acknowledged(r.emp).contains(id)) {
            arr(r.emp, "AcknowledgedItems").add(id);
            JsonObject log = new JsonObject();
            log.addProperty("ProtectedWebID", id);
            log.addProperty("AcknowledgedUtc", System.currentTimeMillis());
            log.addProperty("DeviceInfo", str(r.body, "deviceInfoValue"));
            arr(r.emp, "ReadReceiptLog").add(log);
        }
        return ok();
    }

    // ------------------------------------------------------------------ helpers

    private Reply fileReply(Path f, String contentType) {
        try {
            return new Reply(200, contentType, Files.readAllBytes(f));
        } catch (IOException e) {
            return Reply.error(500, "The file could not be read.");
        }
    }

    private JsonObject company(JsonObject emp) {
        return companies.get(str(emp, "CompanyID").toUpperCase());
    }

    private static ZoneId zone(JsonObject emp) {
        return ZoneId.of(str(emp, "TimeZone"));
    }

    private static JsonObject groupOfItem(JsonObject co, String itemId) {
        for (JsonElement g : arr(co, "OrgGroups")) {
            if (find(arr(g.getAsJsonObject(), "OrgItems"), "OrgItemID", itemId) != null) return g.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject find(JsonArray a, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : a) {
            if (e.isJsonObject() && value.equals(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        }
        return null;
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("IsSuccessful", true);
        return o;
    }

    static JsonObject ok(String key, JsonElement value) {
        JsonObject o = ok();
        o.add(key, value);
        return o;
    }

    static JsonObject fail(String message) {
        JsonObject o = new JsonObject(), rule = new JsonObject();
        o.addProperty("IsSuccessful", false);
        o.addProperty("Message", message);
        rule.addProperty("Message", message);
        JsonArray rules = new JsonArray();
        rules.add(rule);
        o.add("BrokenRules", rules);
        return o;
    }

    /** Copies the named keys as strings (absent ones become nulls, which are not written out). */
    private static JsonObject copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) to.addProperty(k, str(from, k));
        return to;
    }

    /** The array under key, created (and stored) empty when missing. */
    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        JsonArray a = new JsonArray();
        o.add(key, a);
        return a;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static String trim(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    private static String trimmed(JsonObject o, String key) {
        return trim(str(o, key));
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) return false;
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : "true".equalsIgnoreCase(p.getAsString().trim());
    }

    private static int intOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? 0 : e.getAsInt();
    }

    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? 0 : e.getAsDouble();
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
