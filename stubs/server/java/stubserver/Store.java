// A small in-memory stand-in for the study backend, written from this app's calls: the generic object
// store (objects kept as JSON, typed by a declarative schema table), its query engine (where, sort,
// paths, expand, pipeline) and the schema documents the client loads.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Pattern;

class Store {

    /** One property of the schema table: its wire type, target object, reverse key, children. */
    static class Prop {
        String name, type, ref, reverse;
        boolean array;
        Map<String, Prop> children = new LinkedHashMap<>();
        boolean isRef() { return "Reference".equals(type); }
        boolean isFile() { return "File".equals(type); }
        boolean isDoc() { return "Document".equals(type); }
    }

    static class Schema {
        String name, plural;
        Map<String, Prop> props = new LinkedHashMap<>();
    }

    final Map<String, Schema> schemas = new LinkedHashMap<>();
    final Map<String, String> pluralToName = new HashMap<>();
    final Map<String, LinkedHashMap<String, JsonObject>> data = new HashMap<>();
    private long counter = 0x100;

    // ---- schema table ------------------------------------------------------------------------

    void loadSchemas(JsonObject table) {
        for (Map.Entry<String, JsonElement> e : table.entrySet()) {
            if (e.getKey().startsWith("_")) continue; // "_about": what the file is
            JsonObject o = e.getValue().getAsJsonObject();
            Schema s = new Schema();
            s.name = e.getKey();
            s.plural = o.get("plural").getAsString();
            s.props = parseProps(o.getAsJsonObject("props"));
            schemas.put(s.name, s);
            pluralToName.put(s.plural, s.name);
            data.put(s.name, new LinkedHashMap<String, JsonObject>());
        }
    }

