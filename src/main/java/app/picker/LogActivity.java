/*
 * Shows a plain-text log read from a download folder and lets the user copy it to the clipboard.
 * start puts the folder path in the intent. onCreate appends "log" to that path, reads the file as
 * UTF-8 into the TextView, and shows a toast when the file is absent or reading throws. copy takes
 * whatever the TextView holds at that moment.
 */
package app.picker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.common.util.AndroidVersion;

import com.jalriro.tube.R;

import java.io.File;

import org.apache.commons.io.FileUtils;

public final class LogActivity extends ProxyDelegate {
    private TextView logView;

    /**
     * 初始化
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_log);
        logView = getView(R.id.log, TextView.class);
        try{
            // The path is built by plain concatenation, so downloadDir must end with a separator;
            // for "/x/.tasks/7/" this reads "/x/.tasks/7/log".
            File logFile = new File(getIntent().getStringExtra("downloadDir") + "log");
            if(logFile.exists()){
                String log = FileUtils.readFileToString(logFile, "utf-8");
                logView.setText(log);
            }else{
                Toast.makeText(getContext(), "log file not exists", Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(getContext(), "read log fail: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 复制
     * @param view 复制
     */
    public void copy(View view) {
        // If loading failed, the TextView still has its layout text, and that text is what gets
        // copied.
        AndroidVersion.copyToClipboard(getContext(), logView.getText().toString());
        Toast.makeText(getContext(), "copy to clipboard", Toast.LENGTH_SHORT).show();
    }

    public static void start(Context context, String downloadDir) {
        Intent intent = createIntent(context, LogActivity.class);
        intent.putExtra("downloadDir", downloadDir);
        context.startActivity(intent);
    }
}
