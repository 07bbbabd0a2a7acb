package org.braretec.tunnelyP2p.token;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Encoder and decoder for ConnectionToken using JSON serialization,
 * GZIP compression (conditional), and Base64 URL-safe encoding.
 */
public class TokenCodec {
    /**
     * HTML escaping is disabled so characters such as < or = in names stay literal, keeping the
     * JSON shorter and byte-identical between encode and encodeCanonical.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Encode a ConnectionToken to a compact Base64 URL-safe string.
     * Applies GZIP compression, falling back to uncompressed data on error.
     *
     * @param token the token to encode
     * @return Base64 URL-safe encoded string
     */
    public static String encode(ConnectionToken token) {
        JsonObject json = toJson(token);
        String jsonStr = GSON.toJson(json);

        // Try GZIP compression
        byte[] compressed = gzip(jsonStr.getBytes(StandardCharsets.UTF_8));

        // Encode to Base64 URL-safe
        return base64UrlEncode(compressed);
    }

    /**
     * Encode a ConnectionToken to a raw JSON string (non-Base64) for canonical commitments.
     * It reuses the same JSON serialization as {@link #encode(ConnectionToken)}
     * but does not apply GZIP or Base64 encoding.
     *
     * @param token the token to serialize
     * @return raw JSON string
     */
    public static String encodeCanonical(ConnectionToken token) {
        JsonObject json = toJson(token);
        // Same key order and bytes as the payload inside encode, so a signature over this string
        // matches what encode carries. Any change to toJson changes both.
        return GSON.toJson(json);
    }

    /**
     * Convert ConnectionToken to short-keyed JSON object
     */
    private static JsonObject toJson(ConnectionToken token) {
        JsonObject json = new JsonObject();

        // The short keys and their insertion order define the wire format and the canonical form
        // that gets signed. Renaming or reordering them breaks existing tokens and signatures.
        json.addProperty("v", token.getProtocolVersion());
        json.addProperty("sid", token.getSessionId().toString());
        json.addProperty("pk", base64UrlEncode(token.getHostPublicKey()));
        json.addProperty("ts", token.getTimestamp());
        json.addProperty("ttl", token.getTtlSeconds());
        // A null session id, host UUID or public key throws here, so those fields are required for
        // encoding.
        json.addProperty("uuid", token.getHostPlayerUUID().toString());
        json.addProperty("name", token.getHostPlayerName());

        // An empty signature is omitted entirely, so after decode it comes back as null, not as an
        // empty array.
        if (token.getSignature() != null && token.getSignature().length > 0) {
            json.addProperty("sig", base64UrlEncode(token.getSignature()));
        }

        // NAT information
        ConnectionToken.NATInfo nat = token.getNatInfo();
        JsonObject natJson = new JsonObject();

        if (nat.getPublicIP() != null) {
            natJson.addProperty("pub_ip", nat.getPublicIP());
        }
        if (nat.getPublicPort() != null) {
            natJson.addProperty("pub_port", nat.getPublicPort());
        }
        if (nat.getLocalIP() != null) {
            natJson.addProperty("loc_ip", nat.getLocalIP());
        }
        if (nat.getLocalPort() != null) {
            natJson.addProperty("loc_port", nat.getLocalPort());
        }

        // upnp is always written, even when false. Decode also treats a missing upnp as false.
        natJson.addProperty("upnp", nat.isUpnpSuccess());

        // The udp key is left out when the list is empty, and decode turns a missing key back into
        // an empty list.
        if (!nat.getUdpPorts().isEmpty()) {
            JsonArray udpArray = new JsonArray();
            nat.getUdpPorts().forEach(udpArray::add);
            natJson.add("udp", udpArray);
        }

        json.add("nat", natJson);

        return json;
    }

