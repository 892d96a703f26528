/*
 * Sends picture bytes to two public image hosts and fetches images back, all through the shared
 * client in Http. The ImgBB upload is asynchronous, retried by Http.withRetries, and turns every
 * failure into a null result. The Catbox upload blocks the calling thread, retries on its own and
 * throws the last error. Downloads also block and cap how many bytes they accept.
 */
package com.evletor.ingamemessenger.core.web;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

/** Uploads pictures to the two image hosts and downloads them again. */
public final class PictureHosts {

    public static final Pattern CATBOX_URL = Pattern.compile("https://files\\.catbox\\.moe/[a-z0-9]{4,12}\\.(jpg|jpeg|png)");
    public static final String IMGBB_PREFIX = "https://i.ibb.co/";

    private PictureHosts() {}

    /** Uploads to ImgBB with the given API key; completes with the image URL, or null on any failure. */
    public static CompletableFuture<String> toImgbb(byte[] picture, String key, int keepDays) {
        // The picture is sent as Base64 text, then URL-encoded so that characters such as + and /
        // survive the form encoding.
        StringBuilder form = new StringBuilder("image=")
                .append(URLEncoder.encode(Base64.getEncoder().encodeToString(picture), StandardCharsets.UTF_8));
        if (keepDays > 0) {
            // The lifetime is sent in seconds and computed in long arithmetic: keepDays = 2 gives
            // 172800, and keepDays = 200 gives 17,280,000, which is cut to 15,552,000; zero or
            // negative keepDays leaves the field out.
            form.append("&expiration=").append(Math.min(15_552_000L, Math.max(60L, keepDays * 86_400L))); //60 s .. 180 days
        }
        HttpRequest req = HttpRequest.newBuilder(URI.create("https://api.imgbb.com/1/upload?key="
                        + URLEncoder.encode(key.trim(), StandardCharsets.UTF_8)))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
        // Up to four sends in total; a status other than 200 after the last try still maps to
        // null.
        return Http.withRetries(() -> Http.CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofString()), 4)
                .handle((resp, err) -> {
                    if (err != null || resp.statusCode() != 200) return null;
                    try {
                        JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
                        // A reply without a data object or url field throws inside the try, so it
                        // also yields null.
                        String url = o.getAsJsonObject("data").get("url").getAsString();
                        //Only return something that looks like a plain https URL.
                        return (url.startsWith("https://") && url.length() <= 400 && !url.contains(" ")) ? url : null;
                    } catch (RuntimeException e) { return null; }
                });
    }

    /** Uploads to the catbox.moe user API with up to three tries; returns the file URL. */
    public static String toCatbox(byte[] jpeg) throws Exception {
        // The boundary must not occur inside the JPEG bytes; deriving it from nanoTime changes it
        // between calls.
        String boundary = "----InGameMessenger" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"reqtype\"\r\n\r\nfileupload\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\"picture.jpg\""
                + "\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(jpeg);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest req = HttpRequest.newBuilder(URI.create("https://catbox.moe/user/api.php"))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        Exception last = null;
        // Each of the three tries reuses the same request; a non-200 status or a body that isn't a
        // matching URL is recorded as an IllegalStateException and retried like a thrown error.
        for (int i = 0; i < 3; i++) {
            try {
                HttpResponse<String> resp = Http.CLIENT.send(req, HttpResponse.BodyHandlers.ofString());
                String url = resp.body().trim();
                if (resp.statusCode() == 200 && CATBOX_URL.matcher(url).matches()) return url;
                last = new IllegalStateException("Catbox: HTTP " + resp.statusCode() + " " + url);
            } catch (Exception e) { last = e; }
            // The one-second pause also follows the third failure, just before the throw.
            Thread.sleep(1000);
        }
        // Every failed pass sets last, so after three failures it holds the most recent error.
        throw last;
    }

    /** Reads at most maxBytes + 1 bytes and refuses bodies larger than maxBytes. */
    public static byte[] download(String url, int maxBytes) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).build();
        HttpResponse<InputStream> resp = Http.CLIENT.send(req, HttpResponse.BodyHandlers.ofInputStream());
        // try-with-resources closes the stream on the non-200 path as well.
        try (InputStream in = resp.body()) {
            if (resp.statusCode() != 200) throw new IllegalStateException("HTTP " + resp.statusCode());
            // Reading one byte past the limit separates an exact fit from an oversized body: with
            // maxBytes = 1000, a 1000-byte body is returned, while a 5000-byte body yields 1001
            // bytes and is refused; maxBytes must stay below Integer.MAX_VALUE or the sum
            // overflows.
            byte[] data = in.readNBytes(maxBytes + 1);
            if (data.length > maxBytes) throw new IllegalStateException("too big");
            return data;
        }
    }
}
