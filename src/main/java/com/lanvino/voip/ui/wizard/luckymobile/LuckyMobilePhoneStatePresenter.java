package com.lanvino.voip.ui.wizard.luckymobile;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/**
 * Presenter of the Lucky Mobile phone-state page; the page asks for the permission itself, as its
 * generic base does, so the presenter adds nothing to the base presenter.
 */
public class LuckyMobilePhoneStatePresenter extends AbstractPresenter {
}
