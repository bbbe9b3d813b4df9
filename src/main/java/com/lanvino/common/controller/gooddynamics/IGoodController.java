package com.lanvino.common.controller.gooddynamics;

/**
 * Actions of the Good Dynamics controller.
 */
@Deprecated
public interface IGoodController {
}
