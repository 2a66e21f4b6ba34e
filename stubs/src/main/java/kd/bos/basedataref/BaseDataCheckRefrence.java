// Stand-in for the form platform's BaseDataCheckRefrence: finds stored rows that refer to a base data row.
package kd.bos.basedataref;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataCheckRefrence {
    private static final String MUL_BASEDATA_COL = "fbasedataid";
    private final Set<String> ignoreRefEntityIds = new HashSet<>();

    public Set<String> getIgnoreRefEntityIds() {
        return ignoreRefEntityIds;
    }

    /**
     * The first stored row of a not ignored entity whose basedata field, or multi-basedata field
     * (rows holding fbasedataid), holds the row with that pk.
     */
    public BaseDataCheckRefrenceResult checkRef(BasedataEntityType type, Object pk) {
        // The stub finds references by scanning the rows that BusinessDataServiceHelper holds in
        // memory, one entity and one field at a time, where the platform queries the database.
        for (String entity : BusinessDataServiceHelper.entities()) {
            if (ignoreRefEntityIds.contains(entity)) {
                continue;
            }
            for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entity).getAllFields().values()) {
                FieldProp field = (FieldProp) property;
                boolean multi = field instanceof MulBasedataProp;
                if (!(multi || field instanceof BasedataProp) || !type.getName().equals(field.getBaseEntityId())) {
                    continue;
                }
                QFilter filter = new QFilter(multi ? MUL_BASEDATA_COL : field.getName(), "=", pk);
                for (DynamicObject row : BusinessDataServiceHelper.rows(entity)) {
                    for (DynamicObject owner : field.owners(row)) {
                        List<DynamicObject> values = multi ? owner.getDynamicObjectCollection(field.getName()) : List.of(owner);
                        if (values.stream().anyMatch(filter::test)) {
                            return new BaseDataCheckRefrenceResult(multi
                                    ? new BaseDataRefenceKey(entity, field.getAlias(), MUL_BASEDATA_COL)
                                    : new BaseDataRefenceKey(entity, null, field.getAlias()));
                        }
                    }
                }
            }
        }
        return new BaseDataCheckRefrenceResult(null);
    }
}
