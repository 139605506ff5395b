// Stand-in for the app's API server (api.travel.example): reads the multipart/form-data bodies that
// the app's httpmime client posts (text parts and file parts).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** A small multipart/form-data parser: text parts go to params, parts with a filename to files. */
final class Multipart {
    private Multipart() {
    }

    static void parse(byte[] body, String contentType, Map<String, String> params, Map<String, Call.Upload> files) {
        String boundary = attribute(contentType, "boundary");
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" after the delimiter closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return;
            }
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                return;
            }
            // the part ends before the CRLF that precedes the next delimiter
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            part(body, start, end, params, files);
            pos = next;
        }
    }

    private static void part(byte[] body, int start, int end, Map<String, String> params, Map<String, Call.Upload> files) {
        String name = null;
        String filename = null;
        String type = null;
        int p = start;
        while (p < end) {
            int lineEnd = indexOf(body, new byte[] {'\n'}, p);
            if (lineEnd < 0 || lineEnd > end) {
                lineEnd = end;
            }
            String line = new String(body, p, lineEnd - p, StandardCharsets.UTF_8).trim();
            p = lineEnd + 1;
            if (line.isEmpty()) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String header = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            if (header.equals("content-disposition")) {
                name = attribute(value, "name");
                filename = attribute(value, "filename");
            } else if (header.equals("content-type")) {
                type = value;
            }
        }
        if (name == null) {
            return;
        }
        int from = Math.min(p, end);
        byte[] content = java.util.Arrays.copyOfRange(body, from, end);
        if (filename != null) {
            files.put(name, new Call.Upload(filename, content));
        } else {
            String charset = attribute(type == null ? "" : type, "charset");
            params.put(name, new String(content, charset == null ? StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(charset)));
        }
    }

    /** The value of attribute key in a header value such as {@code form-data; name="x"}. */
    static String attribute(String headerValue, String key) {
        for (String piece : headerValue.split(";")) {
            String s = piece.trim();
            int eq = s.indexOf('=');
            if (eq > 0 && s.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = s.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int p) {
        if (p < b.length && b[p] == '\r') {
            p++;
        }
        if (p < b.length && b[p] == '\n') {
            p++;
        }
        return p;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
