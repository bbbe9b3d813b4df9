package com.lanvino.common.controller.accounts.helpers;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.DialPlan;

import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * Applies an account's dialling rules (EAccountSetting.DialPlans) to a number.
 */
public final class DialPlanHelper {

    private DialPlanHelper() {
    }

    /**
     * The number as the first rule whose pattern (a regular expression) matches all of it makes it:
     * its "remove" prefix taken off and its "add" prefix put in front. Unchanged when no rule
     * matches.
     */
    @NonNull
    public static String applyDialPlan(@NonNull String number, @NonNull Account account) {
        List<DialPlan> rules = account.getData().getList(EAccountSetting.DialPlans, DialPlan.class);
        if (rules == null) {
            return number;
        }
        for (DialPlan rule : rules) {
            if (rule == null || TextUtils.isEmpty(rule.match)) {
                continue;
            }
            try {
                if (!number.matches(rule.match)) {
                    continue;
                }
            } catch (PatternSyntaxException e) {
                continue;
            }
            String result = number;
            if (!TextUtils.isEmpty(rule.remove) && result.startsWith(rule.remove)) {
                result = result.substring(rule.remove.length());
            }
            return (rule.add == null ? "" : rule.add) + result;
        }
        return number;
    }
}
