// Stand-in for the form platform's AbstractFormDataModel: holds the form's data entity and fires propertyChanged.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final List<IDataModelListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int init;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
    }

    public void addDataModelListener(IDataModelListener listener) {
        listeners.add(listener);
    }

    /** New data with the fields' defaults when pk is null, else the stored row, its references bound to the stored rows. */
    public void load(Object pk) {
        data = pk == null ? new DynamicObject(type) : BusinessDataServiceHelper.loadSingle(pk, type.getName());
        if (data == null) {
            throw new IllegalArgumentException("no " + type.getName() + " with id " + pk);
        }
        for (IDataEntityProperty property : type.getAllFields().values()) {
            FieldProp field = (FieldProp) property;
            if (pk == null && field.getParent() == null && field.getDefaultValue() != null) {
                data.set(field.getName(), convert(field, field.getDefaultValue()));
            }
        }
        prepare(data, null);
    }

    /** Booleans default to false; a referenced row becomes the stored row of its id. */
    private void prepare(DynamicObject row, String parent) {
        for (IDataEntityProperty property : type.getAllFields().values()) {
            FieldProp field = (FieldProp) property;
            Object value = row.get(field.getName());
            if (!Objects.equals(parent, field.getParent())) {
                continue;
            }
            if ("boolean".equals(field.getKind()) && value == null) {
                row.set(field.getName(), Boolean.FALSE);
            } else if (field instanceof BasedataProp && value instanceof DynamicObject) {
                row.set(field.getName(), convert(field, ((DynamicObject) value).getPkValue()));
            } else if (field instanceof EntryProp) {
                row.getDynamicObjectCollection(field.getName()).forEach(entryRow -> prepare(entryRow, field.getName()));
            }
        }
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored, since every entry row is already held in memory here. The
        // platform's model may have to load entry rows when it is true.
        return data;
    }

    @Override
    public Object getValue(String key) {
        FieldProp field = (FieldProp) type.getProperty(key);
        return field != null && field.getParent() != null ? getValue(key, -1) : data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject rowData = getEntryRowEntity(((FieldProp) type.getProperty(key)).getParent(), row);
        return rowData == null ? null : rowData.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /** Sets the value (an id given for a basedata field becomes the stored row) and fires propertyChanged. */
    @Override
    public void setValue(String key, Object value, int row) {
        FieldProp field = (FieldProp) Objects.requireNonNull(type.getProperty(key), key);
        int index = field.getParent() == null ? -1 : row < 0 ? getEntryCurrentRowIndex(field.getParent()) : row;
        DynamicObject target = field.getParent() == null ? data : getEntryRowEntity(field.getParent(), index);
        Object oldValue = target.get(key);
        Object newValue = convert(field, value);
        if (same(oldValue, newValue)) {
            return;
        }
        target.set(key, newValue);
        if (init > 0) {
            return;
        }
        target.getDataEntityState().setBizChanged(field.getOrdinal(), true);
        PropertyChangedArgs args = new PropertyChangedArgs(field, new ChangeData[]{new ChangeData(index, oldValue, newValue)});
        for (IDataModelListener listener : listeners) {
            listener.propertyChanged(args);
        }
    }

    private static Object convert(FieldProp field, Object value) {
        switch (field.getKind()) {
            case "basedata":
            case "masterbasedata":
            case "unit":
                return value == null || value instanceof DynamicObject ? value
                        : BusinessDataServiceHelper.loadSingle(value, field.getBaseEntityId());
            case "boolean":
                return Boolean.valueOf(String.valueOf(value));
            case "integer":
                return value == null ? null : new BigDecimal(value.toString()).intValue();
            case "decimal":
            case "qty":
                return value == null ? null : new BigDecimal(value.toString());
            case "text":
            case "combo":
                return value == null ? null : value.toString();
            default:
                return value;
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed) {
            states().forEach(DataEntityState::clearBizChanged);
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged || states().anyMatch(DataEntityState::isBizChanged);
    }

    private Stream<DataEntityState> states() {
        Stream<DynamicObject> rows = type.getAllFields().values().stream()
                .filter(EntryProp.class::isInstance).flatMap(entry -> getEntryEntity(entry.getName()).stream());
        return Stream.concat(Stream.of(data), rows).map(DynamicObject::getDataEntityState);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    /** The row, the entry's current row when row is negative; null when there is no such row. */
    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = row < 0 ? getEntryCurrentRowIndex(entryKey) : row;
        return index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(null);
            // New rows get only prepare's false for boolean fields, not the fields' default
            // values, and no row events reach the listeners. The platform's model fills in
            // defaults and raises afterAddRow for added rows.
            prepare(row, entryKey);
            rows.add(row);
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    /** Creates a row for each row of the setter, with its values (ids of basedata fields become stored rows). */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = batchCreateNewEntryRow(entryKey, setter.getCount());
        for (int i = 0; i < indexes.length; i++) {
            for (String key : setter.getFields()) {
                Object value = convert((FieldProp) type.getProperty(key), setter.getValue(key, i));
                getEntryRowEntity(entryKey, indexes[i]).set(key, value);
            }
        }
        return indexes;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }
}
