/*
 * A list model over people in which a row can expand only when that person has devices.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Person;

public class PersonExpandableListModel extends SimpleExpandableListModel<Person> {
    @Override
    public boolean isExpandable(int index) {
        return !itemAt(index).devices.isEmpty();
    }
}
