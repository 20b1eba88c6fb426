/*
 * Stand-in of the host platform's data entity state: tells whether an object came from (or went to) the
 * store, and which of its fields were set (or entry collections taken) since.
 */
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {
    private boolean fromDatabase;
    private final Set<String> changedKeys = new HashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** The keys set, and the entry collections taken, since the object was loaded or saved. */
    public Set<String> getChangedKeys() {
        return changedKeys;
    }
}
