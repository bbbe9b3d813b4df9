package com.lanvino.voip.ui.main.coordinator;

/**
 * The main coordinator's presenter on phones: everything the main screen does, without the tablet
 * header (account, presence, mute and audio output) of {@link TabletCoordinatorPresenter}.
 */
public class PhoneCoordinatorPresenter extends AbstractMainCoordinatorPresenter {
}
