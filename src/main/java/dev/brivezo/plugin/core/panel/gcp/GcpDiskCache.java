package dev.brivezo.plugin.core.panel.gcp;

import dev.brivezo.plugin.core.panel.gcp.gcs.GcsBucket;
import dev.brivezo.plugin.core.panel.gcp.gcs.GcsObject;
import dev.brivezo.plugin.core.panel.gcp.gke.GkeCluster;
import dev.brivezo.plugin.core.panel.gcp.gke.GkeWorkload;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

/**
 * Disk persistence for GCP listings so that already-loaded projects / buckets /
 * objects / GKE clusters and workloads can be reused. Files live under the OS
 * temp dir and are kept on disk until the matching scope is cleared.
 *
 * <p>All methods are best-effort: IO / parse failures are logged at DEBUG and
 * never thrown. A missing or corrupt cache reads as {@code null}.
 */
@Slf4j
public final class GcpDiskCache {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<List<GcpProject>> PROJECT_LIST = new TypeReference<>() {};
    private static final TypeReference<List<GcsBucket>>  BUCKET_LIST  = new TypeReference<>() {};
    private static final TypeReference<List<GcsObject>>  OBJECT_LIST  = new TypeReference<>() {};
    private static final TypeReference<List<GkeCluster>> CLUSTER_LIST = new TypeReference<>() {};
    private static final TypeReference<List<GkeWorkload>> WORKLOAD_LIST = new TypeReference<>() {};

    private static final Path DIR = Path.of(System.getProperty("java.io.tmpdir"), "brivezo-gcp-cache");
    private static final String PROJECTS_FILE = "projects.json";

    private GcpDiskCache() {}

    // ── Projects ──────────────────────────────────────────────────────────────

    static List<GcpProject> loadProjects() {
        return read(DIR.resolve(PROJECTS_FILE), PROJECT_LIST);
    }

    static void saveProjects(List<GcpProject> projects) {
        write(DIR.resolve(PROJECTS_FILE), projects);
    }

    static void clearProjects() {
        delete(DIR.resolve(PROJECTS_FILE));
    }

    // ── Buckets ───────────────────────────────────────────────────────────────

    static List<GcsBucket> loadBuckets(String projectId) {
        return read(bucketsFile(projectId), BUCKET_LIST);
    }

    static void saveBuckets(String projectId, List<GcsBucket> buckets) {
        write(bucketsFile(projectId), buckets);
    }

    static void clearBuckets(String projectId) {
        delete(bucketsFile(projectId));
    }

    private static Path bucketsFile(String projectId) {
        return DIR.resolve("buckets__" + sanitize(projectId) + ".json");
    }

    // ── GKE clusters ──────────────────────────────────────────────────────────

    static List<GkeCluster> loadClusters(String projectId) {
        return read(clustersFile(projectId), CLUSTER_LIST);
    }

    static void saveClusters(String projectId, List<GkeCluster> clusters) {
        write(clustersFile(projectId), clusters);
    }

    static void clearClusters(String projectId) {
        delete(clustersFile(projectId));
    }

    private static Path clustersFile(String projectId) {
        return DIR.resolve("gke-clusters__" + sanitize(projectId) + ".json");
    }

    // ── GKE workloads ─────────────────────────────────────────────────────────

    static List<GkeWorkload> loadWorkloads(String projectId) {
        return read(workloadsFile(projectId), WORKLOAD_LIST);
    }

    static void saveWorkloads(String projectId, List<GkeWorkload> workloads) {
        write(workloadsFile(projectId), workloads);
    }

    static void clearWorkloads(String projectId) {
        delete(workloadsFile(projectId));
    }

    private static Path workloadsFile(String projectId) {
        return DIR.resolve("gke-workloads__" + sanitize(projectId) + ".json");
    }

    // ── Objects ───────────────────────────────────────────────────────────────

    static List<GcsObject> loadObjects(String bucket, String prefix) {
        return read(objectsFile(bucket, prefix), OBJECT_LIST);
    }

    static void saveObjects(String bucket, String prefix, List<GcsObject> objects) {
        write(objectsFile(bucket, prefix), objects);
    }

    public static void clearObjects(String bucket, String prefix) {
        delete(objectsFile(bucket, prefix));
    }

    private static Path objectsFile(String bucket, String prefix) {
        String key = sha1(bucket + "\u0000" + (prefix == null ? "" : prefix));
        return DIR.resolve("objects__" + sanitize(bucket) + "__" + key + ".json");
    }

    // ── IO helpers ────────────────────────────────────────────────────────────

    private static <T> T read(Path file, TypeReference<T> type) {
        if (!Files.exists(file)) return null;
        try {
            return MAPPER.readValue(Files.readAllBytes(file), type);
        } catch (IOException | RuntimeException e) {
            log.debug("GCP disk cache read failed for {}: {}", file.getFileName(), e.getMessage());
            return null;
        }
    }

    private static void write(Path file, Object value) {
        Path temp = null;
        try {
            Files.createDirectories(DIR);
            temp = Files.createTempFile(DIR, file.getFileName().toString(), ".tmp");
            Files.write(temp, MAPPER.writeValueAsBytes(value));
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            log.debug("GCP disk cache write failed for {}: {}", file.getFileName(), e.getMessage());
            // Drop the partial temp file so failed writes leave nothing behind
            if (temp != null) delete(temp);
        }
    }

    private static void delete(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.debug("GCP disk cache delete failed for {}: {}", file.getFileName(), e.getMessage());
        }
    }

    private static String sanitize(String value) {
        if (value == null || value.isBlank()) return "_";
        String cleaned = value.replaceAll("[^A-Za-z0-9._-]", "_");
        return cleaned.length() <= 100 ? cleaned : cleaned.substring(0, 100);
    }

    private static String sha1(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return HexFormat.of().formatHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(value.hashCode());
        }
    }
}
