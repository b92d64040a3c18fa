/*
 * Checks LineFormat, which turns a log category and a map of named parts into a text line or a
 * Discord embed. load builds a LineFormat from the format section of YAML text, and embed parses
 * renderEmbedJson's output with Gson. The first test covers text templates: overrides, blank
 * overrides, unknown placeholders and values that contain braces. The second covers embed blocks:
 * which fields survive, colour parsing, the flattened text form, and a block that gives no embed.
 */
package com.valvimex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvimex.log.LogCategory;

class FormatTest {

    static LineFormat load(String yaml) throws Exception {
        YamlConfiguration yml = new YamlConfiguration();
        yml.loadFromString(yaml);
        LineFormat format = new LineFormat();
        format.load(yml.getConfigurationSection("format"));
        return format;
    }

    static JsonObject embed(LineFormat format, LogCategory category, Map<String, String> parts) {
        return JsonParser.parseString(format.renderEmbedJson(category, parts, null, null)).getAsJsonObject();
    }

    @Test
    void templatesOverrideTheDefaultAndUnresolvedPlaceholdersAreStripped() throws Exception {
        LineFormat format = load("""
                format:
                  gamemode: '{player} went {to} {location}'
                  chat: '   '
                  command-spy: '{emoji} {player} {unknown} ran {command}'
                """);
        Map<String, String> parts = Map.of("emoji", "🔍", "player", "Alex", "to", "CREATIVE", "command", "/tp",
                "message", "hi");
        // {location} has no part, so it is dropped, and the line ends at CREATIVE with no trailing
        // space.
        assertEquals("Alex went CREATIVE", format.render(LogCategory.GAMEMODE, parts));
        // A blank override is ignored; the default applies.
        assertEquals("{emoji} {player}: {message}", format.template(LogCategory.CHAT));
        assertEquals("🔍 Alex: hi", format.render(LogCategory.CHAT, parts));
        // A value is inserted as it is, never read for tokens itself.
        assertEquals("🔍 Bob: my {secret} plan: {player} on {server}", format.render(LogCategory.CHAT,
                Map.of("emoji", "🔍", "player", "Bob", "message", "my {secret} plan: {player} on {server}")));
        // {unknown} is stripped and the two spaces around it close up to one, giving 🔍 Alex ran
        // /tp.
        assertEquals("🔍 Alex ran /tp", format.render(LogCategory.COMMAND_SPY, parts));
        // Nothing configured: every category renders its default.
        assertEquals("🔍 Alex — /tp", load("format: {}").render(LogCategory.COMMAND_SPY, parts));
    }

    @Test
    void embedBlocksRenderTheirSetFieldsAndFlattenToText() throws Exception {
        // Of the URLs, the ftp url and the javascript author icon are dropped, while the https
        // thumbnail and the http footer icon are kept, as the checks below show.
        LineFormat format = load("""
                format:
                  chat:
                    embed:
                      title: '{player}'
                      url: 'ftp://example.com/x'
                      color: '#00ff00'
                      author: {name: '{server}', icon: 'javascript:alert(1)'}
                      thumbnail: 'https://example.com/t.png'
                      fields:
                        - {name: 'Said', value: '{message}', inline: true}
                        - {name: 'Where', value: '{nope}'}
                        - {name: '{nope}', value: '{nope}'}
                      footer: {text: 'at {server}', icon_url: 'http://example.com/f.png'}
                  gamemode:
                    embed: {title: t, color: 'ff0000'}
                  server:
                    embed: {title: t, color: '255'}
                  connections:
                    embed: {title: t, color: 'red'}
                  punishments:
                    embed: {color: '#123456', url: 'https://example.com'}
                """);
        Map<String, String> parts = Map.of("player", "Alex", "message", "hi", "server", "Hub");
        JsonObject e = embed(format, LogCategory.CHAT, parts);
        assertEquals("Alex", e.get("title").getAsString());
        assertFalse(e.has("url"));
        assertEquals(0x00ff00, e.get("color").getAsInt());
        // The author keeps only its name, since its icon was dropped.
        assertEquals("{\"name\":\"Hub\"}", e.get("author").toString());
        assertEquals("https://example.com/t.png", e.getAsJsonObject("thumbnail").get("url").getAsString());
        // Where's {nope} renders empty and is sent as a zero-width space, and inline defaults to
        // false. The third field, empty in both name and value, is left out.
        assertEquals("[{\"name\":\"Said\",\"value\":\"hi\",\"inline\":true},"
                + "{\"name\":\"Where\",\"value\":\"\u200B\",\"inline\":false}]", e.get("fields").toString());
        assertEquals("{\"text\":\"at Hub\",\"icon_url\":\"http://example.com/f.png\"}", e.get("footer").toString());
        // The text form joins the title and each field's name: value with " | ". Author and footer
        // are not included, and the empty Where field leaves a trailing space.
        assertEquals("Alex | Said: hi | Where: ", format.renderText(LogCategory.CHAT, parts, null, null));

        // Colours: bare six-digit hex, decimal, and an unparseable one left out.
        assertEquals(0xff0000, embed(format, LogCategory.GAMEMODE, parts).get("color").getAsInt());
        assertEquals(255, embed(format, LogCategory.SERVER, parts).get("color").getAsInt());
        assertFalse(embed(format, LogCategory.CONNECTIONS, parts).has("color"));
        // A block with nothing to show is no embed: the category keeps its plain line.
        assertNull(format.renderEmbedJson(LogCategory.PUNISHMENTS, parts, null, null));
        assertEquals("{emoji} {player} — {command}", format.template(LogCategory.PUNISHMENTS));
    }
}
