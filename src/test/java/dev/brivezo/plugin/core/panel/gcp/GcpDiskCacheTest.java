/*
 * Checks GcpDiskCache round trips for each scope: the project list, a project's buckets, clusters
 * and workloads, and a bucket's objects per prefix. Entries are written to disk and cleared at the
 * end, so a rerun starts from nothing. The second test checks that a damaged projects file loads
 * as absent rather than failing.
 */
package dev.brivezo.plugin.core.panel.gcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.brivezo.plugin.core.panel.gcp.gcs.GcsBucket;
import dev.brivezo.plugin.core.panel.gcp.gcs.GcsObject;
import dev.brivezo.plugin.core.panel.gcp.gke.GkeCluster;
import dev.brivezo.plugin.core.panel.gcp.gke.GkeWorkload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Each scope keeps its own file: saved, loaded back and cleared without touching the others. */
class GcpDiskCacheTest {

    @Test
    void eachScopeSavesLoadsAndClearsOnItsOwn() {
        List<GcpProject> projects = List.of(new GcpProject("demo", "Demo", 42L, "ACTIVE"));
        List<GcsBucket> buckets = List.of(new GcsBucket("b", "EU", "STANDARD"));
        List<GkeCluster> clusters = List.of(new GkeCluster("c", "europe-west1", "RUNNING"));
        List<GkeWorkload> workloads = List.of(new GkeWorkload("default", "web", "Deployment"));
        List<GcsObject> logs = List.of(new GcsObject("logs/a.txt", 12L, "2026-01-01T00:00:00Z"));
        List<GcsObject> top = List.of(new GcsObject("readme", 3L, "2026-01-02T00:00:00Z"));

        GcpDiskCache.saveProjects(projects);
        GcpDiskCache.saveBuckets("demo", buckets);
        GcpDiskCache.saveClusters("demo", clusters);
        GcpDiskCache.saveWorkloads("demo", workloads);
        GcpDiskCache.saveObjects("b", "logs/", logs);
        // A null prefix stands for the bucket's top level, the same entry that "" loads below.
        GcpDiskCache.saveObjects("b", null, top);

        assertEquals(projects, GcpDiskCache.loadProjects());
        assertEquals(buckets, GcpDiskCache.loadBuckets("demo"));
        assertEquals(clusters, GcpDiskCache.loadClusters("demo"));
        assertEquals(workloads, GcpDiskCache.loadWorkloads("demo"));
        assertEquals(logs, GcpDiskCache.loadObjects("b", "logs/"));
        assertEquals(top, GcpDiskCache.loadObjects("b", ""));
        // A project that was never saved reads as null, not as an empty list.
        assertNull(GcpDiskCache.loadBuckets("other"));

        // Clearing one scope leaves the others alone: the same project's workloads and the same
        // bucket's top-level objects still load afterwards.
        GcpDiskCache.clearClusters("demo");
        GcpDiskCache.clearObjects("b", "logs/");
        assertNull(GcpDiskCache.loadClusters("demo"));
        assertNull(GcpDiskCache.loadObjects("b", "logs/"));
        assertEquals(workloads, GcpDiskCache.loadWorkloads("demo"));
        assertEquals(top, GcpDiskCache.loadObjects("b", null));

        GcpDiskCache.clearProjects();
        GcpDiskCache.clearBuckets("demo");
        GcpDiskCache.clearWorkloads("demo");
        GcpDiskCache.clearObjects("b", null);
        assertNull(GcpDiskCache.loadProjects());
        assertNull(GcpDiskCache.loadBuckets("demo"));
        assertNull(GcpDiskCache.loadWorkloads("demo"));
        assertNull(GcpDiskCache.loadObjects("b", null));
    }

    @Test
    void aCorruptFileReadsAsNull() throws Exception {
        // The damaged file goes into the directory under java.io.tmpdir that the cache is expected
        // to read.
        Path dir = Path.of(System.getProperty("java.io.tmpdir"), "brivezo-gcp-cache");
        Files.createDirectories(dir);
        // This is truncated JSON, and loading it must give null instead of throwing.
        Files.writeString(dir.resolve("projects.json"), "[{\"projectId\":");
        assertNull(GcpDiskCache.loadProjects());
        // The file is removed so that it does not reach later tests.
        GcpDiskCache.clearProjects();
    }
}
