/*
 * Stands in for the shop's API (Laravel backend): reads the multipart/form-data bodies that the
 * app sends to customer/register and customer/profile/image.
 */
package shopapi;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A parsed multipart/form-data body: text parts by name, and at most one file part (the
 * first part that carries a filename), as the app sends only the optional "image".
 */
final class Multipart {

    /** A file part's name, original filename, content type and bytes. */
    record FilePart(String name, String filename, String contentType, byte[] bytes) {}

    final Map<String, String> fields = new LinkedHashMap<>();
    FilePart file;

    private Multipart() {}

    /**
     * Splits the body at the boundary named in the Content-Type header. Part bodies are kept
     * as bytes so an image survives unchanged; text parts are read as UTF-8.
     */
    static Multipart parse(String contentType, byte[] body) {
        Multipart result = new Multipart();
        String boundary = headerParam(contentType, "boundary");
        if (boundary == null) {
            return result;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" right after a delimiter marks the end of the body.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineBreak(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            // The CRLF before the next delimiter belongs to the delimiter, not the part.
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            result.addPart(body, start, end);
            pos = next;
        }
        return result;
    }

    private void addPart(byte[] body, int start, int end) {
        int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        if (headerEnd < 0 || headerEnd > end) {
            return;
        }
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String disposition = null;
        String partType = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (key.equals("content-disposition")) disposition = value;
            if (key.equals("content-type")) partType = value;
        }
        String name = headerParam(disposition, "name");
        if (name == null) {
            return;
        }
        int dataStart = headerEnd + 4;
        byte[] data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, end));
        String filename = headerParam(disposition, "filename");
        // Only the first part with a filename is kept and later files are dropped, while PHP
        // behind Laravel keeps each file field.
        if (filename != null && file == null) {
            file = new FilePart(name, filename, partType == null ? "application/octet-stream" : partType, data);
        } else if (filename == null) {
            fields.put(name, new String(data, StandardCharsets.UTF_8));
        }
    }

    /** Reads {@code key=value} or {@code key="value"} from a header such as Content-Disposition. */
    static String headerParam(String header, String key) {
        if (header == null) {
            return null;
        }
        for (String piece : header.split(";")) {
            String part = piece.trim();
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String value = part.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int skipLineBreak(byte[] body, int pos) {
        if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') return pos + 2;
        if (pos < body.length && body[pos] == '\n') return pos + 1;
        return pos;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
