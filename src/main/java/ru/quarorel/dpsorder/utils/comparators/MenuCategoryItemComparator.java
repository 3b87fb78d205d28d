package ru.quarorel.dpsorder.utils.comparators;

import java.util.Comparator;

import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategory1337;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem1337;

public class MenuCategoryItemComparator implements Comparator<MenuCategoryItem1337> {
    @Override
    public int compare(MenuCategoryItem1337 lhs, MenuCategoryItem1337 rhs) {
        // Items sharing a category sort by their own orderBy; otherwise their categories' orderBy
        // decides.
        if (Integer.compare(lhs.getParentMenu(), rhs.getParentMenu()) == 0) {
            return Integer.compare(lhs.getOrderBy(), rhs.getOrderBy());
        } else {
            // Each cross-category comparison looks up both parents.
            MenuCategory1337 lhsParent = RealmManager.getInstance().getMenuCategory1337(lhs.getParentMenu());
            MenuCategory1337 rhsParent = RealmManager.getInstance().getMenuCategory1337(rhs.getParentMenu());

            // Items whose parent category is unknown sort after the others, by category id
            if (lhsParent == null & rhsParent == null) return Integer.compare(lhs.getParentMenu(), rhs.getParentMenu());
            if (lhsParent == null) return 1;
            if (rhsParent == null) return -1;

            // Different categories with equal orderBy go by category id, so their items stay
            // together.
            int byOrder = Integer.compare(lhsParent.getOrderBy(), rhsParent.getOrderBy());
            return byOrder != 0 ? byOrder : Integer.compare(lhs.getParentMenu(), rhs.getParentMenu());
        }
    }
}