    /**
     * Decode a Base64 URL-safe encoded string to a ConnectionToken.
     *
     * @param encodedToken the Base64 URL-safe string
     * @return decoded ConnectionToken
     * @throws TokenDecodeException if decoding fails
     */
    public static ConnectionToken decode(String encodedToken) throws TokenDecodeException {
        try {
            // Trim whitespace and optional surrounding quotes commonly added when copying
            String normalized = encodedToken == null ? "" : encodedToken.trim();
            // Quotes are stripped only when both ends match, so "abc' is kept as is and then fails
            // Base64 decoding.
            if (normalized.length() >= 2 && ((normalized.startsWith("\"") && normalized.endsWith("\"")) || (normalized.startsWith("'") && normalized.endsWith("'")))) {
                normalized = normalized.substring(1, normalized.length() - 1);
            }

            // Remove any newlines or accidental whitespace characters
            normalized = normalized.replaceAll("\\s", "");

            // Decode from Base64 URL-safe
            byte[] raw = base64UrlDecode(normalized);

            // Check magic bytes for GZIP (0x1F 0x8B)
            boolean isGzip = raw.length >= 2 && raw[0] == (byte) 0x1f && (raw[1] & 0xff) == 0x8b;

            byte[] jsonBytes;
            if (isGzip) {
                jsonBytes = gunzip(raw); // may throw TokenDecodeException (wrapped later)
            } else {
                jsonBytes = raw;
            }

            // Convert to JSON string
            String jsonStr = new String(jsonBytes, StandardCharsets.UTF_8);
            // parse JSON into object
            JsonObject json = JsonParser.parseString(jsonStr).getAsJsonObject();

            int version = json.get("v").getAsInt();
            if (version != ConnectionToken.PROTOCOL_VERSION) {
                throw new TokenDecodeException("Unsupported protocol version: " + version);
            }

            UUID sessionId = UUID.fromString(json.get("sid").getAsString());
            byte[] publicKey = base64UrlDecode(json.get("pk").getAsString());
            long timestamp = json.get("ts").getAsLong();
            long ttl = json.get("ttl").getAsLong();
            UUID hostUUID = UUID.fromString(json.get("uuid").getAsString());
            String hostName = json.get("name").getAsString();

            byte[] signature = null;
            if (json.has("sig")) {
                signature = base64UrlDecode(json.get("sig").getAsString());
            }

            // Parse NAT info
            JsonObject natJson = json.getAsJsonObject("nat");
            String publicIP = natJson.has("pub_ip") ? natJson.get("pub_ip").getAsString() : null;
            Integer publicPort = natJson.has("pub_port") ? natJson.get("pub_port").getAsInt() : null;
            String localIP = natJson.has("loc_ip") ? natJson.get("loc_ip").getAsString() : null;
            Integer localPort = natJson.has("loc_port") ? natJson.get("loc_port").getAsInt() : null;
            // A missing upnp flag means false. A present but non-boolean value throws instead.
            boolean upnpSuccess = natJson.has("upnp") && natJson.get("upnp").getAsBoolean();

            List<Integer> udpPorts = new ArrayList<>();
            if (natJson.has("udp")) {
                JsonArray udpArray = natJson.getAsJsonArray("udp");
                for (JsonElement elem : udpArray) {
                    udpPorts.add(elem.getAsInt());
                }
            }

            ConnectionToken.NATInfo natInfo = new ConnectionToken.NATInfo(
                publicIP, publicPort, localIP, localPort, upnpSuccess, udpPorts
            );

            return new ConnectionToken(sessionId, publicKey, natInfo, timestamp, ttl,
                hostUUID, hostName, signature);

        } catch (Exception e) {
            // Every failure, including a missing key (a NullPointerException from json.get) and
            // malformed UUIDs or Base64, is rethrown as TokenDecodeException. A
            // TokenDecodeException thrown inside the try gets wrapped again here.
            throw new TokenDecodeException("Failed to decode token: " + e.getMessage(), e);
        }
    }

    /**
     * Base64 URL-safe encoding without padding
     */
    private static String base64UrlEncode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * Base64 URL-safe decoding
     */
    private static byte[] base64UrlDecode(String encoded) {
        // The URL decoder accepts input with or without padding, but the standard '+' and '/'
        // alphabet is rejected.
        return Base64.getUrlDecoder().decode(encoded);
    }

    /**
     * GZIP compression
     */
    private static byte[] gzip(byte[] input) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(baos)) {
                gzip.write(input);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            // Any compression error silently falls back to raw bytes, so encode never throws from
            // this step.
            return input; // Return uncompressed on error
        }
    }

    /**
     * GZIP decompression with a maximum decompressed size limit to mitigate decompression bombs.
     * If decompressed output exceeds MAX_DECOMPRESSED_SIZE, TokenDecodeException is thrown.
     */
    private static byte[] gunzip(byte[] input) throws Exception {
        final int MAX_DECOMPRESSED_SIZE = 64 * 1024; // 64KB max decompressed
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(input))) {
            byte[] buf = new byte[4096];
            int r;
            int totalRead = 0;
            while ((r = gis.read(buf)) != -1) {
                totalRead += r;
                // The limit is checked before the chunk is buffered, so at most 64 KiB is held in
                // memory. Output of exactly 65536 bytes is still accepted.
                if (totalRead > MAX_DECOMPRESSED_SIZE) {
                    throw new TokenDecodeException("Token too large: exceeds " + MAX_DECOMPRESSED_SIZE + " bytes");
                }
                baos.write(buf, 0, r);
            }
        }
        return baos.toByteArray();
    }

    /**
     * Exception thrown when token decoding fails
     */
    public static class TokenDecodeException extends Exception {
        public TokenDecodeException(String message) {
            super(message);
        }

        public TokenDecodeException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
