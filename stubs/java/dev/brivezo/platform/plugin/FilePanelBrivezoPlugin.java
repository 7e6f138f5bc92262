// Stand-in for the file manager's plug-in API (the host program, which can't be had here):
// only the members this plug-in calls.
package dev.brivezo.platform.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.Setter;

/**
 * A panel plug-in as the host calls it; found with {@link java.util.ServiceLoader}.
 */
public interface FilePanelBrivezoPlugin {

    /** Receives a listing's columns and rows while they arrive. */
    interface EntrySink {
        void columns(List<String> columns);

        void add(BrivezoResource entry);
    }

    /** The rows of one panel and their column names. */
    @Getter
    @Setter
    class BrivezoResourceData {
        private List<String> columnNames = new ArrayList<>();
        private final List<BrivezoResource> entries = new ArrayList<>();
    }

    /** The node a panel opens on for the project the user picked. */
    BrivezoResource root(String projectId);

    /** The rows of a node, or {@code null} where the plug-in has no panel for it. */
    BrivezoResourceData open(BrivezoResource resource, AtomicBoolean cancelled, EntrySink sink);

    /** The address the location bar shows. */
    String location(BrivezoResource resource);

    /** The readable title of that address. */
    String locationText(BrivezoResource resource);

    /** A row's web console address, or {@code null}. */
    String consoleUrl(BrivezoResource resource);
}