    private Map<String, Prop> parseProps(JsonObject props) {
        Map<String, Prop> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : props.entrySet()) {
            Prop p = new Prop();
            p.name = e.getKey();
            String t;
            if (e.getValue().isJsonPrimitive()) {
                t = e.getValue().getAsString();
            } else {
                JsonObject o = e.getValue().getAsJsonObject();
                t = o.get("type").getAsString();
                if (o.has("reverse")) p.reverse = o.get("reverse").getAsString();
                if (o.has("props")) p.children = parseProps(o.getAsJsonObject("props"));
            }
            int colon = t.indexOf(':');
            if (colon > 0) { p.ref = t.substring(colon + 1); t = t.substring(0, colon); }
            p.array = t.endsWith("[]");
            p.type = t.replace("[]", "");
            if (p.isDoc() && p.array && !p.children.containsKey("_id")) {
                Prop id = new Prop(); id.name = "_id"; id.type = "ObjectId"; p.children.put("_id", id);
            }
            out.put(p.name, p);
        }
        return out;
    }

    /** The schema documents as the client parses them (PropertyDefinition). */
    JsonArray schemaDocuments() {
        JsonArray arr = new JsonArray();
        for (Schema s : schemas.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("_id", md5(s.name).substring(0, 24));
            o.addProperty("object", "object");
            o.addProperty("name", s.name);
            o.addProperty("label", s.name);
            o.addProperty("pluralName", s.plural);
            o.addProperty("extensible", true);
            o.add("properties", propDocs(s.props));
            arr.add(o);
        }
        return arr;
    }

    private JsonArray propDocs(Map<String, Prop> props) {
        JsonArray arr = new JsonArray();
        for (Prop p : props.values()) {
            JsonObject d = new JsonObject();
            d.addProperty("name", p.name);
            d.addProperty("label", p.name);
            d.addProperty("type", p.type + (p.array ? "[]" : ""));
            d.addProperty("isArray", p.array);
            d.addProperty("optional", true);
            if (p.ref != null) d.addProperty("sourceObject", p.ref);
            if (p.isDoc()) d.add("properties", propDocs(p.children));
            if (p.isFile()) d.add("processors", new JsonArray());
            if ("Date".equals(p.type)) d.addProperty("dateOnly", p.name.equals("dob"));
            arr.add(d);
        }
        return arr;
    }

    String schemasETag() { return md5(schemaDocuments().toString()); }

    // ---- store -------------------------------------------------------------------------------

    String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter);
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    JsonObject get(String type, String id) {
        Map<String, JsonObject> m = data.get(type);
        return m == null || id == null ? null : m.get(id);
    }

    /** Looks an id up in every collection (references carry the type, bare ids do not). */
    JsonObject find(String id) {
        for (Map<String, JsonObject> m : data.values()) if (m.containsKey(id)) return m.get(id);
        return null;
    }

    Collection<JsonObject> all(String type) { return data.get(type).values(); }

    JsonObject ref(String type, String id) {
        JsonObject r = new JsonObject();
        r.addProperty("_id", id);
        r.addProperty("object", type);
        r.addProperty("path", "/" + schemas.get(type).plural + "/" + id);
        return r;
    }

    /** Stores a new object: ids for it and its documents, references typed, file slots opened. */
    JsonObject insert(String type, JsonObject body, Files files) {
        JsonObject doc = new JsonObject();
        String id = body.has("_id") ? body.get("_id").getAsString() : newId();
        doc.addProperty("_id", id);
        doc.addProperty("object", type);
        String ts = now();
        doc.addProperty("created", body.has("created") ? body.get("created").getAsString() : ts);
        doc.addProperty("updated", ts);
        data.get(type).put(id, doc);
        apply(type, doc, body, files);
        return doc;
    }

    /** Writes the given properties onto a stored object in the stored form of their schema types. */
    void apply(String type, JsonObject doc, JsonObject body, Files files) {
        Schema s = schemas.get(type);
        String base = "/" + s.plural + "/" + doc.get("_id").getAsString();
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            String k = e.getKey();
            if (k.equals("_id") || k.equals("object") || k.equals("created") || k.equals("updated")) continue;
            Prop p = s.props.get(k);
            if (p != null && p.reverse != null) continue;
            doc.add(k, p == null ? e.getValue() : convert(p, e.getValue(), base + "/" + k, doc, files));
        }
        doc.addProperty("updated", now());
        doc.addProperty("ETag", md5(doc.toString()));
    }

    private JsonElement convert(Prop p, JsonElement v, String path, JsonObject owner, Files files) {
        if (v == null || v.isJsonNull()) return JsonNull.INSTANCE;
        if (p.array && v.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement el : v.getAsJsonArray()) out.add(convertOne(p, el, path, owner, files));
            return out;
        }
        return convertOne(p, v, path, owner, files);
    }

    private JsonElement convertOne(Prop p, JsonElement v, String path, JsonObject owner, Files files) {
        if (p.isRef() && p.ref != null) {
            String id = v.isJsonObject() ? v.getAsJsonObject().get("_id").getAsString() : v.getAsString();
            return ref(p.ref, id);
        }
        if (p.isDoc() && v.isJsonObject()) {
            JsonObject in = v.getAsJsonObject(), out = new JsonObject();
            // entries of document arrays carry an _id (the client reads them by it); single documents do not
            String did = in.has("_id") ? in.get("_id").getAsString() : p.array ? newId() : null;
            if (did != null) out.addProperty("_id", did);
            for (Map.Entry<String, JsonElement> e : in.entrySet()) {
                if (e.getKey().equals("_id")) continue;
                Prop c = p.children.get(e.getKey());
                out.add(e.getKey(), c == null ? e.getValue()
                        : convert(c, e.getValue(), path + (did != null ? "/" + did : "") + "/" + e.getKey(), owner, files));
            }
            return out;
        }
        if (p.isFile() && v.isJsonObject() && files != null && isFileWrite(v.getAsJsonObject())) {
            return files.fileValue(v.getAsJsonObject(), path, owner);
        }
        return v;
    }

    /** A file written by the client names a file per facet: {"content":"a.jpg"} (or is stored already). */
    static boolean isFileWrite(JsonObject v) {
        if (v.has("path")) return true;
        for (Map.Entry<String, JsonElement> e : v.entrySet()) {
            if (!e.getValue().isJsonPrimitive() || !e.getValue().getAsString().contains(".")) return false;
        }
        return v.size() > 0;
    }

    // ---- reading -----------------------------------------------------------------------------

    /**
     * The client form of a stored object: server-only keys (leading "_" other than "_id") left out,
     * reverse lists computed from the store, references expanded along the given paths.
     */
    JsonObject render(JsonObject doc, Set<String> expand, Set<String> paths) {
        String type = doc.get("object").getAsString();
        Schema s = schemas.get(type);
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : doc.entrySet()) {
            String k = e.getKey();
            if (k.startsWith("_") && !k.equals("_id")) continue;
            if (e.getValue().isJsonNull()) continue;
            // a stored "type" (e.g. a step response's answer type) names no sub-type of the schema
            if (k.equals("type") && (s == null || !s.props.containsKey("type"))) continue;
            if (paths != null && !paths.isEmpty() && !paths.contains(k) && !k.equals("_id") && !k.equals("object")) continue;
            Prop p = s == null ? null : s.props.get(k);
            if (p != null && p.isFile() && !isFileValue(e.getValue())) continue;
            if (p != null && p.isRef() && expand.contains(k)) {
                out.add(k, expandRef(e.getValue(), sub(expand, k)));
            } else {
                out.add(k, e.getValue().deepCopy());
            }
        }
        if (s != null) {
            for (Prop p : s.props.values()) {
                if (p.reverse == null) continue;
                if (paths != null && !paths.isEmpty() && !paths.contains(p.name)) continue;
                JsonArray arr = new JsonArray();
                for (JsonObject o : reverse(p, doc.get("_id").getAsString())) {
                    arr.add(expand.contains(p.name) ? render(o, sub(expand, p.name), null)
                            : ref(p.ref, o.get("_id").getAsString()));
                }
                out.add(p.name, list(arr, false));
            }
        }
        return out;
    }

    static boolean isFileValue(JsonElement v) {
        return v.isJsonObject() && v.getAsJsonObject().has("path");
    }

    List<JsonObject> reverse(Prop p, String id) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : all(p.ref)) if (id.equals(idOf(o.get(p.reverse)))) out.add(o);
        if (schemas.get(p.ref).props.containsKey("c_order")) sort(out, parse("{\"c_order\":1}").getAsJsonObject());
        return out;
    }

    private JsonElement expandRef(JsonElement v, Set<String> expand) {
        if (v.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement el : v.getAsJsonArray()) out.add(expandRef(el, expand));
            return out;
        }
        JsonObject target = v.isJsonObject() ? find(idOf(v)) : null;
        return target == null ? v.deepCopy() : render(target, expand, null);
    }

    static Set<String> sub(Set<String> paths, String head) {
        Set<String> out = new HashSet<>();
        for (String p : paths) if (p.startsWith(head + ".")) out.add(p.substring(head.length() + 1));
        return out;
    }

    /** Every prefix of dotted paths counts as expanded ("a.b" expands a, then b inside it). */
    static Set<String> expandSet(Collection<String> paths) {
        Set<String> out = new HashSet<>();
        for (String p : paths) {
            String[] parts = p.split("\\.");
            StringBuilder b = new StringBuilder();
            for (String part : parts) {
                if (b.length() > 0) b.append('.');
                b.append(part);
                out.add(b.toString());
            }
        }
        return out;
    }

    static JsonObject list(JsonArray items, boolean hasMore) {
        JsonObject o = new JsonObject();
        o.addProperty("object", "list");
        o.add("data", items);
        o.addProperty("hasMore", hasMore);
        return o;
    }

    // ---- queries -----------------------------------------------------------------------------

    static String idOf(JsonElement v) {
        if (v == null || v.isJsonNull()) return null;
        if (v.isJsonObject()) {
            JsonElement id = v.getAsJsonObject().get("_id");
            return id == null || !id.isJsonPrimitive() ? null : id.getAsString();
        }
        return v.isJsonPrimitive() ? v.getAsString() : null;
    }

    static JsonElement path(JsonObject doc, String dotted) {
        JsonElement cur = doc;
        for (String part : dotted.split("\\.")) {
            if (cur == null || !cur.isJsonObject()) return null;
            cur = cur.getAsJsonObject().get(part);
        }
        return cur;
    }

    /** A where document: equality (reference-aware), $in, $nin, $ne, $gt.., $regex, $exists, $and, $or. */
    static boolean matches(JsonObject doc, JsonObject where) {
        for (Map.Entry<String, JsonElement> e : where.entrySet()) {
            String k = e.getKey();
            JsonElement cond = e.getValue();
            if (k.equals("$and")) {
                for (JsonElement c : cond.getAsJsonArray()) if (!matches(doc, c.getAsJsonObject())) return false;
                continue;
            }
            if (k.equals("$or")) {
                boolean any = false;
                for (JsonElement c : cond.getAsJsonArray()) any |= matches(doc, c.getAsJsonObject());
                if (!any) return false;
                continue;
            }
            JsonElement v = path(doc, k);
            if (cond.isJsonObject() && isOperator(cond.getAsJsonObject())) {
                for (Map.Entry<String, JsonElement> op : cond.getAsJsonObject().entrySet()) {
                    if (!operator(v, op.getKey(), op.getValue())) return false;
                }
            } else if (!anyEquals(v, cond)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isOperator(JsonObject o) {
        for (String k : o.keySet()) if (!k.startsWith("$")) return false;
        return o.size() > 0;
    }

    private static boolean anyEquals(JsonElement v, JsonElement cond) {
        if (v != null && v.isJsonArray() && !cond.isJsonArray()) {
            for (JsonElement el : v.getAsJsonArray()) if (scalarEquals(el, cond)) return true;
            return false;
        }
        return scalarEquals(v, cond);
    }

    private static boolean scalarEquals(JsonElement v, JsonElement cond) {
        if (v == null || v.isJsonNull()) return cond == null || cond.isJsonNull();
        if (cond.isJsonNull()) return false;
        if (v.isJsonObject() && !cond.isJsonObject()) return Objects.equals(idOf(v), idOf(cond));
        if (v.isJsonPrimitive() && cond.isJsonPrimitive()) {
            JsonPrimitive a = v.getAsJsonPrimitive(), b = cond.getAsJsonPrimitive();
            if (a.isNumber() && b.isNumber()) return a.getAsDouble() == b.getAsDouble();
            return a.getAsString().equals(b.getAsString());
        }
        return v.equals(cond);
    }

    private static boolean operator(JsonElement v, String op, JsonElement arg) {
        switch (op) {
            case "$in":
                for (JsonElement a : arg.getAsJsonArray()) if (anyEquals(v, a)) return true;
                return false;
            case "$nin":
                for (JsonElement a : arg.getAsJsonArray()) if (anyEquals(v, a)) return false;
                return true;
            case "$eq": return anyEquals(v, arg);
            case "$ne": return !anyEquals(v, arg);
            case "$exists": return arg.getAsBoolean() == (v != null && !v.isJsonNull());
            case "$regex": return v != null && v.isJsonPrimitive() && Pattern.compile(arg.getAsString()).matcher(v.getAsString()).find();
            case "$gt": return v != null && compare(v, arg) > 0;
            case "$gte": return v != null && compare(v, arg) >= 0;
            case "$lt": return v != null && compare(v, arg) < 0;
            case "$lte": return v != null && compare(v, arg) <= 0;
            default: throw new IllegalArgumentException("unsupported operator " + op);
        }
    }

    static int compare(JsonElement a, JsonElement b) {
        if (a == null || a.isJsonNull()) return (b == null || b.isJsonNull()) ? 0 : -1;
        if (b == null || b.isJsonNull()) return 1;
        if (a.isJsonPrimitive() && b.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        if (a.isJsonPrimitive() && b.isJsonPrimitive() && a.getAsJsonPrimitive().isBoolean() && b.getAsJsonPrimitive().isBoolean()) {
            return Boolean.compare(a.getAsBoolean(), b.getAsBoolean());
        }
        String sa = a.isJsonPrimitive() ? a.getAsString() : String.valueOf(idOf(a));
        String sb = b.isJsonPrimitive() ? b.getAsString() : String.valueOf(idOf(b));
        return sa.compareTo(sb);
    }

    static void sort(List<JsonObject> docs, JsonObject sort) {
        docs.sort((x, y) -> {
            for (Map.Entry<String, JsonElement> e : sort.entrySet()) {
                int c = compare(path(x, e.getKey()), path(y, e.getKey())) * (e.getValue().getAsInt() < 0 ? -1 : 1);
                if (c != 0) return c;
            }
            return 0;
        });
    }

    /** An aggregation pipeline: $match, $sort, $skip, $limit, $project, $group ($first, $last, $count, $sum). */
    static List<JsonObject> pipeline(List<JsonObject> docs, JsonArray stages) {
        List<JsonObject> cur = new ArrayList<>(docs);
        for (JsonElement st : stages) {
            Map.Entry<String, JsonElement> stage = st.getAsJsonObject().entrySet().iterator().next();
            JsonElement arg = stage.getValue();
            switch (stage.getKey()) {
                case "$match": {
                    List<JsonObject> out = new ArrayList<>();
                    for (JsonObject d : cur) if (matches(d, arg.getAsJsonObject())) out.add(d);
                    cur = out;
                    break;
                }
                case "$sort": sort(cur, arg.getAsJsonObject()); break;
                case "$skip": cur = cur.subList(Math.min(arg.getAsInt(), cur.size()), cur.size()); break;
                case "$limit": cur = cur.subList(0, Math.min(arg.getAsInt(), cur.size())); break;
                case "$project": {
                    List<JsonObject> out = new ArrayList<>();
                    for (JsonObject d : cur) {
                        JsonObject o = new JsonObject();
                        o.add("_id", d.get("_id"));
                        for (String k : arg.getAsJsonObject().keySet()) if (path(d, k) != null) o.add(k, path(d, k));
                        out.add(o);
                    }
                    cur = out;
                    break;
                }
                case "$group": cur = group(cur, arg.getAsJsonObject()); break;
                default: throw new IllegalArgumentException("unsupported stage " + stage.getKey());
            }
        }
        return cur;
    }

    private static String field(JsonElement spec) {
        String f = spec.getAsString();
        return f.startsWith("$") ? f.substring(1) : f;
    }

    private static List<JsonObject> group(List<JsonObject> docs, JsonObject spec) {
        LinkedHashMap<String, List<JsonObject>> groups = new LinkedHashMap<>();
        LinkedHashMap<String, JsonElement> keys = new LinkedHashMap<>();
        JsonElement idSpec = spec.get("_id");
        for (JsonObject d : docs) {
            JsonElement key = idSpec == null || idSpec.isJsonNull() ? JsonNull.INSTANCE : path(d, field(idSpec));
            if (key == null) key = JsonNull.INSTANCE;
            String k = key.toString();
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(d);
            keys.putIfAbsent(k, key);
        }
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, List<JsonObject>> g : groups.entrySet()) {
            JsonObject o = new JsonObject();
            o.add("_id", keys.get(g.getKey()).deepCopy());
            for (Map.Entry<String, JsonElement> acc : spec.entrySet()) {
                if (acc.getKey().equals("_id")) continue;
                Map.Entry<String, JsonElement> a = acc.getValue().getAsJsonObject().entrySet().iterator().next();
                List<JsonObject> members = g.getValue();
                switch (a.getKey()) {
                    case "$first": o.add(acc.getKey(), copy(path(members.get(0), field(a.getValue())))); break;
                    case "$last": o.add(acc.getKey(), copy(path(members.get(members.size() - 1), field(a.getValue())))); break;
                    case "$count": {
                        int n = 0;
                        for (JsonObject m : members) {
                            JsonElement v = path(m, field(a.getValue()));
                            if (v != null && !v.isJsonNull() && !(v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean() && !v.getAsBoolean())) n++;
                        }
                        o.addProperty(acc.getKey(), n);
                        break;
                    }
                    case "$sum": {
                        double n = 0;
                        for (JsonObject m : members) {
                            if (a.getValue().isJsonPrimitive() && a.getValue().getAsJsonPrimitive().isNumber()) n += a.getValue().getAsDouble();
                            else { JsonElement v = path(m, field(a.getValue())); if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) n += v.getAsDouble(); }
                        }
                        if (n == Math.floor(n)) o.addProperty(acc.getKey(), (long) n); else o.addProperty(acc.getKey(), n);
                        break;
                    }
                    default: throw new IllegalArgumentException("unsupported accumulator " + a.getKey());
                }
            }
            out.add(o);
        }
        return out;
    }

    private static JsonElement copy(JsonElement e) { return e == null ? JsonNull.INSTANCE : e.deepCopy(); }

    static JsonElement parse(String s) { return JsonParser.parseString(s); }

    static String md5(String s) {
        try {
            byte[] h = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder b = new StringBuilder();
            for (byte x : h) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
