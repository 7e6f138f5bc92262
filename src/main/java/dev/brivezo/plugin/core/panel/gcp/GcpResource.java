/*
 * Builds the virtual rows of the GCP panel and reads them back. Every row carries its kind and
 * project id in metadata under KIND and PROJECT, so a row handed back by the host can be
 * identified without its name. project and firestoreService build the fixed nodes. asParent and
 * content change a row in place and return it for chaining.
 */
package dev.brivezo.plugin.core.panel.gcp;

import dev.brivezo.platform.plugin.BrivezoResource;

/**
 * A virtual row of the GCP panels: its kind and project live in the metadata, so a row handed
 * back by the host still says what it is.
 */
public class GcpResource extends BrivezoResource {

    /** Read by {@code FirestoreResource.kind}; Firestore kinds start with "fs-" or "ds-". */
    static final String KIND = "brivezo.gcp.kind";
    static final String PROJECT = "brivezo.gcp.project";
    static final String KIND_PROJECT = "gcp-project";
    static final String KIND_FIRESTORE = "gcp-firestore";

    static GcpResource virtual(String uuid, String kind, String projectId, String name, boolean folder) {
        GcpResource r = new GcpResource();
        r.setUuid(uuid);
        // The uuid doubles as the full path, so a row's location is its own gcp address.
        r.setFullPath(uuid);
        r.setName(name);
        r.setFolder(folder);
        r.getMetadata().put(KIND, kind);
        r.getMetadata().put(PROJECT, projectId);
        return r;
    }

    static String projectId(BrivezoResource resource) {
        Object value = resource == null ? null : resource.getMetadata().get(PROJECT);
        // A null row, or one without a project entry, reads as an empty id, never null.
        return value == null ? "" : value.toString();
    }

    /** gcp://{project}/ */
    static GcpResource project(String projectId) {
        return virtual("gcp://" + projectId + "/", KIND_PROJECT, projectId, projectId, true);
    }

    static GcpResource parentToProject(String projectId) {
        return project(projectId).asParent();
    }

    /** gcp://firestore/{project}/ */
    static GcpResource firestoreService(String projectId) {
        return virtual("gcp://firestore/" + projectId + "/", KIND_FIRESTORE, projectId, "Firestore", true);
    }

    /** This node as the ".." row of a panel beneath it. */
    GcpResource asParent() {
        // Only the name changes. The uuid, path and metadata keep naming the real node, which is
        // what the plug-in's rebuilt relies on.
        setName("..");
        return this;
    }

    GcpResource content(String text) {
        setContent(text);
        return this;
    }
}
