/*
 * Shows one directory's entries as a name-sorted list and lets the user open subdirectories, open
 * files, or delete the whole directory. onCreate takes the path from the launch intent, falls back
 * to the app data directory, and then fills the list once with loadFiles. Tapping a directory
 * starts a new instance of this screen through start. Delete All goes from the popup menu to a
 * confirmation dialog, and then to a DeleteTask that reads the path back through getPath.
 */
package app.filemanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.ActivityUtils;
import com.jalriro.common.util.AndroidVersion;
import com.jalriro.common.util.DialogUtils;
import com.jalriro.common.util.FileUtils2;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.juicer.view.JListView;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.res.ids2.LayoutIds;
import app.res.ids2.ViewIds;

public class FileManagerActivity extends ProxyDelegate{
    private JListView listView;
    private String path;
    // set when no path was given and the app's own data directory is shown; deleting it is refused
    private boolean usingDataDir = false;

    /**
     * The directory goes in the "path" extra that onCreate reads, so a null or empty path opens
     * the data directory.
     */
    public static void start(Context context,String path){
        Intent intent=ProxyDelegate.createIntent(context,FileManagerActivity.class);
        intent.putExtra("path",path);
        context.startActivity(intent);
    }

    /**
     * The clicked view is the anchor for the popup menu.
     */
    public void more(View view){
        DialogUtils.PopupMenuBuilder menu= DialogUtils.createPopupMenu(getActivity(),view);

        menu.addItem("Delete All",()->{
            confirmDeleteAll();
        });

        menu.show();
    }

    private void confirmDeleteAll(){
        DialogUtils.showConfirmDialog(getActivity(),"Delete all files?",this::onDeleteConfirmed);
    }

    /**
     * The data-directory check runs only after the user confirms, so the refusal toast appears
     * after the dialog.
     */
    private void onDeleteConfirmed(Boolean confirmed){
        if(!confirmed){
            return;
        }
        if(usingDataDir){
            Toast.makeText(getActivity(),"root can't delete",Toast.LENGTH_SHORT).show();
            return;
        }
        ActivityUtils.executeWithProgress(getActivity(),"deleting...",new DeleteTask(this));
    }

    /**
     * Static accessor that lets DeleteTask, in the same package, read the private path field.
     */
    static String getPath(FileManagerActivity activity){
        return activity.path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutIds.file_manager);
        path=getIntent().getStringExtra("path");
        // StringUtils.isEmpty treats both a missing extra (null) and an empty string as no path.
        if(StringUtils.isEmpty(path)){
            path=getActivity().getDataDir().getAbsolutePath();
            usingDataDir = true;
        }

        listView=getView(ViewIds.file_list,JListView.class);
        listView.setOnListClickListener(new JListView.ItemListener(){
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                // Only directories open a new screen; a plain click on a file does nothing, and
                // files open on a long click.
                String path=item.getString("path");
                if(new File(path).isDirectory()){
                    start(FileManagerActivity.this.getActivity(),item.getString("path"));
                }
            }

            @Override
            public void onItemLongClick(View view, JSONObject item, int position) {
                AndroidVersion.openFile(FileManagerActivity.this.getActivity(),item.getString("path"));
            }
        });

        loadFiles();
    }

    private void loadFiles(){
        File directory=new File(path);
        File[] files=directory.listFiles();
        List<JSONObject> items=new LinkedList<>();

        // listFiles returns null when the path cannot be listed, which leaves the list empty.
        if(files!=null) {
            for(File file:files) {
                JSONObject item = new JSONObject();
                item.put("fileName", file.getName());
                item.put("isDir", file.isDirectory());
                item.put("size", SpeedFormatter.formatFileSize(FileUtils2.sizeOf(file)));
                item.put("path", file.getAbsolutePath());
                items.add(item);
            }
        }

        // With no entries, nothing is added and the adapter is not refreshed.
        if(items.isEmpty()){
            return;
        }
        // String.compareTo is case-sensitive, so "Zoo" sorts before "apple", and directories are
        // mixed in with files.
        items.sort((object1,object2)->{
            return object1.getString("fileName").compareTo(object2.getString("fileName"));
        });

        for(JSONObject item:items) {
            listView.addItem(item, LayoutIds.file_item, false);
        }
        // The adapter is refreshed once, after all rows have been added.
        listView.getAdapter().notifyDataSetChanged();
    }
}
