package com.evletor.ingamemessenger.core.web;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Shared JDK HTTP client plus a retry helper. */
public final class Http {

    /** One client for the whole mod. */
    public static final HttpClient CLIENT =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15))
                    .followRedirects(HttpClient.Redirect.NORMAL).build();

    private Http() {}

    /** Resends after an error or a 5xx response, waiting 1.5 s between tries, up to {@code tries} attempts. */
    public static <T> CompletableFuture<HttpResponse<T>> withRetries(
            Supplier<CompletableFuture<HttpResponse<T>>> send, int tries) {
        // handle() sees both success and failure and yields a future of a future, flattened by
        // thenCompose(f -> f). With tries = 4 there are at most 4 sends and 3 waits.
        return send.get().handle((resp, err) -> {
            // Only errors and 5xx count as failures; a 4xx is returned at once and never retried.
            boolean bad = err != null || resp.statusCode() >= 500;
            if (bad && tries > 1) {
                return CompletableFuture.supplyAsync(() -> null,
                        CompletableFuture.delayedExecutor(1500, TimeUnit.MILLISECONDS))
                        .thenCompose(x -> withRetries(send, tries - 1));
            }
            // After the last try, the error or the 5xx response is passed through unchanged.
            return err != null ? CompletableFuture.<HttpResponse<T>>failedFuture(err)
                    : CompletableFuture.completedFuture(resp);
        }).thenCompose(f -> f);
    }
}
