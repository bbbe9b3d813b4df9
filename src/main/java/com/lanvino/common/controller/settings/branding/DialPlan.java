package com.lanvino.common.controller.settings.branding;

/**
 * One dialling rule of an account: numbers matching {@code match} get {@code remove} taken off and
 * {@code add} put in front.
 */
public class DialPlan {
    public String name;
    public String match;
    public String remove;
    public String add;
}
