package dev.brivezo.plugin.core.panel.gcp.gke;

/** A workload running in a GKE cluster. */
public record GkeWorkload(String namespace, String name, String kind) {}
