/*
 * Stand-in of the host platform's prepare-properties event: the field keys a plug-in asks for. The
 * stand-in records them and hands out whole objects.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
