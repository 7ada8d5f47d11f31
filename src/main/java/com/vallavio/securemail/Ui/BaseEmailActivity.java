package com.vallavio.securemail.Ui;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.vallavio.securemail.Ui.Dialogs.NoAvailAppDialog;
import com.vallavio.securemail.Ui.Dialogs.OpenAttachmentDialog;
import com.vallavio.securemail.Ui.Export.ExportActivity;
import com.vallavio.securemail.Ui.Export.InternalViewerActivity;
import com.vallavio.securemail.Util.CommonUtil;

import java.io.File;
import java.util.Locale;

/**
 * Base of the mail screens (compose, preview, reply, forward). Keeps the PIN check of
 * CheckPinActivity and opens attachments.
 */
public class BaseEmailActivity extends CheckPinActivity {

    /**
     * Shows the attachment stored in file. name is its real name (a temp copy is named by a GUID),
     * so the type is taken from name. Images and text open in InternalViewerActivity; any other
     * file gets the choice of OpenAttachmentDialog: open it with an app that views its type (or
     * NoAvailAppDialog when there is none), or export it through ExportActivity. May be called
     * from a worker thread.
     *
     * @param file The actual file
     * @param name The name of the file
     */
    public void openAttachment(final File file, final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    showAttachment(file, name);
                }
            }
        });
    }

    private void showAttachment(final File file, final String name) {
        String lowerName = name.toLowerCase(Locale.US);
        if (lowerName.endsWith(".jpeg") ||
                lowerName.endsWith(".png") ||
                lowerName.endsWith(".bmp") ||
                lowerName.endsWith(".jpg") ||
                lowerName.endsWith(".tiff") ||
                lowerName.endsWith(".gif") ||
                lowerName.endsWith(".txt") ||
                lowerName.endsWith(".html") ||
                lowerName.endsWith(".php")) {
            Intent intent = new Intent(this, InternalViewerActivity.class);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.putExtra(InternalViewerActivity.FILENAME, name);
            startActivity(intent);
            return;
        }

        OpenAttachmentDialog oad = new OpenAttachmentDialog();
        oad.setmCallback(new OpenAttachmentDialog.OpenAttachmentDialogCallback() {
            public void onOpen() {
                // Open file with app that is registered to open it.
                try {
                    Uri contentUri = FileProvider.getUriForFile(BaseEmailActivity.this, "com.vallavio.securemail.fileprovider", file);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(contentUri, CommonUtil.getFileMimeType(name));
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (Exception e) {
                    NoAvailAppDialog noAvailAppDialog = NoAvailAppDialog.newInstance(name, false);
                    noAvailAppDialog.show(getSupportFragmentManager(), "");
                }
            }

            public void onExport() {
                // ExportActivity copies the file under its real name and lists the apps that can
                // take it.
                Intent intent = new Intent(BaseEmailActivity.this, ExportActivity.class);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                intent.putExtra(ExportActivity.FILENAME, name);
                startActivity(intent);
            }
        });
        oad.show(getSupportFragmentManager());
    }
}
