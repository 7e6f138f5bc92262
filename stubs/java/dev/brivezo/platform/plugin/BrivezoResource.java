// Stand-in for the file manager's plug-in API (the host program, which can't be had here):
// only the members this plug-in calls.
package dev.brivezo.platform.plugin;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of a panel: a folder opens into another panel, a leaf shows its content in the viewer.
 */
@Getter
@Setter
public class BrivezoResource {
    private String uuid;
    private String name;
    private String fullPath;
    private boolean folder;
    private Map<String, Object> metadata = new HashMap<>();
    /** Text the host's viewer shows for a leaf. */
    private String content;
}
