// Stand-in for the form platform's FieldProp: a field as the form metadata defines it.
package kd.bos.entity.property;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty, IFieldHandle {
    private String name;
    private String alias;
    private String displayName;
    private String kind;
    private String baseEntityId;
    private String parent;
    private boolean required;
    private String defaultValue;
    private int ordinal;

    /** Reads the field from its metadata entry; parent is the key of the entry it sits in, or null. */
    public void define(JsonNode node, String parent, int ordinal) {
        this.name = node.path("key").asText();
        this.kind = node.path("kind").asText("field");
        this.alias = node.path("alias").asText("f" + name);
        this.displayName = node.path("name").asText(name);
        this.baseEntityId = node.path("entity").asText(null);
        this.required = node.path("required").asBoolean();
        this.defaultValue = node.path("default").asText(null);
        this.parent = parent;
        this.ordinal = ordinal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public String getKind() {
        return kind;
    }

    /** The entity a basedata field refers to. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getParent() {
        return parent;
    }

    public boolean isRequired() {
        return required;
    }

    /** The value a header field starts with in new data, or null. */
    public String getDefaultValue() {
        return defaultValue;
    }

    /** The rows of a data row that hold this field: the row itself, or the rows of its entry. */
    public List<DynamicObject> owners(DynamicObject row) {
        return parent == null ? List.of(row) : row.getDynamicObjectCollection(parent);
    }
}
