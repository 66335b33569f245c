/*
 * Holds string IDs: four fixed literals, plus the download-list actions clear all, clear finished,
 * delete all and delete all with files, read from R.string.
 */
package app.res.ids;

import com.jalriro.tube.R;

public final class StringIds {
    public static int stringOne = 2131886118;
    public static int stringTwo = 2131886119;
    public static int stringThree = 2131886246;
    public static int stringFour = 2131886248;
    public static int clearAll = R.string.dl_clear_all;
    public static int clearFinished = R.string.dl_clear_finished;
    public static int deleteAll = R.string.dl_delete_all;
    public static int deleteAllWithFiles = R.string.dl_delete_all_with_files;
}
