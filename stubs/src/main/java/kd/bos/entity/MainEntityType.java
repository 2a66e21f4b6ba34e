// Stand-in for the form platform's MainEntityType: an entity's metadata (fields, plug-ins, toolbars).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {
    private final String name;
    private String displayName;
    private String kind;
    private final List<String> plugins = new ArrayList<>();
    private final List<String> toolbars = new ArrayList<>();
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public MainEntityType(String name) {
        this.name = name;
        this.displayName = name;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** "basedata" or "bill". */
    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /** Every field, the entries' fields included, by key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        return fields;
    }

    public IDataEntityProperty getProperty(String name) {
        // Entry fields are found too, since the stub keeps header and entry fields in one flat
        // map, while the platform's getProperty looks only at the entity's own level.
        return fields.get(name);
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getToolbars() {
        return toolbars;
    }
}
