package com.lanvino.common.controller.accounts.helpers;

import android.support.annotation.NonNull;

import com.lanvino.common.util.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * A provisioned dial plan in digit-map form: rules separated by '|', optionally in parentheses.
 * In a rule, digits, '*', '#' and '+' stand for themselves, 'x' for any digit, "[1-5]" or "[135]"
 * for one of the listed digits, '.' repeats the element before it any number of times (also none),
 * "&lt;from:to&gt;" matches the digits "from" and dials "to" in their place (e.g. "&lt;9:&gt;"
 * strips a 9, "&lt;:1&gt;" adds a 1), and a final 'T' marks a rule that applies only once the
 * inter-digit timer ran out. For example "(&lt;9:&gt;xxxxxxx|911|&lt;:1&gt;[2-9]xxxxxxxxxT)".
 */
public class ProvisioningDialPlan {

    /** The number to dial and whether the matching rule waits for the timer. */
    public static class AppliedPlan {
        public final String number;
        public final boolean useTimer;

        AppliedPlan(String number, boolean useTimer) {
            this.number = number;
            this.useTimer = useTimer;
        }
    }

    private static final class Element {
        final String chars;       // characters one input position may hold (null for a substitution)
        final String from, to;    // a substitution
        boolean repeated;

        Element(String chars) {
            this.chars = chars;
            this.from = null;
            this.to = null;
        }

        Element(String from, String to) {
            this.chars = null;
            this.from = from;
            this.to = to;
        }
    }

    private static final class Rule {
        final List<Element> elements = new ArrayList<>();
        boolean useTimer;
    }

    private static final String DIGITS = "0123456789";

    private final List<Rule> mRules = new ArrayList<>();

    public ProvisioningDialPlan(String template) {
        String plan = template == null ? "" : template.replaceAll("\\s", "");
        if (plan.startsWith("(") && plan.endsWith(")")) {
            plan = plan.substring(1, plan.length() - 1);
        }
        for (String text : plan.split("\\|")) {
            Rule rule = parseRule(text);
            if (rule != null) {
                mRules.add(rule);
            }
        }
    }

    /**
     * The first rule that matches the whole number (ignoring characters that cannot be dialled,
     * such as spaces and dashes), applied to it; missing when no rule matches.
     */
    @NonNull
    public Optional<AppliedPlan> apply(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9*#+]", "");
        if (digits.isEmpty()) {
            return Optional.missing();
        }
        for (Rule rule : mRules) {
            StringBuilder out = new StringBuilder();
            if (match(rule.elements, 0, digits, 0, out)) {
                return Optional.strict(new AppliedPlan(out.toString(), rule.useTimer));
            }
        }
        return Optional.missing();
    }

    /** Null for an empty or malformed rule, which is skipped. */
    private static Rule parseRule(String text) {
        Rule rule = new Rule();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == 'T' || c == 't') {
                if (i != text.length() - 1) {
                    return null;
                }
                rule.useTimer = true;
                i++;
            } else if (c == '.') {
                if (rule.elements.isEmpty()) {
                    return null;
                }
                rule.elements.get(rule.elements.size() - 1).repeated = true;
                i++;
            } else if (c == 'x' || c == 'X') {
                rule.elements.add(new Element(DIGITS));
                i++;
            } else if (c == '[') {
                int end = text.indexOf(']', i);
                if (end < 0) {
                    return null;
                }
                rule.elements.add(new Element(expandSet(text.substring(i + 1, end))));
                i = end + 1;
            } else if (c == '<') {
                int colon = text.indexOf(':', i);
                int end = text.indexOf('>', i);
                if (colon < 0 || end < colon) {
                    return null;
                }
                rule.elements.add(new Element(text.substring(i + 1, colon), text.substring(colon + 1, end)));
                i = end + 1;
            } else if (DIGITS.indexOf(c) >= 0 || c == '*' || c == '#' || c == '+') {
                rule.elements.add(new Element(String.valueOf(c)));
                i++;
            } else {
                return null;
            }
        }
        return rule.elements.isEmpty() ? null : rule;
    }

    private static String expandSet(String set) {
        StringBuilder chars = new StringBuilder();
        for (int i = 0; i < set.length(); i++) {
            if (i + 2 < set.length() && set.charAt(i + 1) == '-') {
                for (char c = set.charAt(i); c <= set.charAt(i + 2); c++) {
                    chars.append(c);
                }
                i += 2;
            } else {
                chars.append(set.charAt(i));
            }
        }
        return chars.toString();
    }

    /** Matches elements from e on against input from i on, appending what is dialled to out. */
    private static boolean match(List<Element> elements, int e, String input, int i, StringBuilder out) {
        if (e == elements.size()) {
            return i == input.length();
        }
        Element element = elements.get(e);
        int mark = out.length();
        if (element.repeated && match(elements, e + 1, input, i, out)) {
            return true;
        }
        out.setLength(mark);
        int next;
        if (element.chars != null) {
            if (i >= input.length() || element.chars.indexOf(input.charAt(i)) < 0) {
                return false;
            }
            out.append(input.charAt(i));
            next = i + 1;
        } else {
            if (!input.startsWith(element.from, i)) {
                return false;
            }
            out.append(element.to);
            next = i + element.from.length();
        }
        // A repeated element goes on matching itself; an empty substitution is never repeated.
        boolean matched = element.repeated && next > i
                ? match(elements, e, input, next, out)
                : match(elements, e + 1, input, next, out);
        if (!matched) {
            out.setLength(mark);
        }
        return matched;
    }
}
