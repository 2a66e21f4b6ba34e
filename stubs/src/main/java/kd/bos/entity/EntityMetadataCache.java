// Stand-in for the form platform's EntityMetadataCache: metadata from src/main/resources/metadata or the runner.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    /** The entity's metadata; an entity with none has a type with no fields. */
    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::load);
    }

    /** Registers the metadata of an entity that is not one of the forms. */
    public static void register(String name, String json) {
        try {
            TYPES.put(name, parse(name, json));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void clear() {
        TYPES.clear();
    }

    private static MainEntityType load(String name) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".json")) {
            // An entity with no metadata resource gets an empty type here, with no fields,
            // plug-ins or toolbars. The platform's cache throws when an entity's metadata does not
            // exist.
            return in == null ? new MainEntityType(name) : parse(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static MainEntityType parse(String name, String json) throws IOException {
        JsonNode root = MAPPER.readTree(json);
        MainEntityType type = "basedata".equals(root.path("kind").asText()) ? new BasedataEntityType(name) : new MainEntityType(name);
        type.setDisplayName(root.path("name").asText(name));
        type.setKind(root.path("kind").asText("bill"));
        root.path("plugins").forEach(node -> type.getPlugins().add(node.asText()));
        root.path("toolbars").forEach(node -> type.getToolbars().add(node.asText()));
        addFields(type, root.path("fields"), null);
        return type;
    }

    private static void addFields(MainEntityType type, JsonNode fields, String parent) {
        for (int i = 0; i < fields.size(); i++) {
            FieldProp prop = newProp(fields.get(i).path("kind").asText());
            prop.define(fields.get(i), parent, i);
            type.getAllFields().put(prop.getName(), prop);
            addFields(type, fields.get(i).path("fields"), prop.getName());
        }
    }

    private static FieldProp newProp(String kind) {
        switch (kind) {
            case "text":
                return new TextProp();
            case "date":
                return new DateTimeProp();
            case "basedata":
            case "masterbasedata":
            case "unit":
                return new BasedataProp();
            case "mulbasedata":
                return new MulBasedataProp();
            case "entry":
                return new EntryProp();
            default:
                return new FieldProp();
        }
    }
}
