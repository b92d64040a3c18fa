package com.valvimex.api;

import com.valvimex.log.LogCategory;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the value of a custom placeholder. Registered via
 * {@link CreativeLoggerAPI#registerPlaceholder}.
 *
 * <p>Implementations receive the {@link LogCategory} and the {@link UUID} of the
 * actor; both may be {@code null}. Return the value string, or {@code null}
 * for no value.</p>
 *
 * <p>Any throwable escaping {@code resolve()} is caught by the registry and
 * treated as if the provider returned {@code null}.</p>
 */
@FunctionalInterface
public interface PlaceholderProvider {
    /**
     * Providers may run on whatever thread resolves placeholders, so an implementation should not
     * assume it is on the main thread.
     */
    @Nullable
    String resolve(@Nullable LogCategory category, @Nullable UUID actor);
}
