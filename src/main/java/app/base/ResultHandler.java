/*
 * Callback contract for BaseActivity.startForResult: builds the Intent, parses an OK reply and
 * receives the outcome.
 */
package app.base;

import android.content.Context;
import android.content.Intent;

public interface ResultHandler<O> {
    Intent createIntent(Context ctx);

    O parseResult(int resultCode, Intent data);

    void onActivityResult(boolean success, O data);
}
