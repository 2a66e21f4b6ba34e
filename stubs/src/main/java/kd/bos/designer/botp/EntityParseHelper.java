// Stand-in for the form platform's EntityParseHelper: builds an entity's field tree.
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType type = parameter.getEntityType();
        TreeNode root = new TreeNode(type.getName(), type.getDisplayName());
        if (parameter.isIncludePKField()) {
            root.addChild(new TreeNode("id", "id"));
        }
        for (IDataEntityProperty property : type.getAllFields().values()) {
            FieldProp field = (FieldProp) property;
            if ((parameter.getPropType() == null || parameter.getPropType().getClass().isInstance(field))
                    && (parameter.getEntryKey() == null || parameter.getEntryKey().equals(field.getParent()))) {
                // Every matching field, entry fields included, is added straight under the root
                // with no entry node between, unlike the platform's tree, which nests an entry's
                // fields under its entry.
                root.addChild(new TreeNode(field.getName(), field.getDisplayName()));
            }
        }
        return root;
    }
}
