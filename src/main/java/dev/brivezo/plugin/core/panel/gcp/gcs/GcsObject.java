package dev.brivezo.plugin.core.panel.gcp.gcs;

/** A Cloud Storage object as listed under a bucket prefix. */
public record GcsObject(String name, long size, String updated) {}
