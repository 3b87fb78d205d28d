/*
 * Reads /menu.json from the test classpath into menu categories with Gson. storeMenu saves them
 * through RealmManager and raises an AssertionError when saving reports false, so setup fails
 * instead of later tests missing dishes.
 */
package ru.quarorel.dpsorder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.MenuCategory1337;

/** Test data as the server sends it, read with Gson as the app reads its responses. */
public final class TestData {

    private TestData() {
    }

    public static List<MenuCategory1337> menu() {
        return new Gson().fromJson(new InputStreamReader(TestData.class.getResourceAsStream("/menu.json"),
                StandardCharsets.UTF_8), new TypeToken<List<MenuCategory1337>>() {}.getType());
    }

    public static void storeMenu() {
        if (!RealmManager.getInstance().saveMenuToDB(menu())) {
            throw new AssertionError("menu not stored");
        }
    }
}
