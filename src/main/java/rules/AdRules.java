package rules;

import java.util.ArrayList;
import java.util.List;

/**
 * The rule list that RMApplication fills from its rules asset, one entry per rule.
 */
public final class AdRules {

    private static final AdRules INSTANCE = new AdRules();

    public final List<String> rules = new ArrayList<>();

    private AdRules() {
    }

    public static AdRules getInstance() {
        return INSTANCE;
    }
}
