// Stand-in for the form platform's BillTreeBuildParameter: which fields a field tree shows.
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
    private final MainEntityType entityType;
    private final String entryKey;
    private final IDataEntityProperty propType;
    private boolean includePKField;

    public BillTreeBuildParameter(MainEntityType entityType) {
        this(entityType, null, null);
    }

    /** entryKey: only that entry's fields (null: all); propType: only fields of its class (null: all). */
    public BillTreeBuildParameter(MainEntityType entityType, String entryKey, IDataEntityProperty propType) {
        this.entityType = entityType;
        this.entryKey = entryKey;
        this.propType = propType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public IDataEntityProperty getPropType() {
        return propType;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
