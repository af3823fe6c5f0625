package android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.Interface;

/** Stand-in for the ActionSheet library's callback: the chosen item and its index. */
public interface ActionSheetCallBack {
    void data(String data, int position);
}
