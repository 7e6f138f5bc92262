/*
 * Serves the GCP panel to the host. root gives the project row, and open turns each row into a
 * listing. A project lists one Firestore service row, and the service lists the project's
 * databases. Every deeper row goes to one shared FirestoreBrowser, which keeps paging state
 * between calls. location and locationText send Firestore rows through that same browser, and
 * rebuild the project or service node for everything else.
 */
package dev.brivezo.plugin.core.panel.gcp;

import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The GCP panel as the host loads it (see {@code META-INF/services}): a project lists its
 * Firestore service, and everything below goes to {@link FirestoreBrowser}.
 */
public class GcpPanelPlugin implements FilePanelBrivezoPlugin {

    /**
     * There is one browser per plug-in instance, shared by every open and location call. Its state
     * lasts until the next project listing resets it.
     */
    private final FirestoreBrowser browser = new FirestoreBrowser();

    @Override
    public BrivezoResource root(String projectId) {
        return GcpResource.project(projectId);
    }

    @Override
    public BrivezoResourceData open(BrivezoResource resource, AtomicBoolean cancelled, EntrySink sink) {
        String projectId = GcpResource.projectId(resource);
        switch (FirestoreResource.kind(resource)) {
            case GcpResource.KIND_PROJECT -> {
                // Leaving Firestore: its paging state is not needed any more.
                browser.reset();
                BrivezoResourceData data = FirestoreBrowser.start(FirestoreBrowser.NODE_COLUMNS, sink);
                FirestoreBrowser.add(data, sink, GcpResource.firestoreService(projectId));
                return data;
            }
            case GcpResource.KIND_FIRESTORE -> {
                return browser.listDatabases(projectId, cancelled, sink);
            }
            default -> {
                // Document rows and folders open a listing. A document row is first turned into
                // the document node it stands for.
                if (FirestoreResource.opensDocument(resource) || resource.isFolder()) {
                    return browser.open(opened(resource), cancelled, sink);
                }
                // A leaf: the host shows its content.
                return null;
            }
        }
    }

    @Override
    public String location(BrivezoResource resource) {
        // Firestore rows are resolved by the browser after opened maps a document row to its node.
        // Other rows are rebuilt from their metadata.
        return FirestoreResource.isFirestore(resource)
                ? browser.location(opened(resource)).getFullPath() : rebuilt(resource).getFullPath();
    }

    @Override
    public String locationText(BrivezoResource resource) {
        // Rebuilding gives a ".." row its real title. asParent renamed that row, but the rebuilt
        // node is named after the project id, or is named "Firestore".
        return FirestoreResource.isFirestore(resource)
                ? FirestoreResource.locationText(browser.location(opened(resource))) : rebuilt(resource).getName();
    }

    @Override
    public String consoleUrl(BrivezoResource resource) {
        return FirestoreResource.consoleUrl(resource);
    }

    /** A document row of a listing stands for the document node it opens. */
    private static BrivezoResource opened(BrivezoResource resource) {
        // The rebuilt node takes the project, database and path from the row's metadata, so the
        // row's own name and uuid play no part.
        return FirestoreResource.opensDocument(resource)
                ? FirestoreResource.document(GcpResource.projectId(resource), FirestoreResource.database(resource),
                        FirestoreResource.path(resource))
                : resource;
    }

    /** The project or service node itself, also when handed in as a ".." row. */
    private static GcpResource rebuilt(BrivezoResource resource) {
        String projectId = GcpResource.projectId(resource);
        // Any kind other than the Firestore service, the project kind included, is rebuilt as the
        // project node.
        return FirestoreResource.is(resource, GcpResource.KIND_FIRESTORE)
                ? GcpResource.firestoreService(projectId) : GcpResource.project(projectId);
    }
}
