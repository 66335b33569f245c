/*
 * Holds string resource ids: two integer literals, plus the loading message and choice title read
 * from R.
 */
package app.res.ids2;

import com.jalriro.tube.R;

public final class StringIds {
    public static int stringId1 = 2131886167;
    public static int stringId2 = 2131886227;
    public static int loadingMessage = R.string.loading_message;
    public static int choiceTitle = R.string.choice_title;
}
