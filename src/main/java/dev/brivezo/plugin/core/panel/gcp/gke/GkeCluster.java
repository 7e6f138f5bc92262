package dev.brivezo.plugin.core.panel.gcp.gke;

/** A GKE cluster of a project. */
public record GkeCluster(String name, String location, String status) {}
