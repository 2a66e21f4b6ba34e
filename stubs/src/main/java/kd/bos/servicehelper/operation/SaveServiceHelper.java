// Stand-in for the form platform's SaveServiceHelper: stores rows; saveOperate first checks required fields.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    public static void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            BusinessDataServiceHelper.store(row);
        }
    }

    /** Saves the rows unless a field that the entity's metadata marks required is empty. */
    public static OperationResult saveOperate(String entity, DynamicObject[] rows, OperateOption option) {
        // Only fields that the metadata marks required are checked here, unlike the platform's
        // saveOperate, which runs the entity's whole save operation with its validators and
        // plug-ins.
        List<IOperateInfo> errors = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entity).getAllFields().values()) {
            FieldProp field = (FieldProp) property;
            for (DynamicObject row : rows) {
                for (DynamicObject owner : field.owners(row)) {
                    if (field.isRequired() && StringUtils.isBlank(owner.get(field.getName()))) {
                        errors.add(() -> String.format("“%s”不能为空。", field.getDisplayName()));
                    }
                }
            }
        }
        if (errors.isEmpty()) {
            save(rows);
        }
        return new OperationResult(errors);
    }
}
