package dev.brivezo.plugin.core.panel.gcp.gcs;

/** A Cloud Storage bucket as listed for a project. */
public record GcsBucket(String name, String location, String storageClass) {}
