// Stand-in for the platform, written from this project's calls.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefIdProp;
import kd.bos.entity.tree.TreeNode;

/**
 * The property tree of an entity, as a field picker shows it: the head's fields, each entry with its
 * fields (keyed "entry.field" when asked), and under a base data field its referenced fields (and its pk
 * when no property types are asked for).
 */
public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(null, type.getName(),
                type.getDisplayName() == null ? type.getName() : type.getDisplayName().getLocaleValue());
        add(root, type, "", option, true);
        return root;
    }

    private static void add(TreeNode node, DynamicObjectType type, String prefix, PropTreeBuildOption option,
            boolean refs) {
        if (option.isIncludePKField()) {
            node.addChild(new TreeNode(node.getId(), prefix + type.getPrimaryKeyName(), "ID"));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                TreeNode entry = new TreeNode(node.getId(), p.getName(), p.getDisplayName().getLocaleValue());
                add(entry, ((EntryProp) p).getItemType(),
                        option.isIncludeEntryEntityAsKeyPrefix() ? p.getName() + "." : "", option, refs);
                if (!entry.getChildren().isEmpty()) {
                    node.addChild(entry);
                }
                continue;
            }
            if (p instanceof RefIdProp || !(p instanceof FieldProp || p instanceof MulBasedataProp)) {
                continue;
            }
            String id = prefix + p.getName();
            TreeNode leaf = new TreeNode(node.getId(), id, p.getDisplayName().getLocaleValue());
            if (p instanceof BasedataProp && refs) {
                MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                if (option.isIncludeBDPropPK() && option.getMatchedClassTypes().isEmpty()) {
                    leaf.addChild(new TreeNode(id, id + "." + ref.getPrimaryKeyName(), "ID"));
                }
                if (option.isIncludeBDRefProp()) {
                    add(leaf, ref, id + ".", option, false);
                }
            }
            if (matches(p, option) || !leaf.getChildren().isEmpty()) {
                node.addChild(leaf);
            }
        }
    }

    private static boolean matches(IDataEntityProperty p, PropTreeBuildOption option) {
        if (option.getMatchedClassTypes().isEmpty()) {
            return true;
        }
        for (Class<?> c : option.getMatchedClassTypes()) {
            if (c.isInstance(p)) {
                return true;
            }
        }
        return false;
    }
}
