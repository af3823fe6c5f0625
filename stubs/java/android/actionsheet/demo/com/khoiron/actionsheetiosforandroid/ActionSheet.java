package android.actionsheet.demo.com.khoiron.actionsheetiosforandroid;

import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.Interface.ActionSheetCallBack;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/**
 * Stand-in for the ActionSheet library, which can't be had here: a dialog that lists the items
 * under the title, with a cancel button, and hands the chosen item and its index to the callback.
 * The colours are not used.
 */
public class ActionSheet {
    final Context context;
    final List<String> items;
    String title, cancelTitle;

    public ActionSheet(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public ActionSheet setTitle(String title) {
        this.title = title;
        return this;
    }

    public ActionSheet setCancelTitle(String cancelTitle) {
        this.cancelTitle = cancelTitle;
        return this;
    }

    public ActionSheet setColorTitle(int color) {
        return this;
    }

    public ActionSheet setColorTitleCancel(int color) {
        return this;
    }

    public ActionSheet setColorData(int color) {
        return this;
    }

    public void create(final ActionSheetCallBack callBack) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.data(items.get(which), which);
                    }
                })
                .setNegativeButton(cancelTitle, null)
                .show();
    }
}
