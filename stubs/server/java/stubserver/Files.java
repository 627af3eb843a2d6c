// A small in-memory stand-in for the study backend, written from this app's calls: file properties,
// their upload slots (multipart uploads, slot refresh) and the stored bytes served by path or signed URL.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

class Files {

    static class Blob {
        byte[] bytes; String mime, filename;
    }

    /** An open upload slot: the object and top-level property whose facet it fills. */
    static class Slot {
        JsonObject owner; String prop, facet, filename, mime;
    }

    static final long MAX_SIZE = 10L * 1024 * 1024;
    private final SecureRandom random = new SecureRandom();
    final Map<String, Blob> blobs = new HashMap<>();        // signed token -> bytes
    final Map<String, String> byPath = new HashMap<>();     // file or facet path -> signed token
    final Map<String, Slot> slots = new HashMap<>();        // upload token -> slot

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String mimeOf(String filename) {
        String f = filename.toLowerCase();
        if (f.endsWith(".jpg") || f.endsWith(".jpeg")) return "image/jpeg";
        if (f.endsWith(".png")) return "image/png";
        if (f.endsWith(".pdf")) return "application/pdf";
        if (f.endsWith(".html") || f.endsWith(".htm")) return "text/html";
        if (f.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    /**
     * The stored value of a file property written by the client as {"content":"name.jpg"}: one
     * upload slot per facet. A value already in stored form is kept.
     */
    JsonObject fileValue(JsonObject written, String path, JsonObject owner) {
        if (written.has("path")) return written;
        JsonObject v = new JsonObject();
        v.addProperty("path", path);
        v.add("facets", new JsonArray());
        JsonArray uploads = new JsonArray();
        for (Map.Entry<String, JsonElement> e : written.entrySet()) {
            Slot s = new Slot();
            s.owner = owner;
            s.prop = path.substring(path.lastIndexOf('/') + 1);
            s.facet = e.getKey();
            s.filename = e.getValue().getAsString();
            s.mime = mimeOf(s.filename);
            uploads.add(openSlot(s));
            v.addProperty("name", s.facet);
            v.addProperty("filename", s.filename);
            v.addProperty("mime", s.mime);
        }
        v.addProperty("state", 0);
        v.add("uploads", uploads);
        return v;
    }

    JsonObject openSlot(Slot s) {
        String tok = token();
        slots.put(tok, s);
        JsonObject u = new JsonObject();
        u.addProperty("name", s.facet);
        u.addProperty("filename", s.filename);
        u.addProperty("uploadUrl", "/upload/" + tok);
        u.addProperty("uploadMethod", "POST");
        u.addProperty("uploadKey", tok);
        u.addProperty("maxFileSize", MAX_SIZE);
        u.addProperty("state", 0);
        JsonArray fields = new JsonArray();
        fields.add(field("content-type", s.mime));
        fields.add(field("key", tok));
        u.add("fields", fields);
        return u;
    }

    private static JsonObject field(String k, String v) {
        JsonObject o = new JsonObject();
        o.addProperty("key", k);
        o.addProperty("value", v);
        return o;
    }

    /** Stores bytes as the ready facet of a file property value (also used for seed files). */
    JsonObject store(JsonObject value, String facet, String filename, String mime, byte[] bytes, String creator) {
        String path = value.get("path").getAsString();
        String tok = token();
        Blob b = new Blob();
        b.bytes = bytes; b.mime = mime; b.filename = filename;
        blobs.put(tok, b);
        byPath.put(path, tok);
        byPath.put(path + "/" + facet, tok);
        JsonObject f = new JsonObject();
        f.addProperty("name", facet);
        f.addProperty("path", path + "/" + facet);
        f.addProperty("filename", filename);
        f.addProperty("mime", mime);
        f.addProperty("size", bytes.length);
        f.addProperty("ETag", Store.md5(new String(bytes, StandardCharsets.ISO_8859_1)));
        f.addProperty("state", 2);
        f.addProperty("url", "/files/" + tok);
        if (creator != null) f.addProperty("creator", creator);
        f.addProperty("private", false);
        JsonArray facets = new JsonArray();
        facets.add(f);
        for (Map.Entry<String, JsonElement> e : f.entrySet()) if (!e.getKey().equals("path")) value.add(e.getKey(), e.getValue());
        value.add("facets", facets);
        value.remove("uploads");
        return value;
    }

    /** Accepts a multipart upload to a slot; false when the slot is unknown or already used. */
    boolean upload(String tok, String contentType, byte[] body) {
        Slot s = slots.get(tok);
        if (s == null) return false;
        String boundary = null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) boundary = part.substring(9).replace("\"", "");
        }
        if (boundary == null) return false;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        String fileName = null, mime = null;
        byte[] content = null;
        for (String part : all.split(java.util.regex.Pattern.quote(delim))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            if (!head.contains("name=\"file\"")) continue;
            String raw = part.substring(headEnd + 4);
            if (raw.endsWith("\r\n")) raw = raw.substring(0, raw.length() - 2);
            content = raw.getBytes(StandardCharsets.ISO_8859_1);
            for (String h : head.split("\r\n")) {
                if (h.toLowerCase().startsWith("content-type:")) mime = h.substring(13).trim();
                int fn = h.indexOf("filename=\"");
                if (fn >= 0) fileName = h.substring(fn + 10, h.indexOf('"', fn + 10));
            }
        }
        if (content == null || content.length > MAX_SIZE) return false;
        slots.remove(tok);
        JsonObject value = s.owner.getAsJsonObject(s.prop);
        String creator = s.owner.has("c_account") ? Store.idOf(s.owner.get("c_account"))
                : "account".equals(s.owner.get("object").getAsString()) ? s.owner.get("_id").getAsString() : null;
        store(value, s.facet, fileName != null ? fileName : s.filename, mime != null ? mime : s.mime, content, creator);
        s.owner.addProperty("updated", Store.now());
        return true;
    }

    /** A fresh slot for each named facet of the file property at the given path. */
    JsonArray refresh(Store store, String propPath, JsonArray facetNames) {
        String[] parts = propPath.replaceAll("^/+", "").split("/");
        if (parts.length != 3) return null;
        String type = store.pluralToName.get(parts[0]);
        JsonObject owner = type == null ? null : store.get(type, parts[1]);
        if (owner == null || !owner.has(parts[2]) || !owner.get(parts[2]).isJsonObject()) return null;
        JsonObject value = owner.getAsJsonObject(parts[2]);
        JsonArray out = new JsonArray();
        for (JsonElement f : facetNames) {
            Slot s = new Slot();
            s.owner = owner; s.prop = parts[2]; s.facet = f.getAsString();
            s.filename = value.has("filename") ? value.get("filename").getAsString() : s.facet;
            s.mime = mimeOf(s.filename);
            slots.values().removeIf(o -> o.owner == owner && o.prop.equals(s.prop) && o.facet.equals(s.facet));
            out.add(openSlot(s));
        }
        value.add("uploads", out.deepCopy());
        return out;
    }
}
