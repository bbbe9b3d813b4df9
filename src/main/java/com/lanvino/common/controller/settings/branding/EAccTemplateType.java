package com.lanvino.common.controller.settings.branding;

/**
 * Where an account template comes from: the built-in defaults or a provisioning server.
 */
public enum EAccTemplateType {
    Generic,
    Provisioned
}
