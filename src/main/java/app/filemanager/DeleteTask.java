/*
 * Deletes the directory a FileManagerActivity is showing as a background task, then reports
 * success with a toast and closes that screen.
 */
package app.filemanager;

import android.widget.Toast;

import com.jalriro.common.util.ActivityUtils;
import com.jalriro.common.util.FileUtils2;

import java.io.File;

class DeleteTask extends ActivityUtils.Task {
    final FileManagerActivity activity;

    DeleteTask(FileManagerActivity activity){
        this.activity=activity;
    }

    @Override
    public Object doInBackground(ActivityUtils.TaskExecutor taskContext){
        // The path is read when the task runs, through the package-private accessor, so it is
        // whatever onCreate stored.
        File file=new File(FileManagerActivity.getPath(activity));
        FileUtils2.deleteRecursively(file);
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        Toast.makeText(activity.getActivity(), "delete success", Toast.LENGTH_SHORT)
                .show();
        activity.finish();
    }

}
