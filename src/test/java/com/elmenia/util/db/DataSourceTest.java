/*
 * Exercises the five search-history tables of DataSource on Robolectric's application: saving
 * entries, reading them back and deleting them. A second save under an existing id must keep the
 * first name. The singleton is reset by reflection first, so the test works on a fresh instance.
 */
package com.elmenia.util.db;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {

    /**
     * Maps each item to one string, so a whole table compares in a single assertEquals.
     */
    private static <T> List<String> rows(List<T> items, Function<T, String> row) {
        List<String> rows = new ArrayList<>();
        for (T item : items)
            rows.add(row.apply(item));
        return rows;
    }

    @Test
    public void eachHistoryTableSavesListsAndDeletesAndKeepsARepeatedIdOnce() throws Exception {
        // The instance is a singleton: drop one that an earlier test's application left behind.
        Field instance = DataSource.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // getInstance now builds a fresh instance bound to this test's application.
        DataSource db = DataSource.getInstance(RuntimeEnvironment.getApplication());

        // Each table gets two saves under one id and one save under another.
        db.addNewLocation("Paris", "p1");
        db.addNewLocation("Paris again", "p1");
        db.addNewLocation("Rome", "r1");
        db.savePlace("Noma", 1);
        db.savePlace("Noma again", 1);
        db.savePlace("Geranium", 2);
        db.saveDish("Pasta", 1);
        db.saveDish("Pasta again", 1);
        db.saveDish("Soup", 2);
        db.saveMember("ann", 1);
        db.saveMember("ann again", 1);
        db.saveMember("bob", 2);
        db.saveList("Brunch", 1);
        db.saveList("Brunch again", 1);
        db.saveList("Late", 2);

        // A repeated id is kept once with its first name ("Paris p1", not "Paris again p1"), and
        // rows come back in the order they were saved.
        assertEquals(Arrays.asList("Paris p1", "Rome r1"), rows(db.getLocationHistory(), l -> l.getName() + " " + l.getID()));
        assertEquals(Arrays.asList("Noma 1", "Geranium 2"), rows(db.getPlacesHistory(), p -> p.getName() + " " + p.getId()));
        assertEquals(Arrays.asList("Pasta 1", "Soup 2"), rows(db.getDishedHistory(), d -> d.getName() + " " + d.getId()));
        assertEquals(Arrays.asList("ann 1", "bob 2"), rows(db.getPeopleHistory(), m -> m.getName() + " " + m.getId()));
        assertEquals(Arrays.asList("Brunch 1", "Late 2"), rows(db.getListsHistory(), l -> l.getName() + " " + l.getId()));

        db.deleteLocationHistory();
        db.deletePlacesHistory();
        db.deleteDishesHistory();
        db.deletePeopleHistory();
        db.deleteListsHistory();
        // Summing the five sizes checks that every table is empty in one assertion.
        assertEquals(0, db.getLocationHistory().size() + db.getPlacesHistory().size() + db.getDishedHistory().size()
                + db.getPeopleHistory().size() + db.getListsHistory().size());
    }
}
