package com.lanvino.common.controller.ssm;

/**
 * A new service message from the provider.
 */
public class SsmUpdate {
}
