// Stand-in for Minecraft's Component: a chat text with its contents (text or translation), style and
// siblings; Serializer writes and reads the JSON form.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;

public interface Component extends FormattedText {

    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    default MutableComponent copy() {
        MutableComponent c = MutableComponent.create(getContents()).setStyle(getStyle());
        getSiblings().forEach(c::append);
        return c;
    }

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style s = getStyle().applyTo(parent);
        Optional<T> r = getContents().visit(consumer, s);
        for (int i = 0; r.isEmpty() && i < getSiblings().size(); i++) r = getSiblings().get(i).visit(consumer, s);
        return r;
    }

    @Override
    default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        return visit((style, text) -> consumer.accept(text), Style.EMPTY);
    }

    /** The text as styled code points, in order. */
    default FormattedCharSequence getVisualOrderText() {
        return sink -> {
            int[] i = {0};
            return visit((style, text) -> {
                for (int k = 0; k < text.length(); k += Character.charCount(text.codePointAt(k)))
                    if (!sink.accept(i[0]++, style, text.codePointAt(k))) return Optional.of(false);
                return Optional.empty();
            }, Style.EMPTY).isEmpty();
        };
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(new PlainTextContents(text));
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    /** The JSON form: {"text"} or {"translate","fallback","with"}, the style's keys, "extra" for siblings. */
    final class Serializer {
        private Serializer() {}

        /**
         * The lookup is ignored here; the game writes through registry-aware JSON ops built from
         * it.
         */
        public static String toJson(Component c, HolderLookup.Provider lookup) {
            return tree(c).toString();
        }

        public static MutableComponent fromJson(String json, HolderLookup.Provider lookup) {
            return json == null ? null : read(JsonParser.parseString(json));
        }

        private static JsonElement tree(Component c) {
            JsonObject o = new JsonObject();
            if (c.getContents() instanceof TranslatableContents t) {
                o.addProperty("translate", t.getKey());
                if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
                if (t.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.getArgs()) with.add(a instanceof Component ac ? tree(ac) : new com.google.gson.JsonPrimitive(String.valueOf(a)));
                    o.add("with", with);
                }
            } else o.addProperty("text", c.getContents() instanceof PlainTextContents p ? p.text() : c.getString());
            Style s = c.getStyle();
            if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
            String[] names = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};
            Boolean[] flags = s.flags();
            for (int i = 0; i < names.length; i++) if (flags[i] != null) o.addProperty(names[i], flags[i]);
            if (s.getInsertion() != null) o.addProperty("insertion", s.getInsertion());
            if (s.getFont() != null) o.addProperty("font", s.getFont().toString());
            if (s.getClickEvent() != null) {
                JsonObject e = new JsonObject();
                ClickEvent ce = s.getClickEvent();
                if (ce instanceof ClickEvent.OpenUrl u) { e.addProperty("action", "open_url"); e.addProperty("url", u.uri().toString()); }
                if (ce instanceof ClickEvent.RunCommand r) { e.addProperty("action", "run_command"); e.addProperty("command", r.command()); }
                if (ce instanceof ClickEvent.SuggestCommand r) { e.addProperty("action", "suggest_command"); e.addProperty("command", r.command()); }
                if (ce instanceof ClickEvent.CopyToClipboard r) { e.addProperty("action", "copy_to_clipboard"); e.addProperty("value", r.value()); }
                o.add("click_event", e);
            }
            if (s.getHoverEvent() instanceof HoverEvent.ShowText t) {
                JsonObject e = new JsonObject();
                e.addProperty("action", "show_text");
                e.add("value", tree(t.value()));
                o.add("hover_event", e);
            } else if (s.getHoverEvent() instanceof HoverEvent.ShowEntity t) {
                JsonObject e = new JsonObject();
                e.addProperty("action", "show_entity");
                e.addProperty("id", t.entity().type.id().toString());
                e.addProperty("uuid", t.entity().uuid.toString());
                t.entity().name.ifPresent(n -> e.add("name", tree(n)));
                o.add("hover_event", e);
            }
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                c.getSiblings().forEach(x -> extra.add(tree(x)));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent read(JsonElement e) {
            if (e.isJsonPrimitive()) return literal(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent c = empty();
                e.getAsJsonArray().forEach(x -> c.append(read(x)));
                return c;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
                Object[] args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    JsonElement a = with.get(i);
                    args[i] = a.isJsonPrimitive() ? a.getAsString() : read(a);
                }
                c = translatableWithFallback(o.get("translate").getAsString(),
                        o.has("fallback") ? o.get("fallback").getAsString() : null, args);
            } else c = literal(o.has("text") ? o.get("text").getAsString() : "");
            Style s = Style.EMPTY;
            if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()));
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            if (o.has("insertion")) s = s.withInsertion(o.get("insertion").getAsString());
            if (o.has("font")) s = s.withFont(net.minecraft.resources.Identifier.parse(o.get("font").getAsString()));
            if (o.has("click_event")) {
                JsonObject ev = o.getAsJsonObject("click_event");
                s = s.withClickEvent(switch (ev.get("action").getAsString()) {
                    case "open_url" -> new ClickEvent.OpenUrl(URI.create(ev.get("url").getAsString()));
                    case "run_command" -> new ClickEvent.RunCommand(ev.get("command").getAsString());
                    case "suggest_command" -> new ClickEvent.SuggestCommand(ev.get("command").getAsString());
                    case "copy_to_clipboard" -> new ClickEvent.CopyToClipboard(ev.get("value").getAsString());
                    default -> null;
                });
            }
            if (o.has("hover_event")) {
                JsonObject ev = o.getAsJsonObject("hover_event");
                // Any action other than show_text is read as show_entity here; the game also reads
                // show_item.
                s = s.withHoverEvent(ev.get("action").getAsString().equals("show_text")
                        ? new HoverEvent.ShowText(read(ev.get("value")))
                        : new HoverEvent.ShowEntity(new HoverEvent.EntityTooltipInfo(EntityType.byId(ev.get("id").getAsString()),
                                UUID.fromString(ev.get("uuid").getAsString()), ev.has("name") ? read(ev.get("name")) : null)));
            }
            c.setStyle(s);
            if (o.has("extra")) o.getAsJsonArray("extra").forEach(x -> c.append(read(x)));
            return c;
        }
    }
}
