/*
 * Stores blobs as objects in an S3-compatible bucket: the constructor fixes the bucket's base URL
 * once, and put, get and delete each go through send. send builds the object URL from the
 * configured prefix plus the key, signs it with AWS Signature V4 over the host, payload-hash and
 * date headers, and sends it on the shared Http client. put fails on anything but 2xx, while get
 * (returning null) and delete accept a 404 for a missing object.
 */
package com.evletor.ingamemessenger.core.storage;

import com.evletor.ingamemessenger.core.web.Http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Keys become objects in an S3-compatible bucket, reached by requests signed with AWS Signature V4. */
public final class S3BlobStore implements BlobStore {

    /**
     * The first eight characters are the UTC date used in the credential scope.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");
    /**
     * These names must be lowercase, sorted, and exactly the headers listed in the canonical
     * request, or the signature will not match.
     */
    private static final String SIGNED = "host;x-amz-content-sha256;x-amz-date";
    /**
     * The error code from an XML error body goes into the exception message.
     */
    private static final Pattern CODE = Pattern.compile("<Code>(.*?)</Code>");

    private final StorageConfig cfg;
    private final String base;

    public S3BlobStore(StorageConfig cfg) {
        this.cfg = cfg;
        String end = cfg.endpoint().replaceAll("/+$", "");
        // Path-style puts the bucket after the endpoint, virtual-host style in front of its host.
        base = cfg.pathStyle() ? end + "/" + cfg.bucket() : end.replaceFirst("://", "://" + cfg.bucket() + ".");
    }

    @Override
    public void put(String key, byte[] data, String contentType) throws IOException {
        // A 404 on upload is not accepted, unlike get and delete.
        send("PUT", key, data, contentType, false);
    }

    @Override
    public byte[] get(String key) throws IOException {
        HttpResponse<byte[]> r = send("GET", key, null, null, true);
        return r.statusCode() == 404 ? null : r.body();
    }

    @Override
    public void delete(String key) throws IOException {
        send("DELETE", key, null, null, true);
    }

    /** Sends one signed request; anything but a 2xx (or a 404 when absent is fine) throws. */
    private HttpResponse<byte[]> send(String method, String key, byte[] data, String contentType,
            boolean absentOk) throws IOException {
        // Each key segment is percent-encoded the way S3 signs it: unreserved characters and / stay.
        URI uri = URI.create(base + "/" + URLEncoder.encode(cfg.prefix() + key, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~").replace("%2F", "/"));
        // The host as the client sends it: the port only when it isn't the scheme's default.
        int port = uri.getPort();
        String host = port == -1 || port == (uri.getScheme().equals("https") ? 443 : 80)
                ? uri.getHost() : uri.getHost() + ":" + port;
        // One timestamp feeds both the x-amz-date header and the scope, which must agree.
        String amz = ZonedDateTime.now(ZoneOffset.UTC).format(STAMP);
        String scope = amz.substring(0, 8) + "/" + cfg.region() + "/s3/aws4_request";
        // A request without a body is signed with the SHA-256 of zero bytes, sent in
        // x-amz-content-sha256.
        String hash = hex(sha256(data == null ? new byte[0] : data));
        // Canonical request lines: method, already-encoded path, empty query string, the three
        // headers, a blank line, the signed-header list, the payload hash.
        String canonical = method + "\n" + uri.getRawPath() + "\n\nhost:" + host + "\nx-amz-content-sha256:" + hash
                + "\nx-amz-date:" + amz + "\n\n" + SIGNED + "\n" + hash;
        String toSign = "AWS4-HMAC-SHA256\n" + amz + "\n" + scope + "\n"
                + hex(sha256(canonical.getBytes(StandardCharsets.UTF_8)));
        // The signing key is chained from the secret through the scope, and the last step signs.
        byte[] k = ("AWS4" + cfg.secretKey()).getBytes(StandardCharsets.UTF_8);
        // Date, region, service and terminator derive the signing key; the fifth HMAC, over the
        // string to sign, leaves the signature itself in k.
        for (String part : new String[] {amz.substring(0, 8), cfg.region(), "s3", "aws4_request", toSign}) {
            k = hmac(k, part);
        }
        HttpRequest.Builder b = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(60))
                .header("x-amz-date", amz).header("x-amz-content-sha256", hash)
                .header("Authorization", "AWS4-HMAC-SHA256 Credential=" + cfg.accessKey() + "/" + scope
                        + ", SignedHeaders=" + SIGNED + ", Signature=" + hex(k))
                .method(method, data == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofByteArray(data));
        // Content-Type is not in the signed list, so adding it leaves the signature valid.
        if (contentType != null) b.header("Content-Type", contentType);
        HttpResponse<byte[]> r;
        try {
            r = Http.CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption is reported as an
            // IOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("S3 " + method + " " + key);
        }
        int code = r.statusCode();
        // && binds tighter than ||, so any 2xx passes and 404 passes only when absentOk.
        if (code / 100 == 2 || code == 404 && absentOk) return r;
        Matcher m = CODE.matcher(new String(r.body(), StandardCharsets.UTF_8));
        // A 403 whose body holds <Code>AccessDenied</Code> gives "S3 PUT key: HTTP 403
        // AccessDenied".
        throw new IOException("S3 " + method + " " + key + ": HTTP " + code + (m.find() ? " " + m.group(1) : ""));
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);   // every JRE has SHA-256
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);   // every JRE has HmacSHA256
        }
    }

    private static String hex(byte[] b) {
        // HexFormat.of() writes lowercase hex, the form SigV4 uses for hashes and the signature.
        return HexFormat.of().formatHex(b);
    }
}
