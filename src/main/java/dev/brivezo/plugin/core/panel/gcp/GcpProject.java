package dev.brivezo.plugin.core.panel.gcp;

/** A GCP project the user can browse. */
public record GcpProject(
        String projectId,
        String name,
        long projectNumber,
        String lifecycleState
) {}
