package app.ui2;

import app.base.BaseActivity;
import app.premium.PremiumManager;

/**
 * Checks the stored session with the server (through the premium check, which carries it) before
 * going on; an expired session is answered with "login required", which leads to sign-in again.
 */
public final class LoginGate {
    public static void check(BaseActivity activity, Runnable onChecked) {
        PremiumManager.checkPremium(activity, premium -> onChecked.run());
    }
}
