// Stand-in for Minecraft/Forge: written from the mod's callers, not Mojang's or Forge's code.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.packs.resources.Resource;

/** The translation table for translatable components; the client's resource load fills TRANSLATIONS. */
public final class Language {
    /** Translation key to format text using %s, %d, %1$s and %%. */
    public static final Map<String, String> TRANSLATIONS = new HashMap<>();

    private Language() {
    }

    /** Adds a language file's entries: a JSON object of translation key to text, as en_us.json. */
    public static void load(Resource resource) {
        try (Reader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                    .forEach(entry -> TRANSLATIONS.put(entry.getKey(), entry.getValue().getAsString()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The translated text of key with args filled in; the key itself if it has no translation. */
    static String format(String key, Object[] args) {
        String pattern = TRANSLATIONS.getOrDefault(key, key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            int j = i + 1;
            int index = -1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (j > i + 1 && j < pattern.length() && pattern.charAt(j) == '$') {
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                j++;
            } else {
                j = i + 1;
            }
            char type = j < pattern.length() ? pattern.charAt(j) : ' ';
            if (type == '%' && index < 0) {
                out.append('%');
                i = j;
            } else if (type == 's' || type == 'd') {
                int argIndex = index >= 0 ? index : next++;
                out.append(argIndex < args.length ? text(args[argIndex]) : "");
                i = j;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String text(Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }
}
